package com.fenvalio.android.maps;

import android.os.Handler;
import android.os.Message;

import com.fenvalio.engine.PoiSearch.SearchParam;
import com.fenvalio.engine.PoiSearch.SearchRequest;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *公交站查询类，能查询指定公交站的信息
 */
public class TBusStationSearch {
	/*
	 *得到一个公交站点的信息
	 */
	private static final int MESSAGE_GET_POI_RESULT = 1;

	/**公交站点查询回调接口实例*/
	private OnStationResultListener mPoiSearchListener = null;

	private Thread mCurrentThread = null;
	private SearchRequest mPackage = null;
	private TBusStationInfo mInfo = null;
	private String mUuid = null;
	private int mError = 0;

	/**
	 * 公交站点查询回调接口
	 */
	public interface OnStationResultListener {
		/**
		 * 公交站点信息返回函数
		 * @param errorNumber , int, 返回错误码
		 * 	0表示没有错误。
		 *		非0表示有错误。
		 * @param station , TBusStationInfo 公交站信息实例，包括uuid、公交站名称、经纬度、经过的公交线列表
		 */
		public void onStationResult(TBusStationInfo station, int errorNumber);
	}

	/**
	 * 构造函数，实例化一个公交站点查询的实例
	 * @param listener , OnStationResultListener, 公交站点查询回调函数
	 */
	public TBusStationSearch(OnStationResultListener listener) {
		mPoiSearchListener = listener;
		mPackage = new SearchRequest();
	}

	/**
	 * 实现 公交站点 查询
	 * @param uuid , String, 公交站点的uuid
	 */
	public void search(String uuid) {
		// The worker thread takes its own copy of mUuid when startSearchThread makes it.
		mUuid = uuid;
		startSearchThread();
	}

	/**
	 * Bound to the Looper of the constructing thread. The listener gets the mInfo and mError
	 * fields as they stand when the message is handled.
	 */
	private Handler mHandle = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_GET_POI_RESULT:
				// the station and error of the search this message answers
				mInfo = (TBusStationInfo) msg.obj;
				mError = msg.arg1;
				mPoiSearchListener.onStationResult(mInfo, mError);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Resets mError before each search and always returns true.
	 */
	private boolean startSearchThread() {
		mError = 0;
		mCurrentThread = new Thread() {
			// Each search's own uuid, station and error: they hide the fields of the same names, so
			// a search started while this one runs changes none of them. The message carries them.
			private String mUuid = TBusStationSearch.this.mUuid;
			private TBusStationInfo mInfo = null;
			private int mError = 0;

			@Override
			public void run() {
				try {
					SearchParam searchParam = new SearchParam();
					searchParam.mUuid = mUuid;
					String strBuf = mPackage.searchRequest(searchParam, SearchRequest.REQUEST_STATION);
					// A null response is reported as -12, the same code as a protocol error.
					if (strBuf == null) {
						mInfo = null;
						mError = -12;
					} else {
						// This returns null for unparsable JSON, which is reported as -11, the
						// code of a parse error.
						mInfo = unPackageStationByUUid(strBuf);
						if (mInfo == null)
							mError = -11;
					}
				} catch (ClientProtocolException cerr) {
					mInfo = null;
					mError = -12;
					cerr.printStackTrace();
				} catch (IOException ierr) {
					mInfo = null;
					mError = -51;
					ierr.printStackTrace();
				} catch (JSONException jerr) {
					mInfo = null;
					mError = -11;
					jerr.printStackTrace();
				}

				Message msg = mHandle.obtainMessage();
				msg.what = MESSAGE_GET_POI_RESULT;
				msg.obj = mInfo;
				msg.arg1 = mError;
				mHandle.sendMessage(msg);
			}

		};
		mCurrentThread.start();

		return true;
	}

	/**
	 * 处理服务器返回的数据
	 * @param strSearch ，String, 服务器返回的Json字符串
	 */
	private TBusStationInfo unPackageStationByUUid(String strSearch) {
		JSONObject jAllInfo = null;
		try {
			jAllInfo = new JSONObject(strSearch);
		} catch (JSONException e1) {
			e1.printStackTrace();
			return null;
		}
		TBusStationInfo station = new TBusStationInfo();
		String lonlat = null;
		try {
			lonlat = jAllInfo.getString("lonlat");
		} catch (JSONException e1) {
			e1.printStackTrace();
			// Without a lonlat the station has no point, as with one lacking its comma.
			lonlat = "";
		}
		int index = lonlat.indexOf(",");
		if (index != -1) {
			try {
				double dx = Double.parseDouble(lonlat.substring(0, index));
				double dy = Double.parseDouble(lonlat.substring(index + 1, lonlat.length()));
				// The server order is "lon,lat", while GeoPoint takes latitude first, scaled by 1e6
				// and truncated.
				GeoPoint point = new GeoPoint((int)(dy * 1e6), (int)(dx * 1e6));
				station.setPoint(point);
			} catch (NumberFormatException e1) {
				// A lonlat that is not two numbers gives no point either.
				e1.printStackTrace();
			}
		}
		try {
			station.setName(jAllInfo.getString("name"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		try {
			station.setId(jAllInfo.getString("uuid"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		JSONArray arr = null;
		try {
			arr = jAllInfo.getJSONArray("linedata");
		} catch (JSONException e2) {
			e2.printStackTrace();
			// Without line data the station's list of lines stays empty.
			arr = new JSONArray();
		}
		ArrayList<TBusLineInfo> lines = new ArrayList<TBusLineInfo>();
		for (int i = 0; i < arr.length(); i++) {
			TBusLineInfo info = new TBusLineInfo();
			JSONObject line = null;
			try {
				line = arr.getJSONObject(i);
			} catch (JSONException e2) {
				e2.printStackTrace();
				continue;
			}
			try {
				info.setName(line.getString("name"));
			} catch (JSONException e2) {
				e2.printStackTrace();
			}

			try {
				info.setId(line.getString("uuid"));
			} catch (JSONException e2) {
				e2.printStackTrace();
			}

			lines.add(info);
		}
		// Appends to the list created in the TBusStationInfo constructor.
		station.getBusLines().addAll(lines);
		return station;
	}

}
