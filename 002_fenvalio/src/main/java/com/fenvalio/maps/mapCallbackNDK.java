package com.fenvalio.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.fenvalio.android.core.LoadServicesURL;
import com.fenvalio.maps.GLView.GLProject;
import com.fenvalio.maps.Label.MapLabelMan;
import com.fenvalio.maps.Utils.UtilTimer;

import java.io.UnsupportedEncodingException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.microedition.khronos.opengles.GL10;

/**
 * Handed to the engine through AndroidJni.initcallback; its public methods are the engine's
 * callbacks for drawing, downloads, text, audio and animation.
 */
public class mapCallbackNDK {
	/**
	 * Static: every instance and invalideSreen use the handler from the most recent constructor.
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

	public void release()
	{
		mMapLabel.release();
	}
	
	/**
	 * If a redraw is already queued, nothing is posted, so bursts of invalidations collapse into
	 * one render. Needs an instance to have been built first.
	 */
	public static void invalideSreen() {
		if(mHandler.hasMessages(VecMapView.WM_INVALIDE_MAP))
			return;
		Message msg = mHandler.obtainMessage();
		msg.what = VecMapView.WM_INVALIDE_MAP;
		mHandler.sendMessage(msg);
	}

	/**
	 * Label collection brackets the engine draw only when labels are shown.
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

	public void SetFont(String fontName, int fontSize, int fontColor, int fontType, int[] paddingColor, int[] fontBackColor){
		mMapLabel.setFont(fontSize,fontColor,paddingColor,fontBackColor);
	}
	
	public void DrawPoiText(String strName, int strSize, int[] textPos,int iDirection, int iImage) {
		mMapLabel.drawLablePoi(strName, strSize, textPos,iDirection, iImage);
	}

	public void DrawRoadName(String roadName, int[] linePos) {
		mMapLabel.drawLabelRoad(roadName, linePos);
	}

	public void ClearLable() {
		mMapLabel.clearLable();
	}


	public void GLScreen2Screen(int iWidth, int iHeight, int[] arrscreen) {
		mGLProject.GLScreen2Screen(iWidth, iHeight, arrscreen);
	}

	public void Screen2GLScreen(int screenx, int screeny, int[] arrGlscreen) {
		mGLProject.Screen2GLScreen(screenx, screeny, arrGlscreen);
	}
	
	/**
	 * Always returns 0. With no vector service URL nothing is queued. Otherwise the request is
	 * queued only if Finde reports no matching item.
	 */
	public int DownLoadMap(String mapName, int itype) {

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
	 * Type 3; the grid position, scale and map type travel with the item so handleMessage can pass
	 * them to CombineMapTitle.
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
		 * Type 4; the layer URL is used as is, without the key parameter.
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
	 * arrgb needs at least two bytes. A one-byte GB2312 result sets the second byte to 0, e.g. 'A'
	 * gives 0x41, 0.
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
	 * Only the first decoded character is returned; an empty array throws. If the charset is
	 * missing, 63 ('?') is returned.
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
	 * Inflater() expects zlib-wrapped deflate data. A single inflate call writes at most
	 * outputdata.length bytes and returns the count, or 0 on malformed input.
	 */
	public int UnZipData(byte[] arrzipData, byte[] outputdata) {

		try {
			Inflater gzip = new Inflater();
			gzip.setInput(arrzipData);
			int ilen = 0;
			ilen = gzip.inflate(outputdata);
			gzip.end();
			return ilen;
		} catch (DataFormatException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Null input gives null; bytes BitmapFactory cannot decode also give null.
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
	 * One UtilTimer is created once and restarted on later calls; each tick advances the engine
	 * animation, and its end reports type 0.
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
	 * The listener runs on the calling thread; the status change is posted to the handler with
	 * type in arg1.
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
		 * Speech is queued after any current speech. Returns 1 even when no TextToSpeech is set.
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
		 * previous track and builds one whose buffer is exactly nLength bytes.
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
				// Any bit depth other than 16 is treated as 8-bit, and any channel count other
				// than 2 as mono.
				int nBit = (wBitsPerSample == 16) ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
				int nChannels = (wChannels == 2) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
				android.media.AudioTrack.getMinBufferSize( dwSamplesPerSec, nChannels, nBit );
				m_AudioTrack = new AudioTrack( AudioManager.STREAM_MUSIC,
						dwSamplesPerSec,
						nChannels, 
						nBit,
						nLength, 
						AudioTrack.MODE_STREAM );
			}
			m_AudioTrack.write( m_pBufWaveData, 0 , nLength);
			m_AudioTrack.play( );
			// On a MODE_STREAM track, stop() lets already written data finish playing.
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
	
	public interface OnmapCallbackNDKListener {
		public void onZoomAnimateEnd(int type);
	}
}
