package com.fenvalio.android.maps;

import java.util.ArrayList;

/**
 * Bus line record filled by the search parsers in this package. Only name and uuid are set by
 * PoiSearch.
 */
public class TBusLineInfo {
	
	/* LineType define*/
	public static final int LINE_TYPE_BUS = 1;
	/**
	 * Values returned by getType().
	 */
	public static final int LINE_TYPE_SUBWAY = 2;
	public static final int LINE_TYPE_MAGLEV = 3;
	
	private String mUuid;
	/** 公交线路名称*/
	private String mLineName;
	/** 公交线路长度*/
	private int mLength;
	/** 手动报站模式*/
	private int mIsManual;
	/** 是否双向*/
	private int mIsBidirectional;
	/** 线路类型*/
	private int mLineType;
	/** 首班车时间*/
	private String mStartTime;
	/** 末班车时间*/
	private String mEndTime;
	/** 发车间隔*/
	private int mInterval;
	/** 运营时间*/
	private int mTotalTime;
	/** 起步价格*/
	private int mStartPrice;
	/** 全程价格*/
	private int mTotalPrice;
	/** 递增区段*/
	private int mIncreasedStep;
	/** 递增价格*/
	private int mIncreasedPrice;
	/** 是否按里程计费*/
	private int mIsmonTicket;
	/** 计费里程*/
	private int mTicketCal;
	/** 公交公司（包括商业广告）*/
	private String mCompany;
	/** 线路图形*/
	private ArrayList<GeoPoint> mArrPoints = null;
	/** 线路站点*/
	private ArrayList<TBusStationInfo> mArrStations = null;
	
	/**
	 * Package-private, so only this package creates lines. Both lists start empty, not null.
	 */
	TBusLineInfo( ) {
		mArrPoints = new ArrayList<GeoPoint>();
		mArrStations = new ArrayList<TBusStationInfo>();
	}

	public String getCompany() {
		return mCompany;
	}

	public int getLength() {
		return mLength;
	}

	public String getFinalTime() {
		return mEndTime;
	}

	/**
	 * Returns the uuid set from the search response.
	 */
	public String getId() {
		return mUuid;
	}

	public String getName() {
		return mLineName;
	}

	/**
	 * Returns the internal list itself, so changes made by callers alter this line.
	 */
	public ArrayList<GeoPoint> getShapePoints() {
		return mArrPoints;
	}

	public String getFirstTime() {
		return mStartTime;
	}

	/**
	 * Returns the internal list itself, not a copy.
	 */
	public ArrayList<TBusStationInfo> getStations() {
		return mArrStations;
	}

	public int getType() {
		return mLineType;
	}

	int getIncreasedPrice() {
		return mIncreasedPrice;
	}

	int getInterval() {
		return mInterval;
	}

	int getIsMonTicket() {
		return mIsmonTicket;
	}

	int getTicketCal() {
		return mTicketCal;
	}

	int getTotalPrice() {
		return mTotalPrice;
	}

	int getIsManual() {
		return mIsManual;
	}

	int getIncreasedStep() {
		return mIncreasedStep;
	}

	int getIsBidirectional() {
		return mIsBidirectional;
	}

	int getStartPrice() {
		return mStartPrice;
	}

	int getTotalTime() {
		return mTotalTime;
	}

	/**
	 * @param mEndTime
	 */
	void setEndTime(String mEndTime) {
		this.mEndTime = mEndTime;
	}

	/**
	 * @param mLineType
	 */
	void setLineType(int mLineType) {
		this.mLineType = mLineType;
	}

	/**
	 * @param mStartTime
	 */
	void setStartTime(String mStartTime) {
		this.mStartTime = mStartTime;
	}

	/**
	 * @param mInterval
	 */
	void setInterval(int mInterval) {
		this.mInterval = mInterval;
	}

	/**
	 * @param mTotalPrice
	 */
	void setTotalPrice(int mTotalPrice) {
		this.mTotalPrice = mTotalPrice;
	}

	/**
	 * @param mIncreasedPrice
	 */
	void setIncreasedPrice(int mIncreasedPrice) {
		this.mIncreasedPrice = mIncreasedPrice;
	}

	/**
	 * @param mIsmonTicket
	 */
	void setIsmonTicket(int mIsmonTicket) {
		this.mIsmonTicket = mIsmonTicket;
	}

	void setReserved(int reserved) {

	}
	
	/**
	 * @param mTicketCal
	 */
	void setTicketCal(int mTicketCal) {
		this.mTicketCal = mTicketCal;
	}
	
	/**
	 * @param mUuid
	 */
	void setUuid(String mUuid) {
		this.mUuid = mUuid;
	}
	
	/**
	 * @param mLineName
	 */
	void setLineName(String mLineName) {
		this.mLineName = mLineName;
	}
	
	/**
	 * @param mIsManual
	 */
	void setIsManual(int mIsManual) {
		this.mIsManual = mIsManual;
	}
	
	/**
	 * @param mIncreasedStep
	 */
	void setIncreasedStep(int mIncreasedStep) {
		this.mIncreasedStep = mIncreasedStep;
	}
	
	/**
	 * @param mCompany
	 */
	void setCompany(String mCompany) {
		this.mCompany = mCompany;
	}
	
	/**
	 * @param mIsBidirectional
	 */
	void setIsBidirectional(int mIsBidirectional) {
		this.mIsBidirectional = mIsBidirectional;
	}
	
	/**
	 * @param mLength
	 */
	void setLength(int mLength) {
		this.mLength = mLength;
	}
	
	/**
	 * @param mTotalTime
	 */
	void setTotalTime(int mTotalTime) {
		this.mTotalTime = mTotalTime;
	}
	
	/**
	 * @param mStartPrice
	 */
	void setStartPrice(int mStartPrice) {
		this.mStartPrice = mStartPrice;
	}
	
	/**
	 * @param mArrPoints
	 */
	void setShapePoints(ArrayList<GeoPoint> mArrPoints) {
		// Stores the given list by reference. Later changes to it show through getShapePoints.
		this.mArrPoints = mArrPoints;
	}
	
	/**
	 * @param mArrStations
	 */
	void setStations(ArrayList<TBusStationInfo> mArrStations) {
		// Stores the given list by reference, replacing the initial empty list.
		this.mArrStations = mArrStations;
	}
}
