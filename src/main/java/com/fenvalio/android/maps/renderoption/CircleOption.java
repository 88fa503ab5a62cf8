/*
 * Circle style that adds nothing to PlaneOption, so its fill starts at 0.
 */
package com.fenvalio.android.maps.renderoption;

/**
 * 图形风格圆形参数类，圆形风格的默认值</br>
 * 填充色：无色。
 */
public class CircleOption extends PlaneOption{
	
	/**
	 * 构造一个CircleOption
	 */
	public CircleOption(){
		super();
	}
	
}
