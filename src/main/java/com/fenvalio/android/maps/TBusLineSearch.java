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
 * 公交/地铁/磁悬浮线路/站点查询类, </br>
 * 用于线路的关键字查询,获取线路的详细信息,获取线路的途经站点信息 
 * 
 */

public class TBusLineSearch {
	private static final int MESSAGE_GET_BUS_RESULT = 1;
	private static final int ST_SEARCH_BUSLINE = 8;
	public static final int SRT_BUSLINE = 5;

	/**
	 * This is the per-request result limit. mStartNum is never changed in this class, so every
	 * search asks for the first page.
	 */
	private static int mMaxResultCnt = 300;
	private MapView mMapView;
	private OnBusLineResultListener mResultListener = null;
	private ArrayList<TBusLineInfo> mResult = null;
	private Thread mBusThread = null;
	private TBusLineInfo mLineInfo = null;
	private SearchRequest mPackage = null;
	private int mStartNum = 0;
	private int mError = 0;
	/** The number of the latest search: only its answer reaches the listener. */
	private int mSearchCount = 0;

	/**
	 * 公交结果回调接口
	 * 
	 */
	public interface OnBusLineResultListener {
		/**
		 * 公交接口回调；</br>
		 * 回调时，先检查 error 状态，0 表示成功
		 * 
		 * @param lineResult 返回线路信息集合
		 * @param error 0:成功返回结果;非0：出错代码
		 */
		public void onBusLineResult(ArrayList<TBusLineInfo> lineResult, int error);
	}

	/**
	 * 构造函数
	 * 
	 * @param listener 公交结果回调接口(OnBusLineResultListener)的实现，用于回调接收返回结果。
	 */
	public TBusLineSearch(OnBusLineResultListener listener, MapView mapview) {
		mResultListener = listener;
		mPackage = new SearchRequest(mapview);
		mMapView = mapview;

	}

	/**
	 * 按路线ID查询线路，结果通过回调返回</br>
	 * 回调出错代码：-12;网络通信失败 </br> -51;数据读取失败 </br> -11;数据解析错
	 * 
	 * @param lineNo 路线ID
	 */
	public void search(int lineNo) {
		// interrupt() only signals the previous worker. The reference is dropped so that the new
		// search owns mBusThread.
		cancelSearch();

		SearchParam param = new SearchParam();
		// The numeric id is sent as its decimal string, which also routes the reply to
		// unPackageSingleLine.
		param.mUuid = String.valueOf(lineNo);
		param.mStartNum = mStartNum;
		param.mCount = mMaxResultCnt;
		StartBusThread(param);
	}

	/**
	 * 按路线名查询线路，结果通过回调返回</br>
	 * 回调出错代码：-12;网络通信失败 </br> -51;数据读取失败 </br> -11;数据解析错
	 * 
	 * @param Name 路线名
	 */
	public void search(String Name) {
		cancelSearch();

		SearchParam param = new SearchParam();
		param.mStrSeachName = Name;
		param.mAdminCode = "";
		param.mQuerytype = "8";
		param.mStartNum = mStartNum;
		param.mCount = mMaxResultCnt;
		mPackage.getBoundAndScale(param);
		StartBusThread(param);
	}

	private void cancelSearch() {
		if (mBusThread != null) {
			mBusThread.interrupt();
			mBusThread = null;
		}

	}

	/**
	 * A Handler built without a Looper binds to the constructing thread's looper, so
	 * onBusLineResult runs on the thread that created this object, not on the worker.
	 */
	private Handler mHandle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

				case MESSAGE_GET_BUS_RESULT:
					// A search that a later one replaced is dropped; otherwise its own result and
					// error are handed on.
					if (msg.arg2 != mSearchCount)
						break;
					mResult = (ArrayList<TBusLineInfo>) msg.obj;
					mError = msg.arg1;
					mResultListener.onBusLineResult(mResult, mError);
					break;

				default:
					break;
			}
		}
	};

	// 开启新的线程
	private int StartBusThread(final SearchParam params) {
		// Reset before each search. The worker writes its own mResult and mError, which the
		// message carries, and the handler sets these fields only when the message is delivered.
		mError = 0;
		final int search = ++mSearchCount;
		mBusThread = new Thread() {
			// This search's own result and error: they hide the fields of the same names, so a
			// search that a later one replaced changes neither of them.
			private ArrayList<TBusLineInfo> mResult = null;
			private int mError = 0;

			public void run() {
				try {
					String strBuf = mPackage.searchRequest(params, SearchRequest.REQUEST_SINGLE_LINE);
					// No answer is a failed request (-12); an answer that is not JSON throws here
					// and is a parse error (-11). An empty or "null" answer is no result.
					if (strBuf == null)
						mError = -12;
					else if (!strBuf.equals("") && !strBuf.equals("null"))
						new JSONObject(strBuf);
					mResult = unPackage(params, strBuf);
				} catch (ClientProtocolException e) {
					mResult = null;
					mError = -12;
					e.printStackTrace();
				} catch (IOException e) {
					mResult = null;
					mError = -51;
					e.printStackTrace();
				} catch (JSONException e) {
					mResult = null;
					mError = -11;
					e.printStackTrace();
				}

				Message msg = mHandle.obtainMessage();
				msg.what = MESSAGE_GET_BUS_RESULT;
				msg.obj = mResult;
				msg.arg1 = mError;
				msg.arg2 = search;
				mHandle.sendMessage(msg);
			}
		};
		mBusThread.start();

		return 0;
	}

	/**
	 * 解析线路查询结果
	 */

	private ArrayList<TBusLineInfo> unPackage(SearchParam condition, String strBuf) {
		ArrayList<TBusLineInfo> result = new ArrayList<TBusLineInfo>();
		// search(int) sets mUuid and search(String) does not, so a non-empty id selects the
		// single-line response format.
		if (condition.mUuid != null && !condition.mUuid.equals("")) {
			unPackageSingleLine(strBuf, result, condition.mUuid);
		}
		else {
			// The return value is ignored and the callback receives the list passed in. An
			// empty name response therefore arrives as an empty list with error 0 (the worker has
			// already reported a missing or unreadable one).
			unPackageJson(strBuf, result);
		}
		return result;

	}

	private ArrayList<TBusLineInfo> unPackageJson(String strSearch, ArrayList<TBusLineInfo> result) {
		if (strSearch == null || strSearch.equals("null") || strSearch.equals("")) {
			return null;
		}
		JSONObject jAllInfo = null;
		try {
			jAllInfo = new JSONObject(strSearch);
		} catch (JSONException e1) {
			// 服务器返回值不为json
			e1.printStackTrace();

		}
		if (jAllInfo == null) {
			return null;
		}
		String strTmp = null;

		// 获取总条数
		int count = 0;
		try {
			strTmp = jAllInfo.getString("count");
			count = Integer.parseInt(strTmp);
		} catch (NumberFormatException e1) {
			e1.printStackTrace();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// A missing or non-numeric "count" is treated as zero results.
		if (count == 0) {
			return null;
		}

		int type = 0;
		try {
			strTmp = jAllInfo.getString("resultType");
			type = Integer.parseInt(strTmp);
		} catch (JSONException e1) {
			// -51 matches no case, so a missing "resultType" yields no lines.
			type = -51;
			e1.printStackTrace();
		}

		switch (type) {
			case SRT_BUSLINE:
				unPackageLine(jAllInfo, result);
				return result;
			default:
				return null;
		}
	}

	private void unPackageSingleLine(String strSearch, ArrayList<TBusLineInfo> result, String uuid) {
		// mLineInfo keeps the most recent single-line result.
		mLineInfo = new TBusLineInfo();
		mLineInfo.parseSingleLine(strSearch, uuid);
		result.add(mLineInfo);
	}

	private void unPackageLine(JSONObject jAllInfo, ArrayList<TBusLineInfo> result) {
		JSONArray jArr = null;
		try {
			jArr = jAllInfo.getJSONArray("lineData");
		} catch (JSONException e2) {
			jArr = null;
			// Without "lineData", the result list stays empty.
			return;
		}
		int nLineCount = jArr.length();
		for (int i = 0; i < nLineCount; i++) {
			JSONObject jObj = null;
			try {
				jObj = jArr.getJSONObject(i);
			} catch (JSONException e1) {
				e1.printStackTrace();
				continue;
			}
			int poitype = 0;
			try {
				// Entries whose "poiType" is missing or not a number get -1 and are skipped like
				// any other non-line entry.
				poitype = Integer.parseInt(jObj.getString("poiType"));
			} catch (NumberFormatException e) {
				poitype = -1;
				e.printStackTrace();
			} catch (JSONException e) {
				poitype = -1;
				e.printStackTrace();
			}

			// 103 为公交线路类型
			if (poitype == 103) {
				TBusLineInfo line = new TBusLineInfo();
				try {
					line.setName(jObj.getString("name"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					line.setId(jObj.getString("uuid"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					// setStationCount stores nothing, so this station number is not kept on the
					// returned objects.
					line.setStationCount(Integer.parseInt(jObj.getString("stationNum")));
				} catch (NumberFormatException e) {
					line.setStationCount(-1);
					e.printStackTrace();
				} catch (JSONException e) {
					line.setStationCount(-1);
					e.printStackTrace();
				}

				// The entry is added even when its name or uuid was missing, which leaves that
				// field null.
				result.add(line);
			}
		}
	}

}
