package com.fenvalio.android.maps;

/**
 * 驾车导航每段描述信息
 */
public class TDrivingSegment
{
	/**
	 * All fields stay null until their setter runs. The setters are public, while the getters are
	 * package-private.
	 */
	private String mCurStreet = null;/** 当前路口 Current street name */
	private String mNextStreet = null;/** 下一个路口 Next street name */
	private String mDescription = null;/** 提示信息 */
	private GeoPoint mStartPoint = null;/** 开始转向点 */

	/**
	 * 存入当前或上一个路口信息
	 */
	public void setStreet(String street) {
		 this.mCurStreet = street;
	}
	
	/**
	 * 返回当前或上一个路口信息
	 */
	String getStreet() {
		 return mCurStreet;
	}

	/**
	 * 存入下一个路口信息
	 */
	public void setNextStreet(String street) {
		 this.mNextStreet = street;
	}
	
	/**
	 * 返回下一个路口信息
	 */
	String getNextStreet() {
		 return mNextStreet;
	}
	
	/**
	 * 存入提示信息
	 */
	public void setDescription(String description) {
		 this.mDescription = description;
	}
	
	/**
	 * 返回提示信息
	 */
	String getDescription() {
		 return mDescription;
	}
	
	/**
	 * 存入开始转向点坐标
	 */
	public void setStart(GeoPoint geoPoint) {
		 this.mStartPoint = geoPoint;
	}
	
	/**
	 * 返回开始转向点坐标
	 */
	GeoPoint getStartPoint() {
		 return mStartPoint;
	}
	
}
