package com.fenvalio.android.maps;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.List;

/**
 * Maps between geographic coordinates and screen pixels, and measures distances and areas on the
 * map.
 */
public interface Projection
{
    /**
     * Converts geographic location to onscreen pixel coordinates.
     * 
     * @param geoPoint
     *            a GeoPoint
     * @return absolute pixel coordinates as a Point object
     * @see GeoPoint
     */
    public Point toPixels(GeoPoint geoPoint, Point reuse);

    /**
     * Converts onscreen pixel coordinates to geographic location.
     * 
     * @param x
     *            x coordinate on the screen
     * @param y
     *            y coordinate on the screen
     * @return geographic coordinates.
     * @see GeoPoint
     */
    public GeoPoint fromPixels(int x, int y);
    
    /**
     * Converts a distance in meters along the surface of the Earth to a number
     * of pixels along the equator.
     * 
     * @param meters
     *            the number of meters to convert
     * @return the corresponding number of pixels at the equator
     */
    float metersToEquatorPixels(float meters);
    
    /**
     * Converts screen rectangle to geographic box.
     * 
     * @param rect
     *            a Rect on the screen
     * @return geographic coordinates.
     * @see GeoBound
     */
    public GeoBound fromPixels(Rect rect);

    /**
     * Converts a geographic box to a screen rectangle. Reuse lets the caller offer an existing
     * Rect, as with toPixels for points.
     */
    public Rect toPixels(GeoBound geoBound, Rect reuse);
    
    /**
     * Calculates distance between two points in meters
     */
    float toMeters(GeoPoint start, GeoPoint end);
    
    /**
     * Calculates area of polygon in sq meters.
     */
    double  toArea(List<GeoPoint> geoPoints);
}
