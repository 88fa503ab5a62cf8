/*
 * Loads the catalog of provinces and cities with downloadable maps from a cached XML file, and
 * refreshes that file from the offline map service. setPath must run first, because it fixes the
 * cache directory and seeds the file from the app assets. Parsing runs on worker threads. Results
 * are stored in mMapList and handed to the listener on the handler's thread, and searchMap and
 * searchCitys then read that stored list.
 */
package com.fenvalio.maps.offline.AllCitys;

import android.content.Context;
import android.os.Handler;

import com.fenvalio.android.core.LoadServicesURL;
import com.fenvalio.maps.Utils.UtilsAssetsFile;
import com.fenvalio.maps.Utils.UtilsFile;
import com.fenvalio.maps.Utils.UtilsURLToFile;

import java.io.File;
import java.util.ArrayList;

public class OfflineCitys 
{
	/**
	* 地图检索结果回调
	*/
	public interface OnGetMapsResult
	{
		/**
		* 获取地图检索结果，如果检索成功，结果是省份(直辖市)的地图信息列表
		* @param mapList 省份(直辖市)的地图信息列表
		* @param code 错误码(暂不使用)
		*/
		void onGetResult(ArrayList<ProvinceItem> mapList, int code);
	}
	
	private static final String OFFLINE_FILE_NAME="offline.xml"; ///< 缓存文件名
	private String mPath; ///< 缓存文件路径
	private ArrayList<ProvinceItem> mMapList; ///< 所有城市地图列表
	private OnGetMapsResult mListener; ///< 检索或更新后的回调接口
	/**
	 * Created in the constructor, so it posts to the looper of the thread that built this object;
	 * Handler() throws if that thread has no looper.
	 */
	private Handler mHandler;
	
	/**
	 * 构造函数
	 */
	public OfflineCitys()
	{
		mPath = null;
		mMapList = null;
		mListener = null;
		mHandler = new Handler();
	}
	
	/**
	* 设置缓存文件路径
	* @param strPath 缓存文件路径
	* @param context 上下文
	*/
	public void setPath(String strPath,Context context)
	{
		mPath = strPath;
		// The directory is joined without a separator, so it must end with one: "maps/" gives
		// "maps/offline.xml".
		String strFile = strPath + OFFLINE_FILE_NAME;
		File file = new File(strFile);
		if(!file.exists())
		{
			UtilsFile.createFolder(strPath);
			UtilsAssetsFile.exportAssetFile(context, OFFLINE_FILE_NAME, strFile, true);
		}
	}
	
	/**
	* 检索所有的地图列表信息，如果有更新，则下载最新文件，并返回列表
	* @param listener 地图列表检索结果的回调接口
	*/
	public void searchAllCitys(OnGetMapsResult listener)
	{
		mListener = listener;
		Thread thread = new Thread()
		{
			@Override
			public void run() 
			{
				// Parsing on this worker keeps file reading off the handler thread.
				final ArrayList<ProvinceItem> arrList = loadXMLFile(mPath);
				mHandler.post(new Runnable()
				{
					
					@Override
					public void run() 
					{
						// A usable cache is delivered at once. Clearing the listener makes every
						// later delivery step skip it, so this listener receives only one result.
						if(mListener != null && arrList != null)
						{
							mMapList = arrList;
							mListener.onGetResult(arrList, 0);
							mListener = null;
						}
						String strFile = mPath + OFFLINE_FILE_NAME;
						// A download starts only when the file is due for refresh. Otherwise a
						// listener still waiting, because the cache was empty or unreadable, gets
						// the stored list, which may be null.
						if(!UtilsURLToFile.isNeedsUpdateFile(strFile, 30))
						{
							if(mListener != null)
							{
								mListener.onGetResult(mMapList, 0);
								mListener = null;
							}
							return;
						}
						updateXMLFile(strFile);
					}
				});
			}
		};
		thread.start();
	}
	
	/**
	* 更新所有的地图列表信息，并返回列表
	* @param listener 地图列表检索结果的回调接口
	*/
	public void updateAllCitys(OnGetMapsResult listener)
	{
		mListener = listener;
		updateXMLFile(mPath + OFFLINE_FILE_NAME);
	}
    
	/**
	* 获得所有城市地图的地图列表
	* @return 所有城市地图
	*/
	public ArrayList<ProvinceItem> getMapList()
	{
		return mMapList;
	}

	/**
	* 查询指定城市对应地图的地图版本信息
	* @param city	查询城市名称
	* @param mapType   查询地图类型
	* @return	地图版本信息
	*/
	public MapItem searchMap(String city,int mapType)
	{
		if(mMapList == null || mMapList.size() == 0)
		{
			return null;
		}
		for (ProvinceItem provice : mMapList) 
		{
			if(provice.mCityList == null)
			{
				continue;
			}
			for (CityItem cityItem : provice.mCityList) 
			{
				// The first city whose name matches exactly decides the result, so a null package
				// for that type is returned even if a city with the same name appears later.
				if(cityItem.mCityName.equals(city))
				{
					return cityItem.getItem(mapType);
				}
			}
		}
		return null;
	}

	/**
	* 根据关键字查询对应的城市列表
	* @param key 查询关键字
	* @return 查询结果城市列表
	*/
	public ArrayList<CityItem> searchCitys(String key)
	{
		if(mMapList == null || mMapList.size() == 0)
		{
			return null;
		}
		ArrayList<CityItem> findlist = new ArrayList<CityItem>();
		for (ProvinceItem provice : mMapList) 
		{
			if(provice.mCityList == null)
			{
				continue;
			}
			for (CityItem cityItem : provice.mCityList) 
			{
				// Matches by substring, and of several cities with the same name only the first
				// found is kept. Without a loaded catalog the result is null; with no match it is
				// an empty list.
				if(cityItem.mCityName.contains(key) && !isCityItemExist(findlist, cityItem.mCityName))
				{
					findlist.add(cityItem);
				}
			}
		}
		if(findlist.size() > 0)
		{
			return findlist;
		}
		return findlist;
	}
	
	private boolean isCityItemExist(ArrayList<CityItem> findlist,String strCityName)
	{
		int nCount = findlist.size();
		for(int i = 0;i<nCount;i++)
		{
			if(findlist.get(i).mCityName.equals(strCityName))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	* XML文件解析，返回地图信息列表
	* @return 获取的地图信息列表
	*/
	private ArrayList<ProvinceItem> loadXMLFile(String strPath)
	{
		String strFile = strPath + OFFLINE_FILE_NAME;
		OfflineCitysParser parser = new OfflineCitysParser();
		ArrayList<ProvinceItem> arrGroup = parser.parserXML(strFile);
		// Null stands for both a missing file and a file that yields no province.
		if(arrGroup == null || arrGroup.size() <= 0)
		{
			return null;
		}
		return arrGroup;
	}
	
	/**
	* 下载更新XML文件
	* @param strFile 需要更新的XML文件路径
	*/
	private void updateXMLFile(String strFile)
	{
		UtilsURLToFile down = new UtilsURLToFile();
		UtilsURLToFile.DownLoadToFileinterface callback = new UtilsURLToFile.DownLoadToFileinterface()
		{

			@Override
			public void DownLoadOver(int iCode,String strFile) 
			{
				// The thread that runs the download callback is not fixed, so parsing moves to a
				// new worker and the result comes back through the handler. The result code is not
				// checked, and the file is reparsed whatever it now holds.
				Thread thread = new Thread()
				{
					@Override
					public void run() 
					{
						final ArrayList<ProvinceItem> arrList = loadXMLFile(mPath);
						mHandler.post(new Runnable()
						{

							@Override
							public void run() 
							{
								if(mListener != null)
								{
									mMapList = arrList;
									mListener.onGetResult(arrList, 0);
									mListener = null;
								}
							}
						});
					}
				};
				thread.start();
			}
		};
		String strURL = LoadServicesURL.getOfflineMapService();
		down.StartDownLoadThread(strURL, strFile, callback);
	}
	
	
}
