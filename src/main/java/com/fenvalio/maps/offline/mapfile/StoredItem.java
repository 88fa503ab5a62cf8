/*
 * A record of one stored map file, with one constructor per header kind. A MapFileHeader supplies
 * the city prefix, kind and date. A VectorMapHeader always gives type 2, with its description as
 * the city and its code as the version.
 */
package com.fenvalio.maps.offline.mapfile;

/**
 * A map file found in the offline-map folder, described by whichever header accepted it.
 */
public class StoredItem {
	public String fileName;			// 文件名
	public String cityName;			// 城市名称
	public int mapType;				// 1 影像, 2 矢量
	public String dataVersion;		// 数据版本

	public StoredItem(MapFileHeader header, String fileName) {
		this.fileName = fileName;
		cityName = header.getPrefix();
		mapType = header.kind;
		dataVersion = header.date;
	}

	public StoredItem(VectorMapHeader header, String fileName) {
		this.fileName = fileName;
		cityName = header.description;
		mapType = 2;
		dataVersion = header.code;
	}
}
