/*
 * Keeps the app's persisted settings in two SharedPreferences files through static getter and
 * setter pairs. Map type and selected layers go in the "layer" file, and everything else goes in
 * the "settings" file. setContext must be called first, because every method reads appContext and
 * falls back to a fixed default or false while it is null. Setters write with commit and report
 * only whether a context was available.
 */
package com.fenvalio.android.tile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.util.ArrayList;

/**
 * 配置设置
 */
public class SettingsStore {
	/**
	 * Shared by every static method. Until setContext stores a context, getters return their
	 * defaults and setters return false without writing.
	 */
	protected static Context appContext = null;
	/**
	 * Also used as the file for the GPS, route, tool, map state, SDK version, first-run and
	 * start-mode keys.
	 */
	protected static final String PREFS_NAME = "settings";
	/**
	 * 图层参数文件名
	 */
	private static final String LAYER_PREFS_NAME = "layer";
	/**
	 * 关键字
	 * GPS定位开关
	 */
	private static final String KEY_GPS_OPEN = "gpsopen";
	/**
	 * 地图类型
	 */
	private static final String KEY_MAP_TYPE = "maptype";
	/**
	 * 路径方式
	 */
	private static final String KEY_ROUTE_TYPE = "routetype";
	/**
	 * 工具模式
	 */
	private static final String KEY_TOOL_TYPE = "tooltype";
	/**
	 * 地图X中心
	 */
	private static final String KEY_MAP_CENTER_X = "mapcenterx";
	/**
	 * 地图y中心
	 */
	private static final String KEY_MAP_CENTER_Y = "mapcentery";
	/**
	 * 地图比例尺
	 */
	private static final String KEY_MAP_SCALE = "mapscale";
	/**
	 * 选择图层
	 */
	private static final String KEY_SELECTED_LAYERS = "selectedlayers";
	/**
	 * 是否首次执行
	 */
	private static final String KEY_IS_FIRST = "isfirst";
	/**
	 * 首次时间
	 */
	private static final String KEY_FIRST_TIME = "firsttime";
	/**
	 * sdk版本号
	 */
	private static final String KEY_SDK_VER = "sdkver";
	/**
	 * 开始模式
	 */
	private static final String KEY_START = "start";
	
	/**
	 * 关闭GPS定位
	 */
	private static final boolean FLAG_DISABLED = false;
	/**
	 * 默认地图类型
	 */
	private static final int DEFAULT_MAP_TYPE = 2;
	/**
	 * 默认驾车路径
	 */
	private static final int DEFAULT_ROUTE_TYPE = 0;
	/**
	 * 默认拉框模式
	 */
	private static final int DEFAULT_TOOL_TYPE = 1;
	/**
	 * 中心x坐标
	 */
	private static final String DEFAULT_CENTER_X = "116.40";
	/**
	 * 中心y坐标
	 */
	private static final String DEFAULT_CENTER_Y = "39.90";
	/**
	 * 默认比例尺
	 */
	private static final int DEFAULT_SCALE = 12;
	/**
	 * 开启GPS定位
	 */
	private static final boolean FLAG_ENABLED = true;
	/**
	 * 默认SDK版本为1.0
	 */
	private static final String DEFAULT_SDK_VER = "1.0";
	/**
	 * 地名可选
	 */
	private static final String DEFAULT_SELECTED_LAYERS = "地名";

	public SettingsStore() {
	}
	
	/**
	 * Must run before any other call for values to be read or stored. Passing null returns the
	 * class to its fallback behaviour.
	 */
	public static void setContext(Context context) {
		appContext = context;
	}
	
	/**
	 * 设置GPS开关状态
	 * 
	 * @param open
	 *            true - 打开，false - 关闭
	 * @return 未设置上下文时返回false，否则返回true
	 */
	public static boolean setGpsOpen(boolean open) {
		// Setters return false only when there is no context. Otherwise they return true even if
		// commit fails, because commit's result is ignored.
		if (appContext == null)
			return FLAG_DISABLED;
		// Mode 0 is Context.MODE_PRIVATE, the same mode getSelectedLayers names explicitly.
		SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(KEY_GPS_OPEN, open);
		editor.commit();
		return true;
	}
	
	/**
	 * 获取GPS开关状态
	 * 
	 * @return true - 打开，false - 关闭
	 */
	public static boolean isGpsOpen() {
		if (appContext == null)
			return FLAG_DISABLED;
		SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, 0);
		// GPS stays off until it is explicitly saved as on.
		boolean flag = prefs.getBoolean(KEY_GPS_OPEN, FLAG_DISABLED);
		return flag;
	}
	
	public static boolean setRouteType(int type) {
		if (appContext == null)
			return FLAG_DISABLED;
		SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(KEY_ROUTE_TYPE, type);
		editor.commit();
		return true;
	}
	
	public static int getRouteType() {
		if (appContext == null)
			return DEFAULT_ROUTE_TYPE;
		SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, 0);
		int flag = prefs.getInt(KEY_ROUTE_TYPE, DEFAULT_ROUTE_TYPE);
		return flag;
	}
	
	public static boolean setToolType(int type) {
		if (appContext == null)
			return FLAG_DISABLED;
		SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(KEY_TOOL_TYPE, type);
		editor.commit();
		return true;
	}
	
	public static int getToolType() {
		if (appContext == null)
			return DEFAULT_TOOL_TYPE;
		SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, 0);
		int flag = prefs.getInt(KEY_TOOL_TYPE, DEFAULT_TOOL_TYPE);
		return flag;
	}
	
	/**
	 * 保存地图中心和比例尺
	 * 
	 * @param x
	 * @param y
	 * @param scale
	 * @return
	 */
	public static boolean saveMapState(double x, double y, int scale) {
		if (appContext == null)
			return FLAG_DISABLED;
		SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = prefs.edit();
		// SharedPreferences has no double type, so the coordinates are stored as their
		// String.valueOf text and parsed again by loadMapState.
		editor.putString(KEY_MAP_CENTER_X, String.valueOf(x));
		editor.putString(KEY_MAP_CENTER_Y, String.valueOf(y));
		editor.putInt(KEY_MAP_SCALE, scale);
		editor.commit();
		return true;
	}

	/**
	 * 装载地图中心和比例尺
	 * 
	 * @param center 地图中心
	 * @return 比例尺
	 */
	public static int loadMapState(double[] center) {
		// When the context or the array is null, center is left exactly as the caller passed it.
		if (appContext == null || center == null)
			return DEFAULT_MAP_TYPE;
		SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, 0);
		
		// 获取中心
		center[0] = Float.valueOf(prefs.getString(KEY_MAP_CENTER_X, DEFAULT_CENTER_X));
		// Both coordinates are parsed with Float.valueOf and then widened into the double array,
		// so they keep only float precision. A stored string that is not a number throws
		// NumberFormatException.
		center[1] = Float.valueOf(prefs.getString(KEY_MAP_CENTER_Y, DEFAULT_CENTER_Y));
		
		// The scale is the return value. It is 12 when no state has been saved.
		int mapScale = prefs.getInt(KEY_MAP_SCALE, DEFAULT_SCALE);
		return mapScale;
	}

	/**
	 * 设置SDK版本
	 * @param ver
	 * @return
	 */
	public static boolean setSdkVersion(String ver) {
		if (appContext == null)
			return FLAG_DISABLED;
		SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(KEY_SDK_VER, ver);
		editor.commit();
		return true;
	}

    /**
     * 获取SDK版本
     * @return
     */
	public static String getSdkVersion() {
		if (appContext == null)
			return DEFAULT_SDK_VER;
		SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, 0);
		String ver = prefs.getString(KEY_SDK_VER, DEFAULT_SDK_VER);
		return ver;
	}
	
	/**
	 * 设置地图类型
	 */
	public static boolean setMapType(int type) {
		if (appContext == null)
			return FLAG_DISABLED;
		// Map type lives in the "layer" file, not "settings", so it must be read back with the
		// same file name.
		SharedPreferences prefs = appContext.getSharedPreferences(LAYER_PREFS_NAME, 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(KEY_MAP_TYPE, type);
		editor.commit();
		return true;
	}
	
	/**
	 * 获取地图类型
	 */
	public static int getMapType() {
		if (appContext == null)
			return DEFAULT_MAP_TYPE;
		SharedPreferences prefs = appContext.getSharedPreferences(LAYER_PREFS_NAME, 0);
		int mapType = prefs.getInt(KEY_MAP_TYPE, DEFAULT_MAP_TYPE);
		return mapType;
	}

	/**
	 * 设置选中图层列表
	 */
	public static boolean setSelectedLayers(String list) {
		if (appContext == null)
			return FLAG_DISABLED;

		SharedPreferences prefs = appContext.getSharedPreferences(LAYER_PREFS_NAME, 0);
		SharedPreferences.Editor editor = prefs.edit();
		// Android's editor treats putString with null as a remove. After clearing,
		// getSelectedLayers therefore returns the default single layer "地名", not an empty list.
		if (list == null || list.length() == 0)
			editor.putString(KEY_SELECTED_LAYERS, null);
		else
			editor.putString(KEY_SELECTED_LAYERS, list);
		editor.commit();
		return true;
	}

	/**
	 * 返回选中图层列表
	 */
	public static ArrayList<String> getSelectedLayers() {

		if (appContext == null)
			return null;

		SharedPreferences prefs = appContext.getSharedPreferences(LAYER_PREFS_NAME, Context.MODE_PRIVATE);
		String layerName = prefs.getString(KEY_SELECTED_LAYERS, DEFAULT_SELECTED_LAYERS);
		if (layerName == null)
			return null;
		
		ArrayList<String> layers = new ArrayList<String>();
		String item;
		// Splits on commas and keeps empty pieces. For example, "a,b,c" gives [a, b, c], "a,"
		// gives [a, ""], and a string without commas gives a one-item list.
		while (layerName.contains(",")) {
			item = layerName.substring(0, layerName.indexOf(","));
			layers.add(item);
			layerName = layerName.substring(layerName.indexOf(",") + 1);
		}
		layers.add(layerName);

		return layers;
	}

    /**
     * 判断是否是首次执行
     * 首次执行返回true,否则返回false
     * @return
     */
	public static boolean isFirstRun() {
			// Returns the stored flag and then writes false, so only the first call made with a
			// context returns true. Without a context it returns true and writes nothing.
			if (appContext == null) return true;
			SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, 0);
			boolean flag = prefs.getBoolean(KEY_IS_FIRST, true);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(KEY_IS_FIRST, false);
			editor.commit();
			return flag;
	}

    /**
     * 记录当前时间
     */
	public static void recordFirstTime() {
			if (appContext == null) return ;
			SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, 0);
			SharedPreferences.Editor editor = prefs.edit();
			// Stores milliseconds since the epoch. Each call overwrites the previous value.
			editor.putLong(KEY_FIRST_TIME, System.currentTimeMillis());
			editor.commit();
	}

	/**
	 * 获取记录的时间
	 * @return
	 */	
	public static long getFirstTime() {
			// Returns 0 both when no context is set and when no time was ever recorded.
			if (appContext == null) return 0;
			SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, 0);
			return prefs.getLong(KEY_FIRST_TIME, 0);
	}
	
	public static void setStartMode(int type) {
		if (appContext == null)
			return;
		SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(KEY_START, type);
		editor.commit();
	}
	
	public static int getStartMode() {
		if (appContext == null)
			return 0;
		SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, 0);
		// -1 means no start mode was ever saved. A missing context gives 0 instead.
		int start = prefs.getInt(KEY_START, -1);
		return start;
	}
	/**
	 * 获取应用的files目录
	 * @return
	 */
	public static String getDataDirPath(){
		if (appContext == null)
			return null;
		// Builds the data directory, then "/data/", the package name and "/files/", for example
		// "/data/data/<package>/files/" with a trailing slash.
		String path = Environment.getDataDirectory().toString();
		path += "/data/";
		path += appContext.getPackageName();
		path += "/files/";
		return path;
	}
}
