/*
 * Converts between geographic coordinates and on-screen pixels for a map view, and measures ground
 * distance and area. Geographic-to-pixel work asks the view for a base screen point, applies the
 * view's scale, and then applies any drag or pinch transform that the map engine is running.
 * Points carry degrees times one million as integers, so each method scales by 1E6 at the edges.
 * Distance uses a great-circle formula on a sphere, and the meters-to-pixels ratio is sampled at
 * the current map center.
 */
package com.fenvalio.android.maps;

import android.graphics.Point;
import android.graphics.Rect;

import com.fenvalio.android.core.GeoProjection;
import com.fenvalio.android.tile.MapCanvasView;

import java.util.List;

/**
 * 地理坐标与Mapview像素点坐标转换类
 * 
 * 
 */
public class MapProjection implements Projection {

	private MapView mapView = null;

	private double toRadians(double number) {
		return number * Math.PI / 180;
	}

	/**
	 * The sphere radius in meters used for every distance here; with it, one degree of longitude
	 * at the equator comes to about 111319.4908 m.
	 */
	private final static double earthRadius = 6378137.0;// meter

	/**
	 * Haversine great-circle distance on a sphere of radius earthRadius, taking degrees and
	 * returning meters rounded to four decimals (0.1 mm).
	 */
	private double distanceMeters(double startLat, double startLng,
			double endLat, double endLng) {
		double rst = 0.0;
		double realStartLat = toRadians(startLat);
		double realEndtLat = toRadians(endLat);
		double diffLat = realStartLat - realEndtLat;
		double diffLng = toRadians(startLng) - toRadians(endLng);// 度换算为弧度

		rst = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(diffLat / 2), 2)
				+ Math.cos(realStartLat) * Math.cos(realEndtLat)
				* Math.pow(Math.sin(diffLng / 2), 2)));
		rst = rst * earthRadius;
		rst = Math.round(rst * 10000) / 10000.0;
		return rst;
	}

	/**
	 * 构造方法
	 * 
	 * @param mapView
	 *            需转换的mapview
	 */
	public MapProjection(MapView mapView) {
		this.mapView = mapView;
	}

	/**
	 * 屏幕像素点坐标转经纬度坐标
	 */
	@Override
	public GeoPoint fromPixels(int x, int y) {

		// screenToGeo fills this array as longitude first, then latitude, in degrees.
		double[] locations = { 0, 0 };
		// Pixel input is divided by the map scale to undo the scaling that toPixels multiplies in.
		mapView.screenToGeo(new Point((int) (x / mapView.getMapScale()),
				(int) (y / mapView.getMapScale())), locations);

		// The value is truncated to an int in microdegrees, for example 116.3974° becomes
		// 116397400.
		int lng = (int) (locations[0] * 1E6);
		int lat = (int) (locations[1] * 1E6);

		return new GeoPoint(lat, lng);
	}

	/**
	 * 实地距离(米)转化为像素点距离
	 */
	@Override
	public float metersToEquatorPixels(float meters) {
		double[] lnglat = new double[2];
		mapView.getMapEngine().mapState.getCenter(lnglat);
		// Computes pixels per meter from two points one degree of longitude apart at the current
		// center, then multiplies by the meters given.
		Point p1 = mapView.getMapEngine().mapState.toPixel(lnglat[0], lnglat[1]);

		double[] lnglat2 = new double[2];
		lnglat2[0] = lnglat[0] + 1;
		lnglat2[1] = lnglat[1];
		// Near the antimeridian the second sample steps west instead, so at a center of 179.5 it
		// uses 178.5 and stays inside the valid longitude range.
		if (lnglat[0] >= 179) {
			lnglat2[0] = lnglat[0] - 1;
		}
		Point p2 = mapView.getMapEngine().mapState.toPixel(lnglat2[0], lnglat2[1]);
		float degreeMeters = (float) distanceMeters(lnglat[1], lnglat[0],
				lnglat2[1], lnglat2[0]);

		return meters * (Math.abs(p1.x - p2.x)) / degreeMeters;
	}

	/**
	 * 经纬度坐标转像素点坐标
	 */
	@Override
	public Point toPixels(GeoPoint geoPoint, Point reuse) {
		MapCanvasView mapEngine = mapView.getMapEngine();
		double lng = ((double) geoPoint.getLongitudeE6()) / 1000000;
		double lat = ((double) geoPoint.getLatitudeE6()) / 1000000;

		Point point = mapView.geoToScreen(lng, lat);
		point.x = (int) (point.x * mapView.getMapScale());
		point.y = (int) (point.y * mapView.getMapScale());

		// In a zoom mode the point is scaled about a fixed pivot as x·s + (1−s)·cx, so the pivot
		// does not move; with s=2, cx=540 and x=600 the result is 660.
		if (mapEngine.mode == MapCanvasView.STATE_DRAG) {

			point.x = point.x + mapEngine.offsetX;
			point.y = point.y + mapEngine.offsetY;

		} else if (mapEngine.mode == MapCanvasView.STATE_ZOOM) {

			Point center = new Point();
			center.x = mapView.getWidth() / 2;
			center.y = mapView.getHeight() / 2;
			point.x = (int) (point.x * mapEngine.scaleFactor + (1 - mapEngine.scaleFactor)
					* center.x);
			point.y = (int) (point.y * mapEngine.scaleFactor + (1 - mapEngine.scaleFactor)
					* center.y);
		} else if (mapEngine.mode == MapCanvasView.STATE_ZOOM_AT) {

			point.x = (int) (point.x * mapEngine.scaleFactor + (1 - mapEngine.scaleFactor)
					* mapEngine.locationCenterX);

			point.y = (int) (point.y * mapEngine.scaleFactor + (1 - mapEngine.scaleFactor)
					* mapEngine.locationCenterY);

		}

		// A caller's reuse point gets a copy of the coordinates, while the freshly made point is
		// the value returned.
		if (reuse == null) {
			reuse = point;
		} else {
			reuse.x = point.x;
			reuse.y = point.y;
		}

		return point;
	}

	/**
	 * 像素包围盒坐标至经纬度坐标包围盒
	 */
	@Override
	public GeoBound fromPixels(Rect rect) {
		// The top-left and bottom-right pixel corners are each converted, and the bound is then
		// widened by union to cover both.
		GeoPoint geoPt = fromPixels(rect.left, rect.top);
		GeoBound geoBound = new GeoBound(geoPt, 0, 0);
		geoBound.union(fromPixels(rect.right, rect.bottom));
		return geoBound;
	}

	/**
	 * 经纬度包围盒至像素包围盒
	 */
	@Override
	public Rect toPixels(GeoBound geoBound, Rect reuse) {
		// An invalid bound produces null, and reuse is left unchanged.
		if (!geoBound.isValid())
			return null;
		Point leftBottom = toPixels(new GeoPoint(geoBound.getBottom(), geoBound.getLeft()), null);
		Point rightTop = toPixels(new GeoPoint(geoBound.getTop(), geoBound.getRight()), null);
		Rect pixelsRect = new Rect(leftBottom.x, leftBottom.y, rightTop.x, rightTop.y);
		// Which edge is north depends on the sign of the bound's latitude span (union() gives a
		// negative one): the rect is ordered so that top < bottom and left < right either way.
		pixelsRect.sort();
		if (reuse != null)
			reuse.set(pixelsRect);
		return pixelsRect;
	}

	/**
	 * 两点之间的距离，单位：米
	 */
	@Override
	public float toMeters(GeoPoint start, GeoPoint end) {
		return (float) distanceMeters(start.getLatitudeE6() / 1E6, start.getLongitudeE6() / 1E6,
				end.getLatitudeE6() / 1E6, end.getLongitudeE6() / 1E6);
	}

	/**
	 * 点列表围成的多边形面积，单位：平方米 (与GeoProjection相同的算法, 不依赖地图状态)
	 */
	@Override
	public double toArea(List<GeoPoint> geoPoints) {
		// Delegates to GeoProjection, which needs no map state here, so null is passed.
		return new GeoProjection(null).toArea(geoPoints);
	}
}
