/*
 * Wraps a native vector map engine in an OpenGL view and routes engine events to the UI thread.
 * The constructor builds the renderer, map data, projection and controller helpers, then a
 * mapCallbackNDK that is stored in the static g_callbackNDK and given this view's handler and GL
 * projection. InitMapView must run next: it registers that callback with the engine, starts the
 * engine with the data paths and buffer size, and starts a repeating header check. Timer tasks,
 * finished downloads and the callback post messages to m_Handler, and handleMessage dispatches
 * them on the handler's thread, partly to abstract hooks that subclasses implement. onDestroy
 * stops the timer task and shuts the engine down.
 */
package com.fenvalio.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.fenvalio.maps.GLView.GLMapView;
import com.fenvalio.maps.GLView.GLProject;
import com.fenvalio.maps.GLView.MapRender;
import com.fenvalio.maps.Map.Controller;
import com.fenvalio.maps.Map.MapData;
import com.fenvalio.maps.Map.Project;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.opengles.GL10;

/**
 * Acts as the callback for its own Handler and as the listener that mapCallbackNDK.StopTimer
 * notifies when a zoom animation ends.
 */
public abstract class VecMapView extends GLMapView implements Handler.Callback,mapCallbackNDK.OnmapCallbackNDKListener{
	public static final String TAG = "TDT-SDK";
	
	protected Handler m_Handler = null;
	
	/**
	 * Codes carried in Message.what on m_Handler; WM_INVALIDE_MAP is also posted by
	 * mapCallbackNDK.invalideSreen and WM_MAPSTATUS_CHANGE by mapCallbackNDK.StopTimer.
	 */
	protected final static int  WM_MESSAGEPROC = 100;
	protected final static int  WM_INVALIDE_MAP = 101;
	protected final static int  WM_TEST_MAPHEADER = 102;
	protected final static int  WM_DOWNLOAD_TITLE = 103;
	protected final static int  WM_UPDATE_LAYOUT = 104;
	protected final static int  WM_MAPSTATUS_CHANGE = 107;
	protected final static int  WM_MAPDRAW_FIRST = 108;
	
	/**
	 * Milliseconds for Timer.schedule: the first header check comes 50 s after InitMapView, then
	 * one every 30 s.
	 */
	private final static int FIRST_DELAYED_TIME = 50000;
	private final static int DELAY_TIME = 30000;

	
	
	/**
	 * Static, so each new view replaces it and onDestroy on any view sets it to null.
	 */
	public static mapCallbackNDK g_callbackNDK;
	protected MapRender mMapRender;
	protected MapData mMapData;
	protected Project mProject;
	protected GLProject mGLProject;
	
	protected Controller mController;

	private Timer mgetheaderTimer = new Timer();
	private TimerTask mgetmapHeaderTask;

	public VecMapView(Context context) {
		super(context);
		
		mMapRender = null; 
		
		mMapData = null; 
		
		mProject = null;	
		mGLProject = null;	
		
		mController = null;
		
		// Handler(Callback) binds to the constructing thread's Looper, so messages posted from the
		// timer thread or engine callbacks reach handleMessage on that thread.
		m_Handler = new Handler(this);
		
		mMapRender = new MapRender();
		
		mMapData = new MapData(context);
		
		mProject = new Project();

		mGLProject = new GLProject();
		
		mController = new Controller();

		// Built after m_Handler and mGLProject because it keeps both.
		g_callbackNDK = new mapCallbackNDK(context,m_Handler,mGLProject, this);
		
		mapCallbackNDK.m_nScreenWidth = context.getResources().getDisplayMetrics().widthPixels;
		mapCallbackNDK.m_nScreenHeight = context.getResources().getDisplayMetrics().heightPixels;
		
		setRenderer(mMapRender);
		// Frames are drawn only on requestRender, which is why handleMessage calls it after new
		// data or an invalidate message.
		setRenderMode(RENDERMODE_WHEN_DIRTY);	
		
	}

	protected void finalize() {
		try{
		super.finalize();
		}catch(Throwable e)
		{
			e.printStackTrace();
		}
	}

	
	protected void InitMapView(int bufferx, int buffery) {

		Context context = getContext();

		float density = DeviceInfo.getDensity(context);
		float resDensity = DeviceInfo.getResDensity(context);

		mController.initSize(bufferx, buffery);

		// The callback is registered before InitMapEngine, so the engine already has it when it
		// starts.
		AndroidJni.initcallback(g_callbackNDK, null);
		AndroidJni.InitMapEngine(
				mMapData.mAppPath, 
				mMapData.mMapCachePath, 
				mMapData.mStaticMapPath,
				bufferx, 
				buffery);
		Log.i(TAG, "VecMapView " + String.format("Density = %f", density));
		Log.i(TAG, "VecMapView " + String.format("ResDensity = %f", resDensity));
		AndroidJni.SetScreenScale(density);
		
		AndroidJni.SetOfflineMap();

		// periodically ask the engine to check the map header
	    mgetmapHeaderTask = new TimerTask(){
	    // Runs on the Timer's own thread; posting a message moves the TestMapHeader call onto the
	    // handler's thread.
	    public void run() {
	    	Message msg = m_Handler.obtainMessage();
               msg.what = WM_TEST_MAPHEADER;												                
               m_Handler.sendMessage(msg);       	
	    	  }
	    	};
	    mgetheaderTimer.schedule(mgetmapHeaderTask, FIRST_DELAYED_TIME, DELAY_TIME);


	}

	/**
	 * Must follow InitMapView, since it cancels the task that InitMapView created. Cancelling
	 * before purge lets purge drop that task from the timer queue.
	 */
	public void onDestroy() {
		
		Log.i(TAG, "VecMapView onDestroy");
		mgetmapHeaderTask.cancel();
		mgetheaderTimer.purge();
		mgetmapHeaderTask = null;
		mgetheaderTimer = null;
		
		AndroidJni.UnInitMapEngine();
		
		g_callbackNDK.onDestroy();
		g_callbackNDK = null;
	}

	public boolean setMapCachePath(String newPath) {
		return mMapData.setMapCachePath(newPath);
	}
	
	public String getMapCachePath() {
		return mMapData.getMapCachePath();
	}
	
	/**
	 * Starts the engine frame, loads the current GL matrices into mGLProject, then draws, with
	 * labels only when the controller allows them.
	 */
	public void DrawMap(GL10 gl) {

		AndroidJni.DrawBegin();
		
		mGLProject.getGLMatrix(gl);
		
		g_callbackNDK.DrawMap(gl,mController.GetShowLable());
		
	}
	

    public abstract void UpdateLayout();
	public abstract void UpDateMapStatus(int arg1);
	public abstract void firstDrawMap();

	/**
	 * Returns true for every code, so the Handler never falls back to its own handleMessage.
	 */
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MapDownLoadMange.MAP_PIC_DOWN_OVER: {
			// a finished download: hand the data to the engine by its type
			MapDownLoadMange.MapDownLoad item = (MapDownLoadMange.MapDownLoad) msg.obj;
			if (item.m_arrreult != null) {
				// Types 0 to 2 are merged as map data, 3 as a tile with its grid position, scale
				// and map type, and 4 as a map layer.
				if (item.downloadtype < 3) {
					AndroidJni.CombineDownloadData(item.downloadtype, item.m_arrreult);
				} else if (item.downloadtype == 3) {
					AndroidJni.CombineMapTitle(item.m_arrreult, item.m_iNumberx, item.m_iNumbery, item.m_iScale,
							item.m_iMaptype);
				} else if (item.downloadtype == 4) {
					AndroidJni.SaveMapLayer(item.m_arrreult);
				}
				requestRender();
			}
			// Runs even when no data arrived, so the item leaves the download manager either way.
			g_callbackNDK.mDownLoad.RemoveDownLoaded(item);
			break;
		}
		case WM_INVALIDE_MAP:
			requestRender();
			break;
		case WM_TEST_MAPHEADER:
			AndroidJni.TestMapHeader();
			break;
		case WM_UPDATE_LAYOUT:
			UpdateLayout();
			break;
		case WM_MAPSTATUS_CHANGE:
			UpDateMapStatus(msg.arg1);
			break;
		case WM_MAPDRAW_FIRST:
			firstDrawMap();
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Called from mapCallbackNDK.StopTimer; labels hidden during the animation are shown again
	 * before the controller handles the end.
	 */
	public void onZoomAnimateEnd(int type) {
		mController.SetShowLable(true);

		mController.animateCallBack(type);

	}

	public int GetCacheSize() {
		return AndroidJni.GetCacheSize();
	}

	public void RemoveCache() {
		 AndroidJni.RemoveCache();
	}
	
	public Controller getController() {
		return mController;
	}

	public Project getProject() {
		return mProject;
	}
	
	public GLProject getGLProject() {
		return mGLProject;
	}

}
