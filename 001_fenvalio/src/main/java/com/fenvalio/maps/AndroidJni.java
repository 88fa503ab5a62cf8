package com.fenvalio.maps;

import android.graphics.Bitmap;
import android.util.Log;

public class AndroidJni {
	 
	static {
		// A load failure is only logged, so the class still initialises; every native method below
		// would then throw UnsatisfiedLinkError when called.
		try {
			System.loadLibrary("MapEngine");
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			Log.v("tianditu", e.getMessage());
		}
	}
	public static int initState = 0;
	public static int drawState = 0;
	public static native int InitMapEngine(String path,String tilePath,String offlinePath,int width,int hight);
	
	public static native void UnInitMapEngine();

	public static native void OnSizeChange(int width, int hight,Bitmap bitmap);

	public static native int SetMapCenter(float x, float y);

	/**
	 * Writes x and y into the first two slots of data; callers pass a two-element array.
	 */
	public static native void GetMapCenter(float[] data);

	public static native int SetMapScale(int scale);

	public static native int GetMapScale();

	public static native int SetMapRotate(float angle);

	public static native int GetMapRotate();

	public static native int MoveMap(int x, int y);

	public static native int DrawMap();

	public static native int CombineDownloadData(int index, byte[] data);

	public static native void TestMapHeader();
	
	public static native int initcallback(Object dstobj,Bitmap bitmap);
	 
	public static native int SetPoiIconSize(int size);
	
	/**
	 * Reads location[0..1] and writes the screen x and y into screen[0..1].
	 */
	public static native void MapToScreen(float[] location,int[] screen);
	
	public static native void ScreenToMap(int[] screen,float[] location);
	
	public static native  void SetOfflineMap(String name,String[] citys);
	
	public static native void SetScreenScale(float scale);
	
	public static native  void SetShowLable(boolean show);
	
	public static native boolean GetShowLable();
}
