/*
 * Keeps an in-memory list of the map files found in one directory. scanDirectory rebuilds the list
 * from files ending in .map or .data, trying the tiled header format first and the vector format
 * second. Lookups and deletion then work on that list.
 */
package com.fenvalio.maps.offline.mapfile;

import com.fenvalio.maps.util.StorageUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * 地图文件列表
 */
public class MapFileList {
	
	private String directory;
	private ArrayList<StoredItem> maps = null;

	public MapFileList() {		
	}
	
	/**
	 * The directory is concatenated with file names directly, so it must end with a separator.
	 */
	public void setDirectory(String directory) {
		this.directory = directory;
	}
	
	public ArrayList<StoredItem> getMaps() {
		return maps;
	}
	
	/*
	 * 读取指定目录下的所有有效地图文件
	 */
	public int scanDirectory() {
		if (directory == null)
			return 0;
    	if (maps != null) {
    		maps.clear();
    	}
    	else {
    		maps = new ArrayList<StoredItem>();
    	}
    	
		try {
			// Files are visited in case-insensitive name order. On an exception the scan stops,
			// and the count covers only the files added so far.
			for (String name : StorageUtils.listSorted(directory, String.CASE_INSENSITIVE_ORDER)) {
				if (!name.endsWith(".map") && !name.endsWith(".data"))
					continue;
				addMapFile(name);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return maps.size();
	}
	
	/*
	 * 查找名称中包含给定关键字的地图文件
	 */
	public ArrayList<StoredItem> searchMaps(String key) {
		if (maps == null || key == null || key.length() == 0)
			return null;
		ArrayList<StoredItem> result = new ArrayList<StoredItem>();
		for (StoredItem map : maps) {
			if (map.cityName.contains(key)) 
				result.add(map);
		}		
		return result;
	}
	
	/*
	 * 查找指定名称和类型的地图文件
	 */
	public StoredItem findMap(String name, int kind) {
		if (maps == null || name == null || name.length() == 0)
			return null;
		for (StoredItem map : maps) {
			if (map.cityName.equals(name) && map.mapType == kind)
				return map;
		}		
		return null;
	}
	
	/**
	 * Delegates to findMap, which also returns null for an empty name.
	 */
	public StoredItem lookupMap(String name, int kind) {
		if (maps == null || name == null)
			return null;
		return findMap(name, kind);
	}
	
	private boolean addMapFile(String fileName) {
		StoredItem item = null;
		MapFileHeader mapHeader = new MapFileHeader();
		if (mapHeader.readHeader(directory + fileName))
			item = new StoredItem(mapHeader, fileName);
		else {
			VectorMapHeader vecHeader = new VectorMapHeader();
			if (vecHeader.readHeader(directory + fileName))
				item = new StoredItem(vecHeader, fileName);
		}
		if (item == null)
			return false;		// 无效地图文件
		// For each city name and map type, the first file in sorted order wins and later
		// duplicates are skipped.
		if (lookupMap(item.cityName, item.mapType) != null)
			return false;		// 地图文件已经存在
		maps.add(item);
		return true;
	}
	
	public boolean deleteMap(StoredItem item) {
		String path = directory + item.fileName;
		File file = new File(path);
		// The list entry is removed only after the file itself has been deleted.
		if (file.delete()) {
			if (maps != null)
				maps.remove(item);
			return true;
		}
		return false;
	}
}
