/*
 * A road-name label drawn one character at a time. loadBitmap renders each character into its own
 * bitmap and bound, and draw places each character at its own anchor from a flat x,y array, so the
 * name can follow a road's shape.
 */
package com.fenvalio.maps.Label;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.ArrayList;

class LabelRoad extends LabelObject {
	private ArrayList<Bitmap> mBitmaps;
	private ArrayList<Rect> mBounds;

	public LabelRoad(String title, LabelFont font, int format) {
		mTitle = title;
		mFont = font;
		mFormat = format;
		mUse = true;

		mBitmaps = new ArrayList<Bitmap>();
		mBounds = new ArrayList<Rect>();
	}

	void loadBitmap(MapText textMan) {
		if (hasBitmap())
			return;

		int size = mTitle.length();
		for (int i = 0; i < size; ++i) {
			String title = mTitle.substring(i, i + 1);
			Rect bound = new Rect();
			// Index i in mBitmaps and mBounds must match character i, because draw reads all three
			// lists by the same index.
			Bitmap bitmap = textMan.createTextBitmap(title, mFont, mFormat, bound);
			mBounds.add(bound);
			mBitmaps.add(bitmap);
		}
	}

	boolean hasBitmap() {
		if (mBitmaps.size() > 0)
			return true;
		else
			return false;
	}

	void draw(int[] pos) {
		int size = mTitle.length();
		for (int i = 0; i < size; ++i) {
			Bitmap bitmap = mBitmaps.get(i);
			Rect bound = mBounds.get(i);

			// pos must hold two ints per character, and each character is centred on its anchor.
			dreaTexture(bitmap, pos[i * 2], pos[i * 2 + 1], -bound.width() / 2, -bound.height() / 2);
		}
	}

	void release() {
		super.release();

		int size = mBitmaps.size();
		for (int i = 0; i < size; ++i) {
			Bitmap bitmap = mBitmaps.get(i);
			bitmap.recycle();
		}
		mBitmaps.clear();
	}
}
