/*
 * Lists the provinces and cities that offer offline maps, drives map downloads (start, resume,
 * update, pause, delete) and reports local maps as TOfflineMapInfo objects, all through one
 * OfflineMapMan instance. The constructor points that instance at a storage directory through
 * setMapPath, which also rescans the downloading and downloaded lists that later queries read
 * back. City-list queries share one callback that turns each ProvinceItem into a MapAdminSet,
 * keeps the result in mAllMaps and passes it on to the caller's OnGetMapsResult. Download events
 * reach the caller only after setOnDownLoadListener has installed a forwarding wrapper.
 */
package com.fenvalio.android.maps;

import android.content.Context;

import com.fenvalio.maps.offline.AllCitys.CityItem;
import com.fenvalio.maps.offline.AllCitys.MapItem;
import com.fenvalio.maps.offline.AllCitys.OfflineCitys;
import com.fenvalio.maps.offline.AllCitys.ProvinceItem;
import com.fenvalio.maps.offline.DownLoaded.MapInfo;
import com.fenvalio.maps.offline.Downloading.MapDownloadItem;
import com.fenvalio.maps.offline.OfflineMapMan;

import java.util.ArrayList;

//-----------------------------------------------------------------------------------------------------
/**
 * 离线地图管理类
 */
public class TOfflineMapManager {
    /** 保存地图数据的路径 */
    private String mPath = "/sdcard/tianditu/staticmap/";

    /** 离线地图管理类 */
    private OfflineMapMan mOfflineMapMan = null;

    /** 所有支持的s省市区 */
    private ArrayList<MapAdminSet> mAllMaps = null;

    /** 上下文 */
    private Context mContext = null;

    /** 查询所有省市区的回调函数*/
    private OnGetMapsResult mReslutListener = null;
    /** 显示下载过程的监听函数 */
    private OnDownLoadResult mDownLoadListener = null;

    /** 离线地图下载状态: 未定义 */
    public static final int OFFLINEMAP_DOWNLOAD_UNDEFINE = 0;
    /** 离线地图下载状态: 正在下载 */
    public static final int OFFLINEMAP_DOWNLOADING = 1;
    /** 离线地图下载状态: 暂停 */
    public static final int OFFLINEMAP_DOWNLOAD_PAUSE = 2;
    /** 离线地图下载状态: 下载完成 */
    public static final int OFFLINEMAP_DOWNLOAD_FINISHED = 3;
    /** 离线地图下载状态: 等待 */
    public static final int OFFLINEMAP_DOWNLOAD_WAITING = 4;

    /** 构造函数
     * @param context 上下文
     * @param listener 查询所有省市区的回调函数
     */
    public TOfflineMapManager(Context context, OnGetMapsResult listener) {
        // This listener is registered before mReslutListener is assigned, but it reads the field
        // only when a notice arrives, so it sees whatever listener is set by then.
        OfflineMapMan.OfflineNoticeListener l = new OfflineMapMan.OfflineNoticeListener() {
            @Override
            public void onOfflineNotice(int notice) {
                if(null == mReslutListener) return;
                switch (notice) {
                default:
                    break;
                }
            }
        };
        // 创建离线地图管理类
        mOfflineMapMan = new OfflineMapMan();
        mOfflineMapMan.setNoticeListener(l);
        // 保存上下文
        mContext = context;
        // 查询所有省市区的回调函数
        mReslutListener = listener;
        // 设置默认的路径
        setMapPath(mPath);
    }

    /** 构造函数 (无上下文: 不导出资产中的城市列表)
     * @param listener 查询所有省市区的回调函数
     */
    public TOfflineMapManager(OnGetMapsResult listener) {
        // Delegates with a null context, so setMapPath passes null as the context argument of
        // setCachePath.
        this(null, listener);
    }

    /** 查询所有省市区的回调函数*/
    private OfflineCitys.OnGetMapsResult mGetCitysListener = new OfflineCitys.OnGetMapsResult() {
        @Override
        public void onGetResult(ArrayList<ProvinceItem> maps, int error) {
            // Error codes are mapped through TErrorCode.getErrorCode before the caller sees them,
            // both here and in every download event below.
            error = TErrorCode.getErrorCode(error);
            // A null province list clears mAllMaps, so a failed query also discards the list from
            // an earlier successful query.
            if(maps != null) {
                ArrayList<MapAdminSet> allMaps = new ArrayList<MapAdminSet>();
                // 将ProvinceItem 转换成MapAdminSet
                for (ProvinceItem pro : maps) {
                    // Each province becomes one MapAdminSet, whose City entries are built from
                    // that province's city list.
                    MapAdminSet admin = new MapAdminSet(pro);
                    allMaps.add(admin);
                }
                // mAllMaps is replaced only after every province has been converted, never filled
                // in place.
                mAllMaps = allMaps;
            } else {
                mAllMaps = null;
            }
            // The caller gets the same list object that is stored in mAllMaps, or null, together
            // with the mapped error code.
            if(null != mReslutListener) mReslutListener.onGetResult(mAllMaps, error);
        }
    };

    /**
     * 设置保存地图瓦片或影像数据的路径
     *
     * @param path
     *            瓦片或影像数据的文件路径
     */
    public boolean setMapPath(String path) {
        // One directory serves as the cache, map and dinf path. The scan() that follows searches
        // the downloading and downloaded lists only after all three paths are set. The method
        // always returns true.
        mPath = path;
        mOfflineMapMan.setCachePath(mPath, mContext);
        mOfflineMapMan.setMapPath(mPath);
        mOfflineMapMan.setDinfPath(mPath);
        scan();
        return true;
    }

    /**
     * 设置下载监听函数
     * @param listener 下载监听器
     */
    public void setOnDownLoadListener(OnDownLoadResult listener) {
        // The wrapper below reads mDownLoadListener on each event, so a later call changes where
        // events go; passing null drops events but still installs a new wrapper.
        mDownLoadListener = listener;
        // 创建下载监听器
        OfflineMapMan.OfflineDownLoadListener downLoadListener = new OfflineMapMan.OfflineDownLoadListener() {
            @Override
            public void onDownLoadStart(String city, int mapType, int error) {
                // Each event is forwarded with its city and map type unchanged and only the error
                // code mapped; with no listener set, the event is ignored.
                error = TErrorCode.getErrorCode(error);
                if(null != mDownLoadListener) mDownLoadListener.onDownLoadStart(city, mapType, error);
            }

            @Override
            public void onDownLoadStop(String city, int mapType, int error) {
                error = TErrorCode.getErrorCode(error);
                if(null != mDownLoadListener) mDownLoadListener.onDownLoadStop(city, mapType, error);
            }

            @Override
            public void onDownLoadData(String city, int mapType, int error) {
                error = TErrorCode.getErrorCode(error);
                if(null != mDownLoadListener) mDownLoadListener.onDownLoadData(city, mapType, error);
            }

            @Override
            public void onDownLoadOver(String city, int mapType, int error) {
                error = TErrorCode.getErrorCode(error);
                if(null != mDownLoadListener) mDownLoadListener.onDownLoadOver(city, mapType, error);
            }

            @Override
            public void onDownLoadDelete(String city, int mapType, int error) {
                error = TErrorCode.getErrorCode(error);
                if(null != mDownLoadListener) mDownLoadListener.onDownLoadDelete(city, mapType, error);
            }
        };
        // Until this method is first called, this class registers no download listener with
        // OfflineMapMan.
        mOfflineMapMan.setDownLoadListener(downLoadListener);
    }

    /**
     * 扫描本地已经存在的地图个数
     */
    public int scan() {
        // 扫描正在下载列表
        int iLoading = mOfflineMapMan.searchDownLoadingList();
        // 扫描下载完成列表
        int iLoaded = mOfflineMapMan.searchDownLoadedList();
        // Sum of the two counts: for example, 2 maps in progress and 3 finished give 5.
        return iLoading + iLoaded;
    }

    /**
     * 返回地图瓦片或影像数据的路径
     */
    public String getMapPath() {
        return mPath;
    }

    /**
     * 获取支持地图的城市列表
     */
    public void getMapList() {
        // The result arrives through mGetCitysListener, not as a return value.
        mOfflineMapMan.searchCityList(mGetCitysListener);
    }

    /**
     * 更新支持的城市地图列表
     */
    public void refreshMapList() {
        // Uses the same callback as getMapList; only the OfflineMapMan call differs.
        mOfflineMapMan.updateCityList(mGetCitysListener);
    }

    /**
     * 搜索本地已存在的所有离线地图
     */
    public ArrayList<TOfflineMapInfo> searchLocalMaps() {
        // 调用searchLocalMaps函数， 不进行筛选
        return searchLocalMaps(null);
    }

    /**
     * 搜索本地已存在的离线地图
     */
    public ArrayList<TOfflineMapInfo> searchLocalMaps(String city) {
        // 本地没有路径则说明离线地图无数据, 直接返回空
        if(mPath == null || mPath.length() == 0) return null;

        // 从离线地图管理类中获取已下载地图列表
        ArrayList<MapInfo> mapInfos = mOfflineMapMan.getDownLoadedList();
        // A null downloaded list gives null, while an empty one gives an empty list, so callers
        // must handle both.
        if(mapInfos == null) return null;
        ArrayList<TOfflineMapInfo> mapList = new ArrayList<TOfflineMapInfo>();
        // The city filter is a substring match, so a short filter can select several cities; a
        // null or empty filter keeps every entry.
        for(MapInfo mapInfo : mapInfos) {
            // 根据city 名称对离线地图进行筛选
            if(city != null && city.length() != 0 && !mapInfo.mCityName.contains(city)) continue;
            // 将 MapInfo 转换成 TOfflineMapInfo
            TOfflineMapInfo item = mapInfo2TOfflineMapInfo(mapInfo);
            mapList.add(item);
        }
        return mapList;
    }

    /**
     * 获取本地已存在的所有需要更新的离线地图
     */
    public ArrayList<TOfflineMapInfo> getAllUpdateMaps() {
        // 本地没有路径则说明离线地图无数据, 直接返回空
        if(mPath == null || mPath.length() == 0) return null;

        // 从离线地图管理类中获取已下载地图列表
        ArrayList<MapInfo> mapInfos = mOfflineMapMan.getDownLoadedList();
        if(mapInfos == null) return null;
        ArrayList<TOfflineMapInfo> mapList = new ArrayList<TOfflineMapInfo>();
        for(MapInfo mapInfo : mapInfos) {
            // 查询服务器上的城市信息
            CityItem cityItem = mOfflineMapMan.searchDistrictKey(mapInfo.mCityName); 
            // Maps whose city is not found by searchDistrictKey are skipped rather than reported
            // as needing an update.
            if(cityItem == null) continue;
            // mMapType picks which of the city's map items to compare; if the city has no item of
            // that type, the map is left out.
            MapItem mapItem = cityItem.getItem(mapInfo.mMapType);

            // 与服务器上的地图信息进行比较
            // 存在地图信息且已下载地图的版本小于服务器地图的版本,则认为需要更新
            if(mapItem != null && mapInfo.mMapVersion.compareTo(mapItem.mMapVersion) < 0) {
                // 将 MapInfo 转换成 TOfflineMapInfo
                TOfflineMapInfo item = mapInfo2TOfflineMapInfo(mapInfo);
                mapList.add(item);
            }
        }
        return mapList;
    }

    /**
     * 删除地图
     * @param city 城市名
     * @param type 离线地图类型
     */
    public void deleteMap(String city, int type) {
        // 首先查找已下载列表，看所删除的地图是否处于已下载列表
        MapInfo mapInfo = mOfflineMapMan.searchDownLoadedList(city, type);
        // The downloaded list is checked first; a map found there is deleted and the in-progress
        // list is never consulted.
        if(mapInfo != null) {
            mOfflineMapMan.deleteMap(mapInfo);
            return;
        }
        // 查找正在下载列表，看所删除的地图是否处于正在下载列表
        MapDownloadItem loadItem = mOfflineMapMan.searchDownLoadingList(city, type);
        // An active download is paused before it is deleted; items in any other status are deleted
        // directly. A map in neither list is ignored without any report.
        if(loadItem != null) {
            // 如果当前地图状态正在下载，则先停止该地图的下载
            if(loadItem.getStatus() == MapDownloadItem.DownLoadStatus.STATUS_LOADING) mOfflineMapMan.pauseDownLoadMap(loadItem);
            mOfflineMapMan.deleteMap(loadItem);
            return;
        }
    }

    /**
     * 开始下载地图
     * @param city 城市名
     * @param type 离线地图类型
     */
    public boolean startDownload(String city, int type) {

        // 首先查找未下载完成列表，查看是否需要继续下载
        MapDownloadItem loadItem = mOfflineMapMan.searchDownLoadingList(city, type);
        // In-progress entries are checked before the downloaded list. A loading item returns true
        // untouched, and any other status is put back in the queue through restoreDownLoadMap.
        if(loadItem != null) {
            // 若处于正在下载中，则直接返回true
            if(loadItem.getStatus() == MapDownloadItem.DownLoadStatus.STATUS_LOADING) return true;
            // 若处于暂停下载状态，则继续下载
            else {
                // 将该下载任务恢复排队,等待启动
                mOfflineMapMan.restoreDownLoadMap(loadItem);
                return true;
            }
        } 

        // 查找已下载列表，若在已下载列表中，则看是否需要更新
        MapInfo mapInfo = mOfflineMapMan.searchDownLoadedList(city, type);
        // A downloaded map returns true only when an update is started; it returns false when the
        // version is current or its map item is not found.
        if(mapInfo != null) {
            MapItem mapItem = mOfflineMapMan.searchCityMapItemKey(city, type);
            // 本地该地图的版本比服务器上地图的低，则进行更新
            if(mapItem != null && mapInfo.mMapVersion.compareTo(mapItem.mMapVersion) < 0) {
                mOfflineMapMan.updateMap(mapInfo);
                return true;
            } else {
                // 若处于已下载列表且已是最新则直接返回false
                return false;
            }
        }

        // 若即未处于下载列表也未处于已下载列表中，查询是否存在该城市
        CityItem cityItem = mOfflineMapMan.searchDistrictKey(city);
        // 若若存在则直接查询是否存在相应类型的地图
        if(cityItem != null) {
            // Reached only for maps in neither list; a known city lacking this map type falls
            // through to false.
            MapItem mapItem = cityItem.getItem(type);
            // 如果存在则直接下载
            if(mapItem != null) {
                mOfflineMapMan.downLoadMap(city, mapItem);
                return true;
            }
        }
        // Also reached when searchDistrictKey finds no such city.
        return false;
    }

    /**
     * 暂停全部地图
     */
    public void pauseDownload() {
        // 停止所有下载任务
        mOfflineMapMan.stopAllThread();
    }

    /**
     * 暂停下载制定的地图
     * @param city 城市名称
     * @param type 离线地图类型
     */
    public void pauseDownload(String city, int type) {
        // City and type pairs not in the in-progress list are ignored.
        MapDownloadItem loadItem = mOfflineMapMan.searchDownLoadingList(city, type);
        if(loadItem != null) {
            // Called without checking the item's status, unlike deleteMap, which pauses only
            // loading items.
            mOfflineMapMan.pauseDownLoadMap(loadItem);
        }
    }

    /**
     * 获取指定离线地图的状态
     * @param cityName 城市名称
     * @param mapType 地图类型
     */
    public TOfflineMapInfo getDownloadInfo(String cityName, int mapType) {
        // 如果城市名称为空或者为0,则直接返回空
        if(cityName == null || cityName.length() == 0) return null;

        // The downloaded list is checked first, so a map present in both lists is reported from
        // its downloaded entry.
        MapInfo mapInfo = mOfflineMapMan.searchDownLoadedList(cityName, mapType);
        if(mapInfo != null) {
            return  mapInfo2TOfflineMapInfo(mapInfo);
        }
        
        MapDownloadItem loadItem = mOfflineMapMan.searchDownLoadingList(cityName, mapType);
        if(loadItem != null) {
            return  mapDownloadItem2TOfflineMapInfo(loadItem);
        }

        // null means the map is neither downloaded nor in progress, even if the city list offers
        // it; an empty or null name also gives null.
        return null;
    }

    /**
     * 获取所有正在下载的地图
     */
    public ArrayList<TOfflineMapInfo> getDownLoadingMaps() {
        // 从离线地图管理类中获取正在下载的地图列表
        ArrayList<MapDownloadItem> loadingMaps = mOfflineMapMan.getDownLoadingList();
        // A null list gives null, while an empty one gives an empty list.
        if(loadingMaps == null) return null;

        ArrayList<TOfflineMapInfo> maps = new ArrayList<TOfflineMapInfo>();
        // 将 MapDownloadItem 转换成 TOfflineMapInfo, 并且是正在下载的地图
        for(MapDownloadItem loadItem : loadingMaps) {
            // getPausedMaps keeps exactly the items rejected here, so the two methods split the
            // in-progress list between them with no overlap.
            if(loadItem.getStatus() == MapDownloadItem.DownLoadStatus.STATUS_LOADING) {
                TOfflineMapInfo item = mapDownloadItem2TOfflineMapInfo(loadItem);
                maps.add(item);
            }
        }
        return maps;
    }

    /**
     * 获取所有暂停下载的地图
     */
    public ArrayList<TOfflineMapInfo> getPausedMaps() {
        // 从离线地图管理类中获取正在下载的地图列表
        ArrayList<MapDownloadItem> loadingMaps = mOfflineMapMan.getDownLoadingList();
        if(loadingMaps == null) return null;

        ArrayList<TOfflineMapInfo> maps = new ArrayList<TOfflineMapInfo>();
        // 将 MapDownloadItem 转换成 TOfflineMapInfo, 并且是暂停下载的地图
        for(MapDownloadItem loadItem : loadingMaps) {
            // Any status other than STATUS_LOADING counts as paused here.
            if(loadItem.getStatus() != MapDownloadItem.DownLoadStatus.STATUS_LOADING) {
                TOfflineMapInfo item = mapDownloadItem2TOfflineMapInfo(loadItem);
                maps.add(item);
            }
        }
        return maps;
    }

    /**
     * 将MapDownloadItem转换成TOfflineMapInfo
     * @param loadItem 需要转换的MapDownloadItem
     * return TOfflineMapInfo
     */
    private TOfflineMapInfo mapDownloadItem2TOfflineMapInfo(MapDownloadItem loadItem) {
        // If the city or its map item of this type cannot be found, both are passed as null. The
        // result is then still a new object, never null, but it lacks city-list details.
        CityItem cityItem = mOfflineMapMan.searchDistrictKey(loadItem.mCityName);
        MapItem mapItem = null;
        if(cityItem != null) {
            mapItem = cityItem.getItem(loadItem.mMapType);
        }

        TOfflineMapInfo item = null;
        if(cityItem != null && mapItem != null) {
            item = new TOfflineMapInfo(loadItem, cityItem, mapItem);
        } else {
            item = new TOfflineMapInfo(loadItem, null, null);
        }

        return item;
    }

    /**
     * 将MapInfo转换成TOfflineMapInfo
     * @param mapInfo 需要转换的MapInfo
     * return TOfflineMapInfo
     */
    private TOfflineMapInfo mapInfo2TOfflineMapInfo(MapInfo mapInfo) {
        // 根据下载信息获得城市信息和地图信息
        CityItem cityItem = mOfflineMapMan.searchDistrictKey(mapInfo.mCityName);
        MapItem mapItem = null;
        if(cityItem != null) {
            mapItem = cityItem.getItem(mapInfo.mMapType);
        }

        TOfflineMapInfo item = null;
        if(cityItem != null && mapItem != null) {
            // mPath is passed along, so the info is built with the storage path current at
            // conversion time.
            item = new TOfflineMapInfo(mapInfo, cityItem, mapItem, mPath);
        } else {
            item = new TOfflineMapInfo(mapInfo, null, null, mPath);
        }

        return item;
    }

    //---------------------------------------------------------------------------------
    /** 查询所有城市的回调函数
     */
    public interface OnGetMapsResult {
        /**
         * 查询所有省市区的回调 
         * @param result 返回的结果
         * @param error 错误码
         */
        public void onGetResult(ArrayList<MapAdminSet> result, int error);
    }
    
    //----------------------------------------------------------------------------------
    /**
     * 查询所有城市回调结果
     */
    public static class City {
        /** 城市包含的地图列表 */
        private ArrayList<TOfflineMapInfo> mMaps = null;

        /** 城市的名称  */
        private String mName = null;
        /** 城市地图的中心点  */
        private GeoPoint mCenter = null;
        /** 城市地图的显示级别  */
        private int mLevel = 0;

        /** 构造函数 */
        City() {
            // Name, center and level keep their defaults (null, null, 0) with this constructor.
            mMaps = new ArrayList<TOfflineMapInfo>();
        }

        /** 构造函数 */
        City(CityItem city) {
            // Name, center and level are copied from the CityItem. Map items are added for type 2
            // first and then type 1, so getMaps holds zero to two entries in that order.
            mName = city.mCityName;
            mCenter = city.mMapCenter;
            mLevel = city.mMapLevel;
            mMaps = new ArrayList<TOfflineMapInfo>();
            // 获取该城市类型为2的地图信息并存入列表中
            MapItem mapItem = city.getItem(2);
            if(mapItem != null) {
                TOfflineMapInfo item = new TOfflineMapInfo(city, mapItem);
                mMaps.add(item);
            }
            // 获取该城市类型为1的地图信息并存入列表中
            mapItem = city.getItem(1);
            if(mapItem != null) {
                TOfflineMapInfo item = new TOfflineMapInfo(city, mapItem);
                mMaps.add(item);
            }
        }

        /** 获取该城市地图List列表 */
        public ArrayList<TOfflineMapInfo> getMaps() {
            // Returns the internal list itself, so changes made by the caller affect this City.
            return mMaps;
        }

        /** 获取该城市名称 */
        public String getName() {
            return mName;
        }

        /** 获取该城市地图的中心点 */
        public GeoPoint getCenter() {
            return mCenter;
        }

        /** 获取该城市地图级别 */
        public int getLevel() {
            return mLevel;
        }
    }

    //----------------------------------------------------------------------------------
    public interface OnDownLoadResult {
        /**
         * 下载过程的回调 
         * @param city 操作的城市名称
         * @param mapType 操作的地图类型
         * @param error 错误码
         */
        public void onDownLoadStart(String city, int mapType, int error); // 下载地图开始
        public void onDownLoadStop(String city, int mapType, int error);  // 下载地图停止
        public void onDownLoadData(String city, int mapType, int error);  // 下载地图中
        public void onDownLoadOver(String city, int mapType, int error);  // 下载地图完成
        public void onDownLoadDelete(String city, int mapType, int error);// 删除地图完成
    }

    /**
     * 城市列表集合类
     * 城市的类别可能来源于市级行政区、省级行政区或者定制
     */
    public static class MapAdminSet {
        /** 热门城市 */
        public static final int MAP_SET_TYPE_HOTCITYS = 0;
        /** 省级行政区域 */
        public static final int MAP_SET_TYPE_PROVINCE = 1;

        /** 城市分类信息 */
        private int mType = MAP_SET_TYPE_PROVINCE;
        /** 城市列表 */
        private ArrayList<City> mCitys = null;
        /** 城市类别名称 */
        private String mName = null;

        /** 构造函数 */
        MapAdminSet() {
            // 初始化
            mCitys = new ArrayList<City>();
        }

        /** 构造函数 */
        MapAdminSet(ProvinceItem pro) {
            // The province name becomes the set name; mType keeps its default,
            // MAP_SET_TYPE_PROVINCE.
            mName = pro.mProvinceName;
            // 初始化
            mCitys = new ArrayList<City>();

            // pro.mCityList must not be null; each CityItem becomes one City, in the same order.
            for (CityItem city : pro.mCityList) {
                City item = new City(city);
                // 将该城市存入list中
                mCitys.add(item);
            }
        }

        /** 获取城市列表 */
        public ArrayList<City> getCitys() {
            // Returns the internal list, not a copy.
            return mCitys;
        }

        /** 获取城市类别名称 */
        public  String getName() {
            return mName;
        }

        /** 城市类别 */
        public int getType() {
            return mType;
        }
    }
}
