/*
 * Wires a MapView to its parts and lays out its children. The constructor clears the cache when
 * the SDK version changes and records the first run through MapSettingsShareData. onInit must then
 * run before any other instance method, because it creates the TileView, the startup cover, the
 * zoom controls, the projection, the controller, the renderer, the layer and the location service.
 * TileView events come back through an inner listener that hides the cover, refreshes the zoom
 * buttons and re-lays out custom children. Custom child views are placed by screen offset or by a
 * geographic point, and coordinate-system calls go straight to AndroidJni.
 */
package com.fenvalio.android.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ZoomControls;

import com.fenvalio.android.Device.NetworkManager;
import com.fenvalio.android.maps.GeoPoint;
import com.fenvalio.android.maps.MapController;
import com.fenvalio.android.maps.MapView;
import com.fenvalio.android.maps.MapViewRender;
import com.fenvalio.maps.AndroidJni;
import com.fenvalio.maps.GeoPointEx;
import com.fenvalio.maps.Map.MapLayer;
import com.fenvalio.maps.Utils.UtilsFile;
import com.fenvalio.maps.Utils.UtilsFolder;

public class MapViewInternal
{
	public MapView mMapView;						//地图容器
	public GeoProjection mProjection;				//地图投影接口
	public MapController mController;				//地图控制接口
	public MapViewRender mMapViewRender;			//渲染接口
	public MapLayer mMapLayer;						//图层对象
	public LocationService mLocationService;		//定位移动接口
	
	public TileView mTileView;	//Tile图层显示
	public View mInitView;							//初始化启动过程的视图
	public ZoomControls mZoom;				//加减控制

	/**
	 * Callbacks set by outside code; each is null-checked before use, so leaving one unset just
	 * drops its events.
	 */
	public MapView.OnScaleChangeListener mScaleListener;
	public MapView.OnMapParamChangeListener mParamchange;
	public MapView.OnCaptureMapLisentner mCaptureMapListener;
	public MapView.OnLookAngleChangeListener mLookAngleListener;
	
	/**
	 * Sets both static contexts before anything reads preferences, because GetSDKVersion needs
	 * one.
	 */
	public MapViewInternal(Context con, String version)
	{
		Log.v("tiandituSDK",version);		
		NetworkManager.setContext(con);
		MapSettingsShareData.SetMainActivity(con);
		
		//SDK版本变化时清除缓存
		String lastVer = MapSettingsShareData.GetSDKVersion();
		String strCache = UtilsFolder.getCachePath(con);
		// Any stored version that differs deletes the cache folder's files before the new version
		// is saved. This includes the "1.0" default returned when no version was ever stored.
		if (!lastVer.equals(version))
		{
			UtilsFile.deleteFiles(strCache);
		}
		
		MapSettingsShareData.SetSDKVersion(version);

		// 0 means no time was ever recorded, so the first launch time is written once and then
		// kept.
		long time = MapSettingsShareData.GetFirstTime();
		if (time == 0)
		{
			MapSettingsShareData.SetFirstTime();
		}		
	}
	
	//父容器初始化函数
	public void onInit(Context con, MapView mapView)
	{
		mMapView = mapView;
		
		// Creates mTileView, which the following lines read, so this call must come first.
		onInitView(con, mapView);
		
		mTileView.mMapViewInternal = this;
		mProjection = new GeoProjection(mTileView.getProject());
		mController = new MapController(mapView);
		mMapViewRender = new MapViewRender(mapView);
		mMapLayer = new MapLayer();
		mLocationService = new LocationService(con);
		
		String strCache = UtilsFolder.getCachePath(con);
		// Needs mMapView to be set already, because the API key is read from it.
		LoadServicesURL.initLoadServices(con, strCache, mMapView.getApiKey());
	}
	
	//初始化子视图
	private void onInitView(Context con, MapView mapView)
	{
		// Children are added in this order so that later ones draw on top. The cover view hides
		// the tiles until the first tile draw, and the zoom controls sit above both but start
		// invisible.
		TileViewInternalListener listener = new TileViewInternalListener();
		mTileView = new TileView(con, mapView, listener);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mapView.addView(mTileView, params);
		
		mInitView = new View(con);
		params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mInitView.setBackgroundColor(0xFFF4F4EE);
		mapView.addView(mInitView, params);
		
		mZoom = new ZoomControls(con);
		mapView.addView(mZoom);
		mZoom.setVisibility(View.INVISIBLE);
		// The click handlers read mController only when clicked; onInit assigns it right after
		// this method returns.
		mZoom.setOnZoomInClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				mController.zoomIn();
			}
		});		
		mZoom.setOnZoomOutClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				mController.zoomOut();
			}
		});
	}
	
	//Tile事件接口
	private class TileViewInternalListener implements TileView.OnTileViewListener
	{
		/**
		 * The first tile frame is ready, so the plain cover is hidden. Once invisible, it is
		 * skipped by the child layout loops.
		 */
		public void onTileViewFirstDraw()
		{
			mInitView.setVisibility(View.INVISIBLE);
		}

		public void onTileViewScaleChange()
		{
			updateZoomControl();
		}
		
		public void onTileViewUpdate()
		{
			updateChildLayout();
		}

		public void OnMapParamChange(int iparam)
		{
			if (mParamchange != null)
			{
				mParamchange.onMapParamChange(iparam);
			}
		}

		public void onSaveMapBmp(Bitmap bmp)
	    {
			if (mCaptureMapListener != null)
			{
				mCaptureMapListener.onCaptureMap(bmp);
			}
	    }
	}

	public void onDestroy()
	{
		mTileView.onDestroy();
	}
	
	/**
	 * Restores the scale, then the center, then the map type, passing false as the second
	 * argument, unlike setMapType. A center with either coordinate equal to 0 is not applied, so a
	 * saved (116.4, 0) keeps the current center.
	 */
	public void initSharedPreferences()
	{
		double[] dcenter = new double[2];
		int iScale = MapSettingsShareData.GetMapCenter(dcenter);		
		int type = MapSettingsShareData.GetMapType();
		
		mTileView.getController().setMapScale(iScale, false);
		if (dcenter[0] != 0 && dcenter[1] != 0)
		{
			mTileView.getController().setMapCenter((float)dcenter[0], (float)dcenter[1], false);
		}
		mMapLayer.setMapType(type, false);
	}
	
	/**
	 * Mirror of initSharedPreferences; the center passes through float PointF fields into the
	 * string form that MapSettingsShareData stores.
	 */
	public void saveSharedPreferences()
	{
		PointF ptCenter = mTileView.getController().getMapCenter();
		int scale = mTileView.getController().getMapScale();
		MapSettingsShareData.SetMapCenter(ptCenter.x, ptCenter.y, scale);
		
		int type = mMapLayer.getMapType();
		MapSettingsShareData.SetMapType(type);
	}
	
	
	/**
	 * Draws only in a layout editor preview: a white fill with the view's class name centered.
	 */
	public static void onDrawPre(MapView mapView, Canvas canvas)
	{
		//edit mode
		if (mapView.isInEditMode())
		{
			int width = mapView.getWidth();
			int height = mapView.getHeight();

			Paint paint = new Paint();
			paint.setColor(Color.WHITE);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(0 ,0 ,width ,height, paint);

			paint.setTextSize(18);
			String testString = mapView.getClass().getName();
			paint.setColor(Color.GRAY);
			paint.setTextAlign(Paint.Align.CENTER);
			Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
			// Centers the text box vertically. With height 100, top -17 and bottom 5, (100 - 5 -
			// 17) / 2 = 39, and subtracting top gives a baseline of 56.
			float baseline = 0 + (height - fontMetrics.bottom + fontMetrics.top)/2 - fontMetrics.top;

			canvas.drawText(testString, (float)width/2, baseline, paint);
		}
	}
	
	/**
	 * The cover and the tiles fill the view in its own coordinates, so their sizes come from r-l
	 * and b-t rather than from l and t.
	 */
	public void onLayoutMapView(MapView mapView, boolean changed, int l, int t, int r, int b)
	{
		mInitView.layout(0, 0, r-l, b-t);
		mTileView.layout(0, 0, r-l, b-t);
		showCustomChildViews(mapView);
		
		//zoom layout
		mZoom.measure(mZoom.getWidth(), mZoom.getHeight());
		// Anchors the zoom controls to the bottom-right corner: for a 480x800 view and 120x50
		// controls, the bounds are (360, 750, 480, 800).
		mZoom.layout(r-mZoom.getMeasuredWidth()-l, b-mZoom.getMeasuredHeight()-t, r-l, b-t);
	}
	
	/**
	 * Notifies the scale listener, then enables each button only while a step remains in that
	 * direction; at scale 18 with a maximum of 18, zoom-in is disabled.
	 */
	public void updateZoomControl()
	{
		if (mScaleListener != null)
		{
			mScaleListener.onScaleChange();
		}
		
		int scale = mTileView.getController().getMapScale();
		int iMin = mTileView.getController().GetMapMinScale();
		int iMax = mTileView.getController().GetMapMaxScale();

		mZoom.setIsZoomOutEnabled(scale > iMin);
		mZoom.setIsZoomInEnabled(scale < iMax);
	}
	
	/**
	 * Asks only visible children that carry MapView.LayoutParams to re-lay out, so views placed at
	 * a map point follow the map when it moves.
	 */
	public void updateChildLayout()
	{
		int size = mMapView.getChildCount();
		for (int i=0 ; i<size ; i++)
		{
			View v = mMapView.getChildAt(i);
			if (v == mTileView || v == mZoom || v.isShown() == false)
			{
				continue;
			}

			if (checkLayoutParams(v.getLayoutParams()))
			{
				v.requestLayout();
			}
		}
	}
	
	
	/**************************地图层属性与操作接口************************/
	//---------图层
	public MapLayer getMapLayer()
	{
		return mMapLayer;
	}
	
	public int getMapType()
	{
		return mMapLayer.getMapType();
	}

	/**
	 * Unlike initSharedPreferences, this passes true and saves the type right away.
	 */
	public void setMapType(int type)
	{			
		mMapLayer.setMapType(type, true);
		MapSettingsShareData.SetMapType(type);
	}

	public GeoPoint getMapCenter()
	{
		if (mTileView != null)
		{
			PointF point = mTileView.getController().getMapCenter();
			GeoPoint geo = GeoPointEx.PointF2GeoPoint(point);
			return geo;
		}
		return null;
	}
	
	/**
	 * Takes the latitude difference in E6 units between the top-left and bottom-right pixels; abs
	 * keeps it positive whichever way the projection grows. getLongitudeSpan does the same for
	 * longitude.
	 */
	public int getLatitudeSpan()
	{
		GeoProjection projection = (GeoProjection) mMapView.getProjection();
		
		GeoPoint geoPoint1 = projection.fromPixels(0, 0);		// top left screen-geopoint
		GeoPoint geoPoint2 = projection.fromPixels(mMapView.getWidth(), mMapView.getHeight());		// bottom right screen-geopoint
	
		return Math.abs(geoPoint2.getLatitudeE6() - geoPoint1.getLatitudeE6());
	}
	
	public int getLongitudeSpan()
	{
		GeoProjection projection = (GeoProjection) mMapView.getProjection();
		
		GeoPoint geoPoint1 = projection.fromPixels(0, 0);		// top left screen-geopoint
		GeoPoint geoPoint2 = projection.fromPixels(mMapView.getWidth(), mMapView.getHeight());		// bottom right screen-geopoint
	
		return Math.abs(geoPoint2.getLongitudeE6() - geoPoint1.getLongitudeE6());		
	}

	public void setMaxZoomLevel(int max)
	{
		
	}

	public void setMinZoomLevel(int min)
	{

	}

	public LocationService getLocationService()
	{
		return mLocationService;
	}
	
	/**************************地图层属性与操作接口************************/
	
	
	
	/**************************Children*************************/
	//Child
	public void showCustomChildViews(MapView mapView)
	{
		// Skips the tiles, the zoom controls and hidden views; every other child goes through
		// showChildView.
		int size = mapView.getChildCount();
		for (int i=0 ; i<size ; i++)
		{
			View v = mapView.getChildAt(i);
			if (v == mTileView || v == mZoom || v.isShown() == false)
			{
				continue;
			}

			ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
			showChildView(mapView, v, layoutParams);
		}
	}
	
	//Child
	public static boolean checkLayoutParams(ViewGroup.LayoutParams layoutParams)
	{
		return layoutParams instanceof MapView.LayoutParams;
	}
	/**
	 * A child whose layout width or height is WRAP_CONTENT gets its measured size in that
	 * dimension; any other value takes the map view's full measured size.
	 */
	public void showChildView(MapView mapView, View v, ViewGroup.LayoutParams layout)
	{
		int viewW = mapView.getMeasuredWidth();
		int viewH = mapView.getMeasuredHeight();

		v.measure(viewW, viewH);

		if (layout.height == ViewGroup.LayoutParams.WRAP_CONTENT)
		{
			viewH = v.getMeasuredHeight();
		}
		if (layout.width == ViewGroup.LayoutParams.WRAP_CONTENT)
		{
			viewW = v.getMeasuredWidth();
		}

		int posX = 0;
		int posY = 0;

		// Children with any other LayoutParams type stay at (0, 0).
		if (checkLayoutParams(layout))
		{
			MapView.LayoutParams params = (MapView.LayoutParams)layout;
			posX = params.x;
			posY = params.y;

			//地理坐标模式下，位置相对于该点的屏幕坐标
			if (params.mode == MapView.LayoutParams.MODE_MAP)
			{
				// In map mode, x and y become offsets from the point's screen pixel; a null point
				// leaves them as plain screen offsets.
				if (params.point != null)
				{
					Point p = mProjection.toPixels(params.point, null);
					posX += p.x;
					posY += p.y;
				}
			}

			//对齐方式取值同Gravity
			switch (params.alignment)
			{
				// Shifts the origin so the chosen edge sits on the anchor: a 40x60 view with
				// BOTTOM_CENTER at pixel (200, 300) gets bounds (180, 240, 220, 300).
				case MapView.LayoutParams.CENTER_HORIZONTAL:		//CENTER_HORIZONTAL
					posX -= viewW / 2;
					break;
				case MapView.LayoutParams.RIGHT:		//RIGHT
					posX -= viewW;
					break;
				case MapView.LayoutParams.CENTER_VERTICAL:	//CENTER_VERTICAL
					posY -= viewH / 2;
					break;
				case MapView.LayoutParams.CENTER:	//CENTER
					posX -= viewW / 2;
					posY -= viewH / 2;
					break;
				case MapView.LayoutParams.BOTTOM:	//BOTTOM
					posY -= viewH;
					break;
				case MapView.LayoutParams.BOTTOM_CENTER:	//BOTTOM | CENTER_HORIZONTAL
					posX -= viewW / 2;
					posY -= viewH;
					break;
				default:
					break;
			}
		}

		// Returning early for unchanged bounds avoids a layout call for every child on each pass.
		if (v.getLeft() == posX && v.getTop() == posY
			&& v.getWidth() == viewW && v.getHeight() == viewH)
		{
			return;
		}

		v.layout(posX, posY, posX + viewW, posY + viewH);
	}
	/**************************Children*************************/
	
	
	/**************************Coordinate*************************/
	//Coordinates
	public boolean isWebMercatorCRS()
	{
		return AndroidJni.IsWebMercatorCRS();
	}
		
	//Coordinates
	public void toggleCoordinateSys()
	{
		// Flips the native coordinate system, then sets the native draw-tile flag: true when the
		// result is not Web Mercator, false when it is.
		AndroidJni.ToggleCoordinateSys();
		
		boolean ismercator = isWebMercatorCRS();
		if(ismercator)
			setVectorDrawTile(false);
		else
			setVectorDrawTile(true);
	}
	
	//Coordinates
	public void setVectorDrawTile(boolean useImageRaster)
	{
		AndroidJni.SetDrawTile(useImageRaster);
	}
	
	//Coordinates
	public boolean getVectorDrawTile()
	{
		return AndroidJni.GetDrawTile();
	}
	/**************************Coordinate*************************/
}
