/*
 * Holds an ordered list of PosInfo points, loaded from a semicolon-separated string of "lon,lat"
 * pairs or from a list. The interleaved float array and the bounding GeoBound are built on first
 * request and cached; each setValue clears both caches so they are rebuilt from the new list.
 * Lookups find a point's index by exact equality and compute the heading toward the next distinct
 * point.
 */
package com.fenvalio.android.Engine;

import com.fenvalio.android.maps.GeoBound;
import com.fenvalio.android.maps.GeoPoint;
import com.fenvalio.maps.GeoPointEx;

import java.util.ArrayList;

public class PosInfos {
	
	public PosInfos() {
		mList = new ArrayList<PosInfo>();
		// Until setValue is called, getBound returns this empty bound rather than one computed
		// from points.
		mBound = new GeoBound();
		mLatlons = null;
	}
	
	//设置字符串
	public void setValue( String strValues ) {	//字符串分割的点
		mList = string2Lonlats( strValues );
		mBound = null;
		mLatlons = null;
	}
	
	//设置点数据
	public void setValue( ArrayList<PosInfo> list ) {
		mList = list;
		mBound = null;
		mLatlons = null;
	}
	
	//字符串分割点
	private ArrayList<PosInfo> string2Lonlats( String strLonlat ) {
		if ( strLonlat == null ){
			return null;
		}
		
		int start = 0;
		int end = 0;
		String lonlat = null;
		ArrayList<PosInfo> pointlist = new ArrayList<PosInfo>();
		// For "1,2;3,4" the segments are "1,2" and "3,4"; a trailing ';' ends the loop because
		// start then equals the length, and segments without a comma are dropped by parse.
		while( start >= 0 && start<strLonlat.length() ) {
			end = strLonlat.indexOf( ';', start );
			if( end == -1 ) {
				lonlat = strLonlat.substring( start );
			}
			else{
				lonlat = strLonlat.substring( start, end );
			}
			// the last segment ends the loop
			start = ( end == -1 ) ? -1 : end + 1;
			
			PosInfo point = new PosInfo();
			if( point.parse( lonlat) ){
				pointlist.add( point );
			}
		}
		return pointlist;
	}
	
	private float[] lonlats2Floats( ArrayList<PosInfo> lonlats ) {
		if( lonlats == null  || lonlats.size() == 0 ){
			float[] null_lonlat = new float[0];
			return null_lonlat;
		}
	    // Lon and lat are interleaved and narrowed to float: two points give {lon0, lat0, lon1,
	    // lat1}.
	    float[] lonlatfs = new float[ lonlats.size() * 2 ];
		int i = 0;
		for ( PosInfo lonlat : lonlats ) {
			lonlatfs[i*2]=(float) lonlat.mLon;
			lonlatfs[i*2+1]=(float) lonlat.mLat;
			i++;
		}
		return lonlatfs;
	}
	
	public int size() {
		if ( mList != null ) {
			return mList.size();
		}
		else {
			return 0;
		}
	}
	
	public PosInfo get( int nIndex ) {
		int size = size();
		if ( nIndex >= 0 && nIndex < size ) {
			return mList.get( nIndex );
		}
		return null;
	}
	
	//获取点数据
	public float[] getPoints(){
		if ( mLatlons == null ){
			mLatlons = lonlats2Floats( mList );
		}
		return mLatlons;
	}
	//合并上下左右四个最大坐标
	private GeoBound unionBound( ArrayList<PosInfo> lonlats ) {
		if( lonlats == null||lonlats.size() == 0 ){
			return null;
		}
		double minX = lonlats.get( 0 ).mLon;
		double maxX = minX;
		double minY = lonlats.get( 0 ).mLat;
		double maxY = minY;
		for ( PosInfo lonlat : lonlats ) {
			if ( minX > lonlat.mLon ) {
				minX = lonlat.mLon;
			}
			else if ( maxX < lonlat.mLon ) {
				maxX = lonlat.mLon;
			}
			
			// minY keeps the largest latitude and maxY the smallest, so the span below is negative
			// and getTop() is the north edge, as in GeoBound(ArrayList) and GeoBound.union.
			if ( minY < lonlat.mLat ) {
				minY = lonlat.mLat;
			}
			else if( maxY > lonlat.mLat ) {
				maxY = lonlat.mLat;
			}
		}
		
		double dx = (minX + maxX ) / 2;
		double dy = (minY + maxY ) / 2;
		GeoPoint center = GeoPointEx.Double2GeoPoint( dx, dy );
		// Spans are in millionths of a degree: lons 116.0 and 117.0 give lonspan 1000000 and a
		// center lon of 116.5.
		int lonspan = (int) ((maxX-minX)*1E6);
		int latspan = (int) ((maxY-minY)*1E6);
		GeoBound geobound = new GeoBound( center, latspan, lonspan );
		return geobound;
	}
	//获取边界
	public GeoBound getBound() {
		if ( mBound == null ) {
			mBound = unionBound( mList );
		}
		return mBound;
	}
	//判断点在列表中的位置
	public int getPointIndex( PosInfo pt,int nSearch ) {
		if ( mList == null || mList.size() == 0 )
			return -1;
		
		int nSize = mList.size();
		// nSearch must not be negative, since mList.get throws for a negative index.
		for ( int i = nSearch; i < nSize; i++ ) {
			if ( mList.get(i).equals( pt ) ) {
				return i;
			}
		}
		return -1;
	}
	//计算点的方向
	public double getPointDirection( int nIndex ) {
		if ( mList == null ) {
			return 0;
		}
		
		if ( nIndex < 0 || nIndex >= mList.size() ) {
			return 0;
		}
			
		PosInfo p1 = mList.get(nIndex);
		PosInfo p2 = mList.get(nIndex);
		
		// Skips repeated copies of the point; if every later point is equal, both differences stay
		// zero and the result is -180.
		for ( int i = nIndex; i < mList.size(); i++ ) {
			p2 = mList.get(i);
			if ( !p2.equals( p1 ) ) {
				break;
			} 
		}
		
		double rotate = 0;
		if( p2.mLon - p1.mLon == 0 ) {
			if ( p2.mLat - p1.mLat > 0 ) {
				rotate = 90;
			}
			else {
				rotate = -90;
			}
		}
		else {
			rotate = Math.atan( ( p2.mLat - p1.mLat ) / ( p2.mLon - p1.mLon ) );
			rotate = rotate * 180 / Math.PI;
			
			if( p2.mLon - p1.mLon < 0 ) {
				rotate += 180;
			}
		}
		// atan gives -90..90 and 180 is added for westward steps, so after subtracting 90 the
		// result lies from -180 to 180 degrees: north gives 0, east -90, west 90.
		return rotate - 90;
	}
	
	private ArrayList<PosInfo> mList;
	private float[] mLatlons = null;
	private GeoBound mBound = null;
}
