package com.fenvalio.android.maps;

import com.fenvalio.maps.MapError;
import com.fenvalio.maps.offline.OfflineMapManager;
import com.fenvalio.maps.offline.download.DownloadTask;
import com.fenvalio.maps.offline.index.CatalogItem;
import com.fenvalio.maps.offline.index.CatalogLoader;
import com.fenvalio.maps.offline.index.CatalogVersion;
import com.fenvalio.maps.offline.index.CityEntry;
import com.fenvalio.maps.offline.mapfile.StoredItem;

import java.util.ArrayList;

/**
 * 
 * 离线地图管理类
 * 
 * 
 */
public class TOfflineMapManager {

	/**
	 * A named group of cities built from one catalog item. type is always MAP_SET_TYPE_PROVINCE
	 * because nothing here assigns it.
	 */
	public static class MapAdminSet {

		public static final int MAP_SET_TYPE_HOTCITYS = 0;
		public static final int MAP_SET_TYPE_PROVINCE = 1;
		private int type = MAP_SET_TYPE_PROVINCE;
		private ArrayList<City> citys = null;
		private String name = null;

		MapAdminSet() {
			citys = new ArrayList<City>();
		}

		MapAdminSet(CatalogItem catalogItem) {
			name = catalogItem.name;
			citys = new ArrayList<City>();
			for (CityEntry cityEntry : catalogItem.cities) {
				City city = new City(cityEntry);
				citys.add(city);
			}
		}

		public ArrayList<City> getCitys() {
			return citys;
		}

		public String getName() {
			return name;
		}

		public int getType() {
			return type;
		}
	}

	/**
	 * A city with up to two map infos: map type 2 first, then type 1. Each is added only if the
	 * catalog lists that type for the city.
	 */
	public static class City {
		private ArrayList<TOfflineMapInfo> maps = null;
		private String name = null;
		private GeoPoint center = null;
		private int level = 0;

		City() {
			maps = new ArrayList<TOfflineMapInfo>();
		}

		City(CityEntry cityEntry) {

			name = cityEntry.name;
			center = cityEntry.center;
			level = cityEntry.level;

			maps = new ArrayList<TOfflineMapInfo>();

			CatalogVersion ver = cityEntry.getMap(2);
			if (ver != null) {
				TOfflineMapInfo map = new TOfflineMapInfo(cityEntry, ver);
				maps.add(map);
			}

			ver = cityEntry.getMap(1);
			if (ver != null) {
				TOfflineMapInfo map = new TOfflineMapInfo(cityEntry, ver);
				maps.add(map);
			}
		}

		public ArrayList<TOfflineMapInfo> getMaps() {
			return maps;
		}

		public String getName() {
			return name;
		}

		public GeoPoint getCenter() {
			return center;
		}

		public int getLevel() {
			return level;
		}
	}

	public interface OnDownLoadResult {

		public void onDownLoadStart(String strCityName, int state,
				int AMapException);

		public void onDownLoadStop(String strCityName, int state,
				int AMapException);

		public void onDownLoadData(String strCityName, int bytes,
				int AMapException);

		public void onDownLoadOver(String strCityName, int state,
				int AMapException);

		public void onDownLoadDelete(String strCityName, int mapLevel,
				int AMapException);
	}

	public interface OnGetMapsResult {
		/**
		 * 当通过sdk获取回城市级别的离线图后回调
		 * 
		 * @param mapList
		 *            返回的MapAdminSet列表
		 * @param nError
		 *            错误码
		 * 
		 */
		public void onGetResult(ArrayList<MapAdminSet> mapList, int nError);
	}

	/**
	 * This is only the starting value; the constructor passes it through setMapPath.
	 */
	private String mapPath = "/sdcard/tianditu/staticmap/";// 默认的地图存储路径
	private OfflineMapManager offlineService = null;
	private ArrayList<MapAdminSet> mapAdminSets = null;
	private OnGetMapsResult mapsListener = null;
	private OnDownLoadResult downLoadListener = null;

	private CatalogLoader.LoadCallback mapListCallback = null;

	/**
	 * These values are the states returned by TOfflineMapInfo.getState().
	 */
	public static final int OFFLINEMAP_DOWNLOAD_UNDEFINE = 0;
	public static final int OFFLINEMAP_DOWNLOADING = 1;
	public static final int OFFLINEMAP_DOWNLOAD_PAUSE = 2;
	public static final int OFFLINEMAP_DOWNLOAD_FINISHED = 3;

	

	/**
	 * 构造方法
	 */
	public TOfflineMapManager(OnGetMapsResult listener) {
		OfflineMapManager.StatusListener statusListener = new OfflineMapManager.StatusListener() {

			@Override
			public void onStatusChanged(int state) {
				if (mapsListener != null) {
					switch (state) {
					default:
						break;
					}

				}
			}

		};

		mapListCallback = new CatalogLoader.LoadCallback() {

			@Override
			public void onLoaded(ArrayList<CatalogItem> catalogList,
					MapError error) {

				// The error code is converted before the list check, so the listener gets it even
				// when the list is null. A failed load clears mapAdminSets to null instead of
				// keeping the old list.
				int errorcode=TErrorCode.toErrorCode(error);
				
				if (catalogList != null) {
					// 初始化MapAdminSet
					ArrayList<MapAdminSet> adminList = new ArrayList<TOfflineMapManager.MapAdminSet>();
					for (CatalogItem mitem : catalogList) {
						MapAdminSet adminSet = new MapAdminSet(mitem);
						adminList.add(adminSet);
					}
					mapAdminSets = adminList;
				} else {
					mapAdminSets = null;
				}
				
				if (mapsListener != null) {
					mapsListener.onGetResult(mapAdminSets, errorcode);
				}

			}
		};
		// offlineService must exist before setMapPath runs, because setMapPath calls into it.
		offlineService = new OfflineMapManager();
		offlineService.needsUpdate(statusListener);
		offlineService.initStorage(null);
		mapsListener = listener;
		setMapPath(mapPath);

	}

	/**
	 * 设置并更改地图的存储路径
	 * 
	 * @param newPath
	 *            地图的存储路径
	 */
	public boolean setMapPath(String newPath) {	
		// Loads the catalog from the new path, points storage at it, calls removeFiles on it, then
		// rescans. The scan count is discarded and the result is always true.
		mapPath = newPath;
		offlineService.loadCatalog(newPath, null);
		offlineService.setStoragePath(newPath);
		offlineService.removeFiles(newPath);
		scan();
		return true;
	}

	/**
	 * 设置下载的代理监听
	 * 
	 * 
	 */
	public void setOnDownLoadListener(OnDownLoadResult listener) {
		downLoadListener = listener;
		// Each call replaces the service's task listener. Callbacks read downLoadListener when
		// they fire, so setting it to null silences them. The state argument of each callback
		// carries the map type.
		OfflineMapManager.TaskListener taskListener = new OfflineMapManager.TaskListener() {

			@Override
			public void onTaskAdded(String cityName, int mapType,
					MapError errorCode) {
				int errorcode = TErrorCode.toErrorCode(errorCode);
				if (downLoadListener != null) {
					downLoadListener.onDownLoadStart(cityName, mapType,
							errorcode);
				}
			}

			@Override
			public void onTaskPaused(String cityName, int mapType,
					MapError errorCode) {
				int errorcode = TErrorCode.toErrorCode(errorCode);
				if (downLoadListener != null) {
					downLoadListener.onDownLoadStop(cityName, mapType,
							errorcode);
				}
			}

			@Override
			public void onTaskResumed(String cityName, int mapType,
					MapError errorCode) {
				// 恢复下载

				int errorcode = TErrorCode.toErrorCode(errorCode);
				if (downLoadListener != null) {
					downLoadListener.onDownLoadData(cityName, mapType,
							errorcode);
				}
			}

			@Override
			public void onTaskFinished(String cityName, int mapType,
					MapError errorCode) {
				// 完成下载

				int errorcode = TErrorCode.toErrorCode(errorCode);
				if (downLoadListener != null) {
					downLoadListener.onDownLoadOver(cityName, mapType,
							errorcode);
				}
			}

			@Override
			public void onTaskUpdated(String cityName, int mapType,
					MapError errorCode) {

				// 更新

				int errorcode = TErrorCode.toErrorCode(errorCode);
				if (downLoadListener != null) {
					downLoadListener.onDownLoadDelete(cityName, mapType,
							errorcode);
				}
			}
		};
		offlineService.setTaskListener(taskListener);
	}

	/**
	 * 获取离线地图文件个数,其与mapPath 的参数设置相同
	 * 
	 * @return
	 */
	public int scan() {
		// Queued download tasks plus stored map files.
		return offlineService.getTaskCount() + offlineService.getStoredCount();
	}

	/**
	 * 获取离线地图的存储路径,其与setMapPath 的参数设置相同
	 * 
	 * @return
	 */
	public String getMapPath() {
		return mapPath;
	}

	/**
	 * 获取离线地图的城市级别集合
	 */
	public void getMapList() {
		// The result is not returned here. It arrives through mapListCallback to the
		// OnGetMapsResult listener.
		offlineService.addCatalogListener(mapListCallback);	
	}

	/**
	 * 清理catalog数据
	 * 
	 */
	public void refreshMapList() {
		// This only unregisters the catalog callback and clears no data here.
		offlineService.removeCatalogListener(mapListCallback);
		
	}

	/**
	 * 根据地图的存储路径,检索本地已下载到指定缓存区的离线图
	 * 
	 * @return
	 */
	public ArrayList<TOfflineMapInfo> searchLocalMaps() {
		return searchLocalMaps(null);
	}

	/**
	 * 根据地图的存储路径,根据输入的关键字查询本地已下载到指定缓存区的离线图
	 * 
	 * @param key
	 *            搜索关键字
	 * @return
	 */
	public ArrayList<TOfflineMapInfo> searchLocalMaps(String key) {
		// 检测初始数据
		if (mapPath == null || mapPath.length() == 0) {
			// Returns null when no path is set or the service has no list. With no match the
			// result is an empty list. Matching is a case-sensitive substring test on the city
			// name.
			return null;
		}

		ArrayList<StoredItem> items = offlineService.getStoredItems();
		if (items == null) {
			return null;
		}

		ArrayList<TOfflineMapInfo> mapInfoList = new ArrayList<TOfflineMapInfo>();
		for (StoredItem item : items) {
			if (key != null && key.length() != 0) {// 名字不为空,则执行判断
				if (!item.cityName.contains(key)) {
					continue;
				}
			}

			TOfflineMapInfo info = toLocalInfo(item);
			mapInfoList.add(info);
		}
		return mapInfoList;
	}

	/**
	 * 获取已下载且云端有更新版本的地图信息列表
	 * 
	 * @return
	 */
	public ArrayList<TOfflineMapInfo> getAllUpdateMaps() {
		if (mapPath == null || mapPath.length() == 0) {
			return null;
		}

		ArrayList<StoredItem> items = offlineService.getStoredItems();
		if (items == null) {
			return null;
		}

		ArrayList<TOfflineMapInfo> mapInfoList = new ArrayList<TOfflineMapInfo>();
		for (StoredItem item : items) {
			// 比较云端版本
			CityEntry city = offlineService.findCatalogItem(item.cityName);
			if (city == null) {
				continue;// 目录中没有该城市
			}
			CatalogVersion catalogVersion = city.getMap(item.mapType);
			if (catalogVersion == null) {
				continue;
			}
			// Versions are compared as strings, so they must have equal width. For example, "9"
			// sorts after "10" and would be treated as current.
			if (item.dataVersion.compareTo(catalogVersion.dataVersion) >= 0) {// 当前版本大于等于云端版本
				continue;
			}

			mapInfoList.add(toLocalInfo(item));
		}
		return mapInfoList;
	}

	/**
	 * 根据cityName和type删除已下载的离线图
	 * 
	 * @param cityName
	 *            下载的离线图城市名称
	 * @param type
	 *            下载的离线图种类
	 */
	public void deleteMap(String cityName, int type) {
		// A stored file takes precedence. When one exists, a task with the same city and type is
		// left untouched.
		StoredItem item = offlineService.getStoredItem(cityName, type);
		if (item != null) {
			offlineService.removeStoredItem(item);
			return;
		}

		DownloadTask task = offlineService.getTask(cityName, type);
		if (task != null) {
			// A running task is paused before it is deleted.
			if (task.getStatus() == DownloadTask.DownloadStatus.STATUS_LOADING)// 执行中,先暂停
			{
				offlineService.pauseTask(task);
			}
			offlineService.deleteTask(task);
			return;
		}
	}

	/**
	 * 根据cityName和type开始下载地图或者继续未完成的下载统一的接口,下载过程通过{@link
	 * TOfflineMapManager.OnDownLoadResult} 来获得
	 * 
	 * @param cityName
	 *            下载的离线图城市名称
	 * @param type
	 *            下载的离线图种类
	 */
	public boolean startDownload(String cityName, int type) {

		// 如果任务列表中存在，直接开始
		DownloadTask task = offlineService.getTask(cityName, type);
		// Order: resume an existing task, else update a stored file only if the catalog is newer,
		// else queue a new task from the catalog. Returns false for a current stored file or an
		// uncatalogued city or type.
		if (task != null) {// 下载列表存在
			if (task.getStatus() == DownloadTask.DownloadStatus.STATUS_LOADING) {// 如果已经开始下载，直接返回OK
				return true;
			} else {
				offlineService.startTask(task);
				return true;
			}
		}

		// 如果本地已存在，则更新文件
		StoredItem item = offlineService.getStoredItem(cityName, type);
		if (item != null) {
			CatalogVersion catalogVersion = offlineService.getCatalogVersion(
					cityName, type);
			if (catalogVersion != null
					&& item.dataVersion.compareTo(catalogVersion.dataVersion) < 0) {
				offlineService.updateStoredItem(item);
				return true;
			} else {
				return false;
			}
		}
		// 如果本地不存在，则下载地图文件
		CityEntry city = offlineService.findCatalogItem(cityName);
		if (city != null) {
			CatalogVersion catalogVersion = city.getMap(type);
			if (catalogVersion != null) {
				// 下载
				offlineService.addTask(cityName, catalogVersion);
				return true;
			}
		}

		return false;
	}

	/**
	 * 停止所有的离线地图下载
	 */
	public void pauseDownload() {
		// Applies to every task, via resetTasks.
		offlineService.resetTasks();
	}

	/**
	 * 根据cityName和type停止该离线地图的下载
	 * 
	 * @param cityName
	 * @param type
	 */
	public void pauseDownload(String cityName, int type) {
		DownloadTask task = offlineService.getTask(cityName, type);
		if (task != null) {
			offlineService.pauseTask(task);
		}

	}

	/**
	 * 根据cityName和type获取其离线地图信息
	 * 
	 * @param cityName
	 *            下载的离线图城市名称
	 * @param type
	 *            下载的离线图种类
	 */
	public TOfflineMapInfo getDownloadInfo(String cityName, int type) {
		// 检查入参数据的合法性
		if (cityName == null || cityName.length() == 0) {
			return null;
		}

		// 如果存在下载文件,则从文件获取地图信息
		StoredItem item = offlineService.getStoredItem(cityName, type);
		if (item != null) {
			return toLocalInfo(item);
		}

		// 如果存在下载任务,则从下载列表中获取地图信息
		DownloadTask task = offlineService.getTask(cityName, type);
		if (task != null) {
			return toDownloadInfo(task);
		}

		return null;
	}

	/**
	 * 获取正在下载的离线图列表
	 * 
	 * @return
	 */
	public ArrayList<TOfflineMapInfo> getDownLoadingMaps() {
		ArrayList<DownloadTask> downloadList = offlineService.getTasks();
		if (downloadList == null) {
			return null;
		}
		ArrayList<TOfflineMapInfo> mapInfoList = new ArrayList<TOfflineMapInfo>();
		for (DownloadTask info : downloadList) {
			if (info.getStatus() == DownloadTask.DownloadStatus.STATUS_LOADING) {
				mapInfoList.add(toDownloadInfo(info));
			}
		}
		return mapInfoList;
	}

	/**
	 * 获取暂停下载的离线图列表
	 * 
	 * @return
	 */
	public ArrayList<TOfflineMapInfo> getPausedMaps() {
		// Every non-loading status counts as paused here, including STATUS_WAIT, STATUS_NONE and
		// STATUS_DONE.
		ArrayList<DownloadTask> downloadList = offlineService.getTasks();
		if (downloadList == null) {
			return null;
		}
		ArrayList<TOfflineMapInfo> mapInfoList = new ArrayList<TOfflineMapInfo>();
		for (DownloadTask info : downloadList) {
			if (info.getStatus() != DownloadTask.DownloadStatus.STATUS_LOADING) {
				mapInfoList.add(toDownloadInfo(info));
			}
		}
		return mapInfoList;
	}

	/**
	 * 将下载任务转化为地图信息对象
	 * 
	 * @param task
	 * @return
	 */
	private TOfflineMapInfo toDownloadInfo(DownloadTask task) {
		CityEntry city = offlineService.findCatalogItem(task.cityName);
		CatalogVersion catalogVersion = null;
		if (city != null) {
			catalogVersion = city.getMap(task.mapType);
		}

		TOfflineMapInfo tinfo = null;
		// The city is passed only when the catalog also lists this map type. Otherwise only the
		// task's own fields are used.
		if (city == null || catalogVersion == null) { // 城市不存在,则只传DownloadTask
			tinfo = new TOfflineMapInfo(task, null, null);
		} else { // 城市存在,传进city和catalogVersion
			tinfo = new TOfflineMapInfo(task, city, catalogVersion);
		}
		return tinfo;
	}

	/**
	 * 将已下载文件转化为地图信息
	 * 
	 * @param item
	 * @return
	 */
	private TOfflineMapInfo toLocalInfo(StoredItem item) {
		CityEntry city = offlineService.findCatalogItem(item.cityName);
		CatalogVersion catalogVersion = null;
		if (city != null) {
			catalogVersion = city.getMap(item.mapType);
		}

		TOfflineMapInfo info = null;
		if (city == null || catalogVersion == null) { // 城市不存在,则只传StoredItem
			info = new TOfflineMapInfo(item, null, null, mapPath);
		} else { // 城市存在,传进city和catalogVersion
			info = new TOfflineMapInfo(item, city, catalogVersion,
					mapPath);
		}
		return info;
	}

}
