/*
 * Fronts offline maps by tying together a catalog of downloadable city maps, a download task
 * manager and a list of maps stored on disk. The constructor builds all three and registers itself
 * as the task manager's listener, so download callbacks arrive here and go on to an optional
 * TaskListener. Network and login changes reach an optional StatusListener as integer codes.
 * Update checks compare a stored map's version with the catalog's entry for the same city and map
 * type. The last constructed instance backs the static active-task count.
 */
package com.fenvalio.maps.offline;

import android.content.Context;

import com.fenvalio.maps.MapError;
import com.fenvalio.maps.offline.download.DownloadManager;
import com.fenvalio.maps.offline.download.DownloadTask;
import com.fenvalio.maps.offline.index.CatalogItem;
import com.fenvalio.maps.offline.index.CatalogVersion;
import com.fenvalio.maps.offline.index.CityEntry;
import com.fenvalio.maps.offline.mapfile.MapFileList;
import com.fenvalio.maps.offline.mapfile.StoredItem;

import java.util.ArrayList;
import java.util.List;

public class OfflineMapManager implements DownloadManager.DownloadListener{
  /**
   * Fully qualified because the catalog manager class has the same simple name as this class.
   */
  private com.fenvalio.maps.offline.index.OfflineMapManager catalogManager;
  private DownloadManager taskManager;
  private MapFileList storedItemStore;
  
  /**
   * The constructor assigns instance, so getActiveTaskCount counts the latest manager's tasks.
   */
  private static OfflineMapManager instance = null;
  
  /**
   * Both listeners start null; each forwarding method returns early when its listener is unset,
   * dropping the event.
   */
  private StatusListener statusListener;
  private TaskListener eventListener;
  
  /**
   * Receives 9 or 8 from notifyNetworkChange and 7 or 6 from notifyConnectionState.
   */
  public interface StatusListener {
    public void onStatusChanged(int status);
  }

  public interface TaskListener {
    public void onTaskAdded(String name, int maptype, MapError error);
    public void onTaskResumed(String name, int maptype, MapError error);
    public void onTaskPaused(String name, int maptype, MapError error);
    public void onTaskFinished(String name, int maptype, MapError error);
    public void onTaskUpdated(String name, int maptype, MapError error);
  }
  
  public OfflineMapManager() {
    catalogManager = new com.fenvalio.maps.offline.index.OfflineMapManager();
    taskManager = new DownloadManager();
    storedItemStore = new MapFileList();

    taskManager.setListener(this);
    
    statusListener = null;
    eventListener = null;
    instance = this;
  }
  
  public void loadCatalog(String dataRoot, Context context) {
    catalogManager.prepareRoot(dataRoot, context);
  }
  
  /**
   * The same directory goes to both the download manager and the stored map list.
   */
  public void setStoragePath(String dirname) {
    taskManager.setDownloadDir(dirname);
    storedItemStore.setDirectory(dirname);
  }
  
  public void setInfoDir(String pkgDir) {
    taskManager.setInfoDir(pkgDir);
  }
  
  public void setStatusListener(StatusListener l) {
    this.statusListener = l;
  }
  
  public void setEventListener(TaskListener l) {
    this.eventListener = l;
  }
  
  public void setContext(Context context) {
    taskManager.setContext(context);
  }
  
  // Callbacks from task manager
  @Override
  public void onStarted(String name, int maptype, MapError error) {
    if (this.eventListener == null) return;
    
    eventListener.onTaskAdded(name, maptype, error);
  }
  
  @Override
  public void onPaused(String name, int maptype, MapError error) {
    if (this.eventListener == null) return;
    
    eventListener.onTaskPaused(name, maptype, error);
  }
  
  @Override
  public void onError(String name, int maptype, MapError error) {
    if (this.eventListener == null) return;
    
    eventListener.onTaskResumed(name, maptype, error);
  }
  
  @Override
  public void onFinished(String name, int maptype, MapError error) {
    // Rescans the storage directory before the listener runs, even with no listener set; the
    // returned count is discarded.
    getStoredCount();
    if (this.eventListener == null) return;
    
    eventListener.onTaskFinished(name, maptype, error);
  }
  
  /**
   * Reloads tasks and rescans storage on every call, even with no status listener; access reports
   * 9 and no access reports 8.
   */
  public void notifyNetworkChange(boolean access) {
    getTaskCount();
    getStoredCount();
    
    if (statusListener == null) return;
    
    if (access) statusListener.onStatusChanged(9);
    else statusListener.onStatusChanged(8);
  }
  
  public void notifyConnectionState(boolean loginSussuess) {
    if (statusListener == null) return;
    
    // A successful login reports 7, a failed one 6.
    if (loginSussuess) statusListener.onStatusChanged(7);
    else statusListener.onStatusChanged(6);
  }
  
  // Offline map index manager
  
  public void loadCatalog(com.fenvalio.maps.offline.index.OfflineMapManager.LoadCallback l) {
    catalogManager.load(l);
  }
  
  public void reloadCatalog(com.fenvalio.maps.offline.index.OfflineMapManager.LoadCallback l) {
    catalogManager.reload(l);
  }
  
  public ArrayList<CatalogItem> getCatalogList() {
    return catalogManager.getProvinces();
  }
  
  public CityEntry findCatalogItem(String name) {
    return catalogManager.findCity(name);
  }
  
  public CatalogVersion getCatalogVersion(String name, int maptype) {
    return catalogManager.findMap(name, maptype);
  }
  
  public List<CityEntry> listCatalogVersions(String name) {
    return catalogManager.searchMaps(name);
  }
  
  /**
   * Returns the first city, in province then city order, whose name occurs anywhere in location,
   * so if location names two cities the earlier-listed one wins; provinces without a city list are
   * skipped.
   */
  public CityEntry findMatchingItem(String location) {
    
    ArrayList<CatalogItem> catalog = getCatalogList();
    if (catalog == null || catalog.size() == 0) return null;
    
    for (CatalogItem item : catalog) {
      if (item.cities == null) continue;
      for (CityEntry e : item.cities) {
        if (location.contains(e.name)) return e;
      }
    }
    
    return null;
  }

  // Task manipulations API
  
  public int getTaskCount() {
    // Returns what loadTasks returns, so every call goes through the task manager's load rather
    // than a cached count.
    return taskManager.loadTasks();
  }
  
  public ArrayList<DownloadTask> getTasks() {
    return taskManager.getTasks();
  }
  
  public ArrayList<DownloadTask> getTasksFor(String cityname) {
    return taskManager.searchTasks(cityname);
  }
  
  public DownloadTask getTask(String cityname, int maptype) {
    return taskManager.findTask(cityname, maptype);
  }
  
  public int getStoredCount() {
    return storedItemStore.scanDirectory();
  }
  
  public ArrayList<StoredItem> getStoredItems() {
    return storedItemStore.getMaps();
  }
  
  public ArrayList<StoredItem> getStoredItemsFor(String cityname) {
    return storedItemStore.searchMaps(cityname);
  }
  
  public StoredItem getStoredItem(String cityname, int maptype) {
    return storedItemStore.findMap(cityname, maptype);
  }
  
  // Check version update
  public boolean needsUpdate(StoredItem item) {
    if (catalogManager == null || item == null) {
      return false;
    }
    
    // A stored map with no version counts as outdated before the catalog is consulted.
    if (item.dataVersion == null) return true;
    
    CatalogVersion version = catalogManager.findMap(item.cityName, item.mapType);
    // A map the catalog does not list is never reported as outdated.
    if (version == null) return false;
    
    // Versions are compared as parsed integers, so stored "9" against catalog "10" gives 9 < 10
    // and true, where a string comparison would not; a version that is not a decimal integer
    // throws NumberFormatException.
    if (Integer.parseInt(item.dataVersion) < Integer.parseInt(version.version)) return true;
    return false;
  }
  
  /**
   * Counts stored maps that needsUpdate reports outdated, so it can also throw on a non-numeric
   * version.
   */
  public int countUpdates() {
    int updateCount = 0;
    
    if (catalogManager == null) return 0;
    
    ArrayList<StoredItem> items = storedItemStore.getMaps();
    for (StoredItem item : items) {
      if (needsUpdate(item)) updateCount++;
    }
    
    return updateCount;
  }

  /**
   * Looks the task up by the version's map type only; no task for that city and type gives
   * STATUS_NONE.
   */
  public DownloadTask.DownloadStatus getTaskStatus(String cityname, CatalogVersion version) {
    DownloadTask task = taskManager.findTask(cityname, version.type);
    if (task != null) return task.getStatus();
   
    return DownloadTask.DownloadStatus.STATUS_NONE;
  }
  
  /**
   * 查询指定离线包的状态
   * @return 返回离线包状态。<br/>
   * 1：离线包无状态；<br/>
   * 2：离线包已完整并且不需要更新；<br/>
   * 3：离线包需要更新。
   */
  public int getItemStatus(String cityname, CatalogVersion version) {
    // A stored map with no version counts as needing an update here, giving 3.
    StoredItem item = storedItemStore.lookupMap(cityname, version.type);
    if (item != null) {
      if (needsUpdate(item)) return 3;
      else return 2;
    }
    return 1;
  }
  
  /**
   * The listener hears onTaskUpdated with OK whether or not the delete succeeded; only the return
   * value tells them apart.
   */
  public boolean removeStoredItem(StoredItem item) {
    boolean ret = storedItemStore.deleteMap(item);
    if (eventListener != null) eventListener.onTaskUpdated(item.cityName, item.mapType, MapError.TERROR_OFFLINE_OK);
    return ret;
  }
  
  /**
   * As in removeStoredItem, the listener is told OK regardless of the returned result.
   */
  public boolean deleteTask(DownloadTask task) {
    boolean ret = taskManager.deleteTask(task);
    if (eventListener != null) eventListener.onTaskUpdated(task.cityName, task.mapType, MapError.TERROR_OFFLINE_OK);
    return ret;
  }
  
  /**
   * Any error other than TERROR_OFFLINE_OK becomes false, so the specific error is lost to the
   * caller.
   */
  public boolean pauseTask(DownloadTask task) {
    MapError result = taskManager.pauseTask(task);
    if (result == MapError.TERROR_OFFLINE_OK) return true;
    return false;
  }
  
  public boolean resumeTask(DownloadTask task) {
    MapError result = taskManager.resumeTask(task);
    if (result == MapError.TERROR_OFFLINE_OK) return true;
    return false;
  }
  
  public boolean startDownload(String name, CatalogVersion version) {
    MapError result = taskManager.startDownload(name, version);
    if (result == MapError.TERROR_OFFLINE_OK) return true;
    return false;
  }
  
  /**
   * The stored map is deleted before the download is requested, so it is already gone if
   * startDownload then fails and false returns.
   */
  public boolean redownload(String name, CatalogVersion version) {
    StoredItem si = storedItemStore.lookupMap(name, version.type);
    // A city with no stored map has nothing to remove.
    if (si != null)
      removeStoredItem(si);
    
    MapError ret = taskManager.startDownload(name, version);
    if (ret == MapError.TERROR_OFFLINE_OK) return true;
    return false;
  }
  
  public boolean redownload(StoredItem item) {
    CatalogVersion cv = catalogManager.findMap(item.cityName, item.mapType);
    // A map the catalog does not list is kept, as there is nothing to download in its place.
    if (cv == null) return false;
    
    removeStoredItem(item);
    
    MapError ret = taskManager.startDownload(item.cityName, cv);
    if (ret == MapError.TERROR_OFFLINE_OK) return true;
    return false;
  }
  
  /**
   * Replaces each outdated map the catalog still lists with a new download; startDownload results
   * are ignored, so a failed start leaves that map deleted without notice.
   */
  public void updateAll() {
    ArrayList<StoredItem> items = storedItemStore.getMaps();
    if (items == null || items.size() == 0) return;
    
    // A copy is walked, as removeStoredItem takes each removed item out of items.
    for (StoredItem item : new ArrayList<StoredItem>(items)) {
      if (!needsUpdate(item)) continue;
      
      CatalogVersion mi = catalogManager.findMap(item.cityName, item.mapType);
      // A map the catalog does not list is kept, as there is nothing to download in its place.
      if (mi == null) continue;
      
      // Remove
      removeStoredItem(item);
      
      // Start a download
      taskManager.startDownload(item.cityName, mi);
    }
  }
  
  public boolean pauseAll() {
    // True when pauseAll reports at least one paused task, false for none.
    if (taskManager.pauseAll() > 0) return true;
    return false;
  }
  
  public void stop() {
    taskManager.stop();
  }
  
  /**
   * Reads the most recently constructed manager; before any construction it reports 0.
   */
  public static int getActiveTaskCount() {
    if (instance == null) return 0;
    return instance.taskManager.getLoadingCount();
  }
  
  public static int getMaxConcurrent() {
    return DownloadManager.MAX_CONCURRENT;
  }
}
