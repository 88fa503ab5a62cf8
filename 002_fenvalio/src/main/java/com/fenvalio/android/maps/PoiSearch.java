package com.fenvalio.android.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.fenvalio.engine.PoiSearch.SearchParam;
import com.fenvalio.engine.PoiSearch.SearchRequest;
import com.fenvalio.engine.PoiSearch.SearchResultTag;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs POI, area, statistics and bus-station searches on a worker thread. Each result is reported
 * through the listener on the thread that built this object.
 */
public class PoiSearch {
	// 返回结果类型
	private static final int MESSAGE_GET_POI_RESULT = 1; // POI搜索结果消息

	/**
	 * The values 2 and 7 are the codes written as the strings "2" and "7" into mQuerytype in
	 * search().
	 */
	private static final int SEARCHINVIEW = 2; // 视野内搜索

	private static final int SEARCHONLYPOI = 7;

	private static final int SUGGEST = 4;

	private static final int RESULT_TYPE_BUS = 102;

	private MapView mMapView;

	public static class CityInfo {
		public String mStrName;
		public String mStrCode;
		public String mStrNum; // 该城市的poi数目
	}

	public static class ProvinceInfo extends CityInfo {
		private ArrayList<CityInfo> mCityList = null; // 省份对应的城市列表

		ProvinceInfo() {
			mCityList = new ArrayList<CityInfo>();
		}

		public ArrayList<CityInfo> getCitys() {
			return mCityList;
		}
	}

	/**
	 * This field is static, so setCount on any instance changes the page size for every PoiSearch.
	 */
	private static int mMaxResultCnt = 300; // 一次搜索的结果数目
	private OnGetPoiResultListener mPoiSearchListener = null; // POI搜索的listener
	private SearchThread mCurrentThread = null; // 开启的线程
	private int mError = 0; // 返回的错误码
	protected Context mCon = null; // 使用的Context
	private int mStartNum = 0; // 请求结果的起始坐标
	private int mAllCount = 0; // 请求条件下的结果总数
	private String mRetKeyWord = null; // 返回的关键字
	private SearchResultTag mReslutTag = null; // 返回的数据
	private SearchRequest mPackage = null; // 数据包对象

	class SearchThread extends Thread {
		public boolean mbCancel;
		public SearchParam mParams;

		SearchThread() {
			mbCancel = false;
			mParams = null;
		}

	};

	public PoiSearch(Context context, OnGetPoiResultListener listener,
			MapView mapView) {
		mError = 0;
		mCon = context;
		mPoiSearchListener = listener;
		mPackage = new SearchRequest(mapView);
		mMapView = mapView;
	}

	/**
	 * Built with the no-argument Handler constructor when this object is constructed. The listener
	 * therefore runs on that thread's Looper, and the constructing thread must have one.
	 */
	private Handler mHandle = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_GET_POI_RESULT: {
				// mReslutTag is null when the reply was empty, reported a count of 0, or the
				// station reply was not JSON. In those cases the listener gets null lists.
				if (mReslutTag != null) {
					mPoiSearchListener.OnGetPoiResult(mReslutTag.mResult,
							mReslutTag.mAllCityList, mRetKeyWord, mError);
				} else {
					mPoiSearchListener.OnGetPoiResult(null, null, mRetKeyWord,
							mError);
				}
			}
				break;
			default:
			}
		}
	};

	/**
	 * @Description: 根据地理范围，搜索条件进行搜索
	 * @param searchcondition
	 *            查询条件
	 * @param p1
	 *            查询区域对角点1,p2与p1是与起对角的两个点
	 * @param p2
	 *            查询区域对角点2
	 */
	public void search(String searchcondition, GeoPoint p1, GeoPoint p2) {
		SearchParam param = new SearchParam();
		param.mStrSeachName = searchcondition;
		param.mAdminCode = "";
		if (p1 != null && p2 != null) {
			// The bound is written in degrees in the order p1 longitude, p2 latitude, p2
			// longitude, p1 latitude. For example, a longitude of 116397000 in E6 units becomes
			// 116.397.
			param.mMapbound = String.valueOf(p1.getLongitudeE6() / 1e6) + ",";
			param.mMapbound += String.valueOf(p2.getLatitudeE6() / 1e6) + ",";
			param.mMapbound += String.valueOf(p2.getLongitudeE6() / 1e6) + ",";
			param.mMapbound += String.valueOf(p1.getLatitudeE6() / 1e6);
			// The current zoom level is sent as the scale.
			param.mScale = String.valueOf(mMapView.getZoomLevel());
			param.mQuerytype = "2";
		} else {
			param.mQuerytype = "7";
			// Without both corners, the request object fills in the bound and scale instead.
			mPackage.getBoundAndScale(param);
		}

		startSearchThread(param);

	}

	/**
	 * @Description: 搜索多条件组合搜索
	 * @param gbcode
	 *            国标码
	 * @param searchcondition
	 *            查询条件
	 */
	public void search(String gbcode, String searchcondition) { // 国标码;查询条件
		SearchParam param = new SearchParam();
		param.mQuerytype = "7";
		param.mStrSeachName = searchcondition;
		param.mAdminCode = gbcode;
		mPackage.getBoundAndScale(param);
		startSearchThread(param);
	}

	/**
	 * @Description: 周边搜索
	 * @param keyword
	 *            查询条件
	 * @param point
	 *            圆心坐标
	 * @param distance
	 *            半径距离
	 */
	public void search(String keyword, GeoPoint point, int distance) { // 查询条件;圆心坐标;半径距离
		SearchParam param = new SearchParam();
		param.mStrSeachName = keyword;
		param.mAdminCode = "";
		mPackage.getBoundAndScale(param);
		// Query type 3 is the circle search around mPointLonlat, written as "lon,lat" in degrees,
		// with mDistance as the radius.
		param.mQuerytype = String.valueOf(3);
		param.mDistance = String.valueOf(distance);
		param.mPointLonlat = String.valueOf(point.getLongitudeE6() / 1e6) + ",";
		param.mPointLonlat += String.valueOf(point.getLatitudeE6() / 1e6);
		startSearchThread(param);
	}
	/**
	 * Only mUuid is set. A non-empty uuid makes unPackage choose the station parser.
	 */
	public void search(String uuid) { // 按站点uuid查询
		SearchParam param = new SearchParam();
		param.mUuid = uuid;
		startSearchThread(param);
	}

	/**
	 * 省份列表的返回值
	 */
	public ArrayList<ProvinceInfo> getCityList() {
		// Null before the first result arrives and after a cancelled search.
		if (mReslutTag == null) {
			return null;
		}
		return mReslutTag.mAllCityList;
	}

	/**
	 * 取消搜索
	 */
	public void cancelSearch() {
		// The flag is only read after the request returns. A cancelled thread still finishes its
		// network call but posts nothing.
		if (mCurrentThread != null) {
			mCurrentThread.mbCancel = true;
		}
		mCurrentThread = null;
	}

	/**
	 * 获取数据
	 * 
	 * @param params
	 * @return
	 */
	private boolean startSearchThread(final SearchParam params) {
		// Cleared here because only a statistics reply sets it again.
		mRetKeyWord = null;
		mCurrentThread = new SearchThread() {
			@Override
			public void run() {
				mParams = new SearchParam();
				mParams = params;
				mbCancel = false;
				try {
					// The start index and count are read when the thread runs, not when search()
					// was called.
					mParams.mStartNum = mStartNum;
					mParams.mCount = mMaxResultCnt;
					String strBuf = mPackage.searchRequest(mParams, 1);
					SearchResultTag tag = unPackage(params, strBuf);
					mReslutTag = tag;
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// A cancelled search drops its result and skips the message, so the listener is
				// never called for it.
				if (mbCancel) {
					mReslutTag = null;
					mError = 0;
					return;
				}
				Message msg = mHandle.obtainMessage();
				msg.what = MESSAGE_GET_POI_RESULT;
				mHandle.sendMessage(msg);
			}
		};
		mCurrentThread.start();
		return true;
	}

	/**
	 * @Description: 返回的json解包
	 * @param 搜索条件
	 * @param 返回的数据
	 * @return
	 */
	private SearchResultTag unPackage(final SearchParam condition,
			final String strBuf) {
		SearchResultTag result = new SearchResultTag();
		// A non-empty uuid means a bus-station lookup, whose reply has a different layout.
		if (condition.mUuid != null && !condition.mUuid.equals("")){
			result = unPackageStationByUUid(strBuf);
		} else {
			result = unPackageJson(strBuf);
		}
		return result;
	}

	/**
	 * @Description: Json解析
	 */
	private SearchResultTag unPackageJson(String strSearch) {
		JSONObject jAllInfo = null;

		// A literal "null" body is treated like an empty one.
		if (strSearch == null || strSearch.equals("null")
				|| strSearch.equals("")) {
			return null;
		}

		// 分类
		int type = 0;
		String resulttype = null;
		try {
			jAllInfo = new JSONObject(strSearch);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			// 获取信息总数
			String count = jAllInfo.getString("count");
			// This value becomes the result of getAllCount().
			mAllCount = Integer.parseInt(count);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Zero results returns null, so the listener receives null lists.
		if (mAllCount == 0) { // 结果总数为0，则返回
			return null;
		}
		try {
			// 获取分类
			resulttype = jAllInfo.getString("resultType");
			// resultType 1 is a POI list, 2 is a per-region statistics tree, and 3 is a single
			// administrative area. The value -51 matches no case and yields an empty tag.
			type = Integer.parseInt(resulttype);
		} catch (JSONException e) {
			type = -51;
			e.printStackTrace();
		}

		SearchResultTag tag = new SearchResultTag();
		switch (type) {
		case 1: {
			// Prompts are added only on the first page, and they sit before the POIs in the same
			// list.
			if(mStartNum == 0){ // 翻页检查是否是第一页，如果是则解析提示信息
				unPackagePrompt(jAllInfo, tag.mResult);
			}
			unPackagePoi(jAllInfo, tag.mResult);
			break;
		}
		case 2: {
			ArrayList<ProvinceInfo> proList = unPackageStas(jAllInfo);
			if (proList != null) {
				for (int i = 0; i < proList.size(); i++) {
					// The entry with this code is replaced by copies of its child entries. The
					// loop stops there, so entries after it are not added.
					if (proList.get(i).mStrCode.equals("156000000")) {
						for (int j = 0; j < proList.get(i).mCityList.size(); j++) {
							ProvinceInfo province = new ProvinceInfo();
							// The cast holds because unPackageCity always adds ProvinceInfo
							// objects.
							ProvinceInfo city = (ProvinceInfo) proList.get(i).mCityList.get(j);
							province.mStrCode = city.mStrCode;
							province.mStrName = city.mStrName;
							province.mStrNum = city.mStrNum;
							province.mCityList.addAll(city.mCityList);
							tag.mAllCityList.add(province);
						}
						break;
					} else {
						tag.mAllCityList.add(proList.get(i));
					}
				}
			}
			break;
		}
		case 3: {
			unPackageArea(jAllInfo, tag.mResult);
			break;
		}
		default:
		}
		return tag;
	}
	
	// 解析提示信息,只有在第一页的时候才解析这个信息
	/**
	 * @category 提示信息的解析出来，解析到结果列表第一个，以后必须从结果列表第二个作为poi解析
	 * @param 返回的json解析来的数据
	 * @param 返回的数据
	 */
	private void unPackagePrompt(JSONObject jAllInfo, ArrayList<PoiInfo> list) {
		PoiInfo prompt = new PoiInfo();
		String type = null;
		JSONArray promptcity = null;
		
		try {
			promptcity = jAllInfo.getJSONArray("prompt");
		} catch (JSONException e1) { 
			return;
		}
		
		for (int i = 0; i < promptcity.length(); i++) {
			JSONObject city = null;
			try {
				city = promptcity.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				type = city.getString("type");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Parsing stops at the first prompt whose type is not "1".
			if(!type.equals("1")){
				return;
			}
			JSONArray admin = null;
			try {
				admin = city.getJSONArray("admins");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			for (int j = 0; j < admin.length(); j++) {
				JSONObject objcity = null;
				try {
					objcity = admin.getJSONObject(j);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					prompt.mStrName = objcity.getString("name");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					prompt.mStrCode = objcity.getString("adminCode");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				list.add(prompt);
			}
		}
	}
	
	// 解析行政区信息
	private void unPackageArea(JSONObject jAllInfo, ArrayList<PoiInfo> list) {
		JSONObject jObj = null;
		try {
			jObj = jAllInfo.getJSONObject("area");
		} catch (JSONException e1) {
			e1.printStackTrace();
			return;
		}
		PoiInfo info = new PoiInfo();
		try {
			String level = jObj.getString("level");
			info.mLevel = Integer.parseInt(level);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		try {
			String lonlat = jObj.getString("lonlat");
			// Area coordinates are comma-separated as "lon,lat". GeoPoint is given latitude first,
			// so "116.397,39.908" becomes GeoPoint(39908000, 116397000), with the cast truncating
			// toward zero.
			int index = lonlat.indexOf(",");
			if (index != -1) {
				double dx = Double.parseDouble(lonlat.substring(0, index));
				double dy = Double.parseDouble(lonlat.substring(index + 1));
				info.mPoint = new GeoPoint((int) (dy * 1E6), (int) (dx * 1E6));
				info.mDx = dx;
				info.mDy = dy;
			}
		} catch (Exception e) {
			info.mDx = 0.0;
			info.mDy = 0.0;
			e.printStackTrace();
		}
		try {
			info.mStrName = jObj.getString("name");
		} catch (JSONException e) {
			info.mStrName = "";
			e.printStackTrace();
		}
		info.mStrAdd = "";
		info.mStrTel = "";
		list.add(info);
	}

	/**
	 * @Description: 当请求结果为poi信息时的解析
	 * @param jAllInfo
	 * @param list
	 */
	private void unPackagePoi(JSONObject jAllInfo, ArrayList<PoiInfo> list) {
		JSONObject jObj = null;
		JSONArray jArr = null;

		String lonlat_json = null;
		String tel_json = null;
		String address_json = null;
		String name_json = null;
		String distance_json = null;
		String poitype_json = null;

		try {
			jArr = jAllInfo.getJSONArray("pois");
		} catch (JSONException e2) {
			return;
		}
		int length = jArr.length();
		for (int i = 0; i < length; i++) {
			try {
				jObj = jArr.getJSONObject(i);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			PoiInfo info = new PoiInfo();
			// 获取坐标
			try {
				lonlat_json = jObj.getString("lonlat");
				// POI coordinates are separated by a space, not by a comma as in area and station
				// replies.
				int index = lonlat_json.indexOf(" ");
				if (index != -1) {
					double dx = Double.parseDouble(lonlat_json
							.substring(0, index));
					double dy = Double.parseDouble(lonlat_json
							.substring(index + 1));
					info.mPoint = new GeoPoint((int) (dy * 1E6),
							(int) (dx * 1E6));
					info.mDx = dx;
					info.mDy = dy;
				}
			} catch (JSONException e) {
				info.mDx = 0.0;
				info.mDy = 0.0;
				e.printStackTrace();
			}
			// 获取地址
			try {
				address_json = jObj.getString("address");
				info.mStrAdd = address_json;
			} catch (JSONException e) {
				info.mStrAdd = "";
				e.printStackTrace();
			}
			// 获取名称
			try {
				name_json = jObj.getString("name");
				info.mStrName = name_json;
			} catch (JSONException e) {
				info.mStrName = "";
				e.printStackTrace();
			}
			// 电话号码
			try {
				tel_json = jObj.getString("phone");
				info.mStrTel = tel_json;
			} catch (JSONException e) {
				info.mStrTel = "";
				e.printStackTrace();
			}
			// 距离
			try {
				distance_json = jObj.getString("distance");
			} catch (JSONException e1) {
				distance_json = null;
				e1.printStackTrace();
			}
			// A missing or empty distance leaves mDistance at its default.
			if (distance_json != null && !distance_json.equals("")) {
				info.mDistance = Integer.parseInt(distance_json);
			}
			// 获取poi分类
			try {
				poitype_json = jObj.getString("poiType");
				info.mPoiType = Integer.parseInt(poitype_json);
			} catch (NumberFormatException e) {
				info.mPoiType = -1;
				e.printStackTrace();
			} catch (JSONException e) {
				info.mPoiType = -1;
				e.printStackTrace();
			}
			// Bus stations also carry their list of lines.
			if (info.mPoiType == RESULT_TYPE_BUS) {
				unPackageStations(info, jObj);
			}
			list.add(info);
		}
	}
	/**
	 * Copies stationUuid and each lineName and uuid pair into the POI's bus line list.
	 */
	private void unPackageStations(PoiInfo info, JSONObject jObj) {
		String uuid = null;
		String lineName = null;
		JSONArray stationData = null;
		
		try {
			uuid = jObj.getString("stationUuid");
			info.mStationUuid = uuid;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			stationData = jObj.getJSONArray("stationData");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		int length = stationData.length();
		for (int i = 0; i < length; i++) {
			JSONObject station = null;
			try {
				station = stationData.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			TBusLineInfo lineInfo = new TBusLineInfo();
			try {
				lineName = station.getString("lineName"); // 线路名称
				lineInfo.setName(lineName);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			try {
				uuid = station.getString("uuid"); // 线路uuid
				lineInfo.setId(uuid);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			info.mBusLine.add(lineInfo);
		}
	}

	/**
	 * @Description: 统计信息cityList解析
	 * @param JSONObject jAllInfo
	 * @return ArrayList<ProvinceInfo> proList
	 */
	private ArrayList<ProvinceInfo> unPackageStas(JSONObject jAllInfo) {

		JSONObject jArr = null;
		JSONArray citys = null;

		try {
			jArr = jAllInfo.getJSONObject("statistics");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		try {
			citys = jArr.getJSONArray("priorityCitys");
		} catch (JSONException e1) {
			e1.printStackTrace();
			citys = null;
		}
		ArrayList<ProvinceInfo> proList = new ArrayList<ProvinceInfo>();
		// Priority cities come first as one combined entry, followed by the full admin tree.
		ArrayList<ProvinceInfo> tmpList = unPackageProvince(1, citys);
		if (tmpList != null) {
			proList.addAll(tmpList);
		}

		try {
			citys = jArr.getJSONArray("allAdmins");
		} catch (JSONException e1) {
			e1.printStackTrace();
			citys = null;
		}
		tmpList = unPackageProvince(0, citys);
		if (tmpList != null) {
			proList.addAll(tmpList);
		}

		try {
			// Sets the keyword that the handler later passes to the listener.
			String keyword = jArr.getString("keyword"); // 关键字
			mRetKeyWord = keyword;
		} catch (JSONException e) {
			e.printStackTrace();
			mRetKeyWord = null;
		}
		return proList;
	}

	/**
	 * @Description: 统计信息省份及包含的城市列表信息解析
	 * @param JSONArray provinces
	 * @return ArrayList<ProvinceInfo> proList
	 */
	private ArrayList<ProvinceInfo> unPackageProvince(int flag,
			JSONArray provinces) {
		if (provinces == null) {
			return null;
		}
		ArrayList<ProvinceInfo> proList = new ArrayList<ProvinceInfo>();

		// Priority cities are wrapped in one entry named "城市列表" with code "-1". Its mStrNum is the
		// number of cities, not a POI count.
		if (flag == 1) { // priority city
			ProvinceInfo info = new ProvinceInfo();
			info.mStrName = "城市列表";
			info.mStrCode = "-1";
			info.mStrNum = String.valueOf(provinces.length());
			unPackageCity(provinces, info);
			proList.add(info);
			return proList;
		}
		for (int j = 0; j < provinces.length(); j++) {
			JSONObject province = null;
			try {
				province = provinces.getJSONObject(j);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ProvinceInfo info = new ProvinceInfo();
			try {
				info.mStrName = province.getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				info.mStrCode = province.getString("adminCode");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				info.mStrNum = province.getString("count");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			JSONArray citys = null;
			try {
				citys = province.getJSONArray("childAdmins");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			unPackageCity(citys, info);
			proList.add(info);
		}
		return proList;
	}

	/**
	 * @Description: 统计信息城市信息解析
	 * @param JSONArray country
	 * @param ProvinceInfo proviceInfo
	 * @return ProvinceInfo proviceInfo
	 */
	private ProvinceInfo unPackageCity(JSONArray country,
			ProvinceInfo proviceInfo) {
		// Returns the same ProvinceInfo it fills, or null for a null array. Nested childAdmins
		// recurse into each city's own list.
		if (country == null) {
			return null;
		}

		for (int j = 0; j < country.length(); j++) {
			JSONObject province = null;
			try {
				province = country.getJSONObject(j);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ProvinceInfo city = new ProvinceInfo();

			try {
				city.mStrName = province.getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				city.mStrCode = province.getString("adminCode");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				city.mStrNum = province.getString("count");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			JSONArray childAdmins = null;
			try {
				childAdmins = province.getJSONArray("childAdmins");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (childAdmins != null) {
				unPackageCity(childAdmins, city);
			}
			proviceInfo.mCityList.add(city);
		}
		return proviceInfo;
	}
	/**
	 * Station replies also give coordinates as comma-separated "lon,lat", and list their lines
	 * under "linedata".
	 */
	private SearchResultTag unPackageStationByUUid(String strSearch) { // 按站点uuid查询结果解析
		SearchResultTag tag = new SearchResultTag();
		JSONObject jAllInfo = null;
		JSONArray jArr = null;
		
		try {
			jAllInfo = new JSONObject(strSearch);
		} catch (JSONException e1) {
			e1.printStackTrace();
			return null;
		}

		PoiInfo poiInfo = new PoiInfo();
		String lonlat = null;
		String name = null;
		
		try {
			lonlat = jAllInfo.getString("lonlat"); // 站点经纬度
		} catch (JSONException e) {
			e.printStackTrace();
		}
		int index = lonlat.indexOf(",");
		if (index != -1) {
			double dx = Double.parseDouble(lonlat.substring(0, index));
			double dy = Double.parseDouble(lonlat.substring(index + 1));
			poiInfo.mPoint = new GeoPoint((int) (dy * 1E6),
					(int) (dx * 1E6));
			poiInfo.mDx = dx;
			poiInfo.mDy = dy;
		}
		try {
			name = jAllInfo.getString("name"); // 站点名称
			poiInfo.mStrName = name;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			jArr = jAllInfo.getJSONArray("linedata");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		for (int i = 0; i < jArr.length(); i++) {
			TBusLineInfo info = new TBusLineInfo();
			String lineName = null;
			JSONObject line = null;
			try {
				line = jArr.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				lineName = line.getString("name"); // 线路名称
				info.setName(lineName);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			try {
				String uuid = line.getString("uuid"); // 线路uuid
				info.setId(uuid);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The type is set inside the loop, so the result is marked as a bus station only when
			// at least one line exists.
			poiInfo.mPoiType = RESULT_TYPE_BUS;
			poiInfo.mBusLine.add(info);
		}
		tag.mResult.add(poiInfo);
		return tag;
	}

	/**
	 * 设置每页的结果返回数目
	 * 
	 * @param count
	 *            每页返回数目
	 */
	public void setCount(int count) {
		// Affects all instances, since the field is static. It takes effect when the next search
		// thread runs.
		mMaxResultCnt = count;
	}

	/**
	 * 设置请求结果的起始坐标
	 * 
	 * @param num
	 *            请求结果的起始坐标，多页搜索时有用
	 */
	public void setStartNum(int num) {
		// Used as the result offset of the next request. A value of 0 also turns on prompt
		// parsing.
		mStartNum = num;
	}

	/**
	 * 获得当下请求的搜索条件，返回结果总数
	 * 
	 * @return
	 */
	public int getAllCount() {
		// Updated on the worker thread from the last reply that carried a count.
		return mAllCount;
	}
}
