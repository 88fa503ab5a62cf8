/*
 * Reads the fixed 744-byte header of a tile map file through one ByteArrayParse cursor, in layout
 * order. A file is accepted only if it starts with "TDTM" and its UTF-16 map name ends in "_w.map"
 * and contains "vec" (type 2) or "img" (type 1). The map center is then taken from two text
 * fields, and the city name is the part of the map name before its first underscore.
 */
package com.fenvalio.maps.offline.DownLoaded;

import android.graphics.PointF;

import java.io.File;
import java.io.RandomAccessFile;

public class TileMapInfo{

	private static final int	TILE_MAP_HEADER_LEN	= 744;
	private static final int	MAPNAME_LENGTH			= 256;
	private static final int	MAPVERSION_LENGTH		= 8;

	protected byte[]			mHead					= new byte[4];
	public long				mFileSize;							// 文件尺寸
	protected int				mCheckSum;							// 文件校验码
	public String				mMapName;							// 地图名
	public short				mMinScale;							// 地图最小显示比例尺
	public short				mMaxScale;							// 地图最大显示比例尺
	public PointF 				mMapCenter;
	public String				mMapVersion;						// 地图数据版本
	public int					mMapType;	
	
	public TileMapInfo(){
		mHead				= new byte[4];
		mMapCenter			= new PointF();
	}
	
	protected boolean parseFile(String strFile){
		File file = new File(strFile);
		if(!file.exists()) return false;
		// Files shorter than the header are rejected before reading, so the buffer is expected to
		// hold a whole header.
		if(file.length() < TILE_MAP_HEADER_LEN) return false;
		try{
			byte buffer[] = new byte[TILE_MAP_HEADER_LEN];
			RandomAccessFile raf = new RandomAccessFile(strFile, "r");
			raf.read(buffer);
			ByteArrayParse buf = new ByteArrayParse(buffer);
			
			// 头四位是“TDTM”
			buf.GetByte(mHead, mHead.length);
			if(mHead[0] != 'T' || mHead[1] != 'D' 
				|| mHead[2] != 'T' || mHead[3] != 'M'){
				raf.close();
				return false;
			}
			
			// 文件长度
			mFileSize = buf.Getint();
			// 校验和
			mCheckSum = buf.Getint();
			// 地图名
			mMapName = buf.GetUnicodeString(MAPNAME_LENGTH).trim();
			if(!mMapName.endsWith("_w.map")){
				raf.close();
				return false;
			}
			// "vec" is tested first, so a name containing both words counts as type 2.
			if(mMapName.indexOf("vec") >= 0) mMapType = 2;
			else if(mMapName.indexOf("img") >= 0) mMapType = 1;
			else{
				raf.close();
				return false;
			}
			
			// 地图可显示级别最小
			mMinScale = buf.GetShort();
			// 地图可显示级别最大
			mMaxScale = buf.GetShort();
			// 地图中心经度
			mMapCenter.x = Float.parseFloat(buf.GetString(32));
			// 地图中心纬度
			mMapCenter.y = Float.parseFloat(buf.GetString(32));
						
			// 地图数据版本
			mMapVersion = buf.GetString(MAPVERSION_LENGTH);
			
			raf.close();
			return true;
			
		}catch(Exception e){
			// Also reached when a center field is not a number: Float.parseFloat throws, and the
			// file is rejected.
			e.printStackTrace();
			return false;
		}
	}
	
	protected String getCityName(){
		if(mMapName == null || mMapName.length() == 0) return null;
		// For example, "beijing_vec_w.map" gives "beijing"; a name with no underscore gives null.
		int i = mMapName.indexOf("_");
		if(i < 0) return null;
		return mMapName.substring(0, i);
	}
}
