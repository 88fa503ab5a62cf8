/*
 * Reads the 96-byte header of a vector map file, which must start with the flag "TDTVMap". Three
 * GB2312 text fields follow for the file version, map version and city, then six little-endian
 * floats for the center and the bounding box: 8 + 16 + 16 + 32 bytes of text plus 24 bytes of
 * floats fill the 96 exactly. mFileSize is the file's length on disk, not a value from the header.
 */
package com.fenvalio.maps.offline.DownLoaded;

import android.graphics.PointF;
import android.graphics.RectF;

import java.io.File;
import java.io.RandomAccessFile;

public class VecMapInfo{

	private static final int VEC_MAP_HEADER_LEN	= 96;
	private static final int FILEFLAG_LENGTH	= 8;
	private static final int FILEVERSION_LENGTH	= 16;
	private static final int MAPVERSION_LENGTH	= 16;
	private static final int CITYNAME_LENGTH	= 32;
	
	public String 	mFileFlag;				// 文件标志"TDTVMap"
	public String 	mFileVersion;
	public String 	mMapVersion;
	public String 	mCityName;
	public PointF 	mMapCenter;
	public RectF 	mMapBound;
	
	public long mFileSize;
	
	public VecMapInfo(){
		mMapCenter	= new PointF();
		mMapBound	= new RectF();
	}
	
	protected boolean parseFile(String strFile){
		File file = new File(strFile);
		if(!file.exists()) return false;
		mFileSize = file.length();
		if(mFileSize < VEC_MAP_HEADER_LEN) return false;
		try{
			byte buffer[] = new byte[VEC_MAP_HEADER_LEN];
			RandomAccessFile raf = new RandomAccessFile(strFile, "r");
			raf.read(buffer);
			ByteArrayParse buf = new ByteArrayParse(buffer);
	
			mFileFlag		= buf.GetString(FILEFLAG_LENGTH);
			if(!mFileFlag.equals("TDTVMap")){
				raf.close();
				return false;
			}
			mFileVersion	= buf.GetString(FILEVERSION_LENGTH);
			mMapVersion		= buf.GetString(MAPVERSION_LENGTH);
			mCityName		= buf.GetString(CITYNAME_LENGTH);
	
			mMapCenter.x	= buf.GetFloat();
			mMapCenter.y	= buf.GetFloat();
	
			// The header stores the box as left, bottom, right, top, which is not RectF's left,
			// top, right, bottom order, so each value is assigned by name.
			mMapBound.left 	= buf.GetFloat();
			mMapBound.bottom 	= buf.GetFloat();
			mMapBound.right	= buf.GetFloat();
			mMapBound.top 		= buf.GetFloat();
	
			raf.close();
			return true;
			
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}   	      	
	}
	
}
