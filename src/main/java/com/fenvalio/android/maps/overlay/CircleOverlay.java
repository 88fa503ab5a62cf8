/*
 * Holds a center point, a radius and a CircleOption, and on each non-shadow draw pass asks the
 * map's renderer to draw a round shape. setCenter drops null and setRadius drops negative values,
 * so the stored values keep their previous state. Drawing is skipped while the center or the
 * option is null.
 */
package com.fenvalio.android.maps.overlay;

import com.fenvalio.android.maps.GeoPoint;
import com.fenvalio.android.maps.MapView;
import com.fenvalio.android.maps.MapViewRender;
import com.fenvalio.android.maps.Overlay;
import com.fenvalio.android.maps.renderoption.CircleOption;

import javax.microedition.khronos.opengles.GL10;

public class CircleOverlay extends Overlay {
	
	private CircleOption mOption = new CircleOption ();
	private GeoPoint mCenter;
	private int mRadius;
	
	/**
	 * The default option already has a stroke color and a zero stroke width, so a new circle can
	 * be drawn as soon as a center is set.
	 */
	public CircleOverlay() {
		mOption.setStrokeColor(16776960);
		mOption.setStrokeWidth(0);		
		mRadius = 0;
	}
	
	public void setOption (CircleOption option) {
		mOption = option;
	}
	
	public CircleOption getOption () {
		return mOption;
	}
	
	public void setCenter (GeoPoint center) {
		if (center != null) 
			mCenter = center;
	}
	
	public GeoPoint getCenter () {
		return mCenter;
	}
	
	public void setRadius (int radius) {
		if (radius >= 0)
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
		if (mCenter == null || mOption == null)
			return ;
		
		MapViewRender render = mapView.getMapViewRender();
		render.drawRound(gl, mOption, mCenter, mRadius);
	}
}
