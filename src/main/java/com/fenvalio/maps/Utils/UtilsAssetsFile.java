/*
 * Copies files packaged in the app's assets to paths on the device. exportAssetFolder lists an
 * asset directory and passes each entry to exportAssetFile, which reads it through OpenAsset and
 * writes it out. Errors are printed and never returned to the caller.
 */
package com.fenvalio.maps.Utils;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public class UtilsAssetsFile {

	/** 功能:打开资产文件 参数:context=上下文 参数:strFile=资产路径 */
	public static InputStream OpenAsset(Context context, String strFile) {
		// Returns null when the context, its AssetManager or the asset is missing; the caller owns
		// the returned stream and must close it.
		if (context == null)
			return null;
		AssetManager assets = context.getAssets();
		if (assets == null)
			return null;
		try {
			InputStream stream = null;
			stream = assets.open(strFile);
			if (stream != null) {
				return stream;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * An existing file is kept unless bCover is set. Otherwise it is deleted before the asset is
	 * opened, so a missing asset leaves no file at strDest. The parent directory must already
	 * exist.
	 */
	public static void exportAssetFile(Context context, String strSrc, String strDest, boolean bCover) {
		File itemFile = new File(strDest);
		if(itemFile.exists() && !bCover)									// 已存在，并且不需要覆盖
			return;
		itemFile.delete();
		InputStream infile = OpenAsset(context, strSrc);
		if (infile != null) {
			try {
				itemFile.createNewFile();
				FileOutputStream outfile = new FileOutputStream(itemFile);
				// available() may be less than the asset's length, so copy until the end of the stream
				byte[] buffer = new byte[1024];
				int iReadSize = 0;
				while ((iReadSize = infile.read(buffer)) != -1) {
					outfile.write(buffer, 0, iReadSize);
				}
				infile.close();
				outfile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns null when listing fails; the list from Arrays.asList has a fixed size, so add and
	 * remove throw.
	 */
	public static List<String> getFilePaths(Context context,String path){
		List<String> fileNames = null;
		try {
			fileNames = Arrays.asList(context.getAssets().list(path));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return fileNames;
	}

	/**
	 * Copies one level only: each listed name is handed to exportAssetFile as a file, and nested
	 * folders are not descended into.
	 */
	public static void exportAssetFolder(Context context, String strSrc, String strDest, boolean bCover) {
		File dirfile = new File(strDest);
		if(!dirfile.exists())				// 创建目录
			dirfile.mkdirs();

		// 获取所有文件
		List<String> arrFiles = getFilePaths(context, strSrc);
		if(arrFiles==null)					// 没有获取到
			return;

		// 依次导出文件
		int iSize = arrFiles.size();
		for(int iPos=0; iPos<iSize; iPos++) {
			// Example: strSrc "maps", strDest "/x/maps" and entry "a.dat" copy asset "maps/a.dat"
			// to "/x/maps/a.dat".
			exportAssetFile(context, strSrc+"/"+arrFiles.get(iPos), strDest+"/"+arrFiles.get(iPos), bCover);
		}
	}
}
