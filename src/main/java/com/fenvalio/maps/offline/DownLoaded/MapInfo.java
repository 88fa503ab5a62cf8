/*
 * Holds the summary of one map file on disk, built from either a parsed tile header or a parsed
 * vector header.
 */
package com.fenvalio.maps.offline.DownLoaded;

import android.graphics.PointF;

import com.fenvalio.maps.offline.MapType;

public class MapInfo{

	public String	mFileName;
	public String	mCityName;
	public long		mFileSize;
	public int		mMapType;
	public String	mMapVersion;
	public PointF	mMapCenter;
	public int		mMapLevel;
	
	protected MapInfo(TileMapInfo info, String strFile){
		mFileName			= strFile;
		mFileSize			= info.mFileSize;
		mCityName			= info.getCityName();
		mMapType			= info.mMapType;
		mMapVersion		= info.mMapVersion;
		mMapCenter			= info.mMapCenter;
		mMapLevel			= 11;
	}

	protected MapInfo(VecMapInfo info, String strFile){
		mFileName			= strFile;
		mFileSize	    	= info.mFileSize;
		mCityName			= info.mCityName;
		mMapType			= 2;
		mMapVersion		= info.mMapVersion;
		mMapCenter			= info.mMapCenter;
		// A vector map is always type 2. Its level is 3 when the file name contains ".data" and 11
		// otherwise, the same level a tile map gets.
		if(strFile.contains(".data"))mMapLevel = 3;
		else mMapLevel = 11;
	}
	
	public String getMapType(){
		return MapType.getMapType(mMapType);
	}
	
}
