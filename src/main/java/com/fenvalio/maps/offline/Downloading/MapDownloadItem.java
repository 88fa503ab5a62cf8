/*
 * Describes one map download: its city, size, type, version and URL, the bytes received so far,
 * and a status. The local file names all derive from the last path segment of the URL, with the
 * extension swapped for .tmp or .dinf. saveFile writes the item as key=value lines under a fixed
 * header line, and parserFile reads such a file back and marks the item paused, so an interrupted
 * download can be listed again and resumed.
 */
package com.fenvalio.maps.offline.Downloading;

import com.fenvalio.maps.offline.AllCitys.MapItem;
import com.fenvalio.maps.offline.MapType;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class MapDownloadItem {

	protected static final String DINF_FILE_SUFFIX 		= ".dinf";
	private static final String INFO_FILE_HEAD			= "TIANDITU_MAPDOWNLOAD_INFO";
	private static final String TEMP_FILE_SUFFIX 			= ".tmp";
	
	public enum DownLoadStatus{
		STATUS_NONE,
		STATUS_LOADING,
		STATUS_PAUSE,
		STATUS_WAIT,
		STATUS_DONE	
	}
	
	public String mCityName		= null;
	public long   mFileSize  		= 0;
	public int    mMapType	 		= 0;
	public String mMapVersion		= null;
	public String mMapUrl			= null;
	public long	  mDownedSize		= 0;		// 下载进度

	private DownLoadStatus mStatus;
	
	public MapDownloadItem(){
		mStatus = DownLoadStatus.STATUS_NONE;
	}
	
	/**
	 * Copies the catalog entry for a city; progress starts at 0 and the status at none.
	 */
	public MapDownloadItem(String city, MapItem map){
		mCityName		= city;
		mFileSize		= map.mFileSize;
		mMapType		= map.mMapType;
		mMapVersion	= map.mMapVersion;	
		mMapUrl			= map.mMapUrl;
		mDownedSize		= 0;
		mStatus			= DownLoadStatus.STATUS_NONE;
	}
	
	public String getMapType(){
		return MapType.getMapType(mMapType);
	}
	
	public void setStatus(DownLoadStatus status){
		mStatus = status;
	}
	
	public DownLoadStatus getStatus(){
		return mStatus;
	}
	
	public String getFileName(){
		// For example, "maps/beijing_vec_w.map" gives "beijing_vec_w.map"; a URL with no slash
		// gives null, and so do both names derived from it.
		int i = mMapUrl.lastIndexOf("/");
		if(i == -1) return null;
		String name = mMapUrl.substring(i+1);
		return name;
	}
	
	public String getTempFile(){
		String name = getFileName();
		if(name == null) return null;
		// Cuts at the last dot, so "beijing_vec_w.map" becomes "beijing_vec_w.tmp"; a name with no
		// dot gives null.
		int i = name.lastIndexOf(".");
		if(i == -1) return null;
		return name.substring(0, i) + TEMP_FILE_SUFFIX;
	}
	
	public String getDinfFile(){
		String name = getFileName();
		if(name == null) return null;
		int i = name.lastIndexOf(".");
		if(i == -1) return null;
		return name.substring(0, i) + DINF_FILE_SUFFIX;
	}
	
	protected boolean saveFile(String strFile){
		try{
			File file = new File(strFile);
			if(!file.exists()) file.createNewFile();
			
			// FileWriter starts the file empty, so each save replaces the previous contents
			// instead of appending.
			FileWriter fw = new FileWriter(strFile);
			BufferedWriter bw = new BufferedWriter(fw);
		    bw.write(INFO_FILE_HEAD);
		    bw.newLine();	    
		    bw.write("name=" + getFileName());
		    bw.newLine();	    	    
		    bw.write("totalsize=" + mFileSize);
		    bw.newLine();	    
		    bw.write("progress=" + mDownedSize);
		    bw.newLine();	    
		    // The type is written as the text from MapType and turned back into a number by
		    // MapType.getMapType(String) when parsed.
		    bw.write("type=" + getMapType());
		    bw.newLine();	    
		    bw.write("url=" + mMapUrl);
		    bw.newLine(); 
		    bw.write("cityname=" + mCityName);
		    bw.newLine(); 
		    bw.write("dataversion=" + mMapVersion);
		    bw.newLine();
		    
		    bw.close();	    
	    	fw.close();
	    	return true;
	    	
	    }catch (Exception e){
	    	e.printStackTrace();
	    }
		return false;
	}
	
	protected boolean parserFile(String strFile){
		boolean bResult = false;
		try{
		
			BufferedReader reader = new BufferedReader(
				    new FileReader(strFile));	   
				bResult = parserFile(reader);
	   			reader.close();
			
	    	// A readable file with the right header marks the item paused. The result also
	    	// requires a url= line, since every file name is derived from the URL.
	    	if(bResult) mStatus = DownLoadStatus.STATUS_PAUSE;
		}catch (FileNotFoundException fe){
			fe.printStackTrace();
		}catch (IOException ioe){
			ioe.printStackTrace();
	    }
		
	    if(bResult && mMapUrl != null) return true;
	    return false;
	}
	
	/**
	 * The first line must equal the header exactly. Later lines are trimmed and matched by key
	 * prefix, unknown lines are ignored, and a key that appears twice keeps its last value.
	 */
	private boolean parserFile(BufferedReader reader) throws IOException{
		String line = reader.readLine();
		if(line == null) return false;
		line = line.trim();		 
		if(!line.equals(INFO_FILE_HEAD)) return false;
	   
	 	for(line = reader.readLine(); line != null; line = reader.readLine()){
	 		line = line.trim();
	 		// The stored name is not read back, because getFileName derives it from the url line.
	 		if(line.startsWith("name=")){
	 			continue;
	 		}else if(line.startsWith("totalsize=")){
	 			String value = line.substring("totalsize=".length());
	 			mFileSize = Integer.parseInt(value);
	 		}else if(line.startsWith("progress=")){
	 			String value = line.substring("progress=".length());
	 			mDownedSize = Integer.parseInt(value);
	 		}else if(line.startsWith("type=")){
	 			String value = line.substring("type=".length());
	 			mMapType = MapType.getMapType(value);
			}else if(line.startsWith("url=")){
	 			mMapUrl = line.substring("url=".length());
	 		}else if(line.startsWith("cityname=")){
	 			mCityName = line.substring("cityname=".length());
	 		}else if(line.startsWith("dataversion=")){
	 			String value = line.substring("dataversion=".length()).trim();
	 			mMapVersion = value;	 			
	 		}
	 	}   			   
	 	return true;
	}
}
