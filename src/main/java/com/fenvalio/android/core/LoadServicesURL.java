/*
 * A static registry of service addresses keyed by JSON names. initLoadServices fills built-in
 * defaults once per process, then overrides them from a JSON file in the given folder. If that
 * file is missing, the bundled asset is exported to it first. It may also trigger a download that
 * refreshes the file for a later load. Getters read the shared map and return null before
 * initialization, though a few return fixed addresses instead. The API key set at init is exposed
 * raw or as a tk= parameter.
 */
package com.fenvalio.android.core;

import android.content.Context;
import android.util.Log;

import com.fenvalio.android.Device.NetworkManager;
import com.fenvalio.maps.Utils.UtilsAssetsFile;
import com.fenvalio.maps.Utils.UtilsFile;
import com.fenvalio.maps.Utils.UtilsURLToFile;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 地图调用外网服务器地图接口类,在初始化地图之前需调用initLoadServices 函数，初始化数据
 * 
 */
public class LoadServicesURL {
	@SuppressWarnings("unused")
	private static final String TAG = "LoadServicesURL";
	
	/**
	 * The same name is used for the bundled asset, the local file it is exported to, and the
	 * download target.
	 */
	public static final String JSON_FILE_NAME 	= "mobileServicesURL.json";
	private static final String JSON_KEY_URL 	= "jsonURL";					// json文件获取地址

	/**
	 * These keys double as map keys. jsonParser reads only keys already present in mURLs, so a
	 * service needs a default entry below for the file to set it.
	 */
	private static final String JSON_KEY_VECTOR 		= "vecMapService";		// 基础底图服务
	private static final String JSON_KEY_NOTICE 		= "noticeService";		// 公告资讯服务
	private static final String JSON_KEY_LAYER 			= "layerService";		// 图层信息服务
	private static final String JSON_KEY_OFFLINEMAP 	= "offlinemapService";	// 离线地图服务
	private static final String JSON_KEY_TILE 			= "tileService";		// 切图服务
	private static final String JSON_KEY_TILE_ORIGIN 	= "tileServiceOrigin";	// 备用切图服务 ( 当获取切图服务 失败时进行备用 )
	private static final String JSON_KEY_CATEGORY 		= "categoryService";	// 类别信息服务
	private static final String JSON_KEY_UPDATE 		= "updateService";		// 版本更新服务
	private static final String JSON_KEY_FEEDBACK 		= "feedbackService";	// 意见反馈服务
	private static final String JSON_KEY_SEARCH 		= "searchService";		// 搜索服务 
	private static final String JSON_KEY_DRIVING 		= "drivingService";		// 驾车服务
	private static final String JSON_KEY_UPLOAD 		= "uploadService";		// 图片上传服务
	private static final String JSON_KEY_WEATHERCITY 	= "weathercityService";	// 获取城市编号(用于查询天气)
	
	static private String API_KEY = "";
	/**
	 * Null until the first initLoadServices. It is never reset afterwards, so later calls skip
	 * loading.
	 */
	static private HashMap<String, String> mURLs = null;
	
	/** 获取通用参数，在接口调用中有用到 
	 */
	static public String getKeyPara() {
		// An empty key gives no parameter at all; otherwise the result is tk= followed by the key,
		// e.g. key abc gives tk=abc.
		if( API_KEY.length() == 0 ) {	//KEY为空，不添加
			return "";
		}
		return String.format( "tk=%s", API_KEY );
	}
	
	/** 获取通用参数，在接口调用中有用到 
	 */
	static public String getKey(){
		return API_KEY;
	}
	
	/**初始化数据
	 * @param Context
	 * @param String strFolder	sdcard 地图根目录
	 * @param String ApiKey
	 * @return 已有数据时返回true，否则返回false
	 */
	static public boolean initLoadServices( Context Context, String strFolder, String ApiKey ){
		
		//初始化设置
		NetworkManager.setContext( Context );	// 网络监听初始化
		// The context and key are replaced on every call, even when the URLs are already loaded.
		API_KEY = ApiKey;
		
		// 如果已有数据, 返回true
		if( mURLs != null ) {
			// Returns true only when an earlier call has already created the map. The first call
			// returns false on every path below, whether or not it succeeds.
			return true;
		}
		// Defaults go in first so that every key exists for jsonParser to look up. They stay
		// usable if the file cannot be read or parsed.
		mURLs = new HashMap<String, String>();
		
		//============================================================
		//
		// 默认数据，当本地和网络文件都无效时， 使用这部分数据
		
		mURLs.put( JSON_KEY_URL , "http://www.fenvalio.com/mobile_url/v223" );
		
		mURLs.put( JSON_KEY_VECTOR , "http://mobsv3.fenvalio.com" );
		mURLs.put( JSON_KEY_NOTICE , "http://mobile.fenvalio.com/mobileversionandmessage/sendm.action" );
		mURLs.put( JSON_KEY_LAYER , "http://download.fenvalio.com/download/mobile/layers201.xml" );
		mURLs.put( JSON_KEY_OFFLINEMAP , "http://download.fenvalio.com/download/mobile/download_v23.xml" );
		mURLs.put( JSON_KEY_TILE , "http://t6.tianditu.cn/DataServer?" );
		mURLs.put( JSON_KEY_TILE_ORIGIN , "http://t6.tianditu.cn/DataServer?" );
		mURLs.put( JSON_KEY_CATEGORY , "http://download.fenvalio.com/download/mobile/category.xml" );
		mURLs.put( JSON_KEY_UPDATE , "http://mobile.fenvalio.com/mobileversionandmessage/mobilev.action?" );
		mURLs.put( JSON_KEY_FEEDBACK , "http://mobile.fenvalio.com/mobileservice/bases.action" );
		mURLs.put( JSON_KEY_SEARCH , "http://www.fenvalio.com/query.shtml" );
		mURLs.put( JSON_KEY_DRIVING , "http://mobile.fenvalio.com/phoneService/route.do?" );
		mURLs.put( JSON_KEY_UPLOAD , "http://mobile.fenvalio.com/mobileservice/bases.action" );
		mURLs.put( JSON_KEY_WEATHERCITY , "http://www.tianditu.cn/mobile_url/weathercode" );
		
		//============================================================
		//
		// 优先解析本地文件
		
		String strFile = strFolder + JSON_FILE_NAME;

		File jsonFile = new File( strFile );
		// 本地文件不存在
		if( !jsonFile.exists() ) {
			Log.i( "LoadServicesURL", "LoadServicesURL exportAssetFile" + strFile );
			UtilsFile.createFolder( strFolder );
			// A missing file is seeded from the bundled asset before reading, so a first run
			// parses the packaged copy.
			UtilsAssetsFile.exportAssetFile( Context, JSON_FILE_NAME, strFile, true);
		}
		
		String json = UtilsFile.readFile(strFile);
		if( json == null || json.trim().length() == 0 ){
			Log.i( "LoadServicesURL", "LoadServicesURL readFile failed"+ strFile );
			// An empty or unparsable file is deleted so that a later start exports the asset
			// again. The map keeps its defaults, plus any values set before a parse failure, and
			// later calls in this process return true without retrying.
			UtilsFile.deleteFile( strFile );
			return false;
		}

		if( !jsonParser(json) ){
			Log.i( "LoadServicesURL", "LoadServicesURL jsonParser failed"+ strFile );
			UtilsFile.deleteFile( strFile );
			return false;
		}
		
		// 更新JSON串
		updateServicesURL( strFile );
		
		return false;
	}
	
	/** 解析 json 数据
	 */
	static private boolean jsonParser( String json ){
		if( mURLs == null ) {
			return false;
		}
		try {
			JSONObject jObject = new JSONObject( json );
			// Iterating the map's own keys means unknown JSON keys are ignored. put on an existing
			// key is not a structural change, so it does not break the iteration.
			for( String key : mURLs.keySet() ){
				if( !jObject.isNull( key ) ){
					mURLs.put( key, jObject.getString( key ) );
					Log.i("tianditu","set Service URL tag = "+key+" URL = "+mURLs.get(key) );
				}
				
				// The backup tile address is always overwritten with the file's tileService.
				// getString throws when that key is missing, which makes the whole parse fail.
				if( key.equals( JSON_KEY_TILE_ORIGIN ) ){
					// 备用切图服务 和 切图服务一致
					mURLs.put( key, jObject.getString( JSON_KEY_TILE ) );
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/** 获取 关键字对应接口路径
	 * @param strTag 关键字
	 * @return url 接口路径
	 */
	static private String getValue( String strTag ){
		// Returns null before initLoadServices or for a tag with no entry.
		if( mURLs == null ){
			return null;
		}
		
		return mURLs.get( strTag );
	}

	/** 获取 基础底图服务
	 * @return vecMapService
	 */
	static public String getVectorService(){
		return getValue( JSON_KEY_VECTOR );
	}

	/** 获取 切图服务
	 * @return tileService
	 */
	static public String getTileService(){
		// Returns a fixed address and does not read the map.
		return "http://t6.tianditu.gov.cn/DataServer?";
	}

	static public void setTileService(String url) {
		// mURLs is null until initLoadServices has run, so this must be called after it.
		mURLs.put( JSON_KEY_TILE , url);
	}
	/** 获取 切图备用服务
	 * @return tileServiceOrigin
	 */
	static public String getTileServiceOrigin(){
		return getValue( JSON_KEY_TILE_ORIGIN );
	}
	
	/** 获取 公告资讯服务
	 * @return noticeService
	 */
	static public String getNoticeService(){
		return getValue( JSON_KEY_NOTICE );
	}
	
	/** 获取 图层信息服务
	 * @return layerService
	 */
	static public String getLayerService(){
		return getValue( JSON_KEY_LAYER );
	}
	
	/** 获取 离线地图服务
	 * @return  offlinemapService
	 */
	static public String getOfflineMapService(){
		return getValue( JSON_KEY_OFFLINEMAP );
	}

	/** 获取 分类信息服务
	 * @return categoryService
	 */
	static public String getCategoryService(){
		return getValue( JSON_KEY_CATEGORY );
	}
	
	/** 获取 版本更新服务
	 * @return updateService
	 */
	static public String getUpdateService(){
		return getValue( JSON_KEY_UPDATE );
	}
	
	/** 获取 意见反馈服务
	 * @return feedbackService
	 */
	static public String getFeedbackService(){
		return getValue( JSON_KEY_FEEDBACK );
	}
	
	/** 获取 搜索服务
	 * @return searchService
	 */
	public static String getSearchService() {
		// A fixed address, independent of the map and the JSON file; getDrivingService below works
		// the same way.
		return "http://api.tianditu.gov.cn/search";
	}
	
	/** 获取 行车服务
	 * @return drivingService
	 */
	public static String getDrivingService() {
		return "http://api.tianditu.gov.cn/drive?";
	}
	
	/** 获取 上传服务
	 * @return uploadService
	 */
	static public String getUploadService(){
		return getValue( JSON_KEY_UPLOAD );
	}
	
	/** 获取 获取城市编号 服务
	 * @return weathercityService
	 */
	static public String getWeathercityService(){
		return getValue( JSON_KEY_WEATHERCITY );
	}
	
	/** 获取 json文件获取地址 服务
	 * @return jsonURL
	 */
	static public String getJsonURL(){
		return getValue( JSON_KEY_URL );
	}

	/** 更新 json文件
	 * @param strFile json文件
	 */
	static private void updateServicesURL( String strFile ){
		// 更新 JSON串
		if( UtilsURLToFile.isNeedsUpdateFile( strFile, 1 ) ){
			
			UtilsURLToFile down = new UtilsURLToFile();
			String strURL = getJsonURL();
			down.StartDownLoadThread( strURL, strFile, null );
		}
	}
}
