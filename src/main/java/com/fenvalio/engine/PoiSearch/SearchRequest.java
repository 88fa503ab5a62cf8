/*
 * Builds and sends search queries from a SearchParam: one of three private methods turns the
 * parameters into a JSON string, and searchRequest picks that method and the endpoint path,
 * URL-encodes the JSON into the query string and sends it as a GET through NetworkUtil.
 * getBoundAndScale and packageJson also read the map view, when one was passed to the constructor,
 * for the visible bounds, the zoom level and the location of the first MyLocationOverlay.
 */
package com.fenvalio.engine.PoiSearch;

import com.fenvalio.android.core.LoadServicesURL;
import com.fenvalio.android.maps.GeoPoint;
import com.fenvalio.android.maps.MapView;
import com.fenvalio.android.maps.MyLocationOverlay;
import com.fenvalio.android.maps.Overlay;
import com.fenvalio.maps.Utils.NetworkUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchRequest {
	public static final int REQUEST_POI = 1;
	public static final int REQUEST_SINGLE_LINE = 2;
	public static final int REQUEST_BUS_ROUTE = 3;
	public static final int REQUEST_STATION= 4;
	
	public static final int SEARCHNEARBY = 3;
	
	private final int TIME_OUT_CONNECTION = 20000;		//连接超时时间
	private final int TIME_OUT_LONG = 20000;
	private MapView mMapView;
	
	public SearchRequest(MapView mapView) {
		super();
		this.mMapView = mapView;
	}
	
	public SearchRequest(){}
	
	/**
	 * Fills mMapbound and mScale from the view, and changes nothing when there is no MapView. The
	 * top-left pixel gives the min longitude and max latitude, and the bottom-right pixel gives
	 * the max longitude and min latitude; each E6 value is divided by 1E6, e.g. 116400000 becomes
	 * 116.4.
	 */
	public void getBoundAndScale(SearchParam param){
		if(mMapView != null){
			GeoPoint leftPoint = mMapView.getProjection().fromPixels(0, 0);
			GeoPoint rightPoint = mMapView.getProjection().fromPixels(mMapView.getWidth(), mMapView.getHeight());
			String minx = String.valueOf(leftPoint.getLongitudeE6() / 1E6);
			String miny = String.valueOf(rightPoint.getLatitudeE6() / 1E6);
			String maxx = String.valueOf(rightPoint.getLongitudeE6() / 1E6);
			String maxy = String.valueOf(leftPoint.getLatitudeE6() / 1E6);
			param.mMapbound = minx + "," + miny + "," + maxx + "," + maxy;
			param.mScale = String.valueOf(mMapView.getZoomLevel());
		}
	}
		
	/**
	 * Used when a uuid is set: the body holds only that uuid.
	 */
	private String packagelineJson(SearchParam params) {
		JSONObject objSearch = new JSONObject();
		try {
			objSearch.put("uuid",params.mUuid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return objSearch.toString();
	}

	/**
	 * Maps the keyword, bounds, type, level and paging fields into the query body; a JSONException
	 * stops adding fields, but the part built so far is still returned.
	 */
	private String packageJson(SearchParam parems) {
		JSONObject objSearch = new JSONObject();
		try {
			objSearch.put("keyWord",parems.mStrSeachName);
			objSearch.put("mapBound",parems.mMapbound);
			objSearch.put("queryType",parems.mQuerytype);
			objSearch.put("level", parems.mScale);
			objSearch.put("start", parems.mStartNum);	
			objSearch.put("count", parems.mCount);
			
			//半径查询参数
			if(Integer.parseInt(parems.mQuerytype) == SEARCHNEARBY){
				objSearch.put("queryRadius", parems.mDistance);
				objSearch.put("pointLonlat", parems.mPointLonlat);
			}
			
			//行政区ID
			if(parems.mAdminCode != null && !parems.mAdminCode.equals("")){
				objSearch.put("specifyAdminCode",parems.mAdminCode);
			}
			
			//当前位置加入参数
			GeoPoint LocationPoint = new GeoPoint(0, 0);
			// The first MyLocationOverlay found supplies the position; with no view, no such
			// overlay or no fix, the value sent is 0.0,0.0.
			if(mMapView !=null){
				for(int i = 0; i < mMapView.getOverlays().size(); i++){
					Overlay lay = mMapView.getOverlays().get(i);
					if(lay instanceof MyLocationOverlay){
						LocationPoint = ((MyLocationOverlay) lay).getMyLocation();
						if(LocationPoint ==null){
							LocationPoint = new GeoPoint(0, 0);
						}
						break;
					}
				}
			}
			String str = String.valueOf(LocationPoint.getLongitudeE6() / 1E6)+",";
			str = str + String.valueOf(LocationPoint.getLatitudeE6() / 1E6);
			objSearch.put("positionLonlat",str);
			objSearch.put("queryTerminal",parems.mQueryTerminal);
		    
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return objSearch.toString();
	}
	
	/**
	 * Formats start and end as longitude,latitude followed by a bar, e.g. 116.4,39.9|; both
	 * positions must be set.
	 */
	private String packageBusJson(SearchParam param){
		JSONObject objSearch = new JSONObject();
		//起点和终点的格式均为longitude,latitude|
		try {
			double x1 = (param.mStartPosition.getLongitudeE6())/1E6;
			double y1 = (param.mStartPosition.getLatitudeE6())/1E6;
			double x2 = (param.mEndPosition.getLongitudeE6())/1E6;
			double y2 = (param.mEndPosition.getLatitudeE6())/1E6;
			
			String str1 = String.valueOf(x1)+","+String.valueOf(y1) + "|";
			String str2 = String.valueOf(x2)+","+String.valueOf(y2) + "|";
			objSearch.put("startposition", str1);
			objSearch.put("endposition", str2);
			objSearch.put("linetype", param.mLineType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return objSearch.toString();
	}
	
	/**
	 * Returns the response text, or null when no search URL is configured or the send reports
	 * failure.
	 */
	public String  searchRequest(SearchParam condition,int requestType) throws ClientProtocolException, IOException, JSONException {
		//返回错误信息，无错则为空
		StringBuffer strErr = new StringBuffer();
		
		//返回的http相应信息
		StringBuffer strResponse = new StringBuffer();
		
		StringBuffer strSessionId = new StringBuffer();
		
		String url = LoadServicesURL.getSearchService();
		if (null == url || url.equals(""))
			return null;
		
		
		String strContent = null;
		NetworkUtil.HttpConfig httpConfig = null;
		
		List<NameValuePair> params = new ArrayList<NameValuePair> ();
		
		{
			httpConfig = new NetworkUtil.HttpConfig();
			httpConfig.isFullUrl = true;
			
			// Bus routes use their own endpoint. Every other request type goes to the configured
			// search service, where a non-empty uuid selects a line lookup instead of a keyword
			// query.
			if(requestType == REQUEST_BUS_ROUTE){
				strContent = packageBusJson(condition);
				httpConfig.strUrl = "http://api.tianditu.gov.cn/transit?";
				httpConfig.strUrl += "type=busline";
			}
			else{//REQUEST_POI
				httpConfig.strUrl = LoadServicesURL.getSearchService()+ "?";
				if((condition.mUuid != null) && (!condition.mUuid.equals(""))){
					strContent = packagelineJson(condition);
					httpConfig.strUrl += "type=busline";
				}
				else {
					strContent = packageJson(condition);
					httpConfig.strUrl += "type=query";
				}
			}
			
			// The JSON body and the key are sent as the postStr and tk query parameters of a GET
			// request, the body percent-encoded as UTF-8 so that its text stays one value.
			strContent = URLEncoder.encode(strContent, "UTF-8").replace("+", "%20");
			httpConfig.strUrl += String.format("&postStr=%s&tk=%s",strContent,LoadServicesURL.getKey());
		}
		
		// Only a true result hands back the collected response body.
		if(NetworkUtil.SendToServer_Get_Thread(httpConfig,strResponse, strSessionId, strErr)){
			return strResponse.toString();
		}
		return null;
	}
}
