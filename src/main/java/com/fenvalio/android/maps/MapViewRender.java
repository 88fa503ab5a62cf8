/*
 * Turns overlay geometry into flat x,y pixel arrays and hands them to the native engine. Lines and
 * polygons project their GeoPoints directly. Circles, arcs, ovals and sectors are first sampled as
 * points on an ellipse in degree space and then projected. Every shape ends in drawShape, which
 * fills first and then strokes. Text and drawables fetch a cached texture from RenderManager,
 * which also marks it used for the current frame's sweep. The GL10 argument reaches only the
 * texture draws, not the native line and polygon calls.
 */
package com.fenvalio.android.maps;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.fenvalio.android.Overlay.RenderManager;
import com.fenvalio.android.Overlay.TextManager;
import com.fenvalio.android.maps.renderoption.ArcOption;
import com.fenvalio.android.maps.renderoption.CircleArcOption;
import com.fenvalio.android.maps.renderoption.CircleOption;
import com.fenvalio.android.maps.renderoption.DrawableOption;
import com.fenvalio.android.maps.renderoption.FontOption;
import com.fenvalio.android.maps.renderoption.LineOption;
import com.fenvalio.android.maps.renderoption.PlaneOption;
import com.fenvalio.maps.AndroidJni;
import com.fenvalio.maps.Texture.UtilTextureDrawable;

import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the overlays of the OpenGL map on the GL thread, through the native engine: outlines
 * with OpenglPolyline(points, width, r, g, b, alpha), fills with OpenglPolygon, text and
 * drawables as textures (RenderManager). Points go to screen pixels (y down) through the map's
 * projection. Colours are ARGB (alpha 0 or a stroke width of 0 draws nothing); radii are metres;
 * arc angles are degrees, 0 pointing east and growing clockwise on a north-up map.
 */
public class MapViewRender {
	/**
	 * 72 points over 360 degrees is one every 5 degrees; arcs get proportionally fewer.
	 */
	private static final int SEGMENTS = 72;	// points on a full circle or oval
	/**
	 * Used to turn a radius in metres into degrees of latitude: 1000 m becomes about 0.00898
	 * degrees.
	 */
	private static final double METERS_PER_DEGREE = 111319.49;	// along the equator

	private MapView mMapView;

	public MapViewRender(MapView mapView) {
		mMapView = mapView;
	}

	public void drawPolyLine(GL10 gl, LineOption option, List<GeoPoint> points) {
		drawShape(toPixels(points), option, false);
	}

	public void drawPolygon(GL10 gl, PlaneOption option, List<GeoPoint> points) {
		drawShape(toPixels(points), option, true);
	}

	public void drawRound(GL10 gl, CircleOption option, GeoPoint center, int radius) {
		// A full circle is closed so its outline joins up.
		drawShape(ellipse(center, radius / METERS_PER_DEGREE, 0, 360, false), option, true);
	}

	public void drawCircleArc(GL10 gl, CircleArcOption option, GeoPoint center, int radius) {
		// useCenter both puts the centre first and closes the ring, which gives a pie slice;
		// without it the arc stays an open curve.
		drawShape(ellipse(center, radius / METERS_PER_DEGREE, option.getStartAngle(), option.getSweepAngle(),
				option.getUseCenter()), option, option.getUseCenter());
	}

	public void drawOval(GL10 gl, PlaneOption option, GeoBound bound) {
		drawShape(ellipse(bound, 0, 360, false), option, true);
	}

	public void drawArc(GL10 gl, ArcOption option, GeoBound bound) {
		drawShape(ellipse(bound, option.getStartAngle(), option.getSweepAngle(), option.getUseCenter()), option,
				option.getUseCenter());
	}

	public void drawText(GL10 gl, FontOption option, String text, GeoPoint point) {
		TextManager.TextTexture texture = RenderManager.mTextManager.getTexture(text, option);
		if (texture.mWidth == 0 || texture.mHeight == 0)
			return;
		Point pt = mMapView.getProjection().toPixels(point, null);
		Point topLeft = option.getTopLeft(texture, pt.x, pt.y);
		texture.mTexture.DrawTexture(gl, topLeft.x, topLeft.y, option.getTextRotate());
	}

	/** The option's anchor (fractions of the drawable's size) sits on the point. */
	public void drawDrawable(GL10 gl, DrawableOption option, Drawable drawable, GeoPoint point) {
		// A null drawable occurs, for example, when MyLocationOverlay could not load its mark.
		if (drawable == null || point == null)
			return;
		UtilTextureDrawable texture = RenderManager.mDrawableManager.getTexture(drawable);
		Point pt = mMapView.getProjection().toPixels(point, null);
		texture.setState(option.getState());
		// The anchor is a fraction of the texture's size. A 32x32 texture with anchor (0.5, 0.5)
		// is drawn 16 px left and up of the point.
		texture.DrawTexture(gl, pt.x - (int) (texture.getWidth() * option.getAnchorX()),
				pt.y - (int) (texture.getHeight() * option.getAnchorY()), option.getRotate());
	}

	private int[] toPixels(List<GeoPoint> points) {
		int[] pts = new int[points.size() * 2];
		// One Point is reused for every projection, which overwrites it each time.
		Point pt = new Point();
		for (int i = 0; i < points.size(); i++) {
			mMapView.getProjection().toPixels(points.get(i), pt);
			pts[2 * i] = pt.x;
			pts[2 * i + 1] = pt.y;
		}
		return pts;
	}

	/** A circle of the given radius in latitude degrees, widened in longitude for its latitude. */
	private int[] ellipse(GeoPoint center, double radius, int start, int sweep, boolean useCenter) {
		// Degrees of longitude shrink by cos(latitude), so the radius is widened to match. At 60
		// degrees latitude the cosine is 0.5 and the longitude radius doubles.
		double lonRadius = radius / Math.cos(Math.toRadians(center.getLatitudeE6() / 1e6));
		return ellipse(center, lonRadius, radius, start, sweep, useCenter);
	}

	private int[] ellipse(GeoBound bound, int start, int sweep, boolean useCenter) {
		// The spans are in E6 units and the radius is half the span in degrees, so a span of
		// 2000000 gives a radius of 1.0.
		return ellipse(bound.mGeoCenter, Math.abs(bound.mLongSpanE6) / 2e6, Math.abs(bound.mLatSpanE6) / 2e6, start,
				sweep, useCenter);
	}

	/** Points along the ellipse from start over sweep degrees, after the centre when useCenter. */
	private int[] ellipse(GeoPoint center, double lonRadius, double latRadius, int start, int sweep,
			boolean useCenter) {
		// Sweep 360 gives 73 points, with the first and last at the same angle. Sweep 90 gives 19
		// points, and sweep 0 still gives 2.
		int count = Math.max(2, (int) Math.ceil(Math.abs(sweep) * SEGMENTS / 360.0) + 1);
		int first = useCenter ? 1 : 0;
		int[] pts = new int[(count + first) * 2];
		Point pt = new Point();
		if (useCenter)
			mMapView.getProjection().toPixels(center, pt);
		// Always written. Without useCenter these slots are overwritten by the first ellipse point
		// in the loop.
		pts[0] = pt.x;
		pts[1] = pt.y;
		for (int i = 0; i < count; i++) {
			// Dividing i by count - 1 makes the last point land exactly on start + sweep.
			double a = Math.toRadians(start + (double) sweep * i / (count - 1));
			// Subtracting sin moves a positive angle south of east, which is clockwise on a
			// north-up map. At 90 degrees the point is due south of the centre.
			GeoPoint p = new GeoPoint((int) (center.getLatitudeE6() - latRadius * Math.sin(a) * 1e6),
					(int) (center.getLongitudeE6() + lonRadius * Math.cos(a) * 1e6));
			mMapView.getProjection().toPixels(p, pt);
			pts[2 * (first + i)] = pt.x;
			pts[2 * (first + i) + 1] = pt.y;
		}
		return pts;
	}

	/** Fills (a PlaneOption's fill colour) and then strokes the screen points. */
	private void drawShape(int[] pts, LineOption option, boolean closed) {
		if (option instanceof PlaneOption) {
			int fill = ((PlaneOption) option).getFillColor();
			// A fill needs at least three points (six ints). The fill's alpha is only tested for
			// zero and is not passed on.
			if (Color.alpha(fill) != 0 && pts.length >= 6)
				AndroidJni.OpenglPolygon(pts, pts.length / 2, Color.red(fill), Color.green(fill), Color.blue(fill));
		}
		int stroke = option.getStrokeColor();
		if (option.getStrokeWidth() <= 0 || Color.alpha(stroke) == 0)
			return;
		if (closed) {
			// A closed shape repeats its first point at the end so the outline returns to its
			// start.
			int[] ring = Arrays.copyOf(pts, pts.length + 2);
			ring[pts.length] = pts[0];
			ring[pts.length + 1] = pts[1];
			pts = ring;
		}
		AndroidJni.OpenglPolyline(pts, option.getStrokeWidth(), Color.red(stroke), Color.green(stroke),
				Color.blue(stroke), Color.alpha(stroke));
	}
}
