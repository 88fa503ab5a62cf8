/*
 * Holds a list of geographic points and a LineOption, and hands them to the map's renderer as a
 * polyline on each non-shadow draw pass. setPoints accepts only lists of 2 to 10000 non-null
 * points and keeps the previous list otherwise. draw waits until both the points and the option
 * are set.
 */
package com.fenvalio.android.maps.overlay;

import com.fenvalio.android.maps.GeoPoint;
import com.fenvalio.android.maps.MapView;
import com.fenvalio.android.maps.MapViewRender;
import com.fenvalio.android.maps.Overlay;
import com.fenvalio.android.maps.renderoption.LineOption;

import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public final class PolylineOverlay extends Overlay {
	private List<GeoPoint> mPoints;
	private LineOption mOption = new LineOption ();

	public PolylineOverlay() {
	}
	
	public void setOption (LineOption option) {
		mOption = option;
	}
	
	public LineOption getOption () {
		return mOption;
	}
	
	public void setPoints (List<GeoPoint> plist) {
		if (plist == null) 
			return ;
		if (plist.size() < 2 || plist.size() > 10000) 
			return ;
		if (plist.contains(null)) 
			return ;
		// The caller's list is kept by reference, so later edits to it reach the renderer.
		mPoints = plist;
	}
	
	public List<GeoPoint> getPoints () {
		return mPoints;
	}
	
    @Override
	public void draw(GL10 gl, MapView mapView, boolean shadow) {
		if (shadow)
			return ;
		if (mPoints == null || mOption == null)
			return ;
		MapViewRender render = mapView.getMapViewRender();
		render.drawPolyLine (gl, mOption, mPoints);
	}
}
