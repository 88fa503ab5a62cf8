/*
 * Plain holder for one driving segment: guidance text, current and next street names, and start
 * point, each null until its setter is called.
 */
package com.fenvalio.android.Engine;

import com.fenvalio.android.maps.GeoPoint;

public class TDrivingSegment
{
	private String mStrguide = null; //描述
	private String mStreet = null; //路段名
	private String mNextStreet = null; //下个路段名
	private GeoPoint mStartPoint = null;
	
	public TDrivingSegment(){
	}

	/**
	 * Returns the text set by setGuide.
	 */
	public String getDescription(){
		return mStrguide;
	}
	public GeoPoint getStartPoint(){
		return mStartPoint;
	}
	
	public String getStreet(){
		return mStreet;
	}
	
	public String getNextStreet(){
		return mNextStreet;
	}
	
	public void setGuide( String str ){
		mStrguide = str;
	}
	
	public void setStreet( String str ){
		mStreet = str;
	}
	
	public void setNextStreet( String str ){
		mNextStreet = str;
	}
	public void setStart( GeoPoint p ){
		mStartPoint =p;
	}
}
