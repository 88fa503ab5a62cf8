/*
 * Runs a transit route search on a background thread and hands the parsed plan back to an
 * OnTransitResultListener. startRoute packs the two points and the strategy bits into a
 * SearchParam. startBusThread sends that through the shared SearchRequest on a new thread, and
 * unPackageJson turns the JSON reply into a TTransitResult of lines, segments, segment lines and
 * stations, setting mResultCode when it fails. The worker stores mResult and mResultCode in fields
 * and posts a message. The Handler, on the looper of the thread that built this object, reads
 * those fields and calls the listener.
 */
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
 *TBusRoute实现类，提供了查询公交路线方法的类
 */
public class TBusRoute {
	/**查询策略：速度优先*/
	public static final int BUS_TYPE_FASTEST = 1;
	/**查询策略：少换乘*/
	public static final int BUS_TYPE_LESSCHANGE = 2;
	/**查询策略：少步行*/
	public static final int BUS_TYPE_LESSWALK = 4;
	/**查询策略：不乘地铁*/
	public static final int BUS_TYPE_NOTSUBWAY = 8;

	/**公交结果段类型：步行*/
	public static final int BUS_SEGMENT_TYPE_WALK = 1;
	/**公交结果段类型：公交车*/
	public static final int BUS_SEGMENT_TYPE_BUS = 2;
	/**公交结果段类型：地铁*/
	public static final int BUS_SEGMENT_TYPE_SUBWAY = 3;
	/**公交结果段类型：地铁步行*/
	public static final int BUS_SEGMENT_TYPE_SUBWAY_WALK = 4;

	/**公交路线查询结果值*/
	private static final int BUS_RESULT_BASE = -20;
	/**从服务器获取到数据*/
	private static final int MESSAGE_GET_BUS_RESULT = 1;

	private OnTransitResultListener mSearchResultListener = null;

	private ArrayList<TTransitLine> mLines = null;
	private SearchRequest mRequest = null;

	private TTransitResult mResult = null;
	private Thread mBusThread = null;
	private int mResultCode = 0;

	/**
	 *查询公交路线回调接口
	 */
	public interface OnTransitResultListener
	{
		/**
		 *查询公交路线返回函数
		 *resultCode	函数调用结果：
		 *	0		：调用成功
		 *	其他值	：调用失败
		 */
		void onTransitResult(TTransitResult results, int resultCode);
	}
	
	/**
	 *构造函数，实例化一个TBusRoute实例
	 *@param listener 公交查询回调函数
	 */
	public TBusRoute(OnTransitResultListener listener) {
		mLines = new ArrayList<TTransitLine>();
		mSearchResultListener = listener;
		mRequest = new SearchRequest();
	}

	/**
	 *开始一次公交查询
	 *@param startPoint ：GeoPoint 起始位置
	 *@param endPoint ：GeoPoint 终点位置
	 *@param lineType ：int 查询策略，取值为 BUS_TYPE_FASTEST, BUS_TYPE_LESSCHANGE, BUS_TYPE_LESSWALK, BUS_TYPE_NOTSUBWAY及其组合 
	 *@return void 没有返回值
	 */
	public void startRoute(GeoPoint startPoint, GeoPoint endPoint, int lineType) {
		SearchParam req = new SearchParam();
		req.mStartPosition = startPoint;
		req.mEndPosition = endPoint;
		// lineType is passed through unchecked; the strategy constants are powers of two so they
		// can be OR-ed, e.g. BUS_TYPE_LESSCHANGE | BUS_TYPE_NOTSUBWAY is 10.
		req.mLineType = lineType;

		startBusThread(req);
	}

	/**
	 *对返回的json串进行解析
	 * @return ：TTransitResult 公交查询数据
	 * @param strSearch string,服务返回的json串
	 */
	final TTransitResult unPackageJson(String strSearch) {
		// No answer at all (the request failed) is reported as -12, as the other searches do.
		if (strSearch == null) {
			mResultCode = -12;
			return null;
		}
		// An empty body or the literal text "null" sets code 3 and returns null. The handler then
		// reports -23 (no route).
		if (strSearch.equals("") || strSearch.equals("null")) {
			mResultCode = 3;
			return null;
		}

		/**返回值结构定义*/
		TTransitResult lineresult = new TTransitResult();
		/**设置服务器返回值*/
		lineresult.setResult(strSearch);

		if (mLines != null)
			mLines.clear();

		JSONObject jAllInfo = null;
		try {
			jAllInfo = new JSONObject(strSearch);
		} catch (JSONException jerr) {
			jerr.printStackTrace();
			// A reply that is not JSON (an error page) is a parse error, -11.
			mResultCode = -11;
			return null;
		}

		try {
			// The server's resultCode arrives as a string. A nonzero value n maps to -n +
			// BUS_RESULT_BASE, so 3 becomes -23 and 5 becomes -25. A non-numeric value gives -51,
			// and a missing key leaves mResultCode as it was, so parsing goes on.
			int errorCode = Integer.parseInt(jAllInfo.getString("resultCode"));
			if (errorCode != 0)
				mResultCode = -(errorCode) + BUS_RESULT_BASE;
		} catch (NumberFormatException nerr) {
			mResultCode = -51;
			nerr.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Any failure code stops here, before a single line is read, so the handler then sees a
		// null result.
		if (mResultCode != 0)
			return null;

		try {
			// A missing hasSubway flag counts as false.
			lineresult.setHasSubway(jAllInfo.getBoolean("hasSubway"));// 是否有地铁的标志
		} catch (JSONException e) {
			lineresult.setHasSubway(false);
			e.printStackTrace();
		}

		JSONArray jresults = null;
		try {
			jresults = jAllInfo.getJSONArray("results");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		for (int i = 0; i < jresults.length(); i++) {
			// Each result adds only its own lines.
			mLines.clear();
			JSONObject jresult = null;
			try {
				jresult = jresults.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
				continue;
			}
			try {
				// Each result sets the type again, so the value kept is that of the last result
				// read; a result without lineType sets -1.
				lineresult.setType(jresult.getInt("lineType"));// 方案类型
			} catch (JSONException e) {
				lineresult.setType(-1);
				e.printStackTrace();
			}
			JSONArray jlines = null;
			try {
				jlines = jresult.getJSONArray("lines");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			final int linesLength = jlines.length();
			for (int j = 0; j < linesLength; j++) {
				/**存储总时间*/
				int totalTime = 0;
				/**存储总路程*/
				float m_totalDistance = 0;
				/**存储总站数*/
				int count = 0;
				/**单条换乘详细路线 */
				TTransitLine linestruct = new TTransitLine();
				JSONObject jline = null;
				try {
					jline = jlines.getJSONObject(j);
				} catch (JSONException e) {
					e.printStackTrace();
					continue;
				}
				try {
					linestruct.setName(jline.getString("lineName"));// 路线名称
				} catch (JSONException e) {
					e.printStackTrace();
				}
				JSONArray jsegments = null;
				try {
					jsegments = jline.getJSONArray("segments");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				final int segmentsLength = jsegments.length();
				for (int k = 0; k < segmentsLength; k++) {
					TTransitSegmentInfo segmentStruct = new TTransitSegmentInfo();
					JSONObject jsegment = null;
					try {
						jsegment = jsegments.getJSONObject(k);
					} catch (JSONException e) {
						e.printStackTrace();
						continue;
					}
					try {
						segmentStruct.setType(jsegment.getInt("segmentType"));// 取得里程段类型
					} catch (JSONException e) {
						e.printStackTrace();
					}
					JSONObject jstationStart = null;
					try {
						jstationStart = jsegment.getJSONObject("stationStart");// 里程段起点
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						segmentStruct.setStart(parseStation(jstationStart));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					JSONObject jstationEnd = null;
					try {
						jstationEnd = jsegment.getJSONObject("stationEnd");// 里程段终点
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						segmentStruct.setEnd(parseStation(jstationEnd));
					} catch (JSONException e) {
						e.printStackTrace();
					}

					JSONArray jsegmentLines = null;
					// 取得里程段信息
					try {
						jsegmentLines = jsegment.getJSONArray("segmentLine");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					final int lineLength = jsegmentLines.length();
					// One list per segment. It is handed to segmentStruct after each add, so the
					// segment holds every segment line that parsed, and entries that are not JSON
					// objects are left out.
					ArrayList<TTransitSegmentLine> segmentLineStructs = new ArrayList<TTransitSegmentLine>();
					for (int index = 0; index < lineLength; index++) {
						TTransitSegmentLine segmentlineStruct = new TTransitSegmentLine();
						JSONObject jsegmentLine = null;
						try {
							jsegmentLine = jsegmentLines.getJSONObject(index);
						} catch (JSONException e) {
							e.printStackTrace();
							continue;
						}
						try {
							// Missing numeric fields default to 0, so they add nothing to the line
							// totals below.
							segmentlineStruct.setStationCount(jsegmentLine.getInt("segmentStationCount"));
						} catch (JSONException e) {
							segmentlineStruct.setStationCount(0);
							e.printStackTrace();
						}
						try {
							segmentlineStruct.setCostTime(jsegmentLine.getInt("segmentTime"));
						} catch (JSONException e) {
							segmentlineStruct.setCostTime(0);
							e.printStackTrace();
						}
						try {
							segmentlineStruct.setTransferTime(jsegmentLine.getInt("segmentTransferTime"));
						} catch (JSONException e) {
							segmentlineStruct.setTransferTime(0);
							e.printStackTrace();
						}
						try {
							segmentlineStruct.setLength(jsegmentLine.getInt("segmentDistance"));
						} catch (JSONException e) {
							segmentlineStruct.setLength(0);
							e.printStackTrace();
						}
						try {
							segmentlineStruct.setDirection(jsegmentLine.getString("direction"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						String lonlats = null;
						try {
							lonlats = jsegmentLine.getString("linePoint");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// A missing linePoint gives null shape points rather than an empty list.
						segmentlineStruct.setShapePoints(parseLonlats(lonlats));
						try {
							segmentlineStruct.setName(jsegmentLine.getString("lineName"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						try {
							segmentlineStruct.setId(jsegmentLine.getString("byuuid"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						segmentLineStructs.add(segmentlineStruct);
						segmentStruct.setSegmentLines(segmentLineStructs);
					}
					// Only the first segment line of each segment feeds the totals: its time plus
					// any transfer time, its length and its station count. With first lines (time
					// 10, transfer 3, length 1200, 0 stations) and (15, 0, 3000, 6), the line gets
					// time 28, length 4200 and 6 stations.
					totalTime += segmentStruct.getSegmentLine().get(0).getCostTime();
					if(segmentStruct.getSegmentLine().get(0).getTransferTime()!=0){
						totalTime += segmentStruct.getSegmentLine().get(0).getTransferTime();
					}
					m_totalDistance += segmentStruct.getSegmentLine().get(0).getLength();
					count += segmentStruct.getSegmentLine().get(0).getStationCount();

					linestruct.getSegmentInfo().add(segmentStruct);

				} // end for 里程段
				// The sums start at zero for every line, so these totals cover this line's
				// segments only.
				linestruct.setLength(m_totalDistance);
				linestruct.setCostTime(totalTime);
				linestruct.setStationCount(count);
				mLines.add(linestruct);
			} // end for 线路
			// Appends rather than replaces, so lineresult ends up with the lines of every result
			// in the order the server sent them.
			lineresult.getTransitLines().addAll(mLines);
		} // end for 搜索结果个数
		return lineresult;
	}

	/*
	 * 解析站信息
	 */
	private TBusStationInfo parseStation(JSONObject station) throws JSONException {
		// lonlat is longitude, comma, latitude, while GeoPoint takes latitude first, both scaled
		// by 1e6 and truncated by the int cast; "116.5,39.25" gives GeoPoint(39250000, 116500000).
		// A missing lonlat, name or uuid throws JSONException, and the caller then leaves that end
		// of the segment unset.
		String lonlat = station.getString("lonlat");
		int position = lonlat.indexOf(",");
		GeoPoint pos = null;
		if (position != -1) {
			try {
				double dLongitudex = Double.parseDouble(lonlat.substring(0, position));
				double dLatitudey = Double.parseDouble(lonlat.substring(position + 1));
				pos = new GeoPoint((int)(dLatitudey * 1e6), (int)(dLongitudex * 1e6));
			} catch (NumberFormatException e) {
				// A lonlat that is not two numbers gives no point, as one without a comma does.
				e.printStackTrace();
			}
		}
		TBusStationInfo stationInfo = new TBusStationInfo();
		stationInfo.setName(station.getString("name"));
		stationInfo.setId(station.getString("uuid"));
		stationInfo.setPoint(pos);
		return stationInfo;
	}

	/*
	 *解析坐标串
	 */
	private ArrayList<GeoPoint> parseLonlats(String lonlats) {
		// Parses "lon,lat;lon,lat;..." into points in order, so "116.5,39.25;116.75,39.5" yields
		// two points. Null input yields null and an empty string an empty list.
		if (lonlats == null)
			return null;
		String strTmp = lonlats;
		String latlon = null;
		ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
		while (strTmp.length() != 0) {
			int index = strTmp.indexOf(';');
			if (index == -1)
				latlon = strTmp.substring(0);
			else
				latlon = strTmp.substring(0, index);
			// A pair that is empty, lacks its comma or is not two numbers is skipped.
			try {
				String lat = latlon.substring(latlon.indexOf(',') + 1);
				String lon = latlon.substring(0, latlon.indexOf(','));
				double dLongitudex = Double.parseDouble(lon);
				double dLatitudey = Double.parseDouble(lat);
				GeoPoint pos = new GeoPoint((int)(dLatitudey * 1e6), (int)(dLongitudex * 1e6));
				points.add(pos);
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			// Moves past the ';' just handled; with none left the last pair has been read. A
			// trailing ';' leaves an empty string, which ends the loop.
			index = strTmp.indexOf(';');
			if (index == -1)
				break;
			strTmp = strTmp.substring(index + 1);
		}
		return points;
	}

	/**
	 * Built in a field initializer with the no-argument Handler constructor, so it binds to the
	 * looper of the thread that constructs TBusRoute, and the listener runs on that thread.
	 */
	private Handler mHandle = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MESSAGE_GET_BUS_RESULT:
				// The code is read from the mResultCode field, not from msg.arg2. A null result
				// with a code of 0 or above becomes TErrorCode.BUS_RESULT_NO_ROUTE; negative codes
				// pass through unchanged.
				if (mResult != null)
					mSearchResultListener.onTransitResult(mResult, mResultCode);
				else
					mSearchResultListener.onTransitResult(null, mResultCode < 0 ? mResultCode : TErrorCode.BUS_RESULT_NO_ROUTE);
				break;
			}
		};
	};

	private void startBusThread(final SearchParam param) {
		// Cleared before the thread starts, so a code left by the previous search does not make
		// unPackageJson stop at its error check.
		mResultCode = 0;
		mBusThread = new Thread() {
			@Override
			public void run() {
				String strBuf = null;
				try {
					// A protocol failure in searchRequest maps to -12 and another I/O failure to
					// -51; when unPackageJson returns null it has already set its own code.
					strBuf = mRequest.searchRequest(param, SearchRequest.REQUEST_BUS_ROUTE);
					mResult = unPackageJson(strBuf);
				} catch (ClientProtocolException cerr) {
					/**查询失败*/
					mResult = null;
					/**查询失败*/
					mResultCode = -12;

					cerr.printStackTrace();
				} catch (IOException ierr) {
					/**查询失败*/
					mResult = null;
					/**查询失败*/
					mResultCode = -51;

					ierr.printStackTrace();
				} catch (JSONException jerr) {
					/**查询失败*/
					mResult = null;
					/**查询失败*/
					mResultCode = -11;

					jerr.printStackTrace();
				}

				// Posts one message for the finished search, then drops the thread reference so
				// this thread posts no second message.
				if (mBusThread != null && mHandle != null) {
					Message msg = mHandle.obtainMessage();
					msg.what = MESSAGE_GET_BUS_RESULT;
					msg.arg2 = mResultCode;
					mHandle.sendMessage(msg);
					mBusThread = null;
				}
			}
		};
		mBusThread.start();
	}

}
