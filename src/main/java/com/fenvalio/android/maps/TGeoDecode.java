/*
 * Turns a GeoPoint into an address by calling a reverse-geocoding HTTP service on a worker thread
 * and reporting back through a listener. search starts the thread, which runs searchGeocode:
 * packageJson builds the JSON query, NetworkUtil sends it as a GET, unPackageJson reads the reply,
 * and the fields are copied into a TGeoAddress. That object and an error code are then posted
 * through mHandler, so the listener runs on the thread that built this object.
 */
package com.fenvalio.android.maps;

import android.os.Handler;

import com.fenvalio.android.core.LoadServicesURL;
import com.fenvalio.maps.Utils.NetworkUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class TGeoDecode {
 	/**
	 * 逆地名解析联结口
	 */
	public interface OnGeoResultListener {
 		public void onGeoDecodeResult(TGeoAddress address, int errCode);
	}
	
	private OnGeoResultListener mListener = null;
	
	public TGeoDecode(OnGeoResultListener onResult) {
		mListener = onResult;
	}

	//地理位置搜索用到的appkey
	private static final String mAppKey = "YOUR_APP_KEY";
	
	//网络超时设置
	private static final int TIME_OUT_CONNECTION = 10000;
	private static final int TIME_OUT_LONG = 10000;
	
	public void search(final GeoPoint point)
	{
		// A null point is ignored: no thread starts and the listener is never called.
		if(point == null)
			return;
		
		new Thread(new Runnable(){
         	@Override
        	public void run()
        	{
        		// Created before the request, so the listener always receives an object; on
        		// failure its fields keep their defaults (distances -1, texts null).
        		TGeoAddress code = new TGeoAddress();

        		int ret = searchGeocode(point, code);
				
        		mHandler.post(new Runnable(){
					@Override
					public void run()
					{
						if(mListener != null)
						{
							mListener.onGeoDecodeResult(code,ret);
						 }
					}					
        		});
        	}
        }).start();
	}
	
	/**
	 * Created by the no-argument Handler constructor while this object is built, so it binds to
	 * that thread's Looper; that thread must have a Looper, as the UI thread does.
	 */
	private Handler mHandler = new Handler();
	
	//组装json字符串  json格式：{'lon': 11.25, 'lat':25.5, 'appkey': ..., 'ver': 1 }
	private String packageJson(GeoPoint point)
	{
		String strJson=null;
		
		JSONObject objSearch = new JSONObject();
		
		try 
		{
			// lon,lat由E6整数换算为度
			objSearch.put("lon",(point.getLongitudeE6())/(1e6));
			objSearch.put("lat", (point.getLatitudeE6())/(1e6));
			objSearch.put("appkey", mAppKey);
			objSearch.put("ver", 1);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
			return null;
		}				
		
		strJson = objSearch.toString();
		
		return strJson;
		
	}
	
	private TGeoAddress unPackageJson(String strSearch) throws JSONException
	{
		TGeoAddress geocode = new TGeoAddress();
		JSONObject jAllInfo = null;
		JSONObject resObj =null;
		
			jAllInfo = new JSONObject(strSearch);
	
			try
			{
				// status arrives as a string and must parse to 0; a non-zero or non-numeric value
				// returns null before any field is read.
				int status = Integer.parseInt(jAllInfo.getString("status"));	
				if(status!=0)return null;
			}
			catch(NumberFormatException  e)
			{
				e.printStackTrace();
				return null;
			}
			
			// A missing key makes getString or getInt throw JSONException, which searchGeocode
			// turns into ERROR.
			resObj = jAllInfo.getJSONObject("result");
			geocode.setFullName(resObj.getString("formatted_address"));
			
			JSONObject compObj = resObj.getJSONObject("addressComponent");
			geocode.setPoiName(compObj.getString("poi"));
			geocode.setPoiDistance(compObj.getInt("poi_distance"));
			geocode.setPoiDirection(compObj.getString("poi_position"));
			geocode.setRoadName(compObj.getString("road"));
			geocode.setRoadDistance(compObj.getInt("road_distance"));
			geocode.setCity(compObj.getString("city"));
			geocode.setAddress(compObj.getString("address"));
			geocode.setAddrDistance(compObj.getInt("address_distance"));
			geocode.setAddrDirection(compObj.getString("address_position"));
			
		return geocode;
	}
	
	//查询地址编码
	private int searchGeocode(GeoPoint point, TGeoAddress code)
	{
		StringBuffer strErr = new StringBuffer();
		StringBuffer strResponse = new StringBuffer();
		StringBuffer strSessionId = new StringBuffer();
		
		//postStr   
		String strJson= packageJson(point);
	
		String type ="geocode";
			
		  NetworkUtil.HttpConfig config = new NetworkUtil.HttpConfig();
		  config.isFullUrl = true;
		  
		  String url = "http://api.tianditu.gov.cn/geocoder";
		  // The JSON text goes into the postStr parameter, and the key from LoadServicesURL goes
		  // into tk.
		  config.strUrl = String.format("%s?postStr=%s&type=%s&tk=%s",url,strJson,type,LoadServicesURL.getKey());
		 
		  
		  // A failed send or receive gives ERROR before any parsing.
		  if(!NetworkUtil.SendToServer_Get_Thread(config, strResponse, strSessionId, strErr))
		  {
			  return TErrorCode.ERROR;
		  }
		  
		  try
		    {
			  TGeoAddress tmpGeo =  unPackageJson(strResponse.toString());
			  // A non-zero status (no address for the point) is the service's error, not success.
			  if(tmpGeo == null)
				  return TErrorCode.ERROR;
			  if(tmpGeo != null)
			  {				
				 // Fields are copied one by one into the caller's object, which is the one posted
				 // to the listener.
				 code.setAddrDistance(tmpGeo.getAddrDistance());
				 code.setAddress(tmpGeo.getAddress());
				 code.setAddrDirection(tmpGeo.getAddrDirection());
				 code.setCity(tmpGeo.getCity());
				 code.setFullName(tmpGeo.getFullName());
				 code.setPoiDistance(tmpGeo.getPoiDistance());
				 code.setPoiName(tmpGeo.getPoiName());
				 code.setPoiDirection(tmpGeo.getPoiDirection());
				 code.setRoadDistance(tmpGeo.getRoadDistance());
				 code.setRoadName(tmpGeo.getRoadName());
			  }
		    }
		    catch (Exception e)
		    {
		    	return TErrorCode.ERROR;
		    }
		  
		  return TErrorCode.OK;
	}
}
