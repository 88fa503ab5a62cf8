/*
 * Keeps a list of adapter indices sorted by position, works out which item a screen tap hits and
 * tracks one focused index. notifyDataSetChanged must run after the adapter's data changes,
 * because getSortIndex, hit testing and span calculation read the sorted list. getItem, getItemID
 * and the focus methods use the adapter's own indices directly. Focus changes are passed back to
 * the adapter through onFocusChanged.
 */
package com.fenvalio.maps.Overlay;

import android.graphics.Point;

import com.fenvalio.android.maps.GeoPoint;
import com.fenvalio.android.maps.MapView;
import com.fenvalio.android.maps.OverlayItem;
import com.fenvalio.android.maps.Projection;
import com.fenvalio.maps.Texture.UtilTextureBase;
import com.fenvalio.maps.Texture.UtilTextureDrawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * 链表封装 <br>
 * 将Adapter的列表转换为按位置排序的列表，并处理点击。
 * 
 */
public class ItemsOverlayList {
	/**
	 * Adapter indices in sorted order: position i holds the adapter index placed at that position.
	 */
	private ArrayList<Integer> mSort = null;
	private ItemsOverlayAdapter mAdapter = null;
	private boolean mFocusable = true;
	/**
	 * -1 means no item has focus.
	 */
	private int mFocusID = -1;
	/**
	 * When true, a tap that misses every item leaves the current focus in place.
	 */
	private boolean mFocusAlways = true;

	/**
	 * 
	 * @param adapter 链表接口实现类
	 */
	public ItemsOverlayList(ItemsOverlayAdapter adapter) 
	{
		mAdapter = adapter;
	}

	/**
	 * 链表数据改变通知，内部会重新排序
	 */
	public void notifyDataSetChanged() 
	{
		int nCount = getSize();
		// The list is rebuilt from scratch so indices from an earlier item count never remain.
		clear();
		if (nCount == 0)
			return;
		if (mSort == null)
			mSort = new ArrayList<Integer>(nCount);
		for (int i = 0; i < nCount; i++) 
		{
			mSort.add(Integer.valueOf(i));
		}
		if (mAdapter == null)
			return;
		// Orders north to south by latitude, then west to east by longitude within equal latitude;
		// e.g. lat 30, lon 120 sorts before lat 30, lon 121, which sorts before lat 29, lon 100.
		Comparator<Integer> comparator = new Comparator<Integer>() 
		{
			@Override
			public int compare(Integer lhs, Integer rhs) 
			{
				GeoPoint geoPoint1 = getItem(lhs).getPoint();
				GeoPoint geoPoint2 = getItem(rhs).getPoint();
				if (geoPoint1.getLatitudeE6() > geoPoint2.getLatitudeE6())
					return -1;
				if (geoPoint1.getLatitudeE6() < geoPoint2.getLatitudeE6())
					return 1;
				if (geoPoint1.getLongitudeE6() < geoPoint2.getLongitudeE6())
					return -1;
				if (geoPoint1.getLongitudeE6() == geoPoint2.getLongitudeE6())
					return 0;
				return 1;
			}
		};
		Collections.sort(mSort, comparator);
	}

	/**
	 * 清除数据
	 */
	public void clear() 
	{
		if (mSort != null)
			mSort.clear();
	}

	private int getSize() 
	{
		if (mAdapter != null)
			return mAdapter.getItemCount();
		return 0;
	}

	private OverlayItem getItem(int i)
	{
		if (mAdapter != null)
			return mAdapter.getItemObject(i);
		return null;
	}

	/**
	 * 根据排序位置获得点的索引
	 * 
	 * @param i 排序位置
	 * @return 点的索引
	 */
	public int getSortIndex(int i) 
	{
		if (mSort == null)
			return -1;
		// Out-of-range positions yield -1 instead of throwing.
		if (i < 0 || i >= mSort.size())
			return -1;
		else
		{
			int nIndex = mSort.get(i).intValue();
			return nIndex;
		}
	}

	/**
	 * 获得指定对象的索引
	 * 
	 * @param o 对象
	 * @return 对象的索引
	 */
	public int getItemID(Object o) 
	{
		int nCount = getSize();
		for (int i = 0; i < nCount; i++) 
		{
			// Compares o by equals against each adapter item in index order and returns the first
			// match.
			if (o.equals(getItem(i)))
				return i;
		}
		return -1;
	}

	/**
	 * 计算范围
	 * 
	 * @param bLat 是否为纬度
	 * @return 范围
	 */
	protected int getSpanE6(boolean bLat) 
	{
		// Largest minus smallest latitude (or longitude) E6 value over the sorted items; e.g.
		// latitudes 30000000 and 31500000 give 1500000, and no items give 0.
		if (getSize() == 0)
			return 0;
		int nTmpMax = Integer.MIN_VALUE;
		int nTmpMin = Integer.MAX_VALUE;
		Iterator<Integer>  iter = mSort.iterator();
		while(iter.hasNext())
		{
			int nIndex = iter.next();
			GeoPoint geoPoint = getItem(nIndex).getPoint();
			int nTmp = bLat ? geoPoint.getLatitudeE6() : geoPoint
					.getLongitudeE6();
			if (nTmp < nTmpMin)
				nTmpMin = nTmp;
			if (nTmp > nTmpMax)
				nTmpMax = nTmp;
		}
		return nTmpMax - nTmpMin;
	}

	/**
	 * 设置是否接受点击事件
	 * 
	 * @param b
	 *            boolean
	 */
	public void setFocusable(boolean b) 
	{
		mFocusable = b;
	}

	/**
	 * 返回是否接受点击事件
	 * 
	 * @return boolean
	 */
	public boolean getFocusable() 
	{
		return mFocusable;
	}

	/**
	 * 设置是否显示焦点
	 * 
	 * @param b boolean
	 */
	public void showFocusAlways(boolean b) 
	{
		mFocusAlways = b;
	}

	/**
	 * 获得焦点显示
	 * 
	 * @return 是否显示
	 */
	public boolean getFocusAlways() 
	{
		return mFocusAlways;
	}

	/**
	 * 获得焦点物
	 * 
	 * @return 焦点对象
	 */
	public Object getFocusItem() 
	{
		return getItem(mFocusID);
	}

	/**
	 * 获得焦点位置
	 * 
	 * @return 焦点索引
	 */
	public int getFocusID() 
	{
		return mFocusID;
	}

	/**
	 * 设置焦点的位置
	 * 
	 * @param nPos 焦点的索引
	 */
	public void setFocusID(int nPos) 
	{
		// A repeated ID is ignored so the adapter hears only real changes, and it receives the old
		// ID before the field is overwritten.
		if (mFocusID == nPos)
			return;
		if (mAdapter != null)
			mAdapter.onFocusChanged(mFocusID, nPos);
		mFocusID = nPos;
	}

	/**
	 * 获得焦点的点，没有的话获得第一个点
	 * 
	 * @return 中点
	 */
	public GeoPoint getCenter() 
	{
		// Item 0 is used when no item has focus or the focused item's point is null.
		OverlayItem focused = getItem(mFocusID);
		GeoPoint geoPoint = focused == null ? null : focused.getPoint();
		if (geoPoint == null) 
		{
			geoPoint = getItem(0).getPoint();
		}
		return geoPoint;
	}

	/**
	 * 获得经度范围
	 * 
	 * @return 经度范围
	 */
	public int getLonSpanE6() 
	{
		return getSpanE6(false);
	}

	/**
	 * 获得纬度范围
	 * 
	 * @return 纬度范围
	 */
	public int getLatSpanE6() 
	{
		return getSpanE6(true);
	}

	/**
	 * 点击事件处理
	 * 
	 * @param point 点坐标
	 * @param mapView 地图视图
	 * @return 是否处理
	 */
	public boolean onTap(Point point, MapView mapView) 
	{
		int index = onSnapToItem(point, null, mapView);
		// A miss clears focus to -1 only when focus is not kept always; in either case a miss
		// reports the tap as unhandled.
		if (index == -1 && getFocusAlways() == false)
		{
			setFocusID(index);
			return false;
		}
		if (index != -1) 
		{
			setFocusID(index);
			return true;
		}
		else 
		{
			return false;
		}
	}

	/**
	 * 获得点击处索引
	 * 
	 * @param p 点击处屏幕点
	 * @param snapPoint 对齐于
	 * @param mapView 地图视图
	 * @return 点击处索引
	 */
	public int onSnapToItem(Point p, Point snapPoint, MapView mapView) 
	{
		Projection projection = mapView.getProjection();
		UtilTextureBase drawable = null;
		GeoPoint geoPoint = null;
		int nSize = getSize();
		// Scans sorted positions from last to first, so where markers overlap, the item later in
		// sort order wins.
		for (int i = nSize - 1; i >= 0; i--) 
		{
			int nIndex = getSortIndex(i);
			if (nIndex >= 0) 
			{
				geoPoint = getItem(nIndex).getPoint();
				if (geoPoint != null)
				{
					Point pt = projection.toPixels(geoPoint, null);
					// The tap area comes from a texture built from the item's first marker,
					// centred on the item's projected pixel.
					drawable = new UtilTextureDrawable(null,getItem(nIndex).getMarker(0),UtilTextureBase.BoundType.BOUND_TYPE_CENTER);
					if (drawable!=null && drawable.isTap(pt, p))
					{
						// The hit item's pixel position is copied out when the caller passes a
						// point to receive it.
						if (snapPoint != null)
						{
							snapPoint.x = pt.x;
							snapPoint.y = pt.y;
						}
						return nIndex;
					}
				}
			}
		}
		return -1;
	}
}
