/*
 * Keeps a geographic rectangle as a centre point plus longitude and latitude spans in E6 units.
 * Bounds can be built from a centre and spans, or from a point list, and can then grow by union
 * with another bound or a point and be tested for overlap. Edge getters derive left, right, top
 * and bottom from the centre and half-spans. A null centre marks the bound as empty.
 */
package com.fenvalio.android.maps;

import com.fenvalio.maps.GeoPointEx;

import java.util.ArrayList;
import java.util.Iterator;

public class GeoBound {
	public GeoPoint mGeoCenter;
	public int mLongSpanE6;
	public int mLatSpanE6;
	
	public GeoBound(){
		this.mGeoCenter = null;
		this.mLongSpanE6 = 0;
		this.mLatSpanE6 = 0;
	}
	
	public GeoBound(double dCenterX,double dCenterY,double dLongSpan,double dLatSpan){
		this.mGeoCenter = GeoPointEx.Double2GeoPoint(dCenterX, dCenterY);
		this.mLongSpanE6 = (int) (dLongSpan * 1E6);
		this.mLatSpanE6  = (int) (dLatSpan * 1E6);
	}
	
	public GeoBound(GeoPoint geoCenter,int latSpanE6,int lonSpanE6){
		this.mGeoCenter = new GeoPoint(geoCenter.getLatitudeE6(), geoCenter.getLongitudeE6()); 
		this.mLongSpanE6 = lonSpanE6;
		this.mLatSpanE6  = latSpanE6;
	}
	
	/**
	 * A null or empty list leaves the centre null, so the bound is invalid.
	 */
	public GeoBound(ArrayList<GeoPoint> latlons){
		if(latlons == null || latlons.size() == 0)
			return ;
		double dLeft  = GeoPointEx.getdX(latlons.get(0));
		double dRight = dLeft;
		double dTop   = GeoPointEx.getdY(latlons.get(0));
		double dBottom= dTop;
		
		Iterator<GeoPoint> itr = latlons.iterator();
		GeoPoint pos = null;
		double dtmX = 0.0,dtmY = 0.0;
		while(itr.hasNext()){
			pos = itr.next();
			// lon -- dx lat,-- dy
			dtmX = GeoPointEx.getdX(pos);
			dtmY = GeoPointEx.getdY(pos);
			// The first point seeds both extremes, so a value below left can never also exceed
			// right, and the else-if loses nothing.
			if(dLeft > dtmX)
				dLeft = dtmX;
			else if (dRight<dtmX)
				dRight = dtmX;
			
			// Top keeps the largest Y and bottom the smallest.
			if(dTop < dtmY)
				dTop = dtmY;
			else if(dBottom>dtmY)
				dBottom = dtmY;
		}
		
		double dtmCenterX = (dLeft + dRight)/2, dtmCenterY = (dTop+dBottom)/2;
		mGeoCenter = GeoPointEx.Double2GeoPoint(dtmCenterX, dtmCenterY);
		
		// geo bound
		mLongSpanE6 = (int)((dRight-dLeft)*1E6);
		// Bottom minus top is zero or negative; for example, points at (lat 10, lon 20) and (lat
		// 12, lon 24) give centre (11, 22), long span 4000000 and lat span -2000000.
		mLatSpanE6  = (int)((dBottom - dTop)*1E6);
		
	}
	
	public boolean isValid(){
		if(this.mGeoCenter == null)
			return false;
		return true;
	}
	
	public void clear(){
		this.mGeoCenter = null;
		this.mLongSpanE6 = 0;
		this.mLatSpanE6  = 0;
	}
	
	/**
	 * An invalid bound adopts a copy of the other bound; otherwise the edges are merged with top
	 * kept as the larger latitude, so the latitude span stays zero or negative.
	 */
	public void union(GeoBound rectBound){
		if(rectBound == null || (rectBound!=null&&!rectBound.isValid()))
			return ;
		if(!isValid()){
			this.mGeoCenter = new GeoPoint(rectBound.mGeoCenter.getLatitudeE6(),rectBound.mGeoCenter.getLongitudeE6());
			this.mLongSpanE6 = rectBound.mLongSpanE6;
			this.mLatSpanE6  = rectBound.mLatSpanE6;
			return ;
		}
		int iLeft = rectBound.getLeft(),iRight = rectBound.getRight();
		int iTop  = rectBound.getTop(),iBottom = rectBound.getBottom();
		int iLeft1 = getLeft(),iRight1 = getRight();
		int iTop1  = getTop(),iBottom1 = getBottom();
		if(iLeft > iLeft1)
			iLeft = iLeft1;
		if(iRight < iRight1)
			iRight = iRight1;
		if(iTop < iTop1)
			iTop = iTop1;
		if(iBottom > iBottom1)
			iBottom = iBottom1;
		this.mGeoCenter = new GeoPoint((iTop+iBottom)/2,(iLeft+iRight)/2);
		this.mLongSpanE6 = iRight-iLeft;
		this.mLatSpanE6  = iBottom-iTop;	
	}
	
	/**
	 * The first point added to an empty bound gives a zero-size bound at that point.
	 */
	public void union(GeoPoint point){
		if(point == null)
			return ;
		if(!isValid()){
			this.mGeoCenter = new GeoPoint(point.getLatitudeE6(),point.getLongitudeE6());
			this.mLongSpanE6 = 0;
			this.mLatSpanE6  = 0;
			return ;
		}
		int iLeft = getLeft(),iRight = getRight();
		int iTop  = getTop(),iBottom = getBottom();
		if(iLeft > point.getLongitudeE6())
			iLeft = point.getLongitudeE6();
		if(iRight < point.getLongitudeE6())
			iRight = point.getLongitudeE6();
		if(iTop < point.getLatitudeE6())
			iTop = point.getLatitudeE6();
		if(iBottom > point.getLatitudeE6())
			iBottom = point.getLatitudeE6();
		// Integer halving truncates, so the centre can move by one E6 unit from the exact
		// midpoint.
		this.mGeoCenter = new GeoPoint((iTop+iBottom)/2,(iLeft+iRight)/2);
		this.mLongSpanE6 = iRight-iLeft;
		this.mLatSpanE6  = iBottom-iTop;		
	}
		
	public boolean intersects(GeoBound otherBound){
		// Comparisons are strict, so bounds that only share an edge do not intersect; the latitude
		// test expects top to be the larger value.
		if(getLeft()<otherBound.getRight()&&otherBound.getLeft()<getRight()&&
		   getTop()>otherBound.getBottom() && otherBound.getTop()>getBottom())
			return true;
		return false;
	}

	public int getLeft(){
		if(!isValid())
			return 0;
		return this.mGeoCenter.getLongitudeE6() - this.mLongSpanE6/2;
	}
	
	public int getRight(){
		if(!isValid())
			return 0;
		return this.mGeoCenter.getLongitudeE6() + this.mLongSpanE6/2;
	}
	
	public int getTop(){
		if(!isValid())
			return 0;
		// With a negative span, subtracting half of it makes top the larger latitude; in the
		// example above, 11000000 - (-1000000) = 12000000.
		return this.mGeoCenter.getLatitudeE6() - this.mLatSpanE6/2;
	}
	
	public int getBottom(){
		if(!isValid())
			return 0;
		return this.mGeoCenter.getLatitudeE6() + this.mLatSpanE6/2;
	}
}
