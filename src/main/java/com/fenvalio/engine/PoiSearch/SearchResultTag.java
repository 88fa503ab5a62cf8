/*
 * Holds one search's results: the POI list and a list of province entries, both starting empty.
 */
package com.fenvalio.engine.PoiSearch;

import com.fenvalio.android.maps.PoiInfo;
import com.fenvalio.android.maps.PoiSearch;

import java.util.ArrayList;

/** 查询结果 */
public class SearchResultTag {
	public ArrayList<PoiInfo> mResult = new ArrayList<PoiInfo>();
	public ArrayList<PoiSearch.ProvinceInfo> mAllCityList = new ArrayList<PoiSearch.ProvinceInfo>();
}
