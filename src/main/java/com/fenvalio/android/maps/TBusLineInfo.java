/*
 * Holds one transit line's attributes and fills them from a JSON answer for a single line.
 * parseSingleLine reads each key in its own try block, so a missing or mistyped key leaves only
 * that field unchanged and parsing goes on. It then turns the "linepoint" string into shape points
 * with parseLonlats and each "station" element into a TBusStationInfo with parseStation. The
 * constructor must run first, because it creates the station list that parsing appends to.
 * Coordinates are kept as integer microdegrees, latitude first.
 */
package com.fenvalio.android.maps;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公交线路信息类，线路查询(by name 和 by Id)回调信息内包含
 * 
 */
public class TBusLineInfo {
	/**
	 * Candidate values for the line type; setType stores "linetype" as it arrives, without
	 * checking it against these.
	 */
	public final static int LINE_TYPE_BUS = 1;
	public final static int LINE_TYPE_SUBWAY = 2;
	public final static int LINE_TYPE_MAGLEV = 3;

	// 线路的id
	private String mUuid;
	// 线路名
	private String mLineName;
	// 线路类型
	private int mLineType;
	// 是否可双向
	private int mIsBidirectional;
	// 所属公司（公交）
	private String mCompany;
	// 站点个数
	private int mLength;
	// 总时间
	private int mTotalTime;
	// 首班时间（公交）
	private String mStartTime;
	// 末班时间（公交）
	private String mEndTime;
	// 间隔时间
	private int mInterval;
	// 起步价格
	private int mStartPrice;
	// 总价格
	private int mTotalPrice;
	// 递增价格
	private int mIncreasedPrice;
	// 是否支持月票
	private int mIsmonTicket;
	// 是否需要票务计算
	private int mTicketCal;
	// 是否人为维护
	private int mIsManual;
	// 递增里程
	private int mIncreasedStep;
	// 途经的坐标点
	private ArrayList<GeoPoint> mArrPoints = null;
	// 途经站点的简要信息
	private ArrayList<TBusStationInfo> mArrStations = null;

	/**
	 * Both lists start empty, so getStations().add in parseSingleLine never sees a null list
	 * unless setStations replaced it.
	 */
	TBusLineInfo() {
		mArrPoints = new ArrayList<GeoPoint>();
		mArrStations = new ArrayList<TBusStationInfo>();
	}

	void setId(String uuid) {
		mUuid = uuid;
	}

	/**
	 * 获取线路的id
	 * 
	 * @return 线路id
	 */
	public String getId() {
		return mUuid;
	}

	void setName(String lineName) {
		mLineName = lineName;
	}

	/**
	 * 获取线路名
	 * 
	 * @return 线路名
	 */
	public String getName() {
		return mLineName;
	}

	void setType(int lineType) {
		mLineType = lineType;
	}

	/**
	 * 获取线路类型
	 * 
	 * @return 线路类型（公交/地铁/磁悬浮）
	 */
	public int getType() {
		return mLineType;
	}

	void setIsBidirectional(int isBidirectional) {
		mIsBidirectional = isBidirectional;
	}

	int getIsBidirectional() {
		return mIsBidirectional;
	}

	void setCompany(String company) {
		mCompany = company;
	}

	/**
	 * 获取所属公司（公交）
	 * 
	 * @return 公司名
	 */
	public String getCompany() {
		return mCompany;
	}

	void setLength(int length) {
		mLength = length;
	}

	/**
	 * 获取走向的站数
	 * 
	 * @return 站数
	 */
	public int getLength() {
		return mLength;
	}

	void setTotalTime(int time) {
		mTotalTime = time;
	}

	int getTotalTime() {
		return mTotalTime;
	}

	void setFirstTime(String time) {
		mStartTime = time;
	}

	/**
	 * 获取首班车时间
	 * 
	 * @return 时间字符串
	 */
	public String getFirstTime() {
		return mStartTime;
	}

	void setFinalTime(String time) {
		mEndTime = time;
	}

	/**
	 * 获取末班车时间
	 * 
	 * @return 时间字符串
	 */
	public String getFinalTime() {
		return mEndTime;
	}

	void setInterval(int interval) {
		mInterval = interval;
	}

	int getInterval() {
		return mInterval;
	}

	void setStartPrice(int price) {
		mStartPrice = price;
	}

	int getStartPrice() {
		return mStartPrice;
	}

	void setTotalPrice(int price) {
		mTotalPrice = price;
	}

	int getTotalPrice() {
		return mTotalPrice;
	}

	void setIncreasedPrice(int price) {
		mIncreasedPrice = price;
	}

	int getIncreasedPrice() {
		return mIncreasedPrice;
	}

	void setIsmonTicket(int ismonTicket) {
		mIsmonTicket = ismonTicket;
	}

	int getIsmonTicket() {
		return mIsmonTicket;
	}

	void setTicketCal(int ticketCal) {
		mTicketCal = ticketCal;
	}

	int getTicketCal() {
		return mTicketCal;
	}

	void setIsManual(int isManual) {
		mIsManual = isManual;
	}

	int getIsManual() {
		return mIsManual;
	}

	void setIncreasedStep(int increasedStep) {
		mIncreasedStep = increasedStep;
	}

	int getIncreasedStep() {
		return mIncreasedStep;
	}

	/**
	 * May be given null: parseLonlats returns null when "linepoint" was missing.
	 */
	void setShapePoints(ArrayList<GeoPoint> arrPoints) {
		mArrPoints = arrPoints;
	}

	/**
	 * 获取经过的地理坐标点的信息
	 * 
	 * @return 坐标点（GeoPoint）的集合
	 */
	public ArrayList<GeoPoint> getShapePoints() {
		return mArrPoints;
	}

	// 站点个数不保存
	void setStationCount(int count) {
	}

	void setStations(ArrayList<TBusStationInfo> arrStations) {
		mArrStations = arrStations;
	}

	/**
	 * 获取途经站点的简要信息
	 * 
	 * @return 站点信息集合
	 */
	public ArrayList<TBusStationInfo> getStations() {
		return mArrStations;
	}

	void parseSingleLine(String strSearch, String uuid) {
		// A null, empty or literal "null" answer returns before anything is set, so even the id
		// given as uuid stays unset.
		if (strSearch == null || strSearch.equals("null") || strSearch.equals("")) {
			return;
		}
		JSONObject searchResult = null;
		JSONArray arrData = null;
		try {
			searchResult = new JSONObject(strSearch);
		} catch (JSONException e) {
			// 服务器返回值不为json
			e.printStackTrace();
		}
		// Stays null only when the text was not valid JSON; that case also leaves every field
		// untouched.
		if (searchResult == null) {
			return;
		}

		String strTmp = null;

		try {
			strTmp = searchResult.getString("endtime");
			setFinalTime(strTmp);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// setType runs only after getInt succeeds, so a missing "linetype" keeps mType's earlier
		// value rather than 0.
		int type = 0;
		try {
			type = searchResult.getInt("linetype");
			setType(type);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			strTmp = searchResult.getString("starttime");
			setFirstTime(strTmp);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			int interval = searchResult.getInt("interval");
			setInterval(interval);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			int totalPrice = searchResult.getInt("totalprice");
			setTotalPrice(totalPrice);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			int increasedPrice = searchResult.getInt("increasedprice");
			setIncreasedPrice(increasedPrice);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			int isMonTicket = searchResult.getInt("ismonticket");
			setIsmonTicket(isMonTicket);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			int stationCount = searchResult.getInt("stationnum");
			setStationCount(stationCount);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			int ticketCal = searchResult.getInt("ticketcal");
			setTicketCal(ticketCal);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The id comes from the caller's argument, not from the JSON, and is set only once the
		// answer has parsed.
		setId(uuid);

		try {
			strTmp = searchResult.getString("linename");
			setName(strTmp);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			int isManual = searchResult.getInt("ismanual");
			setIsManual(isManual);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			int step = searchResult.getInt("increasedstep");
			setIncreasedStep(step);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			strTmp = searchResult.getString("company");
			setCompany(strTmp);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			int isBidirectional = searchResult.getInt("isbidirectional");
			setIsBidirectional(isBidirectional);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			int length = searchResult.getInt("length");
			setLength(length);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			int time = searchResult.getInt("totaltime");
			setTotalTime(time);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			int price = searchResult.getInt("startprice");
			setStartPrice(price);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Resetting matters: without it a missing "linepoint" would pass the company name left in
		// strTmp to parseLonlats.
		strTmp = null;
		try {
			strTmp = searchResult.getString("linepoint");
		} catch (JSONException e) {
			e.printStackTrace();
		} // 线的坐标
		// A missing "linepoint" replaces the constructed list with null, so getShapePoints can
		// return null.
		setShapePoints(parseLonlats(strTmp));

		try {
			arrData = searchResult.getJSONArray("station");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Without a "station" array the station list stays as the constructor made it, empty.
		if (arrData == null) {
			return;
		}
		JSONObject jObj = null;
		int length = arrData.length();

		for (int i = 0; i < length; i++) {
			jObj = null;
			try {
				jObj = arrData.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
				// an element that is not a station object is skipped
				continue;
			}
			// If parseStation throws (no "lonlat", "name" or "uuid"), station stays null and that
			// null is still added, so the list can hold null entries.
			TBusStationInfo station = null;
			try {
				station = parseStation(jObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			getStations().add(station);

		}

	}

	/**
	 * Reads "lonlat" as "lon,lat" split at the first comma. For "116.4,39.9" the comma is at 5,
	 * giving GeoPoint(39900000, 116400000); the int cast truncates toward zero. With no comma, or
	 * non-numeric parts, the point is null but the station is still built. A missing "lonlat",
	 * "name" or "uuid" throws to the caller.
	 */
	private TBusStationInfo parseStation(JSONObject obj) throws JSONException {
		double Longitudex = 0;
		double Latitudey = 0;
		String lonlat = obj.getString("lonlat");
		int position = lonlat.indexOf(",");
		GeoPoint pos = null;
		if (position != -1) {
			try {
				Longitudex = Double.parseDouble(lonlat.substring(0, position));
				Latitudey = Double.parseDouble(lonlat.substring(position + 1));
				pos = new GeoPoint((int) (Latitudey * 1000000), (int) (Longitudex * 1000000));
			} catch (NumberFormatException e) {
				// A lonlat that is not two numbers leaves the point null too.
				e.printStackTrace();
			}
		}
		TBusStationInfo stationInfo = new TBusStationInfo();
		stationInfo.setName(obj.getString("name"));
		stationInfo.setId(obj.getString("uuid"));
		stationInfo.setPoint(pos);

		return stationInfo;
	}

	/**
	 * Splits on ';' into pairs, then each pair at its comma into longitude and latitude. For
	 * "1.5,2.5;3,4" the first pass yields GeoPoint(2500000, 1500000), the rest "3,4" has no ';'
	 * and yields GeoPoint(4000000, 3000000), then the loop ends. A trailing ';' leaves an empty
	 * remainder that stops the loop; empty input gives an empty list, null gives null.
	 */
	private ArrayList<GeoPoint> parseLonlats(String lonlats) {
		if (lonlats == null) {
			return null;
		}
		ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
		int position1 = 0;
		double Longitudex = 0;
		double Latitudey = 0;
		String strLonlat = null;
		String strLon = null;
		String strLat = null;
		String strTmp = lonlats;

		while (true) {
			if (strTmp.length() == 0) {
				break;
			}
			position1 = strTmp.indexOf(';');
			if (position1 == -1) {
				strLonlat = strTmp.substring(0);
			} else {
				strLonlat = strTmp.substring(0, position1);
			}

			// A pair that is empty, lacks its comma or is not two numbers is skipped.
			try {
				// With no comma postion is -1, so strLat becomes the whole pair and the
				// substring(0, -1) below throws IndexOutOfBoundsException, skipping the pair.
				int postion = strLonlat.indexOf(',');
				strLat = strLonlat.substring(postion + 1);
				strLon = strLonlat.substring(0, strLonlat.indexOf(','));

				Longitudex = Double.parseDouble(strLon);
				Latitudey = Double.parseDouble(strLat);
				GeoPoint pos = new GeoPoint((int) (Latitudey * 1E6), (int) (Longitudex * 1E6));
				points.add(pos);
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			// position1 指向下一个‘；’
			position1 = strTmp.indexOf(';');
			// The last pair has no ';' after it, so this is the normal exit for input without a
			// trailing separator.
			if (position1 == -1) {
				break;
			}
			strTmp = strTmp.substring(position1 + 1);
		}
		return points;
	}

}
