package com.fenvalio.maps.Overlay;

import com.fenvalio.android.maps.OverlayItem;

/**
 * 链表接口 <br>
 * 建立一个列表，包含多个点的叠加物
 * 
 */
public interface ItemsOverlayAdapter {
	/**
	 * 获得总个数
	 * 
	 * @return 总个数
	 */
	int getItemCount();

	/**
	 * 获得索引对应对象
	 * 
	 * @param i
	 *            索引
	 * @return 索引对应对象
	 */
	OverlayItem getItemObject(int i);

	/**
	 * 改变焦点
	 * 
	 * @param oldFocus
	 *            原来的焦点标识
	 * @param newFocus
	 *            新的焦点标识
	 */
	void onFocusChanged(int oldFocus, int newFocus);
}
