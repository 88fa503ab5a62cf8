/*
 * Static registry of service endpoints keyed by name. initServices fills the list with built-in
 * defaults, makes sure a JSON copy exists in the data directory by copying the packaged asset on
 * first use, and lets that JSON override any entry whose key holds a non-null value. The getters
 * look an entry up by key and return its current URL; they depend on initServices having run,
 * because the list is null before it.
 */
package com.fenvalio.android.tile;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import com.fenvalio.maps.util.AssetUtils;
import com.fenvalio.maps.util.FileUtils;

public class ServiceUrls {

	/**
	 * name is the JSON key looked up in the services file; url starts as the built-in default and
	 * may be replaced by parseJson.
	 */
	public static class ServiceEntry {

		public String name;
		public String url;

		public ServiceEntry(String name, String url) {
			this.name = name;
			this.url = url;
		}
	}

	private static final String loadServicesKey = "LoadServicesURL";
	public static final String servicesFileName = "mobileServicesURL.json";

	private static final String KEY_JSON_URL = "jsonURL";
	private static final String KEY_VEC_MAP_SERVICE = "vecMapService";
	private static final String KEY_NOTICE_SERVICE = "noticeService";
	private static final String KEY_LAYER_SERVICE = "layerService";
	private static final String KEY_OFFLINE_MAP_SERVICE = "offlinemapService";
	private static final String KEY_TILE_SERVICE = "tileService";
	private static final String KEY_CATEGORY_SERVICE = "categoryService";
	private static final String KEY_UPDATE_SERVICE = "updateService";
	private static final String KEY_FEEDBACK_SERVICE = "feedbackService";
	private static final String KEY_SEARCH_SERVICE = "searchService";
	private static final String KEY_DRIVING_SERVICE = "drivingService";
	private static final String KEY_UPLOAD_SERVICE = "uploadService";
	private static final String KEY_WEATHER_CITY_SERVICE = "weathercityService";

	private static ArrayList<ServiceEntry> services = null;

	public static boolean initServices(Context context, String dataDir) {
		// A new list on each call, so a repeat call drops earlier overrides before the file is
		// read again.
		services = new ArrayList<ServiceEntry>();

		services.add(new ServiceEntry(KEY_JSON_URL, "http://www.fenvalio.com/mobile_url/v223"));
		services.add(new ServiceEntry(KEY_VEC_MAP_SERVICE, "http://mobsv2.chinaonmap.com.cn"));
		services.add(new ServiceEntry(KEY_NOTICE_SERVICE, "http://mobile.fenvalio.com/mobileversionandmessage/sendm.action"));
		services.add(new ServiceEntry(KEY_LAYER_SERVICE, "http://download.fenvalio.com/download/mobile/layers201.xml"));
		services.add(new ServiceEntry(KEY_OFFLINE_MAP_SERVICE, "http://download.fenvalio.com/download/mobile/download_v23.xml"));
		services.add(new ServiceEntry(KEY_TILE_SERVICE, "http://t6.tianditu.cn/DataServer?"));
		services.add(new ServiceEntry(KEY_CATEGORY_SERVICE, "http://download.fenvalio.com/download/mobile/category.xml"));
		services.add(new ServiceEntry(KEY_UPDATE_SERVICE, "http://mobile.fenvalio.com/mobileversionandmessage/mobilev.action?"));
		services.add(new ServiceEntry(KEY_FEEDBACK_SERVICE, "http://mobile.fenvalio.com/mobileservice/bases.action"));
		services.add(new ServiceEntry(KEY_SEARCH_SERVICE, "http://www.fenvalio.com/query.shtml"));
		services.add(new ServiceEntry(KEY_DRIVING_SERVICE, "http://mobile.fenvalio.com/phoneService/route.do?"));
		services.add(new ServiceEntry(KEY_UPLOAD_SERVICE, "http://mobile.fenvalio.com/mobileservice/bases.action"));
		services.add(new ServiceEntry(KEY_WEATHER_CITY_SERVICE, "http://www.tianditu.cn/mobile_url/weathercode"));
		// dataDir is joined directly to the file name, so it must end with a separator.
		String filePath = dataDir + servicesFileName;
		File f = new File(filePath);
		// The asset is copied only when no file exists, so a copy already on disk is kept and read
		// as it is.
		if (!f.exists()) {
			FileUtils.createDirectory(dataDir);
			AssetUtils.copyAsset(context, servicesFileName, filePath, true);
		}
		String json = FileUtils.readText(filePath);
		// An empty or unparsable file causes the whole data directory to be deleted, so the next
		// call copies the asset afresh; false is returned while the list still answers with
		// defaults or any overrides applied before the failure.
		if (json == null || json.trim().length() == 0) {
			FileUtils.deleteRecursive(dataDir);
			return false;
		}
		if (!parseJson(json)) {
			FileUtils.deleteRecursive(dataDir);
			return false;
		}
		return true;
	}

	private static boolean parseJson(String str) {
		try {
			JSONObject jsonObject = new JSONObject(str);
			for (ServiceEntry serviceEntry : services) {
				// isNull is true for both a missing key and a JSON null, so either keeps the
				// default; any other value is read as a string and replaces it.
				JSONObject jo = jsonObject.isNull(serviceEntry.name) ? null : jsonObject;
				serviceEntry.url = jo == null ? serviceEntry.url : jo.getString(serviceEntry.name);
			}
			return true;
		} catch (JSONException e) {
			e.printStackTrace();

			return false;
		}
	}

	/**
	 * Linear search by key; returns null for an unknown key.
	 */
	private static String findUrl(String name) {
		for (ServiceEntry s : services) {
			if (s.name.equals(name))
				return s.url;
		}
		return null;
	}

	public static String getVecMapUrl() {
		return findUrl(KEY_VEC_MAP_SERVICE);
	}

	public static String getTileUrl() {
		return findUrl(KEY_TILE_SERVICE);
	}

	public static String getNoticeUrl() {
		return findUrl(KEY_NOTICE_SERVICE);
	}

	public static String getLayerUrl() {
		return findUrl(KEY_LAYER_SERVICE);
	}

	public static String getOfflineMapUrl() {
		return findUrl(KEY_OFFLINE_MAP_SERVICE);
	}

	public static String getCategoryUrl() {
		return findUrl(KEY_CATEGORY_SERVICE);
	}

	public static String getUpdateUrl() {
		return findUrl(KEY_UPDATE_SERVICE);
	}

	public static String getFeedbackUrl() {
		return findUrl(KEY_FEEDBACK_SERVICE);
	}

	public static String getSearchUrl() {
		return findUrl(KEY_SEARCH_SERVICE);
	}

	public static String getDrivingUrl() {
		return findUrl(KEY_DRIVING_SERVICE);
	}

	public static String getUploadUrl() {
		return findUrl(KEY_UPLOAD_SERVICE);
	}

	public static String getWeatherCityUrl() {
		return findUrl(KEY_WEATHER_CITY_SERVICE);
	}

	public static String getJsonUrl() {
		return findUrl(KEY_JSON_URL);
	}

}
