/*
 * Draws an oval inside a geographic bound through the map's renderer, styled by a PlaneOption. The
 * constructor gives the default option a zero stroke width and a fixed stroke color. setGeoBound
 * ignores null, and draw does nothing in the shadow pass or until both the option and the bound
 * are set.
 */
package com.fenvalio.android.maps.overlay;

import com.fenvalio.android.maps.GeoBound;
import com.fenvalio.android.maps.MapView;
import com.fenvalio.android.maps.MapViewRender;
import com.fenvalio.android.maps.Overlay;
import com.fenvalio.android.maps.renderoption.PlaneOption;

import javax.microedition.khronos.opengles.GL10;

public final class OvalOverlay extends Overlay {
	private PlaneOption mOption = new PlaneOption ();
    private GeoBound mBound;

	public OvalOverlay() {
		mOption.setStrokeWidth(0);
		mOption.setStrokeColor(16776960);
	}
	
	public void setOption (PlaneOption option) {
		mOption = option;
	}
	
	public PlaneOption getOption () {
		return mOption;
	}
	
    public void setGeoBound (GeoBound bound)
    {
        if (bound == null)
            return ;
        mBound = bound;
    }

    public GeoBound getGeoBound ()
    {
        return mBound;
    }
	
    @Override
	public void draw(GL10 gl, MapView mapView, boolean shadow) {
		if (shadow)
			return ;
		if (mOption == null || mBound == null)
			return ;
		MapViewRender render = mapView.getMapViewRender();
		render.drawOval (gl, mOption, mBound);
	}
}
