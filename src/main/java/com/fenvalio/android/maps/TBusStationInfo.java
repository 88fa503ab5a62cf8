package com.fenvalio.android.maps;

import java.util.ArrayList;

/**
 *公交站信息类，由 TBusStationSearch 返回类，保存返回的公交站信息 
 */
public class TBusStationInfo {
	private String mUuid = null;
	private String mName = null;
	private GeoPoint mPoint = null;
	private ArrayList<TBusLineInfo> mLines = null;

	/**
	 * The line list starts empty rather than null, so callers can append to getBusLines()
	 * directly. setLines replaces it.
	 */
	TBusStationInfo() {
		mLines = new ArrayList<TBusLineInfo>();
	}

	void setId(String uuid) {
		mUuid = uuid;
	}

	/**
	*获取公交站的uuid
	*@return ：string 公交站的uuid
	*/
	public String getId() {
		return mUuid;
	}

	void setName(String name) {
		mName = name;
	}

	/**
	*获取公交站点名
	*@return ：string 公交站点名
	*/
	public String getName() {
		return mName;
	}

	void setPoint(GeoPoint geoPoint) {
		mPoint = geoPoint;
	}

	/**
	*获取公交站坐标
	*@return ：GeoPoint 公交站中心坐标点
	*/
	public GeoPoint getPoint() {
		return mPoint;
	}

	void setLines(ArrayList<TBusLineInfo> lines) {
		mLines = lines;
	}

	/**
	*获取公交站经过线路
	*@return ：ArrayList<TBusLineInfo> 公交线路信息
	*/
	public ArrayList<TBusLineInfo> getBusLines() {
		return mLines;
	}
}
