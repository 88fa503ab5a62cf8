/*
 * Runs a driving route search on a background thread and delivers a TDrivingRouteResult to an
 * OnDrivingResultListener. startRoute checks its inputs, stores the style and builds the request
 * URL with formatURL on the caller's thread. A new thread then calls requestUrl, which fetches
 * that URL and lets the result parse the reply. It posts the result and its code to a Handler made
 * in the constructor, which calls the listener on the constructing thread's looper.
 */
package com.fenvalio.android.maps;

import android.os.Handler;
import android.os.Message;

import com.fenvalio.android.core.LoadServicesURL;
import com.fenvalio.maps.Utils.NetworkUtil;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 驾车路线查询类
 */
public class TDrivingRoute {
	/**
	 * These values are sent as the request's style field; startRoute accepts only these three.
	 */
	public static final int DRIVING_TYPE_FASTEST = 0; // 时间短
	public static final int DRIVING_TYPE_SHORTEST = 1; // 路程短
	public static final int DRIVING_TYPE_NOHIGHWAY = 2; // 不走高速

	/**
	 * 驾车路线查询回调接口
	 */
	public interface OnDrivingResultListener {
		/**
		 * 驾车路线查询回调接口
		 * @param result : TDrivingRouteResult结构
		 * @param resultCode : 错误码，0为成功，非0为调用错误，-1为数据错误
		 */
		public void onDrivingResult(TDrivingRouteResult result, int resultCode);
	}

	private OnDrivingResultListener mOnResult = null;
	private int mRouteType = 0;
	private Handler mMsgHandler = null;

	/**
	 * 构造函数，实例化一个新的驾车路线查询实例
	 * @param onResult ： OnDrivingResultListener 驾车路线查询回调函数
	 */
	public TDrivingRoute(OnDrivingResultListener onResult) {
		mOnResult = onResult;

		mMsgHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (mOnResult != null) {
					mOnResult.onDrivingResult((TDrivingRouteResult) msg.obj, msg.arg2);
				}
			}
		};
	}

	/**
	 *  开始一次驾车路线查询
	 *  @param start : GeoPoint 起点坐标
	 *  @param end : GeoPoint 终点坐标
	 *  @param avePoints ： ArrayList<GeoPoint> 途经点坐标列表
	 *  @param type ： int 查询类型，取值DRIVING_TYPE_FASTEST, DRIVING_TYPE_SHORTEST, DRIVING_TYPE_NOHIGHWAY
	 *  @return boolean 是否调用查询成功
	 */
	public boolean startRoute(final GeoPoint start, GeoPoint end, ArrayList<GeoPoint> avePoints, final int type) {
		// A null endpoint or an unknown type returns false without starting a thread or calling
		// the listener.
		if (start == null || end == null) {
			return false;
		}
		switch (type) {
		case DRIVING_TYPE_FASTEST:
		case DRIVING_TYPE_SHORTEST:
		case DRIVING_TYPE_NOHIGHWAY:
			mRouteType = type;
			// The URL is built here, before the thread starts, so it carries the style of this
			// call.
			final String reqURL = formatURL(start, end, avePoints);
			new Thread() {
				@Override
				public void run() {
					// The result object is posted even when the request fails, then holding only
					// its type, with code -1.
					TDrivingRouteResult result = new TDrivingRouteResult();
					result.setType(type);
					int errCode = requestUrl(reqURL, result);

					Message msg = mMsgHandler.obtainMessage();
					msg.arg2 = errCode;
					msg.obj = result;
					mMsgHandler.sendMessage(msg);
				}
			}.start();
			return true;
		}
		return false;
	}

	/*
	 * 查询主函数，调用服务器并解析结果
	 */
	private int requestUrl(String url, TDrivingRouteResult result) {
		StringBuffer strErr = new StringBuffer();
		StringBuffer strSessionId = new StringBuffer();
		StringBuffer strResponse = new StringBuffer();

		NetworkUtil.HttpConfig config = new NetworkUtil.HttpConfig();
		config.isFullUrl = true;
		config.strUrl = url;

		// A failed send and any exception from parsing both give -1; otherwise the code is
		// whatever parser returns.
		if (!NetworkUtil.SendToServer_Get_Thread(config, strResponse, strSessionId, strErr)) {

			return -1;
		}
		try {
			return result.parser(strResponse.toString());
		} catch (Exception e) {

			return -1;
		}
	}

	/*
	 * 组装服务URL
	 */
	private String formatURL(GeoPoint start, GeoPoint end, ArrayList<GeoPoint> avePoints) {
		String urlResult = "";
		// 返回URL
		String url = LoadServicesURL.getDrivingService() + LoadServicesURL.getKeyPara() + "&";

		// 设置途经点
		String mid = "";
		if (avePoints != null) {
			for (int i = 0; i < avePoints.size(); i++) {
				if (i >= 4) {
					break;
				}
				mid += avePoints.get(i).toDoubleString() + ",2;";
			}
		}
		if (mid.length() > 0) {
			mid = mid.substring(0, mid.length() - 1);
		}

		// 处理post字符串
		try {
			JSONObject json = new JSONObject();
			json.put("orig", start.toDoubleString());
			json.put("dest", end.toDoubleString());
			if (mid.length() > 0) {
				json.put("mid", mid);
			}
			json.put("style", mRouteType);
			// The JSON text is appended as-is as the postStr value, after the service address and
			// key parameter.
			url += "postStr=" + json.toString();
			url += "&type=search";
			urlResult = url;
		} catch (Exception e) {
			// If building the JSON throws, the URL keeps only the service address and key
			// parameter.
			urlResult = url;
		}
		return urlResult;
	}

}
