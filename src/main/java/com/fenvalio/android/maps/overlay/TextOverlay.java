/*
 * Holds a geographic point, a text string and a FontOption, and on each non-shadow draw pass asks
 * the map's renderer to draw the text at that point. setText ignores null, but setGeoPoint accepts
 * it, which clears the point and stops drawing until a new point is set. draw also waits until
 * both the text and the option are set.
 */
package com.fenvalio.android.maps.overlay;

import com.fenvalio.android.maps.GeoPoint;
import com.fenvalio.android.maps.MapView;
import com.fenvalio.android.maps.MapViewRender;
import com.fenvalio.android.maps.Overlay;
import com.fenvalio.android.maps.renderoption.FontOption;

import javax.microedition.khronos.opengles.GL10;


public final class TextOverlay  extends Overlay
{
    private GeoPoint mPoint;
    private String mText;

    private FontOption mOption = new FontOption();

    public void setOption (FontOption option) {
        mOption = option;
    }

    public FontOption getOption () {
        return mOption;
    }

    /**
     * Passing null here is the only way to stop drawing without removing the overlay.
     */
    public void setGeoPoint (GeoPoint point) 
    {        
        mPoint = point;
    }

    public GeoPoint getGeoPoint () 
    {
        return mPoint;
    }
    
    public void setText (String text) 
    {
        if (text == null) 
            return ;
        mText = text;
    }
    
    public String getText () {
        return mText;
    }

    @Override
    public void draw(GL10 gl, MapView mapView, boolean shadow)
    {
        if (shadow)
            return;
        if (mPoint == null || mText == null || mOption == null)
            return ;
        MapViewRender render = mapView.getMapViewRender();
        render.drawText (gl, mOption, mText, mPoint);
    }
    
}
