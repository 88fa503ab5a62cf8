/*
 * A View that shows a map drawn by the native engine into an RGB_565 bitmap, which onDraw copies
 * to the canvas. init must run before any other call: it builds the handler, the bitmap and the
 * callback, copies the style assets, starts the engine and schedules a heartbeat. The handler, on
 * the thread that called init, redraws the parent view on refresh, merges finished tile downloads
 * into the engine, and forwards heartbeats to the engine. Public zoom levels are one higher than
 * the engine's scale.
 */
package com.fenvalio.maps;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.fenvalio.maps.util.AssetUtils;
import com.fenvalio.maps.util.FileUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * MapView using NDK
 * */
public class MapView2 extends View implements View.OnTouchListener
{
	/**
	 * Static, so it is shared by all instances and the latest init replaces it.
	 */
	private static mapCallbackNDK callback;

	private View parentView;

	/**
	 * Once cancelled by release, this Timer cannot schedule again, so calling init again on the
	 * same instance would throw IllegalStateException.
	 */
	private Timer timer = new Timer();
	private TimerTask timerTask;

	public static final int MSG_REFRESH = 101;
	private final static int MSG_HEARTBEAT = 102;

	public static final int MIN_LEVEL = 2;
	public static final int MAX_LEVEL = 100;

	private Bitmap bitmap;

	private Context context;

	private Handler handler = null;  //处理消息

	private static final String TAG = "TDT-SDK";
	/**
	 * Part of the style stamp: changing it forces the style assets to be copied again.
	 */
	private static final String VERSION = "Ver2.3"; 

	public MapView2(Context context, View parent)
	{
		super(context);
		this.parentView = parent;
		this.context = context;
	}

	@Override
	protected void finalize() 
	{
		try 
		{
			super.finalize();
		} 
		catch (Throwable e) 
		{
			e.printStackTrace();
		}
	}


	/**
	 * Init MapView
	 * @param context Application context information
	 * @param basePath Tianditu SDK Path
	 * @param tilePath OfflineMapTiles Path
	 * @param offlinePath OfflineMap ConfigFile Path
	 * @param width Mapview SurfacceWidth
	 * @param high Mapview SurfaceHeight
	 * @param scale Screen DensityScale (1.0, 1.5, 2.0, 3.0)
	 */
	public void init(Context context,String basePath,String tilePath,String offlinePath,int width,int high, float scale)
	{
		// The touch listener is registered here, so onTouch never fires before init.
		this.setClickable(true);
		this.setOnTouchListener(this);
		this.context = context;

		// The handler must exist before the callback, which is given it.
		createHandler();

		this.bitmap = Bitmap.createBitmap(width, high, Bitmap.Config.RGB_565);

		callback = new mapCallbackNDK(width, high, handler, context);
		
		applyStyle(context, basePath, scale);
		AndroidJni.initcallback(callback,bitmap);
		AndroidJni.InitMapEngine(basePath,tilePath,offlinePath,width,high);

		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		AndroidJni.SetScreenScale(dm.density);
		AndroidJni.SetPoiIconSize(callback.poiIconSize);
		setShowLabel(isShowLabel());
		AndroidJni.DrawMap();

		//heartbeat
		timerTask = new TimerTask() {
			public void run() {
				Message message = handler.obtainMessage();
				message.what = MSG_HEARTBEAT;
				handler.sendMessage(message);
			}
		};
		// First heartbeat after 50 s, then every 30 s; the timer thread only posts a message, so
		// TestMapHeader runs on the handler's thread.
		timer.schedule(timerTask, 50000, 30000);
	}

	/**
	 * Release MapView
	 */
	public void release()
	{
		// the heartbeat stops with the engine it calls
		timer.cancel();
		if (handler != null)
			handler.removeMessages(MSG_HEARTBEAT);
		AndroidJni.UnInitMapEngine();
	}

	private void applyStyle(Context context, String basePath, float scale)
	{
		// Picks the style by density: 1.0 gives "Stylel", 1.5 gives "Stylem", 2.0 gives "Styleh"
		// and 3.0 gives "Stylehh".
		String fileName = "Stylel";
		if(scale >= 3.0D)
			fileName = "Stylehh";
		else if(scale >= 2.0D)
			fileName = "Styleh";
		else if(scale >= 1.5D)
			fileName = "Stylem";

		boolean bUpdate = false;
		String styleDir = basePath + "MapStyle/";
		String versionFile = styleDir + "style.ver";
		String strVS = FileUtils.readText(versionFile);
		String strV = VERSION + "-" + fileName;
		// A missing or different stamp, such as "Ver2.3-Stylem" when "Ver2.3-Styleh" is wanted,
		// wipes the style folder and copies the assets again.
		if(strVS == null || !strVS.equals(strV)){
			bUpdate = true;
			FileUtils.deleteRecursive(styleDir);
		}

		AssetUtils.copyAssetDir(getContext(), fileName, styleDir, bUpdate);
		// The stamp is written only after the copy, so if the copy is cut short the next init
		// repeats it.
		if(bUpdate)
			FileUtils.writeText(versionFile, strV);
	}

	protected void onDraw(Canvas canvas) 
	{
		if(bitmap != null)
		{
			// The engine renders into the bitmap on every draw; the label layer is drawn over it
			// only while labels are on.
			AndroidJni.DrawMap();
			canvas.drawBitmap(bitmap, 0, 0, null);
			if(AndroidJni.GetShowLable())
				canvas.drawBitmap(callback.labelBitmap, 0, 0, null);
		}
	}

	public boolean setZoom(int zoom)
	{
		// Labels are reloaded only when the zoom crosses 12: for example, engine scale 8 and
		// setZoom(12) reloads, and then scale 11 is stored. Levels below MIN_LEVEL are rejected.
		if(zoom < MIN_LEVEL)
			return false;
		else if(AndroidJni.GetMapScale() < 12 && zoom >= 12)
			callback.LoadPoilablebyLevel(context, zoom);
		else if(AndroidJni.GetMapScale() > 11 && zoom < 12)
			callback.LoadPoilablebyLevel(context, zoom);
		AndroidJni.SetMapScale(zoom - 1);
		return true;
	}

	public boolean setCenter(float x, float y)
	{
		AndroidJni.SetMapCenter(x, y);
		AndroidJni.DrawMap();
		return true;
	}

	public PointF getCenter()
	{
		float p[] = new float[2];
		AndroidJni.GetMapCenter(p);

		return new PointF(p[0], p[1]);
	}

	public int getZoom()
	{
		// Undoes the offset in setZoom: an engine scale of 11 reads as zoom 12.
		return AndroidJni.GetMapScale() + 1;
	}

	public int pan(float x, float y)
	{
		// x and y are offsets from the bitmap's centre, with y pointing up: on an 800×600 bitmap,
		// pan(10, 20) moves to (410, 280).
		AndroidJni.MoveMap((int)(bitmap.getWidth()/2 + x),(int)(bitmap.getHeight()/2 - y) );
		AndroidJni.DrawMap();
		return 1;
	}

	public void setMapRotation(float angle)
	{
		AndroidJni.SetMapRotate(angle);
	}

	public int getMapRotation()
	{
		return (int) AndroidJni.GetMapRotate();
	}

	public void setShowLabel(boolean show)
	{
		AndroidJni.SetShowLable(show);
		AndroidJni.DrawMap();
	}

	public boolean isShowLabel()
	{
		return AndroidJni.GetShowLable();
	}

	public boolean onTouch(View view, MotionEvent event) 
	{
		int x = (int)event.getX();
		int y = (int)event.getY();
		// Only ACTION_DOWN moves the map; returning true consumes every event, including moves and
		// ups.
		switch(event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			AndroidJni.MoveMap(x, y);
			AndroidJni.DrawMap();
			break;
		}
		return true;
	}

	private void createHandler() 
	{
		handler = new Handler()
		{
			public void handleMessage(Message msg) 
			{
				switch(msg.what)
				{
				case MSG_REFRESH:
					if(parentView != null)
						parentView.invalidate();
					break;
				case DownloadQueue.MSG_TILE_READY:
					DownloadQueue.DownloadTask task = (DownloadQueue.DownloadTask)msg.obj;
					// The data has its own check, but the task is removed either way, so its slot
					// is freed.
					if(task.data != null)
					{
						AndroidJni.CombineDownloadData(task.index, task.data);
						if(parentView != null)
							parentView.invalidate();
					}
					callback.downloadQueue.removeTask(task);
					break;
				case MSG_HEARTBEAT: {
					AndroidJni.TestMapHeader();
				}
				break;
				}
			}
		};
	}


	public Point geoToScreen(double lat, double lon)
	{
		Point point = null;
		float[] src = new float[2];
		int[] dst = new int[2];
		// Both coordinates are narrowed to float before they reach the engine.
		src[0] = (float)lat;
		src[1] = (float)lon;
		AndroidJni.MapToScreen(src, dst);
		point = new Point();
		point.x = dst[0];
		point.y = dst[1];
		return point;	
	}

	/**
	 * Always returns true; out must hold at least two elements.
	 */
	public boolean screenToGeo(Point point, double[] out)
	{
		float[] dst = new float[2]; 
		int[] src = new int[2];
		src[0] = point.x;
		src[1] = point.y;
		AndroidJni.ScreenToMap(src, dst);
		out[0] = dst[0];
		out[1] = dst[1];
		return true;
	}

	public void resize(int width, int height)
	{
		// The old bitmap is recycled before the engine gets the new one, and the callback learns
		// the size first; init must have run, because callback is set there.
		if(bitmap != null)
			bitmap.recycle();
		callback.OnSizeChanged(width, height);
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		AndroidJni.OnSizeChange(width,height, bitmap);
	}
}
