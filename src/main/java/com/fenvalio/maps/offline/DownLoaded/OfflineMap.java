/*
 * Keeps the list of map files found in one folder, one entry per city and map type. searchMapFiles
 * lists the folder, tries each .map or .data file first as a tile map and then as a vector map,
 * and the lookup and delete methods work on the list that scan filled. setMapPath must come first.
 * The path is joined to each file name with no separator added, so it has to end with one.
 */
package com.fenvalio.maps.offline.DownLoaded;

import com.fenvalio.maps.Utils.UtilsFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OfflineMap{

	private String					mMapPath;
	private ArrayList<MapInfo>	    mMapList = null;

	public OfflineMap(){
		if(mMapList == null) mMapList = new ArrayList<MapInfo>();
	}
	
	public void setMapPath(String strPath){
		mMapPath = strPath;
	}
	
	public String getMapPath(){
		return mMapPath;
	}
	
	public ArrayList<MapInfo> getMapList(){
		return mMapList;
	}
	
	public int searchMapFiles(){
		if(mMapPath == null)	return 0;
		// With no path the old list stays and 0 is returned; otherwise clearing first makes a
		// rescan replace the list rather than add to it.
		mMapList.clear();
		
		try{
			List<String> arrList = UtilsFolder.getListFile(mMapPath, String.CASE_INSENSITIVE_ORDER);
			if(arrList != null)
			for(String str : arrList){
				// The suffix test is case-sensitive, so a name ending in ".MAP" is skipped even
				// though the listing is sorted without regard to case.
				if(str.endsWith(".map") || str.endsWith(".data"))
					addMapInfo(str);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return mMapList.size();
	}
	
	/**
	 * Returns null for a null or empty key, and an empty list when no city name contains the key.
	 */
	public ArrayList<MapInfo> searchMap(String key){
		if(mMapList == null || key == null || key.length() == 0) return null;
		ArrayList<MapInfo> items = new ArrayList<MapInfo>();
		for(MapInfo item : mMapList){
			if(item.mCityName.contains(key)) items.add(item);
		}
		return items;
	}
	
	/**
	 * Exact city and type match, like getMapInfo, except that an empty city returns null at once.
	 */
	public MapInfo searchMap(String city, int mapType){
		if(mMapList == null || city == null || city.length() == 0) return null;
		for(MapInfo item : mMapList){
			if(item.mCityName.equals(city) && item.mMapType == mapType) return item;
		}
		return null;
	}

    private boolean addMapInfo(String strFile){
        TileMapInfo mapinfo = new TileMapInfo();
        MapInfo item = null;
        // Only a file that fails the tile header checks is parsed as a vector map; a file matching
        // neither yields no entry.
        if (mapinfo.parseFile(mMapPath + strFile)) {
            item = new MapInfo(mapinfo, strFile);
        } else {
            VecMapInfo vecmapinfo = new VecMapInfo();
            if (vecmapinfo.parseFile(mMapPath + strFile)) {
                item = new MapInfo(vecmapinfo, strFile);
            }
        }
        // A file whose city and type are already listed is dropped, so the first such file in the
        // sorted listing wins.
        if (item != null && getMapInfo(item.mCityName, item.mMapType) == null) {
            mMapList.add(item);
            return true;
        }
        return false;
    }
	
	public MapInfo getMapInfo(String city, int type){
		if(mMapList == null || city == null) return null;
		for(MapInfo item : mMapList){
			if(item.mCityName.equals(city) && item.mMapType == type) return item;
		}
		return null;
	}
	
	public boolean deleteMapInfo(MapInfo item){
		String strFile = mMapPath + item.mFileName;
		File	file = new File(strFile);
		// The entry leaves the list only after the file is really deleted, so a failed delete
		// keeps list and folder in step.
		if(file.delete()){
			if(mMapList != null) mMapList.remove(item);
			return true;
		}
		return false;
	}
	
}
