package com.fenvalio.android.maps;

import com.fenvalio.maps.GeoUtils;
import com.fenvalio.maps.offline.download.DownloadTask;
import com.fenvalio.maps.offline.index.CatalogVersion;
import com.fenvalio.maps.offline.index.CityEntry;
import com.fenvalio.maps.offline.mapfile.StoredItem;

/**
 * One offline map for one city and map type, built from a catalog entry, a stored local file or a
 * download task. getState() uses the TOfflineMapManager OFFLINEMAP_* codes 0 to 3.
 */
public class TOfflineMapInfo {

	private String city = null;
	private int size = 0;
	private int version = 0;
	private int type = 0;
	private int level;
	private GeoPoint center = new GeoPoint(0, 0);

	private String path = null;
	private int downloadedSize = 0;
	private int state = 0;
	private String url = null;

	private String savePath = null;

	/**
	 * 构造方法带入参数1是从catelog获取数据,需要带入参数item和城市实例
	 */

	TOfflineMapInfo(CityEntry cityEntry, CatalogVersion catalogVersion) {
		city = cityEntry.name;
		level = cityEntry.level;

		center = cityEntry.center;
		// The catalog total size is narrowed to int, so sizes must fit in an int.
		size = (int) catalogVersion.totalSize;

		type = catalogVersion.mapType;
		// Integer.valueOf throws NumberFormatException unless dataVersion is a plain decimal
		// integer. The same applies in the other two constructors.
		version = Integer.valueOf(catalogVersion.dataVersion);
		path = catalogVersion.url;

	}

	/**
	 * 构造方法带入参数2是从本地已有图获取数据,需要带入参数StoredItem和可能存有的
	 * CityEntry,CatalogVersion实例及本地地图的存储路径
	 */

	TOfflineMapInfo(StoredItem storedItem, CityEntry cityEntry,
			CatalogVersion catalogVersion, String savePath) {

		city = storedItem.cityName;
		size = (int) storedItem.totalSize;
		type = storedItem.mapType;
		level = storedItem.level;
		center = GeoUtils.parseCenter(storedItem.center);
		url = storedItem.fileName;
		version = Integer.valueOf(storedItem.dataVersion);
		// A stored file is always reported as OFFLINEMAP_DOWNLOAD_FINISHED (3).
		state = 3;

		// When the catalog knows the city, its level and center replace the values read from the
		// stored file.
		if (cityEntry != null) {
			level = cityEntry.level;
			center = cityEntry.center;
		}

		if (catalogVersion != null) {
			path = catalogVersion.url;
			int catelogVersion = Integer.valueOf(catalogVersion.dataVersion);
		}
		
		this.savePath=savePath;

	}

	/**
	 * 构造方法带入参数出参数3是从网络下载的任务类获取数据,需要带入参数DownloadTask和可能存在的
	 * CityEntry,CatalogVersion实例
	 */
	TOfflineMapInfo(DownloadTask task, CityEntry cityEntry,
			CatalogVersion catalogVersion) {
		city = task.cityName;
		size = (int) task.totalSize;
		type = task.mapType;
		version = Integer.valueOf(task.dataVersion);
		path = task.url;
		downloadedSize = (int) task.progress;
		state = mapStatusToState(task.getStatus());
		url = task.getFileName();

		// Without a catalog entry, level stays 0 and center stays the (0, 0) point from the field
		// initializer.
		if (cityEntry != null) {
			level = cityEntry.level;
			center = cityEntry.center;
		}
	}

	/**
	 * 将离线地图状态的枚举转为整型
	 * 
	 * @param status
	 * @return 整型的返回值,TOfflineMapManager.OFFLINEMAP_DOWNLOAD_FINISHED表示不在下载列表=下载结束
	 */
	private int mapStatusToState(DownloadTask.DownloadStatus status) {
		// STATUS_WAIT is reported as paused. STATUS_NONE, STATUS_DONE and any other status are
		// reported as finished. A null status throws NullPointerException.
		switch (status) {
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
	 * 
	 * @return 最大的缩放级别，16.
	 */
	public int getMaxLevel() {
		return 16;
	}

	/**
	 * @return 最小的缩放级别，1.
	 */
	public int getMinLevel() {
		return 1;
	}

	/**
	 * 返回离线图中心点
	 * @return
	 */
	public GeoPoint getCenter() {
		return center;
	}

	/**
	 * 返回离线图的类型
	 * 
	 * @return
	 */
	public int getType() {
		return type;
	}

	/**
	 * 返回离线图的最大级别
	 * 
	 * @return
	 */
	public int getLevel() {
		return level;
	}

	/**
	 * 返回离线图的城市名
	 * 
	 * @return
	 */
	public String getCity() {
		return city;
	}

	public int getVersion() {
		return version;
	}

	String getPath() {
		return path;
	}

	public int getSize() {
		return size;
	}

	String getUrl() {
		return url;
	}

	String getSavePath() {
		return savePath;
	}	

	public int getDownloadedSize() {
		return downloadedSize;
	}

	/**
	 * 返回参数
	 * @return 所在状态0 1 2 3 分别是未定义 下载中 暂停 下载完成
	 */
	public int getState() {
		return state;
	}

}
