/*
 * Converts between longitude/latitude degrees and whole-world pixel coordinates for 256-pixel
 * tiles at zooms 0 to 20, and between degrees and spherical Mercator metres. The constructor fills
 * per-zoom tables that toPixel and toGeo read by zoom index; toGeo undoes toPixel.
 */
package com.fenvalio.android.tile;

import android.graphics.Point;
import android.graphics.PointF;

public class WebMercatorProjection {
	int ZOOM_LEVELS = 21;
	double PI = 3.141592653589793;
	double DEG_TO_RAD = PI / 180;
	double RAD_TO_DEG = 180 / PI;
	private double resolutions[] = new double[ZOOM_LEVELS];
	private double pixelsPerRadian[] = new double[ZOOM_LEVELS];
	private Point origins[] = new Point[ZOOM_LEVELS];
	private double tileSizes[] = new double[ZOOM_LEVELS];

	/**
	 * At zoom z the world is 256·2^z pixels wide with its origin at the centre; zoom 1 gives 512
	 * pixels, origin 256 and 512/360 pixels per degree.
	 */
	public WebMercatorProjection() {
		int result = 256;

		for (int i = 0; i < ZOOM_LEVELS; i++) {
			Point origin = new Point();
			origin.x = origin.y = result / 2;
			resolutions[i] = result / 360.0;
			pixelsPerRadian[i] = result / (2 * PI);
			origins[i] = origin;
			tileSizes[i] = result;
			result = result * 2;
		}
	}

	double clamp(double x, double mixVal, double maxVal) {
		return Math.min(Math.max(x, mixVal), maxVal);
	}

	/**
	 * Example: longitude 90 at zoom 1 gives x = 256 + 90·512/360 = 384. Pixel y grows southward,
	 * and the sine is clamped so latitudes near the poles stay finite.
	 */
	public Point toPixel(PointF ll, int zoom) {
		Point p = new Point();
		Point o = origins[zoom];
		p.x = (int) round(o.x + ll.x * resolutions[zoom]);
		double f = clamp(Math.sin(DEG_TO_RAD * ll.y), -0.9999, 0.9999);
		p.y = (int) round(o.y
				+ .5 * Math.log((1 + f) / (1 - f)) * -pixelsPerRadian[zoom]);
		return p;
	}

	public PointF toGeo(Point p, int zoom) {
		PointF ll = new PointF();
		Point o = origins[zoom];
		ll.x = (float) ((p.x - o.x) / resolutions[zoom]);
		double e = (p.y - o.y) / -pixelsPerRadian[zoom];
		ll.y = (float) (RAD_TO_DEG * (2 * Math.atan(Math.exp(e)) - 0.5 * PI));
		return ll;
	}

	double round(double x) {
		return Math.floor(x + 0.5);
	}

	public double[] lonLatToMeters(double lon, double lat) {
		double mx = lon * 20037508.34 / 180.0;
		double my = Math.log(Math.tan((90 + lat) * Math.PI / 360.0)) / (Math.PI / 180.0);
		my = my * 20037508.34 / 180.0;
		double[] ret = new double[2];
		ret[0] = mx;
		ret[1] = my;
		return ret;
	}

	public double[] metersToLonLat(double mx, double my) {
		double lon = (mx / 20037508.34) * 180.0;
		double lat = (my / 20037508.34) * 180.0;
		lat = 180.0 / Math.PI * (2 * Math.atan(Math.exp(lat * Math.PI / 180.0)) - Math.PI / 2.0);
		double[] ret = new double[2];
		ret[0] = lon;
		ret[1] = lat;
		return ret;
	}
	 
}
