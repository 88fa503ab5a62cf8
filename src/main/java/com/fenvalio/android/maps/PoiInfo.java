/*
 * A plain data record filled by the place search, with all fields public and mutable. A position
 * is held both as a GeoPoint and as degree values. mBusLine starts as an empty list rather than
 * null.
 */
package com.fenvalio.android.maps;

import java.util.ArrayList;

/**
 * One place of a PoiSearch result: a place, a bus station (with the lines that stop there), a
 * region of the prompt list or the area a keyword names.
 */
public class PoiInfo {
	/** name */
	public String mStrName;
	/** admin code (region prompts) */
	public String mStrCode;
	/** address */
	public String mStrAdd;
	/** phone */
	public String mStrTel;
	/** map level (area results) */
	public int mLevel;
	/** metres from the centre of a nearby search */
	public int mDistance;
	/** place type; 102 is a bus station */
	public int mPoiType;
	/**
	 * Position as a GeoPoint, in millionths of a degree.
	 */
	public GeoPoint mPoint;
	/** longitude, degrees */
	public double mDx;
	/** latitude, degrees */
	public double mDy;
	/** uuid of a bus station */
	public String mStationUuid;
	/** lines stopping at a bus station */
	public ArrayList<TBusLineInfo> mBusLine = new ArrayList<TBusLineInfo>();
}
