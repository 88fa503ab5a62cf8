/*
 * Reads the screen density from a context's resources and maps a density value to the matching
 * drawable asset folder prefix.
 */
package com.fenvalio.maps;

import android.content.Context;
import android.util.DisplayMetrics;

public class DeviceInfo {
	public static final boolean DEVICE_PAD = false;
	public static float getDensity(Context pContext) {
		DisplayMetrics dm = pContext.getResources().getDisplayMetrics();
		float density = dm.density;
		return density;
	}
	
	public static float getResDensity(Context pContext) {

		float density = pContext.getResources().getDisplayMetrics().density;

		return density;
	}

	/**
	 * 根据屏幕密度得到资源路径
	 */
	public static String getAssetPath(float density) {

		// Thresholds are checked from highest down, so a density of 2.5 fails the first test and
		// yields the xhdpi folder.
		if (density >= 3) {
			return "res/drawable-xxhdpi/";
		} else if (density >= 2) {
			return "res/drawable-xhdpi/";
		} else if (density >= 1.5) {
			return "res/drawable-hdpi/";
		} else {
			return "res/drawable-mdpi/";
		}

	}
}
