/*
 * Places map labels each frame. Each POI or road request is tested against the screen rectangles
 * already taken this frame, and only labels that fit are drawn from cached bitmaps. beginDraw
 * marks all cached labels unused, each draw marks its label used, and endDraw frees the rest.
 * clearLable empties the occupied rectangles and the road-name list, so it must run between frames
 * or later labels stop fitting.
 */
package com.fenvalio.maps.Label;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.fenvalio.maps.DeviceInfo;
import com.fenvalio.maps.VecMapView;

import java.util.ArrayList;

public class MapLabelMan {
	private MapText mMapText;
	private LabelFont mFont;
	private float mDensity;
	private MapIcon mMapIcon;

	public ArrayList<LabelObject> mLabels;
	/**
	 * A name is added even when its placement then fails, so each road name is tried at most once
	 * per frame.
	 */
	protected ArrayList<String> mRoadList; // Road只显示一遍
	private ArrayList<Rect> mScreenPosition; // 当前帧占用的窗口区域

	public MapLabelMan(Context context) {
		mDensity = DeviceInfo.getDensity(context);
		mFont = new LabelFont();
		/* 文本管理器 */
		mMapText = new MapText(context);
		/* icon加载及管理器 */
		mMapIcon = new MapIcon(context);
		/* 标注容器 */
		mLabels = new ArrayList<LabelObject>();
		/* 道路已标注容器 */
		mRoadList = new ArrayList<String>();
		/* 当前窗口容器 */
		mScreenPosition = new ArrayList<Rect>();
	}

	/* 销毁 */
	public void release() {
		int size = mLabels.size();
		for (int i = size - 1; i >= 0; --i) {
			LabelObject item = mLabels.get(i);
			// Each label recycles its own bitmaps; the icon sheets are freed afterwards.
			item.release();
			mLabels.remove(i); // 从容器中删除
		}

		mMapIcon.release();
	}

	/* 开始渲染, 标志所有资源为not use */
	public void beginDraw() {
		int size = mLabels.size();
		for (int i = 0; i < size; ++i) {
			LabelObject item = mLabels.get(i);
			// Reset so that endDraw can find the cached labels that were not drawn this frame.
			item.mUse = false; // 假设没有用
		}
	}

	/* 结束渲染， 清除not use资源 */
	public void endDraw() {
		int size = mLabels.size();
		// Walks backwards so that removals do not shift indices still to be visited.
		for (int i = size - 1; i >= 0; --i) {
			LabelObject item = mLabels.get(i);
			if (!item.mUse) {
				item.release(); // 立即销毁
				mLabels.remove(i);
			}
		}
	}

	/**
	 * With HCENTER the rectangle is centred horizontally; BOTTOM puts its bottom on the anchor, no
	 * VCENTER centres it, and VCENTER puts its top on the anchor. For anchor (100,200), a 40x20
	 * bound and HCENTER|BOTTOM, the result is (80,180,120,200). Without HCENTER the rectangle is
	 * centred vertically and ends at the anchor for RIGHT, otherwise it starts there.
	 */
	private Rect GetScreenInRoate(int iFormat, Point position, Rect bound) {
		int out[] = new int[2];
		Rect rc = new Rect();

		VecMapView.g_callbackNDK.GLScreen2Screen(position.x, position.y, out);
		if ((iFormat & LabelFont.HCENTER) != 0) {
			// 注意中心点
			rc.left = out[0] - bound.width() / 2;
			rc.right = rc.left + bound.width();

			if ((iFormat & LabelFont.BOTTOM) != 0) {
				// 注意下方点
				rc.bottom = out[1];
				rc.top = out[1] - bound.height();
			} else if ((iFormat & LabelFont.VCENTER) == 0) {
				// 注意中心点
				rc.top = out[1] - bound.height() / 2;
				rc.bottom = rc.top + bound.height();
			} else {
				// 注意上方点
				rc.top = out[1];
				rc.bottom = out[1] + bound.height();
			}
		} else {
			// 注意中心点
			rc.top = out[1] - bound.height() / 2;
			rc.bottom = rc.top + bound.height();

			if ((iFormat & LabelFont.RIGHT) != 0) {
				// 注意右方点
				rc.left = out[0] - bound.width();
				rc.right = out[0];
			} else {
				// 注意左方点
				rc.left = out[0];
				rc.right = out[0] + bound.width();
			}
		}

		return rc;
	}

	/* 指定字体参数 */
	public void setFont(int fontSize, int frameSize, int[] fontColor, int[] frameColor) {
		// Builds a new LabelFont instead of changing the old one, so cached labels keep the style
		// they were made with as their key. Alpha is always 255, and each color array needs three
		// RGB values.
		mFont = new LabelFont();
		mFont.mFontSize = fontSize;
		mFont.mFontColor = Color.argb(255, fontColor[0], fontColor[1], fontColor[2]);
		mFont.mFrameSize = frameSize;
		mFont.mFrameColor = Color.argb(255, frameColor[0], frameColor[1], frameColor[2]);
	}

	private boolean IshavePostion(Rect rc) {
		/* 判断冲突检测 */
		for (Rect sub : mScreenPosition) {
			// Edges that only touch do not count as overlapping.
			if (Rect.intersects(sub, rc))
				return false;
		}
		return true;
	}

	/** 获取icon大小<br>
	 * 因为icon大小不固定,是度量字体大小得出的
	 */
	public int getIconSize254(String title, int format, int divPos) {
		Rect bound = null;
		bound = new Rect();
		mMapText.getTextBound(LabelPoi.getTitles(title, divPos), mFont, format, bound);
		// Text 30x14 at density 2 gives 30+10, so 40.
		int iconSize = (int) (Math.max(bound.width(), bound.height()) + 5 * mDensity);
		return iconSize;
	}

	/* 屏幕坐标冲突检测 */
	public boolean screenTestPoi(String title, int format, int[] pos, int divPos, int icon) {
		Rect bound = null;
		if (icon == MapIcon.ICON_254) {
			int iconSize = getIconSize254(title, format, divPos);
			bound = new Rect(0, 0, iconSize, iconSize);
		} else {
			Rect textBound = new Rect();
			int iconSize = mMapIcon.getIconSize(icon);
			mMapText.getTextBound(LabelPoi.getTitles(title, divPos), mFont, format, textBound);
			bound = LabelPoi.getLableBound(format, textBound, iconSize);
		}

		Point pt = new Point(pos[0], pos[1]);
		Rect rc = GetScreenInRoate(format, pt, bound);
		if (!IshavePostion(rc))
			return false;

		// Reserving the rectangle makes a later label that overlaps it fail in the same frame.
		mScreenPosition.add(rc);
		return true;
	}

	/* 屏幕坐标冲突检测 */
	public boolean screenTestRoad(String title, int format, int[] pos) {
		if (mRoadList.indexOf(title) != -1)
			return false;
		mRoadList.add(title);

		int size = title.length();
		Rect arr[] = new Rect[size];
		// All characters are checked before any rectangle is reserved, so one colliding character
		// leaves nothing reserved.
		for (int i = 0; i < size; ++i) {
			Rect bound = new Rect();
			mMapText.getTextBound(title.substring(i, i + 1), mFont, format, bound);
			Point pt = new Point(pos[i * 2], pos[i * 2 + 1]);
			arr[i] = GetScreenInRoate(format, pt, bound);
			if (!IshavePostion(arr[i]))
				return false;
		}

		for (int i = 0; i < size; ++i) {
			mScreenPosition.add(arr[i]);
		}

		return true;
	}

	/* 标注点 */
	public void drawLablePoi(String title, int format, int[] pos, int divPos, int icon) {
		// Testing and reserving first means no bitmap is built for a label that will not be shown.
		if (!screenTestPoi(title, format, pos, divPos, icon))
			return;

		// The cache key is title, current font and format. divPos and icon are not compared, so a
		// cache hit keeps the lines and icon it was built with.
		LabelPoi label = (LabelPoi) getExistLabel(true, title, mFont, format);
		if (label == null) {
			label = new LabelPoi(title, mFont, format, divPos);
			label.loadBitmap(mMapText);

			// 加载icon
			if (icon == MapIcon.ICON_254) {
				int iconSize = getIconSize254(title, format, divPos);
				Bitmap iconBitmap = mMapIcon.createIconBitmap254(iconSize);
				label.setBitmapIcon(iconBitmap);
			}

			mLabels.add(label);
		}

		int iconSize = 0;
		Bitmap iconBitmap = null;
		// icon的获取
		if (icon == MapIcon.ICON_254) {
			// The size of a 254 icon is measured again each frame instead of being stored on the
			// label.
			iconSize = getIconSize254(title, format, divPos);
			iconBitmap = label.getBitmapIcon();
		} else {
			iconSize = mMapIcon.getIconSize(icon);
			iconBitmap = mMapIcon.getIconBitmap(icon);
		}

		label.mUse = true;
		label.draw(pos, iconBitmap, iconSize);
	}

	/* 标注路 */
	public void drawLabelRoad(String title, int[] pos) {
		int format = LabelFont.VCENTER;
		if (!screenTestRoad(title, format, pos))
			return;

		LabelRoad label = (LabelRoad) getExistLabel(false, title, mFont, format);
		if (label == null) {
			label = new LabelRoad(title, mFont, format);
			label.loadBitmap(mMapText);
			mLabels.add(label);
		}

		label.mUse = true;
		label.draw(pos);
	}

	/* 清空tag标志 */
	public void clearLable() {
		if (mRoadList != null) {
			mRoadList.clear();
		}

		if (mScreenPosition != null) {
			mScreenPosition.clear();
		}
	}

	// 获取2的最小指数
	public static int getMinExp(int length) {
		// Smallest power of two at or above length: 20 gives log2 of about 4.32, ceil 5, so 32.
		double fmin = Math.log(length) / Math.log(2);
		int min = (int) Math.ceil(fmin);
		min = (int) Math.pow(2, min);
		return min;
	}

	/**
	 * Draws the source into the top-left of a power-of-two canvas. The source is not recycled.
	 */
	public static Bitmap create2NBitmap(Bitmap bitmap) {
		int iWidth = getMinExp(bitmap.getWidth());
		int iHeight = getMinExp(bitmap.getHeight());

		Bitmap temp = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(temp);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawBitmap(bitmap, 0, 0, paint);

		return temp;
	}

	private LabelObject getExistLabel(boolean poi, String title, LabelFont font, int format) {
		int size = mLabels.size();
		for (int i = 0; i < size; ++i) {
			// Matches the exact class and returns the first label with an equal title, font and
			// format.
			if ((poi) ? (mLabels.get(i).getClass() == LabelPoi.class)
					: (mLabels.get(i).getClass() == LabelRoad.class)) {
				if (mLabels.get(i).equals(title, font, format))
					return mLabels.get(i);
			}
		}
		return null;
	}
}
