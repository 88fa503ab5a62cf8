/*
 * Holds a list of geographic vertices and a PlaneOption, and hands them to the map's renderer as a
 * polygon on each non-shadow draw pass. setPoints rejects a list that is null, has fewer than
 * three or more than 10000 entries, contains null, or contains the same GeoPoint object twice. A
 * rejected list leaves the previous one in place.
 */
package com.fenvalio.android.maps.overlay;

import com.fenvalio.android.maps.GeoPoint;
import com.fenvalio.android.maps.MapView;
import com.fenvalio.android.maps.MapViewRender;
import com.fenvalio.android.maps.Overlay;
import com.fenvalio.android.maps.renderoption.PlaneOption;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public final class PolygonOverlay extends Overlay {
	private ArrayList<GeoPoint> mPoints;
	private PlaneOption mOption = new PlaneOption ();

	public PolygonOverlay() {
		mOption.setStrokeColor(16776960);
		mOption.setStrokeWidth(0);
	}
	
	public void setOption (PlaneOption option) {
		mOption = option;
	}
	
	public PlaneOption getOption () {
		return mOption;
	}
	
	public void setPoints (ArrayList<GeoPoint> plist) {
		if (plist == null) 
			return ;
		if (plist.size() <= 2 || plist.size() > 10000) 
			return ;
		if (plist.contains(null)) 
			return ;
		
		// Pairs are compared by reference, so distinct GeoPoint objects with equal coordinates
		// pass. The scan makes n(n-1)/2 checks, about 50 million at the 10000 limit.
		for (int i = 0; i < plist.size(); i ++) {
			for (int j = i + 1; j < plist.size(); j ++) {
				GeoPoint point1 = plist.get(i);
				GeoPoint point2 = plist.get(j);
				if (point1 == point2)
					return ;
			}
		}
		// The caller's list itself is stored, so later changes to it show up when the polygon is
		// drawn.
		mPoints = plist;
	}
	
	public ArrayList<GeoPoint> getPoints () {
		return mPoints;
	}
	
    @Override
	public void draw(GL10 gl, MapView mapView, boolean shadow) {
		super.draw(gl, mapView, shadow);
		if (shadow)
			return ;
		if (mPoints == null || mPoints.size() < 2 || mPoints.contains(null))
			return ;
		MapViewRender render = mapView.getMapViewRender();
		render.drawPolygon (gl, mOption, mPoints);
	}
}
