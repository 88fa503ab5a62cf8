/*
 * Prepares the on-device folders for the map engine and registers them with the OfflineMapMan
 * singleton, then copies bundled assets into them. The constructor's order matters: setMapPath
 * fills mAppPath and mMapCachePath, which ExatraStyleToSd and the sound export build on, and the
 * offline manager gets its paths before it searches the downloaded list. Style assets are chosen
 * by screen density and re-exported only when the version string stored in style.ver differs from
 * the current one.
 */
package com.fenvalio.maps.Map;

import android.content.Context;
import android.util.Log;

import com.fenvalio.maps.DeviceInfo;
import com.fenvalio.maps.Utils.UtilsAssetsFile;
import com.fenvalio.maps.Utils.UtilsFile;
import com.fenvalio.maps.Utils.UtilsFolder;
import com.fenvalio.maps.offline.OfflineMapMan;

public class MapData {
	/**
	 * Joined with the density folder name, for example "Ver2.3-Styleh", and stored in style.ver;
	 * changing either part forces the style folder to be re-exported.
	 */
	private static final String MAPSTYLE_VER = "Ver2.3"; // 底图样式版本
	
	private static final String MAPLAYER_XML_FILE = "maplayer.xml";
	public String mAppPath; // 地图资源路径
	public String mMapCachePath; // 地图缓存路径
	public String mStaticMapPath; // 静态地图路径
	public String mCachePath; // 缓存路径
	
	public MapData(Context context) {
		float fDensity = DeviceInfo.getResDensity(context);
		String path = UtilsFolder.getSDCardPath(context);
		String cachePath = UtilsFolder.getCachePath(context);
		
		setMapPath(context, path, cachePath);
		
		String sdPath = UtilsFolder.getExernalSDCardPath();
		setSDCardPath(sdPath);
		
		// Runs after both path setters, so the offline manager already has its cache, static-map
		// and download paths.
		OfflineMapMan.sharesInstance().searchDownLoadedList();
		
		ExatraStyleToSd(context, fDensity);
		
		String strSoundSrc = "Sound";
		String strSoundDest = mAppPath + "Sound/";
		UtilsFile.createFolder(strSoundDest);
		UtilsAssetsFile.exportAssetFolder(context, strSoundSrc, strSoundDest, false);
		
	}
	
	private void setMapPath(Context context, String path, String cachePath) {
		mAppPath = path + "/tianditu/TdtMap/";
		UtilsFile.createFolder(mAppPath);
		Log.i("TDT-SDK", "VecMapView InitMapEngine mAppPath = " + mAppPath);
		
		mMapCachePath = mAppPath + "Map/";
		UtilsFile.createFolder(mMapCachePath);
		Log.i("TDT-SDK", "VecMapView InitMapEngine mMapCachePath = " + mMapCachePath);
		
		mCachePath = cachePath;
		UtilsFile.createFolder(mCachePath);
		Log.i("TDT-SDK", "VecMapView InitMapEngine mCachePath = " + mCachePath);
		
		OfflineMapMan.sharesInstance().setCachePath(mCachePath, context);
	}
	
	// 设置SD卡路径
	public void setSDCardPath(String sdPath) {
		String dinfPath = null;
		// With no external card path, empty strings are passed to OfflineMapMan for both the
		// static-map and download paths.
		if (null != sdPath) {
			mStaticMapPath = sdPath + "/tianditu/staticMap/";
			UtilsFile.createFolder(mStaticMapPath);
			Log.i("TDT-SDK", "VecMapView InitMapEngine mStaticMapPath = " + mStaticMapPath);
			
			dinfPath = sdPath + "/tianditu/download/";
			UtilsFile.createFolder(dinfPath);
			Log.i("TDT-SDK", "VecMapView InitMapEngine dinfPath = " + dinfPath);
		} else {
			mStaticMapPath = "";
			dinfPath = "";
		}
		OfflineMapMan.sharesInstance().setMapPath(mStaticMapPath);
		OfflineMapMan.sharesInstance().setDinfPath(dinfPath);
	}
	
	public boolean setMapCachePath(String newPath) {
		if (newPath == null  || newPath.length() == 0) {
			return false;
		}
		UtilsFile.createFolder(newPath);
		mMapCachePath = new String(newPath);
		// A trailing separator is added when missing, for example "/data/maps" becomes
		// "/data/maps/", so file names can be appended directly.
		if (!newPath.endsWith("/") && !newPath.endsWith("\\")) {
			mMapCachePath += "/";
		}
		return true;
	}
	
	public String getMapCachePath() {
		return mMapCachePath;
	}
	
	private void ExatraStyleToSd(Context context, float fDensity) {
		String stylePath = "Stylel";
		// Densities of 3.0 and above use Stylehh, 2.0 up to 3.0 Styleh, 1.5 up to 2.0 Stylem, and
		// anything lower Stylel; 2.75 therefore picks Styleh.
		if (fDensity >= 3.0) {
			stylePath = "Stylehh";
		} else if (fDensity >= 2.0) {
			stylePath = "Styleh";
		} else if (fDensity >= 1.5) {
			stylePath = "Stylem";
		}
		boolean bCover = false;
		String strpath = mAppPath + "MapStyle/";
		String strVerFile = strpath + "style.ver";
		String strLastVer = UtilsFile.readFile(strVerFile);
		String strVer = MAPSTYLE_VER + "-" + stylePath;
		Log.i("TDT-SDK", "VecMapView StyleVer = " + strVer);
		// A missing or different version file wipes the style folder and turns on overwriting; the
		// new version is written only after the export.
		if (strLastVer == null || !strLastVer.equals(strVer)) {
			Log.i("TDT-SDK", "VecMapView Last StyleVer = " + strLastVer);
			bCover = true;
			UtilsFile.deleteFiles(strpath);
		}
		
		UtilsAssetsFile.exportAssetFolder(context, stylePath, strpath, bCover);
		if (bCover) {
			UtilsFile.writeToFile(strVerFile, strVer);
		}
		// maplayer.xml goes into the map cache folder and uses the same overwrite flag as the
		// style export.
		UtilsAssetsFile.exportAssetFile(context, MAPLAYER_XML_FILE, mMapCachePath + MAPLAYER_XML_FILE, bCover);
	}
}
