/*
 * An immutable point stored as integer millionths of a degree, so 39.5 degrees is held as
 * 39500000. The int range easily covers ±180 degrees.
 */
package com.fenvalio.android.maps;

import com.fenvalio.maps.GeoPointEx;

/**
 * A point on the map: latitude and longitude in millionths of a degree.
 */
public class GeoPoint {

	private final int mLatitudeE6;
	private final int mLongitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6)
	{
		mLatitudeE6 = latitudeE6;
		mLongitudeE6 = longitudeE6;
	}

	public int getLatitudeE6()
	{
		return mLatitudeE6;
	}

	public int getLongitudeE6()
	{
		return mLongitudeE6;
	}

	/** "longitude,latitude" in degrees. */
	public String toDoubleString()
	{
		return GeoPointEx.toDoubleString(this);
	}
}
