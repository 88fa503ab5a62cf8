/*
 * Persists map state in two private SharedPreferences files: "settings" holds the center, scale,
 * SDK version and first-run time, and "layer" holds the map type and selected layers. Every method
 * goes through a static Context, so SetMainActivity must run first. Until it does, setters return
 * false without writing and getters return their defaults. Each write is committed synchronously
 * before the method returns true.
 */
package com.fenvalio.android.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

public class MapSettingsShareData 
{
	/**
	 * Static and shared by all callers; the last SetMainActivity call wins.
	 */
	protected static Context mContext = null;
	protected static final String SHARED_PREFERENCES_NAME_SETTINGS = "settings";
	private static final String SHARED_PREFERENCES_NAME_LAYER = "layer";
	
	private static final String PREF_KEY_MAPTYPE = "maptype";
	
	private static final String PREF_KEY_MAPCENTER_X = "mapcenterx";
	private static final String PREF_KEY_MAPCENTER_Y = "mapcentery";
	private static final String PREF_KEY_MAP_SCALE = "mapscale";
	private static final String PREF_KEY_LAYERS = "selectedlayers";
	private static final String PREF_KEY_FIRST_TIME = "firsttime";
	private static final String PREF_KEY_SDK_VER = "sdkver";

	private static final int RESULT_MAPTYPE_VECTOR = 2;
	private static final String RESULT_MAPCENTERX_DEFAULT = "116.40";
	private static final String RESULT_MAPCENTERY_DEFAULT = "39.90";
	private static final int RESULT_MAPSCALE_DEFAULT = 12;
	private static final String RESULT_SDK_VERSION = "1.0";
	private static final String RESULT_LAYERS_DEFAULT = "地名";
	
	public static void SetMainActivity(Context activity)
	{
		mContext = activity;
	}
	
	/**
	 * Coordinates are saved as decimal strings and the scale as an int, so (116.4, 39.9, 12)
	 * stores "116.4", "39.9" and 12.
	 */
	public static boolean SetMapCenter(double dx, double dy, int iMapScale)
	{
		if (mContext == null)
		{
			return false;
		}
		SharedPreferences sharedPref = mContext.getSharedPreferences(SHARED_PREFERENCES_NAME_SETTINGS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();

		String strValue = String.valueOf(dx);
		editor.putString(PREF_KEY_MAPCENTER_X, strValue);
		strValue = String.valueOf(dy);
		editor.putString(PREF_KEY_MAPCENTER_Y, strValue);
		editor.putInt(PREF_KEY_MAP_SCALE, iMapScale);
		editor.commit();
		return true;
	}
	
	/**
	 * Fills dcenter[0] and dcenter[1] and returns the scale. With no context or a null array it
	 * leaves the array untouched and returns 2. The strings are parsed with Float.valueOf, so a
	 * stored "116.40" comes back at float precision widened to double. An unparseable stored
	 * string throws NumberFormatException.
	 */
	public static int GetMapCenter(double[] dcenter)
	{
		if (mContext == null || dcenter == null)
		{
			return RESULT_MAPTYPE_VECTOR;
		}
		SharedPreferences sharedPref = mContext.getSharedPreferences(SHARED_PREFERENCES_NAME_SETTINGS, Context.MODE_PRIVATE);
		String strValue = sharedPref.getString(PREF_KEY_MAPCENTER_X, RESULT_MAPCENTERX_DEFAULT);
		dcenter[0] = Float.valueOf(strValue).doubleValue();
		strValue = sharedPref.getString(PREF_KEY_MAPCENTER_Y, RESULT_MAPCENTERY_DEFAULT);
		dcenter[1] = Float.valueOf(strValue).doubleValue();
		int iScale = sharedPref.getInt(PREF_KEY_MAP_SCALE, RESULT_MAPSCALE_DEFAULT);

		return iScale;
	}
	
	public static boolean SetSDKVersion(String ver)
	{
		if (mContext == null)
		{
			return false;
		}
		SharedPreferences sharedPref = mContext.getSharedPreferences(SHARED_PREFERENCES_NAME_SETTINGS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(PREF_KEY_SDK_VER, ver);
		editor.commit();
		return true;
	}
	
	/**
	 * Returns "1.0" when no context is set or no version was ever stored; MapViewInternal compares
	 * this with the running version.
	 */
	public static String GetSDKVersion()
	{
		if (mContext == null)
		{
			return RESULT_SDK_VERSION;
		}
		SharedPreferences sharedPref = mContext.getSharedPreferences(SHARED_PREFERENCES_NAME_SETTINGS, Context.MODE_PRIVATE);
		String ver = sharedPref.getString(PREF_KEY_SDK_VER, RESULT_SDK_VERSION);
		return ver;
	}
	
	public static boolean SetMapType(int iMapType)
	{		
		if (mContext == null)
		{
			return false;
		}
		SharedPreferences sharedPref = mContext.getSharedPreferences(SHARED_PREFERENCES_NAME_LAYER, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt(PREF_KEY_MAPTYPE, iMapType);
		editor.commit();		
		return true;
	}
	
	public static int GetMapType()
	{
		if (mContext == null)
		{
			return RESULT_MAPTYPE_VECTOR;
		}		
		SharedPreferences sharedPref = mContext.getSharedPreferences(SHARED_PREFERENCES_NAME_LAYER, Context.MODE_PRIVATE);
		int iMapType = sharedPref.getInt(PREF_KEY_MAPTYPE, RESULT_MAPTYPE_VECTOR);
		return iMapType;
	}
	
	/**
	 * Appends each non-empty name followed by a comma, so {"a", "", null, "b"} is stored as
	 * "a,b,". When nothing is left, the literal text "null" is stored instead of removing the key.
	 */
	public static boolean SetLayersSelected(String[] layerList)
	{
		if (mContext == null)
		{
			return false;
		}
		String layers = new String();
		if (layerList != null && layerList.length > 0)
		{
			for (int i=0; i<layerList.length ; i++)
			{
				if (layerList[i] == null || layerList[i].length() == 0)
				{
					continue;
				}
				layers += layerList[i] + ",";
			}
		}
		
		SharedPreferences sharedPref = mContext.getSharedPreferences(SHARED_PREFERENCES_NAME_LAYER, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		
		if (layers != null && layers.length() != 0)
		{
			editor.putString(PREF_KEY_LAYERS, layers);
		}
		else 
		{
			editor.putString(PREF_KEY_LAYERS, "null");
		}
		
		editor.commit();		
		return true;
	}
	
	/**
	 * Splits the stored text at commas and always appends the remainder, so "a,b," yields {"a",
	 * "b", ""} and "null" yields {"null"}. The result therefore always has at least one element
	 * and is null only when there is no context.
	 */
	public static String[] GetLayersSelected()
	{
		if (mContext == null)
		{
			return null;
		}
		SharedPreferences sharedPref = mContext.getSharedPreferences(SHARED_PREFERENCES_NAME_LAYER, Context.MODE_PRIVATE);
		String layers = sharedPref.getString(PREF_KEY_LAYERS, RESULT_LAYERS_DEFAULT);
		
		if (layers == null)
		{
			return null;
		}
		
		ArrayList<String> arrList = new ArrayList<String>();
		while (layers.contains(","))
		{
			String sub = layers.substring(0, layers.indexOf(","));
			arrList.add(sub);
			layers = layers.substring(layers.indexOf(",")+1);
		}
		arrList.add(layers);

		String[] layerList = null;
		int size = arrList.size();
		if (size > 0)
		{
			layerList = new String[size];
			for (int i=0 ; i<size ; i++)
			{
				layerList[i] = arrList.get(i);
			}
			return layerList;
		}
		
		return layerList;
	}
	
	/**
	 * Mode 0 is MODE_PRIVATE. Stores the current wall-clock time in milliseconds, overwriting any
	 * earlier value.
	 */
	public static void SetFirstTime()
	{
		if (mContext == null)
		{
			return;
		}
		SharedPreferences sharedPref = mContext.getSharedPreferences(SHARED_PREFERENCES_NAME_SETTINGS, 0);
		SharedPreferences.Editor editor = sharedPref.edit();

		long iValue = System.currentTimeMillis();
		editor.putLong(PREF_KEY_FIRST_TIME, iValue);
		editor.commit();
	}
	
	/**
	 * Returns 0 when there is no context or no time was ever recorded; MapViewInternal tests for 0
	 * before calling SetFirstTime.
	 */
	public static long GetFirstTime()
	{
		if (mContext == null)
		{
			return 0;
		}

		SharedPreferences sharedPref = mContext.getSharedPreferences(SHARED_PREFERENCES_NAME_SETTINGS, 0);
		long iTime = sharedPref.getLong(PREF_KEY_FIRST_TIME, 0);

		return iTime;
	}
	
	
	/**
	 * Builds the data directory path plus "/data/", the package name and "/files/", ending with a
	 * slash; returns null when there is no context.
	 */
	public static String getPackageFilesPath()
	{
		if (mContext == null)
		{
			return null;
		}
		
		File sdDir = Environment.getDataDirectory();
		String path = sdDir.toString();
		path += "/data/";
		path += mContext.getPackageName();
		path += "/files/";
		
		return path;
	}

}
