/*
 * Holds one longitude/latitude pair as doubles, convertible to and from GeoPoint and parsable from
 * text.
 */
package com.fenvalio.android.Engine;

import com.fenvalio.android.maps.GeoPoint;
import com.fenvalio.maps.GeoPointEx;

public class PosInfo {
	public double mLon;
	public double mLat;
	
	public PosInfo( GeoPoint point ) {
		mLon = GeoPointEx.getdX( point );
		mLat = GeoPointEx.getdY( point );
	}
	
	public PosInfo ( double dX,double dY ) {
		mLon = dX;
		mLat = dY;
	}
	
	public PosInfo() {
		;
	}
	
	public GeoPoint getPoint() {
		return GeoPointEx.Double2GeoPoint( mLon, mLat );
	}
	
	/**
	 * Overloads rather than overrides Object.equals, and compares both coordinates exactly.
	 */
	public boolean equals( PosInfo pt ) {
		if ( (mLat==pt.mLat)&&(mLon==pt.mLon) ){
			return true;
		}
		else
			return false;
	}

	public boolean parse( String pointStr ) {
		// Splits at the first comma, so "116.3,39.9" gives lon 116.3 and lat 39.9; non-numeric
		// text throws NumberFormatException.
		int index = pointStr.indexOf(",");
		if( index != -1 ) {
			mLon = Double.parseDouble(pointStr.substring(0,index));
			mLat = Double.parseDouble(pointStr.substring(index+1));
			return true;
		}
		else{
			mLon = 0;
			mLat = 0;
			return false;
		}
	}
	
	public boolean isValid() {
		if ( (mLon==0)&&(mLat==0) ) {
			return false;
		}
		return true;
	}
}
