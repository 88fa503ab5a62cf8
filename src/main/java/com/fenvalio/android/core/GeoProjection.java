/*
 * A Projection backed by a map Project. Points and rectangles pass between screen pixels and
 * geographic coordinates through screenToMap and mapToScreen, with GeoPointEx converting GeoPoints
 * to and from doubles (X is longitude, Y is latitude). Rectangles are handled by converting two
 * opposite corners. Distances are delegated to the Project. toArea works on its own: it places the
 * points at local offsets in metres and applies the shoelace formula.
 */
package com.fenvalio.android.core;

import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;

import com.fenvalio.android.Engine.PosInfo;
import com.fenvalio.android.maps.GeoBound;
import com.fenvalio.android.maps.GeoPoint;
import com.fenvalio.android.maps.Projection;
import com.fenvalio.maps.GeoPointEx;
import com.fenvalio.maps.Map.Project;

import java.util.List;

/** 坐标转换 支持GeoPoint 实现的Projection接口
 */
public class GeoProjection implements Projection {
	private Project mProject;


	public GeoProjection( Project project ) {
		mProject = project;
	}

	/** 像素坐标至经纬度坐标
	 * @param x, y 像素坐标
	 * @return GeoPpoint  经纬度坐标
	 */
	public GeoPoint fromPixels(int x, int y) {

		// screenToMap fills this array with X then Y, which become the longitude and latitude of
		// the result.
		double[] dxy = { 0, 0 };
		mProject.screenToMap( new Point(x, y), dxy );
		GeoPoint geoPt = GeoPointEx.Double2GeoPoint(dxy[0], dxy[1]);
		return geoPt;
	}

	/** 像素包围盒坐标至经纬度坐标包围盒
	 * @param rect 像素包围盒坐标
	 * @return 经纬度包围盒
	 */
	public GeoBound fromPixels( Rect rect) {
		// The bound starts as the top-left corner with zero size, and union grows it to include
		// the bottom-right corner.
		GeoPoint geoPt = fromPixels(rect.left, rect.top);
		GeoBound geoBound = new GeoBound(geoPt, 0, 0);
		geoPt = fromPixels(rect.right, rect.bottom);
		geoBound.union(geoPt);
		return geoBound;
	}

	/**经纬度坐标至像素坐标
	 * @param in 经纬度坐标
	 * @param out 上一次的像素坐标
	 * @return  像素坐标
	 */
	public Point toPixels( GeoPoint in, Point out) {
		double x = GeoPointEx.getdX(in);
		double y = GeoPointEx.getdY(in);

		// When out is not null it gets the same coordinates; the Point returned is the one from
		// mapToScreen, not out.
		Point point = mProject.mapToScreen(x, y);
		if (out != null) {
			out.x = point.x;
			out.y = point.y;
		}
		return point;
	}

	/**经纬度包围坐标至像素包围坐标
	 * @param geoBound  经纬度包围盒
	 * @param out 上一次的像素包围坐标
	 * @return  像素包围盒
	 */
	public Rect toPixels(GeoBound geoBound, Rect out) {
		// An invalid bound returns null and leaves out unchanged.
		if (!geoBound.isValid())
			return null;

		Rect pixelsRect = new Rect();
        Point pointReuse = new Point();
        // Latitude comes first in this constructor. The bottom-left corner and then the top-right
        // corner are projected, reusing one Point.
        GeoPoint geoPt = new GeoPoint( geoBound.getBottom(), geoBound.getLeft() );
		toPixels(geoPt, pointReuse);
		pixelsRect.left = pointReuse.x;
		pixelsRect.top = pointReuse.y;
		geoPt = new GeoPoint( geoBound.getTop(), geoBound.getRight() );
		toPixels(geoPt, pointReuse);
		pixelsRect.right = pointReuse.x;
		pixelsRect.bottom = pointReuse.y;
		// Which edge is north depends on the sign of the bound's latitude span (union() gives a
		// negative one): the rect is ordered so that top < bottom and left < right either way.
		pixelsRect.sort();
		if (out != null)
			out.set(pixelsRect);
		return pixelsRect;
	}

	/**
	 * Converts a distance measured in meters along the Earth's equator to its
	 * appropriate value in pixels at the current zoom level.
	 * 
	 * @param meters
	 *            distance measured in meters.
	 * @return distance measured in pixels corresponding to that distance in
	 *         meters.
	 */
	public float metersToEquatorPixels(float meters) {
		return mProject.metersToEquatorPixels(meters);
	}
	
	/**
	 * 获取两点之间的距离，单位：米
	 * @param point1
	 * @param point2
	 * @return 
	 */
	@Override
	public float toMeters(GeoPoint point1, GeoPoint point2) {
		float fMeters = mProject.getDistanceMeters(GeoPointEx.getfX(point1),
				GeoPointEx.getfY(point1), GeoPointEx.getfX(point2),
				GeoPointEx.getfY(point2));
		return fMeters;
	}
	
	/**
	 * 输入指定点列表坐标，算出这组点围成的多边形面积
	 * @param points
	 *            <GeoPoint> 
	 * @return double 面积
	 */
	@Override
	public double toArea( List<GeoPoint> points){
		// Fewer than three points enclose no area, so a null or short list gives 0.
		if( points == null ){
			return 0;
		}
		
		int size = points.size();
		if(size<3 ){
			return 0;
		}
		
		// loc is point 0, the origin of a local frame in metres; every other point is placed by
		// two distances from it.
		Location loc = new Location( LocationManager.GPS_PROVIDER );
		loc.setLongitude( GeoPointEx.getdX( points.get( 0 ) ) );
		loc.setLatitude( GeoPointEx.getdY( points.get( 0 ) ) );
		Location loc1 = new Location( LocationManager.GPS_PROVIDER );
		int i = 0;
		PosInfo[] temp = new PosInfo[size];
		temp[0] = new PosInfo();
		for(i = 1; i< size; i++) {
			// X offset: the distance along point 0's latitude from point 0's longitude to point
			// i's. distanceTo is never negative, so points with a smaller longitude than the
			// origin are negated.
			loc1.setLongitude( GeoPointEx.getdX(points.get( i ) ) );
			loc1.setLatitude( GeoPointEx.getdY( points.get( 0 ) ) );
			//以经度 X 方向划分
			temp[i] = new PosInfo();
			temp[i].mLon =  loc1.distanceTo(loc);
			if( loc1.getLongitude() < loc.getLongitude() )
				temp[i].mLon  *= -1.0;

			
			// Y offset: the distance along point 0's meridian to point i's latitude, negated when
			// it is below the origin's latitude.
			loc1.setLongitude( GeoPointEx.getdX(points.get( 0 ) ) );
			loc1.setLatitude( GeoPointEx.getdY( points.get( i ) ) );
			//以纬度 Y 方向划分
			temp[i].mLat = loc1.distanceTo(loc);
			if( loc1.getLatitude() < loc.getLatitude() )
				temp[i].mLat *= -1.0;
		}
		
		
		double dArea = 0.0;
		// Shoelace sum over consecutive pairs, with the last point wrapping back to the first.
		// E.g. offsets (0,0), (100,0), (0,100) give 0 + 10000 + 0, halved to 5000 square metres.
		for (i=0; i<size; i++ ){
			int j = i+1;
			if( j == size ){
				j = 0;
			}
			dArea = dArea + ((temp[i].mLon* temp[j].mLat) - 	(temp[i].mLat* temp[j].mLon  ) );
		}
		dArea /= 2.0;
		
		// The sign only reflects whether the points run clockwise or counter-clockwise, so taking
		// the absolute value makes the area independent of winding.
		if(dArea < 0 ){
			dArea *= -1.0;
		}
		
		return dArea;
	}
}
