package com.fenvalio.android.maps;

import java.util.ArrayList;

/**
 * 公交换乘信息的公交路线段
 * 
 * 
 */
public class TTransitSegmentLine {

	private int stationCount = 0;// 站点个数
	private int costTime = 0;// 花费时间
	private int transferTime = 0;// 换乘时间
	private int length = 0; // 路线长度
	private String direction;// 方向
	private ArrayList<GeoPoint> shapePoints = null;// 路线图形路径集
	private String name = null; // 路线名称
	private String id = null; // 路线ID

	TTransitSegmentLine() {
		// shapePoints is non-null from construction until setShapePoints passes null.
		shapePoints = new ArrayList<GeoPoint>();
	}

	/**
	 * 获取换乘路段花费的时间
	 * 
	 * @return
	 */
	public int getCostTime() {
		return costTime;
	}

	/**
	 * 获取换乘路段的方向
	 * 
	 * @return
	 */
	public String getDirection() {
		return direction;
	}

	/**
	 * 获取换乘路段ID
	 * 
	 * @return
	 */
	public String getId() {
		return id;
	}

	/**
	 * 获取换乘路段长度
	 * 
	 * @return
	 */
	public int getLength() {
		return length;
	}

	/**
	 * 获取换乘路段名字
	 * 
	 * @return
	 */
	public String getName() {
		return name;
	}

	/**
	 * 获取换乘路段路线经过的GeoPoint点集
	 * 
	 * @return
	 */
	public ArrayList<GeoPoint> getShapePoints() {
		return shapePoints;
	}

	/**
	 * 获取换乘路段中经过的站点个数
	 * 
	 * @return
	 */
	public int getStationCount() {
		return stationCount;
	}

	/**
	 * 获取此段换乘花费的时间
	 * 
	 * @return
	 */
	public int getTransferTime() {
		return transferTime;
	}

	void setId(String id) {
		this.id = id;
	}

	void setStationCount(int stationCount) {
		this.stationCount = stationCount;
	}

	void setCostTime(int costTime) {
		this.costTime = costTime;
	}

	void setTransferTime(int transferTime) {
		this.transferTime = transferTime;
	}

	void setLength(int length) {
		this.length = length;
	}

	void setDirection(String direction) {
		this.direction = direction;
	}

	/**
	 * This stores the caller's list itself, not a copy, so later changes to that list show through
	 * getShapePoints.
	 */
	void setShapePoints(ArrayList<GeoPoint> shapePoints) {
		this.shapePoints = shapePoints;
	}

	void setName(String name) {
		this.name = name;
	}
}
