/*
 * Holds a geographic bound and an ArcOption, and on each non-shadow draw pass asks the map's
 * renderer to draw an arc within that bound. Nothing is drawn until a bound is set, and
 * setGeoBound ignores null, so once a bound is set it stays set.
 */
package com.fenvalio.android.maps.overlay;

import com.fenvalio.android.maps.GeoBound;
import com.fenvalio.android.maps.MapView;
import com.fenvalio.android.maps.MapViewRender;
import com.fenvalio.android.maps.Overlay;
import com.fenvalio.android.maps.renderoption.ArcOption;

import javax.microedition.khronos.opengles.GL10;


public final class ArcOverlay extends Overlay
{
    private GeoBound mBound;


    /**
     * Starts with a fresh default option, so draw can run without setOption ever being called.
     */
    private ArcOption mOption = new ArcOption();

    public void setOption (ArcOption option)
    {
        mOption = option;
    }

    public ArcOption getOption ()
    {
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
    public void draw (GL10 gl, MapView mapView, boolean shadow)
    {
        if (shadow)
            return ;
        if (mBound == null)
            return ;
        MapViewRender render = mapView.getMapViewRender();
        render.drawArc (gl, mOption, mBound);
    }
}
