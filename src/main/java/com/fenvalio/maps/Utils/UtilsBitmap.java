/*
 * Decodes an image from the app's assets. It returns null when the asset cannot be opened and
 * passes on BitmapFactory's null when the data cannot be decoded. The stream is closed after
 * decoding, and a failure to close is only printed.
 */
package com.fenvalio.maps.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class UtilsBitmap {

	/** 功能:解码资产图片 参数:context=上下文 参数:strFile=资产路径 返回:失败时为null */
	public static Bitmap decodeAssetFile(Context context, String strFile) {
		InputStream stream = UtilsAssetsFile.OpenAsset(context, strFile);
		if (stream == null)
			return null;
		Bitmap bitmap = BitmapFactory.decodeStream(stream);
		try {
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
}
