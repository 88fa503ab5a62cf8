/*
 * Checks a tiled map file by its header and extracts its id, name, kind, tile size, origin and
 * date. readHeader accepts the file only when the magic bytes match, the name ends with "_w.map",
 * and the name contains "vec" (kind 2) or "img" (kind 1). getPrefix returns the part of the name
 * before the first underscore.
 */
package com.fenvalio.maps.offline.mapfile;

import android.graphics.PointF;

import java.io.File;
import java.io.RandomAccessFile;

public class MapFileHeader {
	private static final int HEADER_SIZE = 744;
	private static final int NAME_LENGTH = 256;
	private static final int TAG_LENGTH = 8;
	
	protected byte[] magic = new byte[4];	/** MAGIC Number ("TDTM")	*/
	public long mapId;
	protected int version;
	public int kind;
	public String mapName;
	public short tileWidth;					/** 地图拼块的宽度	*/
	public short tileHeight;				/** 地图拼块的高度	*/
	public PointF origin;					/** 地图原点经纬度	*/
	public String date;

	public MapFileHeader() {
		magic = new byte[4];
		origin = new PointF();
	}

	protected boolean readHeader(String fileName) {
		File file = new File(fileName);
		if (!file.exists())
			return false;
		if (file.length() < HEADER_SIZE)
			return false;
		
		try {
			// The fields read fill the first 344 of the 744 bytes: 4 magic, 4 id, 4 version, 256
			// name, two 2-byte tile sizes, two 32-byte origin strings and 8 date bytes.
			byte[] b = new byte[HEADER_SIZE];
			RandomAccessFile ra = new RandomAccessFile(fileName, "r");
			ra.read(b);
			BinaryReader br = new BinaryReader(b);	
			br.readBytes(magic, magic.length);
			if (magic[0] != 'T' || magic[1] != 'D' || magic[2] != 'T' || magic[3] != 'M') {
				ra.close();
				return false;
			}
			
			mapId = br.readInt();
			version = br.readInt();
			mapName = br.readChars(NAME_LENGTH);
			mapName = mapName.trim();
			if (mapName.endsWith("_w.map") == false) {
				ra.close();
				return false;
			}
			
			// "vec" is tested first, so a name containing both strings counts as vector.
			int ret = mapName.indexOf("vec");
			if (ret >= 0) {
				kind = 2;
			}
			else {
				ret = mapName.indexOf("img");
				if (ret >= 0)
					kind = 1;
				else {
					ra.close();
					return false;
				}
			}
			tileWidth = br.readShort();
			tileHeight = br.readShort();

			origin.x = Float.parseFloat(br.readString(32));
			origin.y = Float.parseFloat(br.readString(32));
			date = br.readString(TAG_LENGTH);
			ra.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	protected String getPrefix() {
		if (mapName == null || mapName.length() == 0)
			return null;
		int ret = mapName.indexOf("_");
		if (ret < 0)
			return null;
		return mapName.substring(0, ret);
	}
}
