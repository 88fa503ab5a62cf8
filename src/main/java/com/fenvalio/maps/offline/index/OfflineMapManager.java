/*
 * Loads and refreshes the offline map catalog, a list of provinces with their cities, from an XML
 * index file under a root directory. prepareRoot must run first, since it sets the root and
 * installs the bundled index when none exists. load parses the local file on a background task and
 * downloads a fresh copy when it is stale; reload always downloads. Both tasks write the shared
 * provinces and status fields and report through notifyListeners. findCity, findMap and searchMaps
 * then query that same list.
 */
package com.fenvalio.maps.offline.index;

import android.content.Context;
import android.os.Handler;

import com.fenvalio.android.tile.BaseTask;
import com.fenvalio.android.tile.ServiceUrls;
import com.fenvalio.maps.MapError;
import com.fenvalio.maps.util.AssetUtils;
import com.fenvalio.maps.util.FileUtils;
import com.fenvalio.maps.util.UrlFileDownloader;

import java.io.File;
import java.util.ArrayList;

/**
 * 离线地图下载索引类
 */
public class OfflineMapManager {
	
	public interface LoadCallback {
		public void onLoaded(ArrayList<CatalogItem> provinces, MapError err);
	}
	
	private final static String INDEX_FILE = "offline.xml";		// 离线地图索引文件
	private String rootPath = null;								// 离线地图文件存放根目录
	private ArrayList<CatalogItem> provinces = null;			// 多省离线地图信息
	private MapError status = MapError.TERROR_OFFLINE_OK;		// 调用状态
	/**
	 * The handler binds to the looper of the thread that constructs the manager, so that thread
	 * needs a looper and runs every listener callback.
	 */
	private Handler handler = new Handler();
	private LoadTask loadTask = null;
	private ReloadTask reloadTask = null;
	private LoadCallback listener = null;
	private UrlFileDownloader mapLoader = null;

	public OfflineMapManager() {		
	}
	
	/*
	 * 缺省安装索引文件
	 */
	public void prepareRoot(String path, Context context) {
		rootPath = path;
		// rootPath is concatenated directly with the file name, so it must end with a path
		// separator.
		String fileName = rootPath + INDEX_FILE;
		File file = new File(fileName);
		if (!file.exists()) {
			// 如果没有离线地图索引文件，创建目录并安装默认索引文件
			FileUtils.createDirectory(rootPath);
			AssetUtils.copyAsset(context, INDEX_FILE, fileName, true);		// 从资源文件中拷贝默认的索引文件		
		}
	}

	/*
	 * 加载离线地图索引
	 */
	public void load(LoadCallback callback) {
		// An unfinished earlier load is cancelled before the new one starts.
		if (loadTask != null && loadTask.isActive())
			loadTask.cancel();
		listener = callback;
		loadTask = new LoadTask();
		loadTask.start();		
	}
	
	/*
	 * 重新下载离线地图索引
	 */
	public void reload(LoadCallback callback) {
		listener = callback;
		reloadTask = new ReloadTask();
		reloadTask.start();		
	}
	
	/**
	 * provinces and status are read when the runnable runs, not when it is posted, so the listener
	 * sees the latest values.
	 */
	public void notifyListeners() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onLoaded(provinces, status);
			}
		});
	}

	public ArrayList<CatalogItem> getProvinces() {
		return provinces;
	}
	
	public CityEntry findCity(String name) {
		if (provinces == null || provinces.size() == 0)
			return null;
		for (CatalogItem province : provinces) {
			if (province.cities == null)
				continue;
			for (CityEntry city : province.cities) {
				if (city.name.equals(name))
					return city;
			}
		}
		return null;
	}

	/**
	 * Stops at the first city with the given name and returns its map of that type, even when that
	 * map is null, without checking later cities.
	 */
	public CatalogVersion findMap(String name, int type) {
		if (provinces == null || provinces.size() == 0)
			return null;
		for (CatalogItem province : provinces) {
			if (province.cities == null)
				continue;
			for (CityEntry city : province.cities) {
				if (city.name.equals(name))
					return city.getMap(type);
			}
		}
		return null;
	}
	
	/**
	 * Matches by substring and returns null, not an empty list, when nothing matches.
	 */
	public ArrayList<CityEntry> searchMaps(String keyword) {
		if (provinces == null || provinces.size() == 0)
			return null;
		ArrayList<CityEntry> a = new ArrayList<CityEntry>();
		for (CatalogItem province : provinces) {
			if (province.cities == null)
				continue;
			for (CityEntry city : province.cities) {
				if (city.name.contains(keyword))
					a.add(city);
			}
		}
		if (a.size() <= 0)
			return null;
		return a;
	}
	
	// 解析离线地图索引文件
	class LoadTask extends BaseTask {
		public boolean noLocalData = false;
		@Override
		protected void execute() {
			status = MapError.TERROR_OFFLINE_OK;
			String filePath = rootPath + INDEX_FILE;
			
			OfflineXmlParser parser = new OfflineXmlParser();
			provinces = parser.parse(filePath);
			status = parser.getError();
			if (provinces != null && provinces.size() > 0)
				notifyListeners();
			else
				noLocalData = true;
			
			if (UrlFileDownloader.isExpired(filePath, 30) == false)
				return;	// 一月以内不更新
			// 创建索引文件下载对象
			UrlFileDownloader.DownloadCallback callback = new UrlFileDownloader.DownloadCallback() {				
				@Override
				public void onComplete(MapError err, String fileName) {
					// When local data was already delivered, or the task is no longer active, the
					// download result is neither parsed nor reported. Only a load that found no
					// usable local file reports the downloaded one.
					if (!isActive() || !noLocalData)
						return;
					status = mapLoader.getErrorCode();
					if (status == MapError.TERROR_OFFLINE_OK) {
						OfflineXmlParser parser = new OfflineXmlParser();
						provinces = parser.parse(fileName);
						status = parser.getError();
					}
				    notifyListeners();
				}
			};
			mapLoader = new UrlFileDownloader(callback);
			String url = ServiceUrls.getOfflineMapUrl();
			mapLoader.download(url, filePath);
		}
	}	

	// 重新下载并解析离线地图索引文件
	class ReloadTask extends BaseTask {
		@Override
		protected void execute() {
			status = MapError.TERROR_OFFLINE_OK;
			String filePath = rootPath + INDEX_FILE;

			// 创建索引文件下载对象
			UrlFileDownloader.DownloadCallback callback = new UrlFileDownloader.DownloadCallback() {				
				@Override
				public void onComplete(MapError err, String fileName) {
					// Unlike LoadTask, the downloaded index is reported whether or not local data
					// existed, as long as this task is still active.
					if (!isActive())
						return;
					status = mapLoader.getErrorCode();
					if (status == MapError.TERROR_OFFLINE_OK) {
						OfflineXmlParser parser = new OfflineXmlParser();
						provinces = parser.parse(fileName);
						status = parser.getError();
					}
				    notifyListeners();
				}
			};
			mapLoader = new UrlFileDownloader(callback);
			String url = ServiceUrls.getOfflineMapUrl();
			mapLoader.download(url, filePath);
		}
	}
	
}
