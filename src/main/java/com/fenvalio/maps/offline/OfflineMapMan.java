package com.fenvalio.maps.offline;

import android.content.Context;

import com.fenvalio.maps.AndroidJni;
import com.fenvalio.maps.offline.AllCitys.CityItem;
import com.fenvalio.maps.offline.AllCitys.MapItem;
import com.fenvalio.maps.offline.AllCitys.OfflineCitys;
import com.fenvalio.maps.offline.AllCitys.ProvinceItem;
import com.fenvalio.maps.offline.DownLoaded.MapInfo;
import com.fenvalio.maps.offline.DownLoaded.OfflineMap;
import com.fenvalio.maps.offline.Downloading.MapDownloadItem;
import com.fenvalio.maps.offline.Downloading.OfflineMapDownloadMan;

import java.util.ArrayList;
import java.util.List;

/**
 * Facade over the catalog of downloadable maps, the active downloads and the downloaded maps. It
 * registers itself as the download listener and forwards each event to mDownLoadListener.
 */
public class OfflineMapMan implements OfflineMapDownloadMan.MapDownloadListener
{
	public interface OfflineNoticeListener
	{
		/**
		* 离线地图界面通知接口
		* @param noticeCode 通知代码，OfflineNoticeCode中对应的定义
		*/
		void onOfflineNotice(int noticeCode);
	}
	
	public interface OfflineDownLoadListener
	{
		/**
		  * 下载开始通知接口
		  * @param cityName 城市名
		  * @param map_type 地图类型
		  * @param code 错误代码
		  **/
		 void onDownLoadStart(String cityName ,int map_type,int code);
		 
		 /**
		  * 下载暂停通知接口
		  * @param cityName 城市名
		  * @param map_type 地图类型
		  * @param code 错误代码
		  **/
		 void onDownLoadStop(String cityName ,int map_type,int code);
		 
		 /**
		  * 下载回调接口
		  * @param cityName 城市名
		  * @param map_type 地图类型
		  * @param code 错误代码
		  **/
		 void onDownLoadData(String cityName ,int map_type,int code);
		 
		 /**
		  * 下载完成回调接口
		  * @param cityName 城市名
		  * @param map_type 地图类型
		  * @param code 错误代码
		  **/
		 void onDownLoadOver(String cityName ,int map_type,int code);
		 
		 /**
		  * 删除回调接口
		  * @param cityName 城市名
		  * @param map_type 地图类型
		  * @param code 错误代码
		  **/
		 void onDownLoadDelete(String cityName ,int map_type,int code);
	}
	
	private static OfflineMapMan mOfflineMapMan = null;
	
	/**
	* 获得离线地图管理对象
	* @return	离线地图管理对象
	*/
	public static OfflineMapMan sharesInstance()
	{
		// Created on first call. Until then getDownloadingCount reports 0.
		if (mOfflineMapMan == null) 
		{
			mOfflineMapMan = new OfflineMapMan();
		}
		return mOfflineMapMan;
	}
	
	private OfflineCitys mAllCitys = null; 
	private OfflineMapDownloadMan mDownLoading = null;
	private OfflineMap mDownLoaded = null;
	private OfflineNoticeListener mNoticeListener = null;
	private OfflineDownLoadListener mDownLoadListener = null;
	
	public OfflineMapMan()
	{
		 mAllCitys = new OfflineCitys();
		 mDownLoading = new OfflineMapDownloadMan();
		 mDownLoaded = new OfflineMap();
		 // Download events come here first, so the app listener can be set or replaced at any time
		 // without touching mDownLoading.
		 mDownLoading.setListener(this);
		 mNoticeListener = null;
		 mDownLoadListener = null;
	}
	/**
	* 设置缓存目录
	* @param strPath 缓存目录
	* @param context	上下文
	*/
	public void setCachePath(String strPath,Context context)
	{
		mAllCitys.setPath(strPath, context);
	}
	
	/**
	* 设置地图文件目录
	* @param strPath 地图文件目录
	*/
	public void setMapPath(String strPath)
	{
		// Both lists get the same directory. getMapPath reads it back from the downloaded side.
		mDownLoading.setMapPath(strPath);
		mDownLoaded.setMapPath(strPath);
	}
	
	/**
	* 获得地图文件目录
	* @return	地图文件目录
	*/
	public String getMapPath()
	{
		return mDownLoaded.getMapPath();
	}
	
	/**
	* 设置地图描述语言
	* @param strPath 地图描述语言文件目录
	*/
	public void setDinfPath(String strPath)
	{
		mDownLoading.setDinfPath(strPath);
	}
	
	/**
	* 设置离线地图界面通知接口
	* @param listener	离线地图界面通知接口
	*/
	public void setNoticeListener(OfflineNoticeListener listener)
	{
		mNoticeListener = listener;
	}
	
	/**
	* 设置离线地图下载监听器接口实例
	* @param listener 离线地图下载监听器接口实例
	*/
	public void setDownLoadListener(OfflineDownLoadListener listener)
	{
		mDownLoadListener = listener;
	}
	
	/**
	 * 地图下载回调接口
	 **/
	@Override
	public void onDownLoadStart(String city,int type,int code)
	{
		if(mDownLoadListener != null)
		{
			mDownLoadListener.onDownLoadStart(city, type, code);
		}
	}
	
	/**
	 * 地图下载回调接口
	 **/
	@Override
	public void onDownLoadStop(String city,int type,int code)
	{
		if(mDownLoadListener != null)
		{
			mDownLoadListener.onDownLoadStop(city, type, code);
		}
	}
	
	/**
	 * 地图下载回调接口
	 **/
	@Override
	public void onDownLoadData(String city,int type,int code)
	{
		if(mDownLoadListener != null)
		{
			mDownLoadListener.onDownLoadData(city, type, code);
		}
	}
	
	/**
	 * 地图下载回调接口
	 **/
	@Override
	public void onDownLoadOver(String city,int type,int code)
	{
		// Rescan the downloaded maps before notifying, so the listener already sees the finished
		// map in getDownLoadedList.
		searchDownLoadedList();
		if(mDownLoadListener != null)
		{
			mDownLoadListener.onDownLoadOver(city, type, code);
		}
	}
	
	/**
	 * sd卡状态改变通知接口
	 * @param bExist true 存在  false 不存在
	 **/
	public void changeSdCardState(boolean bExist)
	{
		// Both lists are rescanned and the native map refreshed before the notice, on either card
		// state, so the UI reads current lists when it reacts.
		searchDownLoadingList();
		searchDownLoadedList();
		AndroidJni.RefreshOfflineMap();
		if(mNoticeListener != null)
		{
			if(bExist)
			{
				mNoticeListener.onOfflineNotice(OfflineNoticeCode.TERROR_OFFLINE_SCCARD_EXIST);
			}
			else
			{
				mNoticeListener.onOfflineNotice(OfflineNoticeCode.TERROR_OFFLINE_SCCARD_NO_EXIST);
			}
		}
	}
	
	/**
	 * 网络状态改变通知接口
	 * @param bConnected true 连接wifi  false 断开wifi
	 **/
	public void changeWifiState(boolean bConnected)
	{
		if(mNoticeListener != null)
		{
			if(bConnected)
			{
				mNoticeListener.onOfflineNotice(OfflineNoticeCode.TERROR_OFFLINE_WIFI_CONNECTED);
			}
			else
			{
				mNoticeListener.onOfflineNotice(OfflineNoticeCode.TERROR_OFFLINE_WIFI_NOTCONNECTED);
			}
		}
	}
	
	/**
	* 检索所有城市地图列表
	* @param listener	地图列表检索结果接口实例
	*/
	public void searchCityList(OfflineCitys.OnGetMapsResult listener)
	{
		mAllCitys.searchAllCitys(listener);
	}
	
	/**
	* 更新所有城市地图列表
	* @param listener	地图列表检索结果接口实例
	*/
	public void updateCityList(OfflineCitys.OnGetMapsResult listener)
	{
		mAllCitys.updateAllCitys(listener);
	}
	
	/**
	* 获取全国所有地图列表
	* @return	all province map list
	*/
	public ArrayList<ProvinceItem> getCityList()
	{
		return mAllCitys.getMapList();
	}
	
	/**
	* 根据城市名检索可下载地图列表
	* @param key 查询关键字
	* @return	城市列表
	*/
	public List<CityItem> searchCitysKey(String key)
	{
		return mAllCitys.searchCitys(key);
	}
	
	/**
	* 根据城市名和地图类型，检索可下载地图包
	* @param key 查询关键字
	* @param mapType 地图类型 1:影像 2:矢量
	* @return	地图包
	*/
	public MapItem searchCityMapItemKey(String key,int mapType)
	{
		return mAllCitys.searchMap(key, mapType);
	}
	
	/**
	 * 查找名称包含在关键字中的第一个城市
	 * @param key 查询关键字
	 * @return 城市，未找到返回null
	 */
	public CityItem searchDistrictKey(String key)
	{
		ArrayList<ProvinceItem> all = getCityList();
		
		// Null until searchCityList or updateCityList has delivered a catalog.
		if(all == null || all.size() == 0)
		{
			return null;
		}
		
		for (ProvinceItem provice : all) 
		{
			if(provice.mCityList == null)
			{
				continue;
			}
			for (CityItem city : provice.mCityList) 
			{
				// This is a reverse match: the key must contain the city name. For example,
				// "南京市鼓楼区" matches a city named "南京市". The first match in catalog order wins, so
				// an earlier, shorter name can shadow a later one.
				if(key.contains(city.mCityName))
				{
					return city;
				}
			}
		}
		return null;
	}
	/**
	* 查询正在下载的地图列表
	*/
	public int searchDownLoadingList()
	{
		return mDownLoading.searchMapFiles();
	}
	
	/**
	* 获得正在下载的地图列表
	* @return	正在下载的地图列表
	*/
	public ArrayList<MapDownloadItem> getDownLoadingList()
	{
		return mDownLoading.getMapList();
	}
	
	/**
	 * 根据关键字查询正在下载的地图包信息
	 * @param key 查询关键字
	 */
	public ArrayList<MapDownloadItem> searchDownLoadingList(String key)
	{
		return mDownLoading.searchMap(key);
	}
	
	/**
	 * 根据城市名和地图类型查询正在下载的地图包信息
	 * @param cityName 城市名
	 * @param mapType 地图类型 1:影像 2:矢量
	 */
	public MapDownloadItem searchDownLoadingList(String cityName,int mapType)
	{
		return mDownLoading.searchMap(cityName,mapType);
	}
	
	/**
	 * 查询已下载地图列表
	 */
	public int searchDownLoadedList()
	{
		return mDownLoaded.searchMapFiles();
	}
	
	/**
	 * 查询已下载地图信息
	 * @param cityName 城市名
	 * @param mapType 地图类型
	 */
	public MapInfo searchDownLoadedList(String cityName,int mapType)
	{
		return mDownLoaded.searchMap(cityName, mapType);
	}
	
	/**
	* 获得已经下载地图列表
	* @return	已下载地图列表
	*/
	public ArrayList<MapInfo> getDownLoadedList()
	{
		return mDownLoaded.getMapList();
	}
	
	/**
	 * 判断已下载地图是否需要更新（无版本信息或版本低于可下载版本）
	 */
	public boolean isUpdateStatus(MapInfo item)
	{
		if(mAllCitys == null || item == null)
		{
			return false;
		}
		// A map with no version always counts as outdated, even when the catalog has no entry for
		// it.
		if(item.mMapVersion == null)
		{
			return true;
		}
		// A map that is missing from the catalog is never reported as outdated.
		MapItem allitem = mAllCitys.searchMap(item.mCityName, item.mMapType);
		if(allitem == null)
		{
			return false;
		}
		// Versions compare as decimal integers, so "10" is newer than "9". A non-numeric version
		// throws NumberFormatException.
		if(Integer.parseInt(item.mMapVersion) < Integer.parseInt(allitem.mMapVersion))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * 查询已下载列表中需要更新的地图个数
	 *
	 */
	public int getUpdateSize()
	{
		if(mAllCitys == null)
		{
			return 0;
		}
		int updateMapCount = 0;
		List<MapInfo> items = mDownLoaded.getMapList();
		for (MapInfo item : items) 
		{
			if(isUpdateStatus(item))
			{
				updateMapCount++;
			}
		}
		return updateMapCount;
	}
	
	/**
	* 判断地图包正在下载状态
	* @param cityName 城市名
	* @param map 可下载地图
	* @return	地图包正在下载状态
	*/
	public MapDownloadItem.DownLoadStatus getMapLoadingStatus(String cityName , MapItem map)
	{
		// Only the city name and map.mMapType are used. A map with no download entry reports
		// STATUS_NONE.
		MapDownloadItem item = mDownLoading.searchMap(cityName,map.mMapType);
		if(item != null)
		{
			return item.getStatus();
		}
		return MapDownloadItem.DownLoadStatus.STATUS_NONE;
	}
	
	/**
	* 判断地图包已下载状态
	* @param cityName 城市名
	* @param map 可下载地图
	* @return	STATUS_NOTEXIST:地图包不存在 STATUS_EXIST:地图包已存在  STATUS_UPDATE:地图包需要更新
	*/
	public int getMapLoadedStatus(String cityName , MapItem map)
	{
		MapInfo item = mDownLoaded.getMapInfo(cityName,map.mMapType);
		if(item != null)
		{
			// STATUS_UPDATE takes precedence over STATUS_EXIST.
			if(isUpdateStatus(item))
			{
				return MapItem.STATUS_UPDATE;
			}
			return MapItem.STATUS_EXIST;
		}
		return MapItem.STATUS_NOTEXIST;
	}
	
	/**
	 * 删除地图包
	 * @param map	待删除的地图包
	 * @return		是否删除成功
	 */
	public boolean deleteMap(MapInfo map)
	{
		boolean bRet = mDownLoaded.deleteMapInfo(map);
		// The listener is notified with code 0 whatever deleteMapInfo returned.
		if(mDownLoadListener != null)
		{
			mDownLoadListener.onDownLoadDelete(map.mCityName, map.mMapType, 0);
		}
		return bRet;
	}
	
	
	
	/**
	 * 删除正在下载的地图包
	 * @param map	待删除的地图包
	 * @return		是否删除成功
	 */
	public boolean deleteMap(MapDownloadItem map)
	{
		boolean bRet = mDownLoading.deleteMap(map);
		if(mDownLoadListener != null)
		{
			mDownLoadListener.onDownLoadDelete(map.mCityName, map.mMapType, 0);
		}
		return bRet;
	}
	
	/**
	 * 更新某个地图包
	 * @param item	待更新的地图包
	 * @return		是否更新成功
	 */
	public boolean updateMap(MapInfo item)
	{
		// The old map is deleted only once the catalog has a map to replace it with; without one
		// the result is false and the old map stays. If the new download fails to start, the
		// result is false and the old map is already gone.
		MapItem dlItem = mAllCitys.searchMap(item.mCityName, item.mMapType);
		if(dlItem == null)
		{
			return false;
		}
		deleteMap(item);
		int errcode = mDownLoading.startDownLoad(item.mCityName, dlItem);
		return  (errcode == 0);
	}
	
	/**
	 * 更新某个地图包
	 * @param city	城市名
	 * @param map	待更新的地图包
	 * @return		是否更新成功
	 */
	public boolean updateMap(String city,MapItem map)
	{
		MapInfo mapInfo = mDownLoaded.getMapInfo(city, map.mMapType);
		// A city with no downloaded map yet has nothing to delete.
		if(mapInfo != null)
		{
			deleteMap(mapInfo);
		}
		int errcode = mDownLoading.startDownLoad(city, map);
		return  (errcode == 0);
	}
	
	/**
	 * 更新所有已下载地图
	 */
	public void updateAllMap()
	{
		ArrayList<MapInfo> items = mDownLoaded.getMapList();
		if(items == null || items.size() == 0)
		{
			return;
		}
		MapInfo item = null;
		MapItem dlItem = null;
		// Only maps that isUpdateStatus marks are replaced. The others are left in place.
		for (int n = 0; n < items.size(); n++) 
		{
			item = items.get(n);
			if(!isUpdateStatus(item))
			{
				continue;
			}
			dlItem = mAllCitys.searchMap(item.mCityName, item.mMapType);
			// A map with no catalog entry to replace it is kept.
			if(dlItem == null)
			{
				continue;
			}
			deleteMap(item);
			// Step back so the element after the deleted one is not skipped, given that deleteMap
			// drops it from this list.
			n--;
			// The start result is not checked here, so a failed start goes unreported.
			mDownLoading.startDownLoad(item.mCityName, dlItem);
		}
	}
	
	/**
	 * 下载某个地图包
	 * @param cityName	城市名
	 * @param map		待下载的地图包
	 * @return			是否下载成功
	 */
	public boolean downLoadMap(String cityName,MapItem map)
	{
		int errcode = mDownLoading.startDownLoad(cityName, map);
		return  (errcode == 0);
	}
	
	/**
	 * 暂停下载某个地图包
	 * @param map	待暂停下载的地图包
	 * @return		是否停止成功
	 */
	public boolean pauseDownLoadMap(MapDownloadItem map)
	{
		int errcode = mDownLoading.stopDownLoad(map);
		return  (errcode == 0);
	}
	
	/**
	 * 暂停下载所有地图包
	 * @return		是否停止成功
	 */
	public boolean pauseAllDownLoadMap()
	{
		int count = mDownLoading.stopAll();
		// False whenever stopAll stops nothing, including when no download was running.
		return  (count > 0);
	}
	
	/**
	 * 恢复下载某个地图包
	 * @param map	待恢复下载的地图包
	 * @return		是否恢复成功
	 */
	public boolean restoreDownLoadMap(MapDownloadItem map)
	{
		int errcode = mDownLoading.startDownLoad(map);
		return  (errcode == 0);
	}
	
	public void stopAllThread()
	{
		mDownLoading.StopAllDownThread();
	}
	
	/**
	 * 获取正在下载的个数
	 */
	public static int getDownloadingCount()
	{
		if (mOfflineMapMan == null) 
		{
			return 0;
		}
		// Static so it can be read without creating the manager.
		return mOfflineMapMan.mDownLoading.getDownloadingCount();
	}
	
	/**
	 * 获取最大下载个数
	 */
	public static int getMaxDownLoadingCount()
	{
		return OfflineMapDownloadMan.MAX_DOWNLOAD_SIZE;
	}
}
