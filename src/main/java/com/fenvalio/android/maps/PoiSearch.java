/*
 * Runs place searches on a background thread per request, parses the JSON reply into a list of
 * places or a tree of provinces and cities, and hands the result to the listener on the handler's
 * thread. Each public search overload fills a QueryParams and calls startSearch. startSearch
 * chains each new thread to the one started before it. A thread first joins its predecessor, so
 * only one thread at a time writes the shared searchResult, resultType and keyword. It then posts
 * message 1 carrying itself, and the handler reports only if that thread is still the current
 * search. Paging comes from setCount and setStartNum, which must be called before the search that
 * should use them.
 */
package com.fenvalio.android.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.fenvalio.android.tile.QueryParams;
import com.fenvalio.android.tile.SearchClient;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PoiSearch {
	/** Receives one search's places, statistics tree, keyword and result type (1 places, 2 statistics, 3 area). */
	public interface OnGetPoiResultListener {
		void OnGetPoiResult(ArrayList<PoiInfo> pois, ArrayList<ProvinceInfo> provinces, String keyword, int resultType);
	}

	private static final int RESULT_TYPE_POI = 1;// 普通点
	private static final int RESULT_TYPE_STATISTICS = 2;// 统计
	private static final int SEARCH_TYPE_RESERVED = 4;// 预留字段查询
	/**
	 * Sent as queryType for administrative-region searches; the bounding-box and nearby overloads
	 * send 2 and 3 directly.
	 */
	private static final int SEARCH_TYPE_ADMIN = 7;// 行政区及当前范围查询

	/**
	 * A poiType with this value makes parsePois read the station's lines; parseSingleResult also
	 * marks a point this way when it has line data.
	 */
	private static final int POI_TYPE_BUS_STATION = 102;// 公交属性
	private MapView mapView = null;
	/**
	 * Page size sent with every search; it is static, so setCount on one instance changes it for
	 * all instances.
	 */
	static int count = 300;
	/** result observer */
	private OnGetPoiResultListener listener = null;
	/** inner search thread */
	private SearchThread searchThread = null;
	/** the last search started, even if cancelled since */
	private SearchThread lastThread = null;

	/** 当前结果返回的类型 */
	int resultType = 0;
	
	/** context */
	protected Context context = null;
	
	/** 请求number */
	int startNum = 0;
	
	/** 搜索全部结果数量 */
	private int allCount = 0;

	/** 关键字结果 */
	private String keyword = null;
	
	/**
	 * @Description: 搜索结果
	 */
	class SearchResult {
		/**
		 * Filled for place and area results, and left empty for statistics results.
		 */
		ArrayList<PoiInfo> pois = new ArrayList<PoiInfo>();
		/**
		 * Filled only for statistics results, as a tree of ProvinceInfo nodes.
		 */
		ArrayList<ProvinceInfo> provinces = new ArrayList<ProvinceInfo>();
	}
	/** 结果数据 */
	SearchResult searchResult = null;

	/**
	 * @Description: 将搜索结果回调给监听对象
	 */
	Handler handler = new Handler() {

		// Runs on the thread whose looper the handler was bound to when the no-argument Handler
		// constructor ran, and reads the fields the search thread wrote before posting.
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1:
				// A search replaced by a later one or cancelled is not reported.
				if (msg.obj != searchThread) {
					break;
				}
				// searchResult is null when the request or parsing threw, the reply was empty or
				// unparsable, or the total count was 0; the listener then gets null lists.
				if (searchResult != null) {
					listener.OnGetPoiResult(searchResult.pois,
							searchResult.provinces, keyword, resultType);
				} else {
					listener.OnGetPoiResult(null, null, keyword, resultType);
				}
				break;
			default:
				break;
			}
		}
	};

	/** 异步搜索引擎 */
	SearchClient searchClient = null;

	/**
	 * One node of the statistics tree: name, admin code and result count, kept as the strings the
	 * reply gave.
	 */
	public static class CityInfo {
		public String mStrName;

		public String mStrCode;

		public String mStrNum;

	}

	/**
	 * Node that has children; every child built by parseChildAdmins is itself a ProvinceInfo,
	 * which the cast in parseJson's expansion step relies on.
	 */
	public static class ProvinceInfo extends CityInfo {
		private ArrayList<CityInfo> cities = null;

		ProvinceInfo() {
			cities = new ArrayList<CityInfo>();
		}

		/**
		 * Returns the live child list, so changes made by the caller show up in the stored result.
		 */
		public ArrayList<CityInfo> getCitys() {
			return cities;
		}
	}

	/**
	 * 构造poi搜索实例
	 * 
	 * @param context
	 *            上下文对象
	 * @param listener
	 *            poi搜索监听对象
	 * @param mapView
	 *            mapView
	 */

	public PoiSearch(Context context, OnGetPoiResultListener listener,
			MapView mapView) {
		this.context = context;
		this.listener = listener;
		// The same map view goes to the search client and is kept here for reading the zoom level
		// in the bounding-box search.
		searchClient = new SearchClient(mapView);
		this.mapView = mapView;

	}
	
	/**
	 * 关键字检索结果详情接口
	 * 
	 * @param keywords
	 *            检索关键字
	 * @param start
	 *            矩形区域的开始地理坐标
	 * @param end
	 *            矩形区域的结束地理坐标
	 */
	public void search(String keywords, GeoPoint start, GeoPoint end) {
		QueryParams param = new QueryParams();
		param.keyword = keywords;
		param.adminCode = "";
		if (start != null && end != null) {
			// mapBound is four numbers: start longitude, end latitude, end longitude, start
			// latitude, each an E6 value divided by a million. For example, start (lat 39915000,
			// lon 116300000) and end (lat 40000000, lon 116500000) give "116.3,40.0,116.5,39.915".
			param.mapBound = String.valueOf(start.getLongitudeE6() / 1000000.0)
					+ ",";
			param.mapBound += String.valueOf(end.getLatitudeE6() / 1000000.0)
					+ ",";
			param.mapBound += String.valueOf(end.getLongitudeE6() / 1000000.0)
					+ ",";
			param.mapBound += String.valueOf(start.getLatitudeE6() / 1000000.0);
			// 当前搜索范围参数
			param.level = String.valueOf(mapView.getZoomLevel());
			// 设置检索类型为当前搜索范围
			param.queryType = String.valueOf(2);
		} else {
			// 设置行政区检索
			param.queryType = String.valueOf(SEARCH_TYPE_ADMIN);
			// 填充显示范围参数
			searchClient.fillMapBound(param);
		}

		// Without both corners this becomes a region search over the bounds filled by the client.
		startSearch(param);
	}

	/**
	 * 范围内关键字检索结果详情接口
	 * 
	 * @param regions
	 *            行政区划
	 * @param keywords
	 *            检索关键字
	 */
	public void search(String regions, String keywords) {
		QueryParams param = new QueryParams();
		// 设置行政区检索
		param.queryType = String.valueOf(SEARCH_TYPE_ADMIN);
		param.keyword = keywords;
		// The region code travels as adminCode, and the visible bounds are filled as well.
		param.adminCode = regions;

		searchClient.fillMapBound(param);

		startSearch(param);
	}

	/**
	 * 周边搜寻结果接口搜寻
	 * 
	 * @param keywords
	 *            检索关键字
	 * @param center
	 *            周边搜寻中心点
	 * @param distance
	 *            周边搜寻范围
	 */
	public void search(String keywords, GeoPoint center, int distance) {
		QueryParams param = new QueryParams();
		param.keyword = keywords;
		param.adminCode = "";
		searchClient.fillMapBound(param);
		// 周边搜索
		param.queryType = String.valueOf(3);
		// radius is sent exactly as the int given, as a string.
		param.radius = String.valueOf(distance);
		// pointLonlat is "lon,lat"; center (lat 39915000, lon 116404000) gives "116.404,39.915".
		// center must not be null.
		param.pointLonlat = String.valueOf(center.getLongitudeE6() / 1000000.0) + ",";
		param.pointLonlat += String.valueOf(center.getLatitudeE6() / 1000000.0);

		startSearch(param);
	}

	/**
	 * 预留字段检索结果详情接口
	 * 
	 * @param key
	 *            预留字段查询key
	 */
	public void search(String key) {
		QueryParams param = new QueryParams();
		// Only the key is set; its presence later makes parseResult use the single-point parser.
		param.uuid = key;
		startSearch(param);
	}

	/**
	 * 获取城市列表
	 * 
	 * @return 返回城市列表;没有城市列表时，返回null;
	 */
	public ArrayList<ProvinceInfo> getCityList() {
		// Returns the tree from the latest result, an empty list for place or area results, and
		// null when there is none.
		if (searchResult == null) {
			return null;
		}
		return searchResult.provinces;
	}

	/**
	 * 搜索取消接口
	 */
	public void cancelSearch() {
		// The flag makes the running thread drop its result and post nothing. Clearing
		// searchThread also makes the handler ignore a message that thread already posted.
		if (searchThread != null) {
			searchThread.cancelled = true;
		}
		searchThread = null;
	}

	/**
	 * 初始化线程，开始搜索
	 */
	private boolean startSearch(QueryParams param) {
		// Cleared at once, because only a statistics reply sets it again.
		keyword = null;
		searchThread = new SearchThread() {
			@Override
			public void run() {
				// The thread uses the param passed to startSearch, and the paging values are read
				// when the thread runs, not when the search is requested.
				params = new QueryParams();
				params = param;
				cancelled = false;
				try {
					// start and count carry the paging window, e.g. startNum 300 with count 300
					// asks for results 300–599.
					params.start = startNum;
					params.count = count;
					// The search started before this one ends first, so the two never write the
					// shared result, type and keyword at once.
					if (previous != null) {
						previous.join();
						previous = null;
					}
					// A search that fails reports no result, not the one before it.
					PoiSearch.this.searchResult = null;
					resultType = 0;
					keyword = null;
					// The raw reply body goes straight to parseResult.
					String result = searchClient.postSearch(param, 1);
					// parseResult may return null. Along the way it also sets resultType, allCount
					// and, for statistics replies, keyword.
					PoiSearch.this.searchResult = parseResult(param, result);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// The next search joins this thread before it writes anything, so clearing the
				// shared result here cannot wipe a later search's result.
				if (cancelled) {
					searchResult = null;
					resultType = 0;
					return;
				}
				// Posted even when the request or parsing threw, so the listener always hears back
				// unless the search was cancelled.
				// The handler reports it only while no later search has been started.
				Message msg = handler.obtainMessage();
				msg.what = 1;
				msg.obj = this;
				handler.sendMessage(msg);
			}
		};
		// Chained to lastThread, not searchThread, so a search that was cancelled but is still in
		// flight is still waited for.
		searchThread.previous = lastThread;
		lastThread = searchThread;
		searchThread.start();
		return true;
	}

	/**
	 * @Description: parseResult:解析搜索结果数据
	 */
	private SearchResult parseResult(QueryParams param, String json) {
		SearchResult searchResult = new SearchResult();

		// A non-empty uuid marks a key search, whose reply is a single object rather than a result
		// list.
		if ((param.uuid != null) && (!param.uuid.equals(""))) {
			searchResult = parseSingleResult(json);
		} else { 
			searchResult = parseJson(json);
		}
		return searchResult;
	}

	/**
	 * @Description: parseJson:普通点查询结果解析
	 */
	private SearchResult parseJson(String jsonStr) {

		// Empty replies, or replies that are the literal text null, give no result.
		if (jsonStr == null || jsonStr.equals("null") || jsonStr.equals("")) {
			return null;
		}
		JSONObject root = null;
		try {
			root = new JSONObject(jsonStr);
		} catch (JSONException e) {
			e.printStackTrace();
			// A body that is not JSON, such as an error page, gives no result.
			return null;
		}
		// 获取检索结果结果总数
		try {
			// If count is missing or not a number, allCount keeps its earlier value.
			allCount = Integer.parseInt(root.getString("count"));
		} catch (NumberFormatException e1) {
			e1.printStackTrace();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// A zero total gives a null result, which reaches the listener as null lists.
		if (allCount == 0) {
			return null;
		}

		// 判断结果类型 1为点 2为统计 3为区域
		try {
			resultType = Integer.parseInt(root.getString("resultType"));
		} catch (JSONException e) {
			// -51 matches no case below, so an empty SearchResult is returned.
			resultType = -51;
			e.printStackTrace();
		}

		// 新建searchResult
		SearchResult searchResult = new SearchResult();

		switch (resultType) {

		case RESULT_TYPE_POI:// 普通点
			// 解析区域提示信息
			if (startNum == 0) {
				parsePrompt(root, searchResult.pois);
			}
			// 解析点信息
			parsePois(root, searchResult.pois);
			break;

		case RESULT_TYPE_STATISTICS:// 统计
			ArrayList<ProvinceInfo> provinces = parseStatistics(root);
			if (provinces != null) {
				// 若有中国，则以其下级行政区代替。
				for (int i = 0; i < provinces.size(); i++) {
					// An entry with this code is replaced by its children, each copied as a
					// top-level entry with its own children. The loop then stops, so later entries
					// are dropped. For example, [priority group, 156000000 with 34 children, X]
					// gives the priority group plus 34 entries, and X is dropped.
					if (provinces.get(i).mStrCode.equals("156000000")) {
						for (int j = 0; j < provinces.get(i).cities.size(); j++) {
							ProvinceInfo tempCity = (ProvinceInfo) provinces.get(i).cities
									.get(j);
							ProvinceInfo tempProvince = new ProvinceInfo();
							tempProvince.mStrCode = tempCity.mStrCode;
							tempProvince.mStrName = tempCity.mStrName;
							tempProvince.mStrNum = tempCity.mStrNum;
							tempProvince.cities.addAll(tempCity.cities);
							searchResult.provinces.add(tempProvince);
						}
						break;
					} else {
						searchResult.provinces.add(provinces.get(i));
						continue;
					}
				}
			}
			break;

		case 3:
			// 解析行政点数据
			parseArea(root, searchResult.pois);
			break;

		default:
			break;
		}

		return searchResult;
	}

	/**
	 * @Description: parsePrompt：解析区域关联信息
	 * @param root
	 * @param results
	 */
	private void parsePrompt(JSONObject root, ArrayList<PoiInfo> results) {
		JSONArray promptJson;
		JSONObject content = null;

		PoiInfo singlePoi = null;
		String type = null;
		JSONArray adminsJson = null;
		JSONObject admins = null;
		try {
			// A reply without a prompt array adds nothing.
			promptJson = root.getJSONArray("prompt");
		} catch (JSONException e) {
			return;
		}

		for (int i = 0; i < promptJson.length(); i++) {
			content = null;
			try {
				content = promptJson.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// 区域类型 1为行政区关联，其他未知
			type = null;
			try {
				type = content.getString("type");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The first entry whose type is not "1" ends parsing, so later entries are skipped
			// even if they have type "1".
			if (!type.equals("1")) {
				return;
			}
			adminsJson = null;
			try {
				adminsJson = content.getJSONArray("admins");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			for (int j = 0; j < adminsJson.length(); j++) {
				singlePoi = new PoiInfo();
				admins = null;
				try {
					admins = adminsJson.getJSONObject(j);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				try {
					singlePoi.mStrName = admins.getString("name");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				try {
					singlePoi.mStrCode = admins.getString("adminCode");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				results.add(singlePoi);
			}
		}
	}

	/**
	 * @Description: parseArea：解析区域查询结果
	 * @param root
	 * @param results
	 */
	private void parseArea(JSONObject root, ArrayList<PoiInfo> results) {

		JSONObject content = null;
		try {
			// A reply without an area object adds nothing.
			content = root.getJSONObject("area");
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		PoiInfo singlePoi = new PoiInfo();

		try {
			singlePoi.mLevel = Integer.parseInt(content.getString("level"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String str = null;
		try {
			// Here lonlat is "lon,lat", split at the comma, and the second number is passed to
			// GeoPoint first. For example, "116.5,40.25" gives GeoPoint(40250000, 116500000), with
			// mDx 116.5 and mDy 40.25.
			str = content.getString("lonlat");
			int index = str.indexOf(",");
			if (index != -1) {
				double dx = Double.parseDouble(str.substring(0, index));
				double dy = Double.parseDouble(str.substring(index + 1));
				singlePoi.mPoint = new GeoPoint((int) (dy * 1e6),
						(int) (dx * 1e6));
				singlePoi.mDx = dx;
				singlePoi.mDy = dy;
			}
		} catch (Exception e) {
			singlePoi.mDx = 0.0;
			singlePoi.mDy = 0.0;
			e.printStackTrace();
		}

		try {
			singlePoi.mStrName = content.getString("name");
		} catch (JSONException e) {
			singlePoi.mStrName = "";
			e.printStackTrace();
		}
		// Area points carry no address or phone, so both are set empty rather than left null.
		singlePoi.mStrAdd = "";
		singlePoi.mStrTel = "";
		results.add(singlePoi);
	}

	/**
	 * @Description: parsePois：解析poi点查询结果
	 * @param root
	 * @param results
	 */
	private void parsePois(JSONObject root, ArrayList<PoiInfo> results) {
		String str = null;
		JSONObject content = null;
		JSONArray poisjson;
		try {
			// A reply without a pois array adds no places.
			poisjson = root.getJSONArray("pois");
		} catch (JSONException e) {
			return;
		}

		int length = poisjson.length();
		for (int i = 0; i < length; i++) {
			try {
				content = poisjson.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			PoiInfo singlePoi = new PoiInfo();

			try {
				str = content.getString("lonlat");
				// Place coordinates are split at a space, unlike area and single-point replies,
				// which use a comma.
				int index = str.indexOf(" ");
				if (index != -1) {
					double dx = Double.parseDouble(str.substring(0, index));
					double dy = Double.parseDouble(str.substring(index + 1));
					singlePoi.mPoint = new GeoPoint((int) (dy * 1e6),
							(int) (dx * 1e6));
					singlePoi.mDx = dx;
					singlePoi.mDy = dy;
				}
			} catch (JSONException e) {
				singlePoi.mDx = 0.0;
				singlePoi.mDy = 0.0;
				e.printStackTrace();
			}

			try {
				singlePoi.mStrAdd = content.getString("address");
			} catch (JSONException e) {
				singlePoi.mStrAdd = "";
				e.printStackTrace();
			}
			try {
				singlePoi.mStrName = content.getString("name");
			} catch (JSONException e1) {
				singlePoi.mStrName = "";
				e1.printStackTrace();
			}
			try {
				singlePoi.mStrTel = content.getString("phone");
			} catch (JSONException e1) {
				singlePoi.mStrTel = "";
				e1.printStackTrace();
			}
			str = null;
			try {
				str = content.getString("distance");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// A missing or empty distance leaves mDistance at its default.
			if (str != null && !str.equals("")) {
				singlePoi.mDistance = Integer.parseInt(str);
			}

			// 获取poi类型
			try {
				singlePoi.mPoiType = Integer.parseInt(content
						.getString("poiType"));
			} catch (NumberFormatException e) {
				// -1 marks a missing or non-numeric type, so no station data is read.
				singlePoi.mPoiType = -1;
				e.printStackTrace();
			} catch (JSONException e) {
				singlePoi.mPoiType = -1;
				e.printStackTrace();
			}

			if (singlePoi.mPoiType == POI_TYPE_BUS_STATION) {
				// 解析站点信息
				parseStations(singlePoi, content);
			}

			results.add(singlePoi);
		}

	}

	/**
	 * @Description: parseStations:解析站点属性
	 * @param singlePoi
	 * @param content
	 */
	private void parseStations(PoiInfo singlePoi, JSONObject content) {
		String str = null;
		JSONArray busLineInfo = null;
		JSONObject line = null;
		TBusLineInfo stationLine = null;

		try {
			// The station's own uuid is stored separately from the uuids of its lines.
			str = content.getString("stationUuid");
			singlePoi.mStationUuid = str;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			busLineInfo = content.getJSONArray("stationData");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Each entry of stationData becomes one line, holding a name and an id, in reply order.
		int length = busLineInfo.length();
		for (int i = 0; i < length; ++i) {
			line = null;
			try {
				line = busLineInfo.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			stationLine = new TBusLineInfo();

			try {
				stationLine.setName(line.getString("lineName"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				stationLine.setId(line.getString("uuid"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			singlePoi.mBusLine.add(stationLine);
		}
	}

	/**
	 * @Description: parseStatistics：统计查询结果解析
	 * @param root
	 */
	private ArrayList<ProvinceInfo> parseStatistics(JSONObject root) {

		JSONObject statistics = null;
		try {
			statistics = root.getJSONObject("statistics");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONArray priorityCitysJson = null;
		try {
			priorityCitysJson = statistics.getJSONArray("priorityCitys");
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		// The priority group comes first in the list, then the full region tree.
		ArrayList<ProvinceInfo> provinces = new ArrayList<ProvinceInfo>();
		ArrayList<ProvinceInfo> priorityCity = buildProvinces(1,
				priorityCitysJson);
		if (priorityCity != null) {
			provinces.addAll(priorityCity);
		}
		JSONArray allCitysJson = null;
		try {
			allCitysJson = statistics.getJSONArray("allAdmins");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		ArrayList<ProvinceInfo> allCity = buildProvinces(0, allCitysJson);
		if (allCity != null) {
			provinces.addAll(allCity);
		}
		String word = null;
		try {
			word = statistics.getString("keyword");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The keyword echoed by a statistics reply replaces the shared keyword that the listener
		// receives.
		keyword = word;
		return provinces;

	}

	/**
	 * @Description: 根据服务端返回的数据来封装省份
	 * @param type
	 *            0 省级行政区查询结果解析 ; 1 有优先行政区查询结果
	 * @param json
	 *            行政区json数据
	 */
	private ArrayList<ProvinceInfo> buildProvinces(int type, JSONArray json) {

		// A missing array gives null, which parseStatistics skips.
		if (json == null) {
			return null;
		}

		ProvinceInfo provinceInfo = null;

		ArrayList<ProvinceInfo> provinces = new ArrayList<ProvinceInfo>();

		// Type 1 wraps the whole array into one synthetic entry with code "-1" and count equal to
		// the array length; its children are the array's regions.
		if (type == 1) {
			ProvinceInfo priorityCity = new ProvinceInfo();
			priorityCity.mStrName = "城市列表";
			priorityCity.mStrCode = "-1";
			priorityCity.mStrNum = String.valueOf(json.length());
			priorityCity = parseChildAdmins(json, priorityCity);
			provinces.add(priorityCity);
			return provinces;
		}

		JSONObject province = null;
		// Type 0 turns each element into a top-level province with its child regions nested below.
		for (int i = 0; i < json.length(); i++) {
			province = null;
			try {
				province = json.getJSONObject(i);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			provinceInfo = new ProvinceInfo();

			try {
				provinceInfo.mStrName = province.getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				provinceInfo.mStrCode = province.getString("adminCode");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				provinceInfo.mStrNum = province.getString("count");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			JSONArray childAdminsJson = null;
			try {
				childAdminsJson = province.getJSONArray("childAdmins");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			parseChildAdmins(childAdminsJson, provinceInfo);
			provinces.add(provinceInfo);
		}
		return provinces;

	}

	/**
	 * @Description: 统计结果解析
	 * @param json
	 *            统计结果数据
	 * @param parentProvinceInfo
	 *            父层数据
	 */
	private ProvinceInfo parseChildAdmins(JSONArray json,
			ProvinceInfo parentProvinceInfo) {
		// Recurses through childAdmins to any depth and returns the parent it filled, or null for
		// a null array.
		if (json == null) {
			return null;
		}
		JSONObject city = null;

		for (int i = 0; i < json.length(); i++) {
			city = null;
			try {
				city = json.getJSONObject(i);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			ProvinceInfo cityInfo = new ProvinceInfo();

			try {
				cityInfo.mStrName = city.getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				cityInfo.mStrCode = city.getString("adminCode");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				cityInfo.mStrNum = city.getString("count");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			JSONArray childAdminsJson = null;
			try {
				childAdminsJson = city.getJSONArray("childAdmins");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (childAdminsJson != null) {
				// 城市有区县
				cityInfo = parseChildAdmins(childAdminsJson, cityInfo);
			}
			parentProvinceInfo.cities.add(cityInfo);
		}

		return parentProvinceInfo;

	}

	/**
	 * 解析单结果
	 * 
	 * @param json
	 *            json数据
	 */
	private SearchResult parseSingleResult(String json) {
		// Parses a key search reply into a result holding exactly one point.
		SearchResult sr = new SearchResult();
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		// 获取返回的检索结果信息
		PoiInfo singlePoi = new PoiInfo();
		String str = null;
		try {
			str = jsonObject.getString("lonlat");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// lonlat is "lon,lat" here, split at the comma as in parseArea.
		int index = str.indexOf(",");
		if (index != -1) {
			double dx = Double.parseDouble(str.substring(0, index));
			double dy = Double.parseDouble(str.substring(index + 1));
			singlePoi.mPoint = new GeoPoint((int) (dy * 1e6), (int) (dx * 1e6));
			singlePoi.mDx = dx;
			singlePoi.mDy = dy;
		}
		try {
			singlePoi.mStrName = jsonObject.getString("name");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONArray lineData = null;
		try {
			// The line array is read from "linedata", a different field from "stationData" in list
			// replies.
			lineData = jsonObject.getJSONArray("linedata");
		} catch (JSONException e) {
			e.printStackTrace();
			// A point without line data has no lines.
			lineData = new JSONArray();
		}
		for (int i = 0; i < lineData.length(); i++) {
			TBusLineInfo line = new TBusLineInfo();
			JSONObject data = null;
			try {
				data = lineData.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				line.setName(data.getString("name"));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			try {
				line.setId(data.getString("uuid"));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// The point is marked a bus station only when at least one line is present.
			singlePoi.mPoiType = POI_TYPE_BUS_STATION;
			singlePoi.mBusLine.add(line);
		}
		sr.pois.add(singlePoi);

		return sr;
	}

	/**
	 * 设置单页返回数量
	 * 
	 * @param num
	 */
	public void setCount(int num) {
		// Affects the next search started, and every instance, because count is static.
		count = num;
	}

	/**
	 * 要跳转到的结果页
	 * 
	 * @param start
	 *            请求的start
	 */
	public void setStartNum(int start) {
		// Sent as the start offset of the next search; for example, 300 with a count of 300 asks
		// for results 300 to 599.
		startNum = start;
	}
	
	/**
	 * 获取搜索结果总条数
	 */
	public int getAllCount() {
		// Total hits reported by the most recent list reply that carried a numeric count.
		return allCount;
	}

	/**
	 * @desc: SearchThread
	 */
	class SearchThread extends Thread {
		/**
		 * Set by cancelSearch and checked once, after the request and parsing finish.
		 */
		public boolean cancelled = false;
		public QueryParams params = null;
		/** the search started before this one, cancelled or not, until it has ended */
		Thread previous = null;
	}
}
