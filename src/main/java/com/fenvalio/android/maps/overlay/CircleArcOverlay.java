/*
 * Holds a center point, an integer radius and a CircleArcOption, and on each non-shadow draw pass
 * hands them to the map's renderer as a circular arc. The setters ignore a null center and a
 * negative radius and keep the previous value. Drawing waits for a center, and the radius defaults
 * to zero.
 */
package com.fenvalio.android.maps.overlay;

import com.fenvalio.android.maps.GeoPoint;
import com.fenvalio.android.maps.MapView;
import com.fenvalio.android.maps.MapViewRender;
import com.fenvalio.android.maps.Overlay;
import com.fenvalio.android.maps.renderoption.CircleArcOption;

import javax.microedition.khronos.opengles.GL10;


public final class CircleArcOverlay extends Overlay {
	private CircleArcOption mOption = new CircleArcOption ();
	private GeoPoint mCenter;
	private int mRadius;
	
	public CircleArcOverlay () { 
	}
	
	public void setOption (CircleArcOption option) {
		mOption = option;
	}
	
	public CircleArcOption getOption () {
		return mOption;
	}
	
	public void setCenter (GeoPoint center) {
		if (center == null) 
			return ;
		mCenter = center;
	}
	
	public GeoPoint getCenter () {
		return mCenter;
	}
	
	/**
	 * Zero is accepted, while a value such as -5 leaves the old radius in place.
	 */
	public void setRadius (int radius) {
		if (radius < 0)
			return ;
		mRadius = radius;
	}
	
	public int getRadius () {
		return mRadius;
	}

	@Override
	public void draw(GL10 gl, MapView mapView, boolean shadow)
	{
		if (shadow)
			return ;
		if (mCenter == null)
			return ;
		MapViewRender render = mapView.getMapViewRender();
		render.drawCircleArc(gl, mOption, mCenter, mRadius);
	}
}
