/*
 * Adds a fill colour on top of LineOption's settings; it starts at 0, and subclasses read it
 * through getFillColor.
 */
package com.fenvalio.android.maps.renderoption;

/**
 * 图形风格平面参数类，此类为图形风格的基类，提供设置填充色的方法
 */
public class PlaneOption extends LineOption{
	
	private int mFillColor = 0;

	/**
	 * 设置覆盖物填充色
	 */
	public void setFillColor(int color){
		mFillColor = color;
	}
	
	/**
	 * 取出当前的填充色
	 * @return 填充色
	 */
	public int getFillColor(){
		return mFillColor;
	}
}
