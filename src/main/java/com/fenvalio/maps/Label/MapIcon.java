/*
 * Loads two POI icon sheets from density-specific assets and cuts each into square icons, 14 per
 * row, each stored in a power-of-two bitmap. Each lookup reads the native map scale: a scale below
 * 12 uses the second sheet, otherwise the first. Native code receives the cell size of the first
 * sheet, and ICON_254 marks a generated circle instead of a sheet entry.
 */
package com.fenvalio.maps.Label;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.fenvalio.maps.AndroidJni;
import com.fenvalio.maps.DeviceInfo;
import com.fenvalio.maps.Utils.UtilsBitmap;

import java.util.ArrayList;

class MapIcon {
	/**
	 * Icon id for which no sheet entry is used; createIconBitmap254 draws a filled circle instead.
	 */
	static final int ICON_254 = 254;
	private static final int ICON_LINE_COUNT = 14;
	private int mIconSize = 0;
	private ArrayList<Bitmap> mPoiBmp1; // 14个一行 // 放大等级>11
	private ArrayList<Bitmap> mPoiBmp2; // 放大等级<12
	private Paint mPaint;

	MapIcon(Context context) {
		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setAntiAlias(true);
		mPaint.setARGB(255, 40, 104, 244);

		float density = DeviceInfo.getResDensity(context);
		String path = DeviceInfo.getAssetPath(density);

		String str1 = "poiicon.png";
		String str2 = "poiicon2.png";

		mPoiBmp1 = new ArrayList<Bitmap>();
		Bitmap bitmap = UtilsBitmap.decodeAssetFile(context, path + str1);
		if (bitmap != null) {
			// Only the first sheet sets mIconSize, and getIconSize reports that size for either
			// sheet.
			mIconSize = splitBitmaps(bitmap, mPoiBmp1);
			bitmap.recycle();
		}

		mPoiBmp2 = new ArrayList<Bitmap>();
		bitmap = UtilsBitmap.decodeAssetFile(context, path + str2);
		if (bitmap != null) {
			splitBitmaps(bitmap, mPoiBmp2);
			bitmap.recycle();
		}

		// Passes 0 if the first sheet failed to decode.
		AndroidJni.SetPoiIconSize(mIconSize);
	}

	public void release() {
		int size = mPoiBmp1.size();
		for (int i = size - 1; i >= 0; --i) {
			Bitmap bitmap = mPoiBmp1.get(i);
			bitmap.recycle();
			mPoiBmp1.remove(i);
		}

		size = mPoiBmp2.size();
		for (int i = size - 1; i >= 0; --i) {
			Bitmap bitmap = mPoiBmp2.get(i);
			bitmap.recycle();
			mPoiBmp2.remove(i);
		}
	}

	/**
	 * A 280x60 sheet gives size 20, a 32x32 bitmap for each icon, 3 rows and 42 icons. Integer
	 * division drops partial rows, and a sheet narrower than 14 pixels gives size 0, which the row
	 * count then divides by.
	 */
	private static int splitBitmaps(Bitmap bitmap, ArrayList<Bitmap> bitmaps) {
		bitmaps.clear();
		int iconSize = 0;
		if (bitmap != null) {
			Bitmap b = null;
			int iconCount = 0;

			iconSize = bitmap.getWidth() / ICON_LINE_COUNT;
			int bitmapSize = MapLabelMan.getMinExp(iconSize); // 2的n次方
			iconCount = (bitmap.getHeight() / iconSize) * ICON_LINE_COUNT;
			for (int i = 0; i < iconCount; ++i) {
				b = createIcon(bitmap, i, iconSize, bitmapSize);
				bitmaps.add(b);
			}
		}
		return iconSize;
	}

	private static Bitmap createIcon(Bitmap bitmap, int icon, int iconSize, int bitmapSize) {
		if (iconSize == 0)
			return null;

		// The icon goes into the top-left corner of a larger power-of-two bitmap, and the
		// remaining area stays transparent.
		Bitmap bmp = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);

		// 图标在图标图片中的位置
		int ihang = icon / ICON_LINE_COUNT;
		// Icon 17 at size 20 lies in row 1, column 3, which is source rectangle (60,20,80,40).
		int ilie = icon % ICON_LINE_COUNT;
		ihang = ihang * iconSize;
		ilie = ilie * iconSize;

		Rect rcSrc = new Rect(ilie, ihang, ilie + iconSize, ihang + iconSize);
		Rect rcDest = new Rect(0, 0, iconSize, iconSize);
		canvas.drawBitmap(bitmap, rcSrc, rcDest, null);

		return bmp;
	}

	private ArrayList<Bitmap> getSrcBitmap() {
		int scale = AndroidJni.GetMapScale();
		if (scale < 12)
			return mPoiBmp2;
		else
			return mPoiBmp1;
	}

	/**
	 * Returns 0 for an index outside the current sheet, so callers lay the label out with no icon.
	 */
	int getIconSize(int icon) {
		ArrayList<Bitmap> bitmaps = getSrcBitmap();
		if (icon >= 0 && icon < bitmaps.size())
			return mIconSize;
		else
			return 0;
	}

	Bitmap getIconBitmap(int icon) {
		ArrayList<Bitmap> bitmaps = getSrcBitmap();
		if (icon >= 0 && icon < bitmaps.size())
			return bitmaps.get(icon);
		else
			return null;
	}

	/**
	 * The circle fills the top-left iconSize square: size 40 gives a 64x64 bitmap with centre
	 * (20,20) and radius 20.
	 */
	Bitmap createIconBitmap254(int iconSize) {
		int width = MapLabelMan.getMinExp(iconSize);
		int height = MapLabelMan.getMinExp(iconSize);
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.drawCircle(iconSize / 2, iconSize / 2, iconSize / 2, mPaint);
		return bmp;
	}
}
