/*
 * Hosts the vector map in an Android view and adds overlays, touch handling and host callbacks on
 * top of the map drawing inherited from VecMapView. Each frame is drawn inside onDrawMap under the
 * shared lock: first the map, then the overlays, then an optional one-shot screenshot. Input goes
 * to the overlays first and then to the touch manager. Map and layout changes, and the first drawn
 * frame, reach the host through OnTileViewListener, mostly by messages posted to the inherited
 * handler.
 */
package com.fenvalio.android.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.fenvalio.android.maps.MapView;
import com.fenvalio.maps.DeviceInfo;
import com.fenvalio.maps.GLView.MapRender;
import com.fenvalio.maps.Texture.UtilTextureBase;
import com.fenvalio.maps.Texture.UtilTextureString;
import com.fenvalio.maps.Utils.UtilsFolder;
import com.fenvalio.maps.VecMapView;
import com.fenvalio.maps.offline.OfflineMapMan;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class TileView extends VecMapView implements MapRender.MapRenderListener, View.OnTouchListener{
	
	/**
	 * onSaveMapBmp gets the frame captured after SetSaveBmp, onTileViewFirstDraw arrives through
	 * firstDrawMap, and onTileViewScaleChange fires from updateZoomControl and from
	 * UpDateMapStatus, just before OnMapParamChange.
	 */
	public interface OnTileViewListener{
		public void onSaveMapBmp(Bitmap bmpSave); 
		public void OnMapParamChange(int itype);
		public void onTileViewUpdate();
		public void onTileViewScaleChange();
		public void onTileViewFirstDraw();
	}
	/**
	 * Null when built with the single-argument constructor, so every callback site checks it
	 * before use.
	 */
	private OnTileViewListener mListener = null;
	private TileOverlays mTileOverlays = null;
	public MapViewInternal mMapViewInternal;
	private TileTouchManager mTouchManager;
	/**
	 * One-shot request flag; SetSaveBmp sets it and the next onDrawMap clears it and captures the
	 * frame.
	 */
	private boolean mbSaveBmp = false; 
	/**
	 * Becomes true after the first frame so that WM_MAPDRAW_FIRST is posted only once per view.
	 */
	private boolean mDrawMap = false;
	
	public TileView(Context context, MapView mapview, OnTileViewListener listener) {
		super(context);
		mListener = listener;
		onInit(context, mapview);
	}


	public TileView(Context context) {
		super(context);
		mListener = null;
		onInit(context, null);
	}

	
	/**
	 * The overlays are created before the touch manager because they are handed to it, and the
	 * render listener is set only after InitMapView has run.
	 */
	private void onInit(Context context, MapView mapview){
		setOnTouchListener(this);
		this.setFocusable(true);
		this.setClickable(true);
		this.setLongClickable(true);

		int iWidth,iHeight;
		// 使用全屏宽高初始化地图
		iWidth = context.getResources().getDisplayMetrics().widthPixels;
		iHeight = context.getResources().getDisplayMetrics().heightPixels;
		
		mTileOverlays = new TileOverlays(context,mapview,mController);
		mTouchManager = new TileTouchManager(context,mapview,this,mController,mGLProject);
		mTouchManager.setTileOverlays(mTileOverlays);
		InitMapView(iWidth,iHeight);
		mMapRender.setListener(this);
	}
	
	public TileOverlays getTileOverlays(){
		return mTileOverlays;
	}

	public void setDoubleTapEnable(boolean isEnable){
		mTouchManager.setDoubleTapEnable(isEnable);
	}
	
	public boolean getDoubleEnable(){
		return mTouchManager.getDoubleEnable();
	}
	
	@Override
	public void onDrawMap(GL10 gl) {
		// Map drawing, overlay drawing and the pixel capture share getLock() so that no other code
		// holding that lock changes the map state in the middle of a frame.
		synchronized (getLock()) {
			DrawMap(gl);
			
			onDrawOverLay(gl);
			
			if( mbSaveBmp ){
				mbSaveBmp = false;
				// Reads back the whole view after the overlays are drawn, so the captured bitmap
				// includes them.
				Bitmap bmp = mMapRender.SavePixels(0, 0, getWidth(), getHeight(), gl);
				if( mListener != null )
					mListener.onSaveMapBmp(bmp);
			}
			
			
			if( !mDrawMap ){
				mDrawMap = true;
				Message msg = m_Handler.obtainMessage();
				msg.what = WM_MAPDRAW_FIRST;
			    // The 100 ms delay lets the first frame be shown before the host hears of it.
			    m_Handler.sendMessageDelayed(msg,100);    
			}
		}
	}
	
	private void onDrawOverLay(GL10 gl){
		// While zooming, overlays are skipped unless they ask to be drawn during zoom, and then no
		// layout update is posted for that frame.
		if( mTouchManager.isZooming() ){
			if( !mTileOverlays.getDrawWhenZooming() )
				return;
		}
		mTileOverlays.draw(gl);
		Message msg = m_Handler.obtainMessage();
		msg.what = WM_UPDATE_LAYOUT;    
		// Posts a layout update after every frame in which the overlays are drawn.
		m_Handler.sendMessage(msg);
	}
	
	/**
	 * Draws the lines stacked and centred vertically in rcView; for example, at density 2 the font
	 * is 32 px, three lines take 96 px, and in a 200 px tall rect the first line starts at top +
	 * 52.
	 */
	private void onDrawLog(GL10 gl, ArrayList<String> arrLog, Rect rcView) {
		if( arrLog == null || rcView == null )
			return;
		
		float fDensity = DeviceInfo.getResDensity(getContext());
		Typeface font = Typeface.create(Typeface.SANS_SERIF, Typeface.ITALIC);
		
		int iFontSize = (int)(16.0f*fDensity);
		int[] color = new int[1];
		int[] bkcolor = new int[1];
		color[0] = 0xffff0000; bkcolor[0] = 0xdcffffff;
		
		UtilTextureString TextTemp = new UtilTextureString(font, iFontSize, color, bkcolor, this.getWidth(), 1, UtilTextureBase.BoundType.BOUND_TYPE_LEFTCENTER);
		int iHeight = iFontSize*arrLog.size();
		Point pt = new Point(rcView.left, rcView.top+(rcView.height()-iHeight)/2);
		for(int i=0;i<arrLog.size();i++){
			String ss = arrLog.get(i);
			
			TextTemp.setTitle(ss);
			TextTemp.DrawTexture(gl, pt, 0);
			pt.y += iFontSize;
		}
		// The text texture is built and released on every call.
		TextTemp.Release();
	}

	@Override
	public void onResize(int iWidth, int iHeight) {
		mGLProject.OnSizeChanged(iWidth, iHeight);
		mController.ResizeGLScene(iWidth, iHeight);		
	}
	
	public void changeSDCardStatus(boolean bExist) {
		// Downloads are paused before the storage path changes; both branches then reread the
		// external card path and differ only in the state passed to the offline manager.
		OfflineMapMan.sharesInstance().pauseAllDownLoadMap();

		Message msg = m_Handler.obtainMessage();
		if (bExist) {
			String sdPath = UtilsFolder.getExernalSDCardPath();
			mMapData.setSDCardPath(sdPath);
			OfflineMapMan.sharesInstance().changeSdCardState(true);
			
        } else {
        	String sdPath = UtilsFolder.getExernalSDCardPath();
        	mMapData.setSDCardPath(sdPath);
        	OfflineMapMan.sharesInstance().changeSdCardState(false);
        }
		m_Handler.sendMessage(msg);
	}
	
	public void changeWifiStatus(boolean bConnected) {
		OfflineMapMan.sharesInstance().changeWifiState(bConnected);
	}
	
	public void updateZoomControl() {
		if( mListener != null ){
			mListener.onTileViewScaleChange();
		}
	}
	
	@Override
	public void UpdateLayout() {
		if( mListener != null ){
			mListener.onTileViewUpdate();
		}
	}
	
	@Override
	public void UpDateMapStatus(int itype) {
		if( mListener != null ){
			mListener.onTileViewScaleChange();
			mListener.OnMapParamChange(itype);
		}
	}

	@Override
	public void firstDrawMap() {
		if( mListener != null ){
			mListener.onTileViewFirstDraw();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode,KeyEvent keyevent){
		if(mTileOverlays.onKeyDown(keyCode,keyevent))
			return true;
		return false;
	}
	@Override
	public boolean onKeyUp(int keyCode,KeyEvent keyevent){
		if(mTileOverlays.onKeyUp(keyCode,keyevent))
			return true;
		return false;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(mTileOverlays.onTouchEvent(event))
			return true;
		if(mTouchManager.onTouch(v, event))
			return true;
		return true;
	}

	public void SetSaveBmp(){
		mbSaveBmp = true;
	}
	
	/**
	 * Width grows with scale and gets one extra pixel before density scaling; for example, scale
	 * 12 gives 5, then 6, and at density 1.5 that is 9 px, while unlisted scales keep 3, giving 4
	 * times the density.
	 */
	private int getLineWidth(int scale){
		int iRoadWidth = 3; 
		switch (scale) {
		case 1:
		case 2:
		case 3:
			iRoadWidth = 3;
			break;
		case 4:
		case 5:
		case 6:
		case 7:
			iRoadWidth = 3;
			break;
		case 8:
		case 9:
		case 10:
			iRoadWidth = 4;
			break;
		case 11:
		case 12:
		case 13:
			iRoadWidth = 5;
			break;
		case 14:
		case 15:
		case 16:
			iRoadWidth = 6;
			break;
		case 17:
		case 18:
			iRoadWidth = 6;
			break;
		default:
			break;
		}
		iRoadWidth++;
		float fDensity = DeviceInfo.getResDensity(getContext());
		
		return (int)(iRoadWidth*fDensity);
	}
}
