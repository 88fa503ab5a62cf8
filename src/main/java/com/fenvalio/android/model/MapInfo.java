/*
 * Plain holder for a map's descriptive text, pixel size, mode code, geographic origin and end
 * points and zoom, with every field public and read or written directly.
 */
package com.fenvalio.android.model;

import com.fenvalio.android.maps.GeoPoint;

public class MapInfo {

	private static final String defaultCode = "11100";

	public String title = "";
	public String subtitle = "";
	public String description = "";
	public String author = "";
	public String url = "";
	public String version = "";
	public String icon;

	public String extra = null;

	public int width = 0;
	public int height = 0;

	public String mode = defaultCode;
	public GeoPoint origin = null;
	public GeoPoint end = null;
	public int zoom = 0;

}
