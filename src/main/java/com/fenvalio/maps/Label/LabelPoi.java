/*
 * A point-of-interest label holds one text bitmap of one or two lines and may own a round icon
 * bitmap. Its static helpers place the icon and the text by the format's alignment bits. The
 * manager uses getTitles and getLableBound to build collision boxes before a label exists, and
 * draw recomputes offsets through GetLablePosition on every call.
 */
package com.fenvalio.maps.Label;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.ArrayList;

class LabelPoi extends LabelObject {
	private Bitmap mBitmap;
	private Bitmap mBitmapIcon; // 254的图标
	private Rect mBound;
	/**
	 * Character index where the title splits into two lines; zero or less keeps one line.
	 */
	private int mDivPos;

	LabelPoi(String title, LabelFont font, int format, int divPos) {
		mTitle = title;
		mFont = font;
		mFormat = format;
		mUse = true;

		mDivPos = divPos;
		mBound = new Rect();
	}

	void loadBitmap(MapText textMan) {
		if (hasBitmap())
			return;
		ArrayList<String> titles = getTitles(mTitle, mDivPos);
		// mBound receives the text size, and draw later uses it to place the text.
		mBitmap = textMan.createTextBitmap(titles, mFont, mFormat, mBound);
	}

	void setBitmapIcon(Bitmap bitmap) {
		mBitmapIcon = bitmap;
	}

	Bitmap getBitmapIcon() {
		return mBitmapIcon;
	}

	boolean hasBitmap() {
		if (mBitmap != null)
			return true;
		else
			return false;
	}

	void draw(int[] pos, Bitmap bitmapIcon, int iconSize) {
		int[] textSize = { mBound.width(), mBound.height() };
		int[] iconOffset = new int[2];
		int[] textOffset = new int[2];

		GetLablePosition(mFormat, iconSize, iconOffset, textSize, textOffset);

		if (bitmapIcon != null) {
			// The icon is centred on the anchor, and the text offset below is measured from the
			// icon's top-left corner.
			int offsetX = -iconSize / 2;
			int offsetY = -iconSize / 2;
			dreaTexture(bitmapIcon, pos[0], pos[1], offsetX, offsetY);
		}

		if (mBitmap != null) {
			// With format 0, icon size 20 and text 60x16, the text offsets are (20,20) and the
			// icon offsets are (0,0), which gives offset (10,10).
			int offsetX = textOffset[0] - iconOffset[0] - iconSize / 2;
			int offsetY = textOffset[1] - iconOffset[1] - iconSize / 2;
			dreaTexture(mBitmap, pos[0], pos[1], offsetX, offsetY);
		}
	}

	/**
	 * Also recycles mBitmapIcon, so only a label-owned bitmap may be set through setBitmapIcon.
	 * Shared sheet icons are passed to draw instead.
	 */
	void release() {
		super.release();
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}

		if (mBitmapIcon != null) {
			mBitmapIcon.recycle();
			mBitmapIcon = null;
		}
	}

	/**
	 * For example, "ABCD" with divPos 2 gives "AB" and "CD". divPos must not exceed the title
	 * length.
	 */
	static ArrayList<String> getTitles(String title, int divPos) {
		ArrayList<String> titles = new ArrayList<String>();
		if (divPos > 0) {
			titles.add(title.substring(0, divPos));
			titles.add(title.substring(divPos, title.length()));
		} else
			titles.add(title);
		return titles;
	}

	/**
	 * A centred axis overlaps icon and text, so it takes the larger size; otherwise the two sit
	 * side by side and the sizes add up. Text 60x16 with a 20-pixel icon and only HCENTER set
	 * gives 60x36.
	 */
	static Rect getLableBound(int format, Rect textBound, int iconSize) {
		Rect bound = new Rect();
		if ((format & LabelFont.HCENTER) != 0) {
			bound.right = Math.max(textBound.width(), iconSize);
		} else {
			bound.right = textBound.width() + iconSize;
		}

		if ((format & LabelFont.VCENTER) != 0) {
			bound.bottom = Math.max(textBound.height(), iconSize);
		} else {
			bound.bottom = textBound.height() + iconSize;
		}

		return bound;
	}

	/**
	 * HCENTER is tested before RIGHT and VCENTER before BOTTOM, so centring wins when both bits
	 * are set. RIGHT and BOTTOM put the text first and the icon after it; the default puts the
	 * icon first.
	 */
	static void GetLablePosition(int format, int iconSize, int[] iconOffset, int[] textSize, int[] textOffset) {
		int[] szIcon = { iconSize, iconSize };
		// x 方向
		if ((format & LabelFont.HCENTER) != 0) {
			int width = Math.max(textSize[0], iconSize);
			textOffset[0] = width / 2 - textSize[0] / 2; // textInTL
			iconOffset[0] = width / 2 - szIcon[0] / 2; // imageInTL
		} else if ((format & LabelFont.RIGHT) != 0) {
			textOffset[0] = 0;
			iconOffset[0] = textSize[0];
		} else {
			textOffset[0] = szIcon[0];
			iconOffset[0] = 0;
		}

		// y 方向
		if ((format & LabelFont.VCENTER) != 0) {
			int height = Math.max(textSize[1], iconSize);
			textOffset[1] = height / 2 - textSize[1] / 2; // textInTL
			iconOffset[1] = height / 2 - szIcon[1] / 2; // imageInTL
		} else if ((format & LabelFont.BOTTOM) != 0) {
			textOffset[1] = 0;
			iconOffset[1] = textSize[1];
		} else {
			textOffset[1] = szIcon[1];
			iconOffset[1] = 0;
		}
	}
}
