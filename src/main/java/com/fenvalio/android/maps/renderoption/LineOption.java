/*
 * Holds the stroke colour and width for lines, and is the base of PlaneOption. MapViewRender draws
 * no outline when the width is 0 or less or the colour's alpha is 0. The setters accept any value.
 */
package com.fenvalio.android.maps.renderoption;

import android.graphics.Color;

/**
 * 图形风格线参数类，线风格的默认值</br>
 * 线色：黑色(ARGB)；线宽：1像素。
 */
public class LineOption {

	private int mStrokeColor = Color.BLACK;

	private int mStrokeWidth = 1;

	/**
	 * 设置线色, ARGB格式
	 */
	public void setStrokeColor(int color) {
		mStrokeColor = color;
	}

	public int getStrokeColor() {
		return mStrokeColor;
	}

	/**
	 * 设置线宽, 单位像素; 0 不画线
	 */
	public void setStrokeWidth(int width) {
		mStrokeWidth = width;
	}

	public int getStrokeWidth() {
		return mStrokeWidth;
	}
}
