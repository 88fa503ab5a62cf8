/*
 * Carries the inputs of one search request as public fields that callers fill in and SearchRequest
 * reads; the text fields default to empty strings, while mScale, mUuid and the two positions start
 * null.
 */
package com.fenvalio.engine.PoiSearch;

import com.fenvalio.android.maps.GeoPoint;

/** 搜索参数信息类 */
public class SearchParam {

	public String mStrSeachName = "";

	public String mQuerytype = "";   //3为周边查询
	public String mDistance = "";	//此参数可以为空
	public String mPointLonlat = ""; // 此参数可以为空
	public String mAdminCode = "";
	public String mMapbound = ""; // 格式：minX,minY,maxX,maxY
	public String mScale;

	/** 公交线路 uuid */
	public String mUuid = null;
	public int mStartNum = 0; //检索的起始记录数
	public int mCount = 0; //检索的条数
	private final static String QUERY_TERMINAL_ANDROID = "11100";
	public String mQueryTerminal = QUERY_TERMINAL_ANDROID; //查询终端ID
	
	public GeoPoint mStartPosition = null;	//起点
	public GeoPoint mEndPosition = null;	//终点
	public int mLineType = 0;	//线路模式
	
}
