/*
 * Holds one map download's metadata and status, and saves it as a small text file. The info file
 * starts with a fixed header line followed by key=value lines. writeInfo produces that file, and
 * loadInfo reads it back through parseInfo, setting the task to PAUSE on success. The names of the
 * temp file, the info file and the finished file all come from the last path segment of url, so
 * url must be set before any of them is asked for.
 */
package com.fenvalio.maps.offline.download;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import com.fenvalio.maps.offline.LayerType;
import com.fenvalio.maps.offline.index.CatalogVersion;

/**
 * 下载任务
 */
public class DownloadTask {
	/**
	 * parseInfo rejects a file whose first trimmed line differs from this header.
	 */
	private static final String INFO_HEADER="TIANDITU_MAPDOWNLOAD_INFO";
	protected static final String INFO_SUFFIX=".dinf";
	private static final String TEMP_SUFFIX=".tmp";
	
	/**
	 * 下载状态定义
	 */
	public static enum DownloadStatus {
		STATUS_NONE,
		STATUS_LOADING,
		STATUS_PAUSE,
		STATUS_WAIT,
		STATUS_DONE
	};
	
	/**
	 * 城市简称
	 */
	public String cityName=null;
	
	/**
	 * 地图文件总大小
	 */
	public long totalSize=0;
	
	/**
	 * 地图类型
	 */
	public int mapType=0;
	
	/**
	 * 数据版本号
	 */
	public String dataVersion=null;
	
	/**
	 * 访问URL
	 */
	public String url=null; 
	
	/**
	 * 已下载
	 */
	public long progress=0;
	
	/**
	 * 任务状态
	 */
	private DownloadStatus status;
	
	/**
	 * Used by loadTasks before loadInfo fills in the fields.
	 */
	public DownloadTask(){
		status=DownloadStatus.STATUS_NONE;
	}
	
	public DownloadTask(String cityName,CatalogVersion catalog){
		this.cityName=cityName;
		this.totalSize=catalog.size;
		this.mapType=catalog.type;
		this.dataVersion=catalog.version;
		this.url=catalog.url;
		this.progress=0;
		this.status=DownloadStatus.STATUS_NONE;
	}
	
	/**
	 * 返回地图类型名称
	 * @return
	 */
	public String getTypeName() {
		return LayerType.layerTypeName(mapType);
	}
	
	/**
	 * 设置任务状态
	 * @param _status
	 */
	public void setStatus(DownloadStatus _status) {
		status=_status;
	}
	
	/**
	 * 返回任务状态
	 * @return
	 */
	public DownloadStatus getStatus() {
		return status;
	}
	
	/**
	 * 返回下载文件名称，目前是从URL解析
	 * @return
	 */
	public String getFileName(){
		// Takes everything after the last slash, so ".../city_v2.zip" gives "city_v2.zip". It
		// returns null if url has no slash, and an empty string if url ends with one.
		int index=url.lastIndexOf("/");
		if(index==-1) return null;
		return url.substring(index+1);
	}
	
	/**
	 * 返回临时文件名称
	 * @return
	 */
	public String getTempFileName(){
		String fileName=getFileName();
		if(fileName==null)return null;
		
		// Replaces the part after the last dot, so "city_v2.zip" becomes "city_v2.tmp"; a name
		// without a dot gives null.
		int index=fileName.lastIndexOf(".");
		if(index==-1) return null;
		return fileName.substring(0,index)+TEMP_SUFFIX;
	}
	
	/**
	 * 返回信息文件名称
	 * @return
	 */
	public String getInfoFileName(){
		String fileName=getFileName();
		if(fileName==null)return null;
		
		int index=fileName.lastIndexOf(".");
		if(index==-1) return null;
		// For example, "city_v2.zip" gives "city_v2.dinf", the suffix that loadTasks filters on.
		return fileName.substring(0,index)+INFO_SUFFIX;
	}
	
	/**
	 * 保存任务到文件
	 * @param filePath 文件名
	 * @return
	 */
	protected boolean writeInfo(String filePath){
		try {
			File infoFile=new File(filePath);
			// Any exception while creating or writing the file makes this return false.
			infoFile.createNewFile();
			FileWriter fw=new FileWriter(filePath);
			BufferedWriter bw=new BufferedWriter(fw);
			
			bw.write(INFO_HEADER);
			bw.newLine();
			// The name is written for reference only; parseInfo ignores it.
			bw.write("name="+getFileName());
			bw.newLine();
			bw.write("totalsize="+totalSize);
			bw.newLine();
			bw.write("progress="+progress);
			bw.newLine();
			// The type is stored by name and mapped back with LayerType.parseLayerType when read.
			bw.write("type="+getTypeName());
			bw.newLine();
			bw.write("url="+url);
			bw.newLine();
			// Null fields are written as the text "null" through string concatenation.
			bw.write("cityname="+cityName);
			bw.newLine();
			bw.write("dataversion="+dataVersion);
			bw.newLine();
			bw.close();
			fw.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * 从信息文件中读取任务
	 * @param filePath
	 * @return
	 */
	protected boolean loadInfo(String filePath) {
		boolean ret=false;
		try {
			BufferedReader br=new BufferedReader(new FileReader(filePath));
			ret=parseInfo(br);
			br.close();
			if(ret) {
				// Status becomes PAUSE only after a successful parse; otherwise it stays as it
				// was.
				status=DownloadStatus.STATUS_PAUSE;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// A file missing the url line counts as a failure even if its header is valid.
		if(!ret || url==null)return false;
		return true;
	}
	
	private boolean parseInfo(BufferedReader br) throws IOException {
		String line=br.readLine();
		if(line==null) return false;
		
		line=line.trim();
		if(!line.equals(INFO_HEADER)) return false;
		
		line=br.readLine();
		// Unknown keys are skipped, and a later duplicate key overwrites an earlier one.
		while(line!=null) {
			line=line.trim();
			if(line.startsWith("name=")){
				// 文件名由URL解析，不从信息文件读取
			}else if(line.startsWith("totalsize=")){
				String s=line.substring("totalsize=".length());
				// Numbers go through Integer.parseInt, so a malformed value or one beyond int
				// range throws NumberFormatException, which loadInfo does not catch.
				totalSize=Integer.parseInt(s);
			}else if(line.startsWith("progress=")){
				String s=line.substring("progress=".length());
				progress=Integer.parseInt(s);
			}else if(line.startsWith("type=")){
				String s=line.substring("type=".length());
				mapType=LayerType.parseLayerType(s);
			}else if(line.startsWith("url=")){
				url=line.substring("url=".length());
			}else if(line.startsWith("cityname=")){
				cityName=line.substring("cityname=".length());
			}else if(line.startsWith("dataversion=")){
				dataVersion=line.substring("dataversion=".length()).trim();
			}
			line=br.readLine();
		}
		
		return true;
	}
	
}
