/*
 * Base for cached label bitmaps. Title, font and format identify a label, the manager clears mUse
 * each frame, and dreaTexture passes a bitmap to native code for drawing.
 */
package com.fenvalio.maps.Label;

import android.graphics.Bitmap;

import com.fenvalio.maps.AndroidJni;

abstract class LabelObject {
	String mTitle;
	LabelFont mFont;
	int mFormat;
	boolean mUse;

	abstract void loadBitmap(MapText textMan);

	abstract boolean hasBitmap();

	void release() {
		mUse = false;
	}

	boolean equals(String title, LabelFont font, int format) {
		if (title == null || font == null)
			return false;

		if (mTitle.equals(title) && mFont.equals(font) && mFormat == format)
			return true;
		else
			return false;
	}

	void dreaTexture(Bitmap bitmap, int posX, int posY, int offsetX, int offsetY) {
		int height = bitmap.getHeight();

		// Shifts y by the bitmap height: height 32 with offset 4 gives -36.
		offsetY = -height - offsetY;

		AndroidJni.FlushLableTexture(bitmap, posX, posY, offsetX, offsetY);
	}
}
