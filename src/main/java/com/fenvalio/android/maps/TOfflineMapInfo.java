/*
 * Describes one offline city map. It is built by one of three package-private constructors, from a
 * catalogue entry, a finished download or a download in progress. Each constructor copies what its
 * source holds and leaves the remaining fields at their defaults. The download-status enum is
 * translated into the TOfflineMapManager state constants. Public getters expose city, type,
 * version, sizes, center, levels and state, while the URL, file name and path getters stay
 * package-private.
 */
package com.fenvalio.android.maps;

import com.fenvalio.maps.GeoPointEx;
import com.fenvalio.maps.offline.AllCitys.CityItem;
import com.fenvalio.maps.offline.AllCitys.MapItem;
import com.fenvalio.maps.offline.DownLoaded.MapInfo;
import com.fenvalio.maps.offline.Downloading.MapDownloadItem;

/**
 * 离线地图详细信息类
 */
public class TOfflineMapInfo{
	private String mCity = null;
	private int mType = 0;
	private int mVersion = 0;
	private int mSize = 0;
	/**
	 * Stays (0,0) until a constructor assigns a center; the in-progress constructor keeps it when
	 * city is null.
	 */
	private GeoPoint mCenter = new GeoPoint(0,0);
	private int mMapLevel;
	private int mDownloadedSize = 0;
	private int mState = 0;
	private String mUrl = null;
	private String mMapName = null;
	private String mMapPath = null;
	
	/**
	 * Built from a catalogue entry only, so state and downloaded size stay 0, and file name and
	 * path stay null.
	 */
	TOfflineMapInfo(CityItem city, MapItem map){
		mCity = city.mCityName;
		mMapLevel = city.mMapLevel;
		mCenter = city.mMapCenter;
		mSize = (int)map.mFileSize;
		mType = map.mMapType;
		mVersion = Integer.valueOf(map.mMapVersion);	
		mUrl = map.mMapUrl;
	}
	
	TOfflineMapInfo(MapInfo info, CityItem city, MapItem map, String path) {
		mCity = info.mCityName;
		mSize = (int)info.mFileSize;
		mType = info.mMapType;
		mMapLevel = info.mMapLevel;
		mCenter = GeoPointEx.PointF2GeoPoint(info.mMapCenter);
		mMapName = info.mFileName;
		mVersion = Integer.valueOf(info.mMapVersion);
		// Built from a finished download: state is always finished, and a non-null city entry
		// overrides the level and center read from the file info.
		mState = TOfflineMapManager.OFFLINEMAP_DOWNLOAD_FINISHED;
		if(city != null) {
			mMapLevel = city.mMapLevel;
			mCenter = city.mMapCenter;
		}
		if(map != null) {
			mUrl = map.mMapUrl;
			Integer.valueOf(map.mMapVersion);
		}
		// Only this constructor sets a path, so getMapPath and getSavePath return null for objects
		// built by the other two.
		mMapPath = path;
	}
	/**
	 * Built from a download in progress: size, URL and downloaded size come from the item. Level
	 * and center come from city only when it is given; otherwise they stay 0 and (0,0).
	 */
	TOfflineMapInfo(MapDownloadItem item, CityItem city, MapItem map){
		mCity = item.mCityName;
		mSize = (int) item.mFileSize;
		mType = item.mMapType;	
		mVersion = Integer.valueOf(item.mMapVersion);	
		mUrl = item.mMapUrl;
		mDownloadedSize = (int)item.mDownedSize;
		mState = getStatus(item.getStatus());
		mMapName = item.getFileName();
		if(city != null){
			mMapLevel = city.mMapLevel;
			mCenter = city.mMapCenter;
		}
	}
	// 下载状态转换为离线地图状态：1下载中，2暂停，3结束
	private int getStatus(MapDownloadItem.DownLoadStatus eStatus)
	{
		// STATUS_WAIT counts as paused; STATUS_NONE, STATUS_DONE and any other value count as
		// finished.
		switch (eStatus)
		{
		case STATUS_NONE:
				return TOfflineMapManager.OFFLINEMAP_DOWNLOAD_FINISHED;
		case STATUS_LOADING:
			return TOfflineMapManager.OFFLINEMAP_DOWNLOADING;
		case STATUS_PAUSE:
			return TOfflineMapManager.OFFLINEMAP_DOWNLOAD_PAUSE;
		case STATUS_WAIT:
			return TOfflineMapManager.OFFLINEMAP_DOWNLOAD_PAUSE;
		case STATUS_DONE:
			return TOfflineMapManager.OFFLINEMAP_DOWNLOAD_FINISHED;
		default:
			return TOfflineMapManager.OFFLINEMAP_DOWNLOAD_FINISHED;
		}
	}
	/**
	 * 获取当前离线地图名称（城市名称）
	 * @return 城市名称
	 */
	public String getCity(){
		return mCity;
	}

	/**
	 * 获取离线地图类型
	 * @return {@link TDefines#TD_MAP_TYPE_DEFAULT}
	 */
	public int getType(){
		return mType;
	}
	/**
	 * 获取当前离线地图的版本号
	 * @return 当前离线地图版本号
	 */			
	public int getVersion(){
		return mVersion;
	}
	/**
	 * 获取离线地图大小
	 * @return 离线地图大小
	 */
	public int getSize(){
		return mSize;
	}
	/**
	 * 获得离线地图中心点坐标
	 * @return 中心坐标点
	 */
	public GeoPoint getCenter(){
		return mCenter;
	}
	/**
	 * 获取离线地图的默认显示级别
	 * @return  >= {@link #getMinLevel()} <= {@link #getMaxLevel()}
	 */
	public int getLevel(){
		return mMapLevel;
	}
	/**
	 * 获取离线地图的最大显示级别
	 * @return {@link TDefines#DEFAULT_MAX_ZOOM_LEVEL}
	 */
	public int getMaxLevel(){
		// Fixed bounds: every map reports levels 1 to 16, whatever it holds.
		return 16;
	}
	/**
	 * 获取离线地图的最小显示级别
	 * @return {@link TDefines#DEFAULT_MIN_ZOOM_LEVEL}
	 */
	public int getMinLevel(){
		return 1;
	}
	/**
	 * 获取离线地图的已下载大小
	 * @return 已下载的大小
	 */
	public int getDownloadedSize(){
		return mDownloadedSize;
	}
	/**
	 * 获取离线地图下载状态，可能的值有：<br>
	 * {@link TDefines#TD_OFFLINE_MAP_STATUS_DOWNLOADING}正在下载<br>
	 * {@link TDefines#TD_OFFLINE_MAP_STATUS_PAUSE}暂停<br>
	 * {@link TDefines#TD_OFFLINE_MAP_STATUS_TERMINATED}下载结束<br>
	 * {@link TDefines#TD_OFFLINE_MAP_STATUS_UNKNOWN}未知状态
	 * @return 离线地图下载状态
	 */
	public int getState(){
		return mState;
	}
	/**
	 * 获取离线地图的下载路径
	 * @return 下载的URL路径
	 * @hide
	 */
	String getUrl(){
		return mUrl;
	}
	/**
	 * 获取离线地图文件名
	 * @hide
	 */
	String getMapName(){
		return mMapName;
	}
	/**
	 * 获取离线城市的存储路径
	 * @return
	 * @hide
	 */
	String getMapPath(){
		return mMapPath;
	}
	/**
	 * 获取离线地图的存储目录
	 * @hide
	 */
	String getSavePath(){
		return mMapPath;
	}
}
