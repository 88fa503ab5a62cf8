package com.fenvalio.android.maps;

import java.util.ArrayList;

/**
 * 地图路线查询的结果类
 * 
 * 
 */
public class TTransitResult {

	/**
	 * Starts as an empty list. setTransitLines may later replace it with any list, including null.
	 */
	private ArrayList<TTransitLine> transitLines = null;

	private boolean subWay = false;

	private int type = 0;

	private String text = null;

	/**
	 * 构造方法
	 */
	TTransitResult() {
		transitLines = new ArrayList<TTransitLine>();
	}

	/**
	 * 如果存在地铁返回true，否则返回false
	 * 
	 * @return 如果存在地铁返回true，否则返回false
	 */
	public boolean hasSubWay() {
		return subWay;
	}

	/**
	 * 返回TTransitLine集合
	 * 
	 * @return
	 */
	public ArrayList<TTransitLine> getTransitLines() {
		return transitLines;
	}

	/**
	 * 获取路线类型
	 * 
	 * @return 路线类型
	 */
	public int getType() {
		return type;
	}

	void setTransitLines(ArrayList<TTransitLine> transitLines) {
		this.transitLines = transitLines;
	}

	void setSubWay(boolean subWay) {
		this.subWay = subWay;
	}

	void setType(int type) {
		this.type = type;
	}

	final void setText(String text) {
		this.text = text;
	}

	/**
	 * 获取原始的json串
	 * 
	 * @return
	 */
	@Override
	public String toString() {
		// Returns the raw text stored by setText, or null if it was never set.
		return text;
	}
	
	/**
	 * 由字符串解析出结果对象,空串返回null
	 */
	public static final TTransitResult toObject(String result) throws Exception {
		// Null or empty input gives null. Parsing is delegated to TBusRoute.parseResult, and its
		// exceptions propagate.
		if (result == null || result.length() == 0) {
			return null;
		}
		TBusRoute busRoute = new TBusRoute(null);
		TTransitResult trsResult = busRoute.parseResult(result);
		return trsResult;
	}

}
