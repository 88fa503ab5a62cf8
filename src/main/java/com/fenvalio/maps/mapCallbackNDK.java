/*
 * Carries out the engine's callbacks in one of two modes, chosen by the constructor that built it.
 * The bitmap constructor sets up paints, labelBitmap with its canvas, a DownloadQueue and the POI
 * icon sheet, and leaves mDownLoad and mMapLabel null. The GL constructor sets the download
 * manager, label manager, GL projection and listener instead. SetFont, DrawRoadName, ClearLable
 * and DownLoadMap test those fields to pick the matching path, while other methods assume one
 * mode. mHandler is static and shared, so the last constructor to run decides where invalidate and
 * status messages go.
 */
package com.fenvalio.maps;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.util.Log;

import com.fenvalio.android.core.LoadServicesURL;
import com.fenvalio.android.tile.ServiceUrls;
import com.fenvalio.maps.GLView.GLProject;
import com.fenvalio.maps.Label.MapLabelMan;
import com.fenvalio.maps.Utils.UtilTimer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.microedition.khronos.opengles.GL10;

/**
 * Handed to the engine through AndroidJni.initcallback; its public methods are the engine's
 * callbacks for drawing, downloads, text, audio and animation.
 * Built by MapView2 (bitmap map: labels and POI icons are drawn into labelBitmap, which MapView2
 * draws above the map) or by VecMapView (OpenGL map: labels go through MapLabelMan).
 */
public class mapCallbackNDK {
	/**
	 * Static and shared: the last constructor called sets it, and invalideSreen and StopTimer post
	 * through it.
	 */
	private static Handler mHandler = null;
	
	protected MapDownLoadMange mDownLoad;
	
	private MapLabelMan mMapLabel;
	
	protected GLProject mGLProject = null;
	
	public static TextToSpeech m_tts = null;

	public static AudioTrack m_AudioTrack = null;
	public static byte[] m_pBufWaveData = null;
	
	public static int m_nScreenWidth = 0;
	public static int m_nScreenHeight = 0;
	
	private OnmapCallbackNDKListener mListener;
	
	public Bitmap poiIcons;
	/**
	 * Used as the fallback size when the icon sheet fails to decode.
	 */
	public int poiIconSize = 20;
	/**
	 * The sheet is a grid 14 icons wide, so icon n sits at column n % 14, row n / 14.
	 */
	private final static int ICONS_PER_ROW = 14;
	private Paint textPaint = null;
	private Paint strokePaint;
	private Paint fillPaint;
	DownloadQueue downloadQueue;
	
	public Bitmap labelBitmap;
	Canvas canvas;
	
	/**
	 * In this mode mDownLoad, mMapLabel and mGLProject stay null.
	 */
	public mapCallbackNDK(int width, int height, Handler handler, Context context)
	{
		OnSizeChanged(width, height);
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(16);
		Typeface typeface = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD);
		strokePaint = new Paint();
		strokePaint.setTypeface(typeface);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setFakeBoldText(true);
		
		Typeface typeface2 = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD);
		fillPaint = new Paint();	
		fillPaint.setTypeface(typeface2);
		fillPaint.setAntiAlias(true);	
		fillPaint.setFakeBoldText(true);
		mHandler = handler;
		downloadQueue = new DownloadQueue(context, mHandler);
		AssetManager am = context.getAssets();	
		try
		{ 
			DisplayMetrics dm = new DisplayMetrics(); 
			((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm); 
			String fileName = "poiiconl.png";
			// Density 2.0 or higher picks the h sheet, 1.5 up to 2.0 the m sheet, and anything
			// lower the l sheet.
			if(dm.density >= 2.0)
				fileName = "poiiconh.png";
			else if(dm.density >= 1.5)
				fileName = "poiiconm.png";
			poiIcons =  BitmapFactory.decodeStream(am.open(fileName));
			if(poiIcons != null)
				poiIconSize = poiIcons.getWidth() / ICONS_PER_ROW;
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Same density choice as the constructor, plus the variant with suffix 2 below level 12. For
	 * example, level 10 at density 2.0 loads poiiconh2.png.
	 */
	public void  LoadPoilablebyLevel(Context context, int level)
	{	
		AssetManager am = context.getAssets();
		try
		{ 
			DisplayMetrics dm = new DisplayMetrics(); 
			((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm); 
			String fileName = "poiiconl.png";
			if(level < 12)
				fileName = "poiiconl2.png";
			if(dm.density >= 2.0)
			{
				if(level < 12)
					fileName = "poiiconh2.png";
				else
					fileName = "poiiconh.png";
			}
			else if(dm.density >= 1.5)
			{
				if(level < 12)
					fileName = "poiiconm2.png";
				else
					fileName = "poiiconm.png";
			}
			poiIcons =  BitmapFactory.decodeStream(am.open(fileName));
			if(poiIcons != null)
				poiIconSize = poiIcons.getWidth() / ICONS_PER_ROW;
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * The old bitmap is recycled before it is replaced, and the canvas is rebuilt so drawing goes
	 * to the new bitmap.
	 */
	void OnSizeChanged(int width, int height)
	{
		if(labelBitmap != null)
			labelBitmap.recycle();
		labelBitmap =  Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(labelBitmap);
	}
	
	
	public mapCallbackNDK(Context context, Handler handle, GLProject glProject, OnmapCallbackNDKListener listener) {
		mDownLoad =  null;
		mHandler = handle;
		mMapLabel = null;
		mListener = null;
		
		mGLProject = glProject;
		mListener = listener;
		mDownLoad = new MapDownLoadMange(context, handle);
		mMapLabel = new MapLabelMan(context);
	}

	/**
	 * Needs the GL mode, where mMapLabel is set.
	 */
	public void release()
	{
		mMapLabel.release();
	}
	
	/**
	 * If a redraw is already queued, nothing is posted, so bursts of invalidations collapse into
	 * one render. Does nothing until an instance has been built.
	 */
	public static void invalideSreen() {
		if(mHandler == null || mHandler.hasMessages(VecMapView.WM_INVALIDE_MAP))
			return;
		Message msg = mHandler.obtainMessage();
		msg.what = VecMapView.WM_INVALIDE_MAP;
		mHandler.sendMessage(msg);
	}

	/**
	 * The engine draw sits between beginDraw and endDraw, so the label manager sees label calls
	 * made during that frame.
	 */
	public void DrawMap(GL10 gl,boolean showLabel) {
		if(showLabel)
		{
			mMapLabel.beginDraw();
		}
		AndroidJni.DrawMap();
		
		if(showLabel)
		{
			mMapLabel.endDraw();
		}
	}

	/**
	 * name and underline are ignored. Colours are RGB triples, and alpha is always 255.
	 */
	public void SetFont(String name, int nSize, int shad, int underline, int[] fontColor, int[] lineColor)
	{
		if(mMapLabel != null)
		{
			mMapLabel.setFont(nSize,shad,fontColor,lineColor);
			return;
		}
		strokePaint.setColor(Color.argb(255, lineColor[0], lineColor[1], lineColor[2]));
		strokePaint.setTextSize(nSize);
		strokePaint.setStrokeWidth(shad);
		fillPaint.setColor(Color.argb(255, fontColor[0], fontColor[1], fontColor[2]));
		fillPaint.setTextSize(nSize);
	}
	
	public void DrawPoiText(String strName, int strSize, int[] textPos,int iDirection, int iImage) {
		mMapLabel.drawLablePoi(strName, strSize, textPos,iDirection, iImage);
	}

	/**
	 * Draws into labelBitmap in bitmap mode. ldrType below 200 picks an icon centred on ldrPoint.
	 * For example, type 17 with 20 px icons is row 1, column 3, so the source is (60,20)-(80,40).
	 */
	public void DrawPoiText(String wszText, int[] rect, int[] ldrPoint, int upline, int ldrType)
	{
		// Without a sheet (it failed to decode) the last known icon size still places the circle.
		int _poiIconSize = poiIcons != null ? poiIcons.getWidth() / ICONS_PER_ROW : poiIconSize;
		if(poiIcons != null && ldrType < 200)
		{
			int posy = (ldrType / ICONS_PER_ROW) * _poiIconSize;
			int posx = (ldrType % ICONS_PER_ROW) * _poiIconSize;
			Rect rt = new Rect(posx, posy, posx + _poiIconSize, posy + _poiIconSize);
			Rect sr = new Rect(ldrPoint[0] - _poiIconSize / 2, ldrPoint[1] - _poiIconSize / 2, ldrPoint[0] + _poiIconSize / 2, ldrPoint[1] + _poiIconSize / 2);
			canvas.drawBitmap(poiIcons, rt, sr, null);
		}
		float fSize = fillPaint.getTextSize();

		// drawText takes a baseline, so the top is moved down by the text size. This changes the
		// caller's array.
		rect[1] = (int) (rect[1] + fSize);
		// Type 254 puts a filled blue circle behind the text. Its diameter is the larger side of
		// the text bounds, at least the text size, plus 2, and at least the icon size. For
		// example, bounds of 30x14 with 16 px text and 20 px icons give 32, so the radius is 16.
		if(ldrType == 254)
		{
			Rect rt = new Rect(0, 0, 0, 0);
			textPaint.getTextBounds(wszText, 0, wszText.length(), rt);
			rt.top += rect[1];
			rt.right += rect[0];
			rt.left += rect[0];
			rt.bottom += rect[1];
			int pw = Math.max(rt.width(), rt.height());
			if(pw < fSize)
				pw = (int) fSize;
			pw += 2;
			if(pw < _poiIconSize)
				pw = _poiIconSize;
			textPaint.setARGB(255, 40, 104, 244);
			float px = (rt.left + rt.right) / 2.0f;
			float py = (rt.top + rt.bottom) / 2.0f;		
			canvas.drawCircle(px, py, pw / 2, textPaint);
			// A zero stroke width makes drawLableText skip the outline.
			strokePaint.setStrokeWidth(0);
		}

		// upline is the split index: the second part goes fSize + 2 pixels below the first.
		if(upline > 0)
		{
			String str1 = wszText.substring(0, upline);
			String str2 = wszText.substring(upline);			
			drawLableText(canvas, str1, rect[0], rect[1] );
			drawLableText(canvas, str2, rect[0], rect[1] + fSize + 2);
		}
		else
			drawLableText(canvas, wszText, rect[0], rect[1]);
	}

	
	/**
	 * point holds an x,y pair for each character, so it needs at least 2 * name.length() entries.
	 * In bitmap mode each character is moved left and down by half the text size, so it sits
	 * centred on its point.
	 */
	public void DrawRoadName(String name, int[] point)
	{
		if(mMapLabel != null)
		{
			mMapLabel.drawLabelRoad(name, point);
			return;
		}
		float fSize = fillPaint.getTextSize();
		for(int i = 0; i < name.length(); i ++)
		{
			String wzText = name.substring(i, i + 1);
			drawLableText(canvas, wzText, point[0 + i * 2] - fSize / 2, point[1 + i * 2] + fSize / 2);
		}
	}
	
	/**
	 * The stroke is drawn first, so the fill lies on top of the outline.
	 */
	private void drawLableText(Canvas canvas, String text, float left, float top)
	{
		if(strokePaint.getStrokeWidth() > 0)
			canvas.drawText(text, left, top, strokePaint);
		canvas.drawText(text, left, top, fillPaint);
	}
	
	/**
	 * Fills point with the width of each character at a fixed size of 16, whatever size is passed;
	 * point needs one slot per character.
	 */
	public void GetTextExtern(String text, int size, float[] point)
	{
		Typeface typeface = Typeface.create("宋体", Typeface.BOLD);
		textPaint.setTypeface(typeface);
		textPaint.setTextSize(16);
		textPaint.getTextWidths(text, point);
		Rect rect = new Rect();
		textPaint.getTextBounds(text, 0, text.length(), rect);
	}

	/**
	 * In GL mode the label manager is cleared; in bitmap mode labelBitmap becomes fully
	 * transparent.
	 */
	public void ClearLable() {
		if(mMapLabel != null)
			mMapLabel.clearLable();
		else
			labelBitmap.eraseColor(Color.TRANSPARENT);
	}


	public void GLScreen2Screen(int iWidth, int iHeight, int[] arrscreen) {
		mGLProject.GLScreen2Screen(iWidth, iHeight, arrscreen);
	}

	public void Screen2GLScreen(int screenx, int screeny, int[] arrGlscreen) {
		mGLProject.Screen2GLScreen(screenx, screeny, arrGlscreen);
	}
	
	/**
	 * Always returns 0. With no vector service URL nothing is queued. Otherwise the request is
	 * queued only if Finde reports no matching item. Built by MapView2, the request goes to
	 * downloadQueue instead: nothing is queued when there is no URL, downloads are disabled, the
	 * URL is already queued, or the queue is full.
	 */
	public int DownLoadMap(String mapName, int itype) {
		if(mDownLoad == null)
		{
			String url = ServiceUrls.getVecMapUrl();
			if(url == null || url.length() == 0)
				return 0;
			if(GolbalMan.mDisableDownMap)
				return 0;
			DownloadQueue.DownloadTask task = new DownloadQueue.DownloadTask();
			task.index = itype;
			task.url =  url + mapName;
			DownloadQueue.DownloadTask find = downloadQueue.findTask(task);
			if(find == null)
				downloadQueue.addTask(task);
			return 0;
		}

		String serverurl = LoadServicesURL.getVectorService();
		if (serverurl == null || serverurl.length() == 0) {
			return 0;
		} 
		else {
			MapDownLoadMange.MapDownLoad item = new MapDownLoadMange.MapDownLoad();
			item.downloadtype = itype;
			item.m_strUrl = serverurl + mapName +"?" +LoadServicesURL.getKeyPara();
			Log.i("DownLoadMap",item.m_strUrl);
			if (mDownLoad.Finde(item) == null) {
				mDownLoad.AddDownload(item);
			}
		}
		return 0;
	}

	/**
	 * Type 3 matches the tile branch of VecMapView.handleMessage, which gets the grid position,
	 * scale and map type stored here. Needs the GL mode, where mDownLoad is set.
	 */
	public int DownLoadTile(String mapName, int iNumberx, int iNumbery,
			int iScale, int iMaptype) {

		String serverurl = LoadServicesURL.getTileService();
		if (serverurl == null || serverurl.length() == 0) {
			return 0;
		} 
		else {
			MapDownLoadMange.MapDownLoad item = new MapDownLoadMange.MapDownLoad();
			item.downloadtype = 3;
			item.m_strUrl = serverurl + mapName+"&"+LoadServicesURL.getKeyPara();
			Log.i("DownLoadTile",item.m_strUrl);
			item.m_iNumberx = iNumberx;
			item.m_iNumbery = iNumbery;
			item.m_iScale = iScale;
			item.m_iMaptype = iMaptype;

			if (mDownLoad.Finde(item) == null) {
				mDownLoad.AddDownload(item);
			}
		}
		return 0;
	}
	
		/**
		 * Type 4 is stored as a map layer on arrival. The URL is used as it is, with no key
		 * parameter.
		 */
		public int DownLoadMapLayer() {

			String serverurl = LoadServicesURL.getLayerService();
			if (serverurl == null || serverurl.length() == 0) {
				return 0;
			} 
			else {
				MapDownLoadMange.MapDownLoad item = new MapDownLoadMange.MapDownLoad();
				item.downloadtype = 4;
				item.m_strUrl = serverurl;
				
				if (mDownLoad.Finde(item) == null) {
					mDownLoad.AddDownload(item);
				}
			}
			return 0;
		}

	/**
	 * arrgb needs two slots. A two-byte GB2312 character fills both; a one-byte one sets the
	 * second to 0.
	 */
	public void unicodeToGb(char unicode, byte[] arrgb) {
		char[] arruni = new char[1];
		arruni[0] = unicode;
		String strs = new String(arruni);
		byte[] arrresult;
		try {
			arrresult = strs.getBytes("gb2312");
			arrgb[0] = arrresult[0];
			// single-byte characters have no second byte
			arrgb[1] = arrresult.length > 1 ? arrresult[1] : 0;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			arrgb[0] = '?';
			arrgb[1] = '?';
		}
	}

	/**
	 * Decodes the bytes as GB2312 and returns the code of the first character, or 63 ('?') if the
	 * charset is unsupported.
	 */
	public int GbtoUnicode(byte[] arrgb) {

		try {
			String strs = new String(arrgb, "gb2312");
			return (int) strs.charAt(0);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return '?';
	}

	/**
	 * Uses a single inflate call, so outputdata must be large enough for the whole result. Returns
	 * the number of bytes written, or 0 when the data is malformed.
	 */
	public int UnZipData(byte[] arrzipData, byte[] outputdata) {

		try {
			Inflater inflater = new Inflater();
			inflater.setInput(arrzipData);
			int ilen = 0;
			ilen = inflater.inflate(outputdata);
			inflater.end();
			return ilen;
		} catch (DataFormatException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * BitmapFactory returns null when the bytes cannot be decoded, so callers may get null for bad
	 * data too.
	 */
	public Bitmap LoadPicture(byte[] arrdata) {
		if (arrdata == null)
			return null;
		BitmapFactory.Options options_bimap= new BitmapFactory.Options();
		options_bimap.inPreferredConfig= Bitmap.Config.ARGB_8888;
		Bitmap bm = BitmapFactory.decodeByteArray(arrdata, 0,
				arrdata.length, options_bimap);
		return bm;
	}

	public void onDestroy() {
		mDownLoad.onDestroy();
	}
	
	public UtilTimer mAnimateTimer = null;

	/**
	 * One UtilTimer is created and reused. Each tick advances the engine animation, and the
	 * timer's end calls StopTimer(0).
	 */
	public void StartTimer() {

		if (mAnimateTimer == null) {
			UtilTimer.OnTimerListener listener = new UtilTimer.OnTimerListener() {

				@Override
				public void onTimer(int timerID) {
					AndroidJni.MapProcessAnimate();
				}

				@Override
				public void onTimerEnd(int timerID) {
					StopTimer(0);
				}
			};

			mAnimateTimer = new UtilTimer(listener);
		}
		mAnimateTimer.startTimer(0, 20);
	}
	
	/**
	 * The listener runs first, so VecMapView shows labels again, and then UpDateMapStatus is
	 * queued on the handler's thread.
	 */
	public void StopTimer(int type) {
		if(mListener != null){
			mListener.onZoomAnimateEnd(type);
		}
		
		
		Message msg = mHandler.obtainMessage();
		msg.what = VecMapView.WM_MAPSTATUS_CHANGE;
        msg.arg1 = type;
		mHandler.sendMessage(msg);
	}
	
		/**
		 * Returns 1 even when no TTS engine is set and nothing is spoken. QUEUE_ADD adds the text
		 * after anything already queued.
		 */
		public int PlayTTSText( int iMode, String strTTSText )
		{	
			if( null != m_tts )
			{
				m_tts.speak( strTTSText, TextToSpeech.QUEUE_ADD, null );
			}
			return 1;
		}
		
		/**
		 * m_pBufWaveData must hold at least nLength bytes before the call. Each call releases the
		 * previous track and builds one whose buffer holds nLength bytes, and never less than the
		 * platform's minimum buffer size for the format.
		 */
		public int PlayWaveData( int nLength ,
				int wBitsPerSample,
				int dwSamplesPerSec, 
				int wChannels)
		{
			if( null != m_AudioTrack )
			{
				m_AudioTrack.release( );
				m_AudioTrack = null;
			}
			if( null == m_AudioTrack )
			{
				int nBit = (wBitsPerSample == 16) ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
				int nChannels = (wChannels == 2) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
				int nMinSize = android.media.AudioTrack.getMinBufferSize( dwSamplesPerSec, nChannels, nBit );
				m_AudioTrack = new AudioTrack( AudioManager.STREAM_MUSIC,
						dwSamplesPerSec,
						nChannels, 
						nBit,
						Math.max( nLength, nMinSize ), 
						AudioTrack.MODE_STREAM );
			}
			m_AudioTrack.write( m_pBufWaveData, 0 , nLength);
			m_AudioTrack.play( );
			m_AudioTrack.stop( );
			m_AudioTrack.setPlaybackPositionUpdateListener( new AudioTrack.OnPlaybackPositionUpdateListener( ) 
			{
				@Override
				public void onMarkerReached( AudioTrack track )
				{
					
				}
				@Override
				public void onPeriodicNotification( AudioTrack track )
				{
					m_AudioTrack.stop( );
				}
			} );

			return 1;
		}
		
	public int DynamicRoutePlanning( float[] startPt, float[] endPt, float[] arrMidPt, 
			int nCountMidPt, int nRouteType, int gpsDirect, int gpsSpeed )
	{	
		return 1 ;
	}
	
	public void NaviOnlineAutoEnd(){
	}
	
	public void DrawNaviPoint( ){
	}
	
	public void DrawGuideInfo(AndroidJni.NvGuideInfo nvGuideInfo)
	{
	}
	
	/**
	 * Implemented by VecMapView, which passes itself to the GL constructor.
	 */
	public interface OnmapCallbackNDKListener {
		public void onZoomAnimateEnd(int type);
	}
}
