/*
 * Holds one query's parameters as public fields. The constructor sets the text fields to empty
 * strings and queryTerminal to its default, and leaves level, uuid and both positions null and the
 * numeric fields at zero.
 */
package com.fenvalio.android.tile;

import com.fenvalio.android.maps.GeoPoint;

public class QueryParams {
	private static final String DEFAULT_QUERY_TERMINAL = "11100";
	public String keyword;
	public String queryType;
	public String radius;
	public String pointLonlat;
	public String adminCode;
	public String mapBound; // 格式为： "lon,lat,lon,lat"
	public String level;
	public String uuid = null;
	public int start = 0;
	public int count = 0;
	public String queryTerminal;
	public GeoPoint startPosition = null;
	public GeoPoint endPosition = null;
	public int lineType = 0;

	public QueryParams() {
		keyword = "";
		queryType = "";
		radius = "";
		pointLonlat = "";
		adminCode = "";
		mapBound = "";
		queryTerminal = DEFAULT_QUERY_TERMINAL;
	}
}
