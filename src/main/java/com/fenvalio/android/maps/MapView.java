/*
 * Hosts an interactive map inside a ViewGroup and runs it on one of two engines chosen once in
 * initMap: the OpenGL engine (glEngine) when the device reports OpenGL ES support, otherwise the
 * canvas engine (mapEngine) with its LayerLoader. Nearly every public method tests glEngine first
 * and delegates to it, falling back to mapEngine, so both fields are never in use together. On the
 * canvas path onLayout stacks the engine, the app's floating child views, the logo and the zoom
 * buttons in that order. Placement of the floating views comes from MapView.LayoutParams through
 * the shared projection. Detaching saves the centre and zoom to SettingsStore, and
 * initDefaultCenter reads them back when the next MapView is built.
 */
package com.fenvalio.android.maps;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ZoomControls;

import com.fenvalio.android.core.LoadServicesURL;
import com.fenvalio.android.core.LocationService;
import com.fenvalio.android.core.MapViewInternal;
import com.fenvalio.android.tile.ServiceUrls;
import com.fenvalio.android.tile.LayerLoader;
import com.fenvalio.android.tile.TileGrid;
import com.fenvalio.android.tile.SettingsStore;
import com.fenvalio.android.tile.TileManager;
import com.fenvalio.android.tile.MapCanvasView;
import com.fenvalio.maps.util.StorageUtils;
import com.fenvalio.maps.util.FileUtils;
import com.fenvalio.maps.AndroidJni;
import com.fenvalio.maps.GeoPointEx;
import com.fenvalio.maps.Map.Controller;
import com.fenvalio.maps.Map.MapLayer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	/**
	 * Used by getMaxZoomLevel only when neither the OpenGL engine nor zoomManager exists.
	 */
	private final int defaultMaxZoom = 18;
	
	// 不显示Logo
	private static final int LOGO_HIDDEN = 0;
	// 定义底部图标的显示位置常量(左上,左下,右上,右下)
	public final static int LOGO_LEFT_TOP = 1; 
	public final static int LOGO_LEFT_BOTTOM = 2; 
	public final static int LOGO_RIGHT_TOP = 3; 
	public final static int LOGO_RIGHT_BOTTOM = 4; 
	/**
	 * Read by onLayout on the canvas path; setLogoPos changes it only there and only to one of the
	 * five accepted values.
	 */
	private int logoPos = LOGO_LEFT_BOTTOM;  // 底部Logo图标位置
	
	/**
	 * Has no constants, and setReticleDrawMode ignores its argument.
	 */
	public enum ReticleDrawMode {
	}
    	
    /**
     * True exactly when the last accepted setMapType call got MAP_TYPE_IMG; isSatellite reads it
     * only on the canvas path.
     */
    private boolean satellite=false;
    /**
     * Canvas-side projection, used by layoutChild and returned by getProjection when there is no
     * OpenGL engine.
     */
    private Projection projection = new MapProjection(this);
    /**
     * Set in initMap, either to the OpenGL engine's controller or to a new MapController; null
     * until initMap has run.
     */
    private MapController controller = null;

    /**
     * The OpenGL path sets the scale with its animate flag on, then refreshes the engine's zoom
     * widget; the canvas path hands the level to the engine and asks for a redraw so the new level
     * appears.
     */
    void setZoomLevel(int zoom) {
    	if (glEngine != null) {
    		glControl().setMapScale(zoom, true);
    		glEngine.updateZoomControl();
    		return;
    	}
    	mapEngine.setZoomLevelChecked(zoom);
    	mapEngine.requestRedraw();
    }

    // 地图引擎
    private MapCanvasView mapEngine = null;
    // OpenGL 地图引擎 (设备支持 OpenGL ES 时代替 mapEngine)
    MapViewInternal glEngine = null;
    
    // LOGO 图标相关
    private ImageView logoView = null;
    
    // 缩放控制相关
    private ZoomControls zoomControls = null;
    /**
     * Kept on both paths, but only the OpenGL tile view receives it; getDoubleEnable reports it
     * back.
     */
    private boolean doubleTapEnabled = true;
    /**
     * Set only by displayZoomControls; once true, every canvas onLayout re-adds the zoom buttons
     * last so they draw above all other children.
     */
    private boolean zoomControlsShown=false;
    
    // Map type
    private int mapType = TMapType.MAP_TYPE_VEC;
    /**
     * Integer map-type codes. setMapType accepts only IMG, VEC and TERRAIN and ignores
     * MAP_TYPE_UNSUPPOTED like any other value.
     */
    public static class TMapType {
    	public static final int MAP_TYPE_UNSUPPOTED = -1;

    	// 影像图
    	public static final int MAP_TYPE_IMG = 1;

    	
    	// 矢量图
    	public static final int MAP_TYPE_VEC = 2;
    	
    	// 地形图
    	public static final int MAP_TYPE_TERRAIN = 3;

    }
    /**
     * Created only on the canvas path by initZoomManager, so under OpenGL it stays null and the
     * zoom-range methods use the engine instead.
     */
    private LayerLoader zoomManager = null;

    // Parameters
    private float density = 1.0f;
    
    /**
     * Two placement modes. MODE_MAP anchors the child to the GeoPoint point, reprojected at every
     * layout so the child follows pans and zooms. MODE_VIEW keeps a fixed screen offset. alignment
     * picks which point of the child lands on the computed (x, y).
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public static final int MODE_MAP = 0;
        public static final int MODE_VIEW = 1;
        public static final int LEFT = Gravity.LEFT;
        public static final int RIGHT = Gravity.RIGHT;
        public static final int TOP = Gravity.TOP;
        public static final int BOTTOM = Gravity.BOTTOM;
        public static final int CENTER_HORIZONTAL = Gravity.CENTER_HORIZONTAL;
        public static final int CENTER_VERTICAL = Gravity.CENTER_VERTICAL;
        public static final int CENTER = Gravity.CENTER;
        public static final int TOP_LEFT = Gravity.TOP | Gravity.LEFT;
        public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        
        /**
         * Pixel offsets added to the anchor's screen position in MODE_MAP, or used as the screen
         * position itself in MODE_VIEW.
         */
        public int x = 0;
        public int y = 0;
        /**
         * layoutChild matches this value exactly against its seven cases. Other values, such as
         * LEFT, TOP or TOP|RIGHT, get no shift and behave like TOP_LEFT.
         */
        public int alignment = TOP_LEFT;
        public GeoPoint point = null;
        public int mode = MODE_MAP; 

        /**
         * Used for children declared in XML. mode stays MODE_MAP with no point, so layoutChild
         * places the child at (x, y), which is (0, 0) by default.
         */
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height, GeoPoint point, int alignment) {
            this(width, height, point, 0, 0, alignment);
        }
        
        public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment) {
            super(width, height);
            this.x = x;
            this.y = y;
            this.alignment = alignment;
            this.point = point;
            this.mode = MODE_MAP;
        }

        // 使用该构造函数创建的浮层，将绑定在手机屏幕上，不随地图移动而移动
        public LayoutParams(int width, int height, int x, int y, int alignment) {
            super(width, height);
            this.x = x;
            this.y = y;
            this.alignment = alignment;
            this.mode = MODE_VIEW;
        }
        
        /**
         * Keeps the source's width and height; position fields keep their defaults, so the child
         * lands at (0, 0), top-left.
         */
        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
    
    // set a listener for every time the base scale changes
    public void setScaleChangeListener(OnScaleChangeListener sco) {
    	// Stored here for the canvas path, where notifyScaleChange passes it on, and copied into
    	// the OpenGL engine as well; a later call replaces it in both.
    	scaleChangeListener = sco;
    	if (glEngine != null) glEngine.mScaleListener = sco;
    }
    private OnScaleChangeListener scaleChangeListener = null;
    
    /** Interface definition for a callback to be invoked
     *  when map base scale changes */
    public interface OnScaleChangeListener {
        void onScaleChange();
    }
    
    public void setParamChangeListener(OnMapParamChangeListener sco) {
    	// On the canvas path it receives the engine's onActionDone codes and the code 0 from
    	// centerOn.
    	this.paramChangeListener = sco;
    	if (glEngine != null) glEngine.mParamchange = sco;
    }
    private OnMapParamChangeListener paramChangeListener = null;
    
    /** Interface definition for a callback to be invoked
     *  when a map parameter changes */
    public interface OnMapParamChangeListener {
        void onMapParamChange(int what);
    }

    /** Receives the map image asked for with captureMap (on the GL thread under OpenGL). */
    public interface OnCaptureMapLisentner {
        void onCaptureMap(Bitmap bitmap);
    }

    /** Told of each new look-down angle set with setLookDownAngle. */
    public interface OnLookAngleChangeListener {
        void onLookAngleChange(float angle);
    }

    /** Told of overlays added, removed and touched on the OpenGL map. */
    public interface OnOverlayListener {
        void onAddOverlay(Overlay overlay);
        void onRemoveOverlay(Overlay overlay);
        /** The screen area overlays are drawn in, or null for the whole map. */
        Rect onOverlayVisibilityBound();
        /** overlay is null when no overlay took the tap. */
        void onTouchOverlayUp(Point point, Overlay overlay);
        void onTouchOverlayLongPress(Point point, Overlay overlay);
    }

    /**
     * Dereferences glEngine, so every caller checks glEngine for null first.
     */
    private Controller glControl() {
    	return glEngine.mTileView.getController();
    }

    /** The OpenGL map's layers, null on the canvas map. */
    public MapLayer getMapLayer() {
    	return glEngine != null ? glEngine.getMapLayer() : null;
    }

    /** Whether the OpenGL map is in Web Mercator; false on the canvas map. */
    public boolean isWebMercatorCRS() {
    	return glEngine != null && glEngine.isWebMercatorCRS();
    }

    /** Switches the OpenGL map's coordinate system; nothing on the canvas map. */
    public void toggleCoordinateSys() {
    	if (glEngine != null) glEngine.toggleCoordinateSys();
    }

    /** Rotation in degrees, counter-clockwise; 0 on the canvas map. */
    public float getMapRotation() {
    	return glEngine != null ? glControl().GetMapRotate() : 0;
    }

    /** Look-down (tilt) angle of the OpenGL map, 0 for straight down. */
    public void setLookDownAngle(float angle) {
    	if (glEngine == null) return;
    	glControl().SetMapLookDownAngle(angle, true);
    	// The listener gets the angle that was asked for, not one read back from the engine.
    	if (glEngine.mLookAngleListener != null) glEngine.mLookAngleListener.onLookAngleChange(angle);
    }

    public void setLookAngleChangeListener(OnLookAngleChangeListener listener) {
    	if (glEngine != null) glEngine.mLookAngleListener = listener;
    }

    public void setOverlayListener(OnOverlayListener listener) {
    	// Has no effect on the canvas map, because the canvas engine keeps no overlay listener.
    	if (glEngine != null) glEngine.mTileView.getTileOverlays().setListener(listener);
    }

    /** Hands an image of the map to the listener: at once on the canvas map, after the next frame under OpenGL. */
    public void captureMap(OnCaptureMapLisentner listener) {
    	if (glEngine == null) {
    		// Draws the whole view tree synchronously into a bitmap the size of the view; before
    		// the first layout the size is 0 and Bitmap.createBitmap throws
    		// IllegalArgumentException.
    		Bitmap snapshot = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
    		draw(new Canvas(snapshot));
    		listener.onCaptureMap(snapshot);
    		return;
    	}
    	// The listener is kept on the engine, and the save flag makes the next rendered frame
    	// produce the bitmap; requestRender triggers that frame.
    	glEngine.mCaptureMapListener = listener;
    	glEngine.mTileView.SetSaveBmp();
    	glEngine.mTileView.requestRender();
    }
    
    /**
     * Compared in initMap with the version stored in settings; when they differ, the cached data
     * directory is wiped before the new value is saved.
     */
    private final String sdkVersion = "tianditu android sdk 2.2.2";
    private String apiKey = null;
    public MapView(Context context, String apiKey) {
        super(context);
        // Only this constructor sets a key; the XML constructors leave it null, and getApiKey then
        // falls back to the app-wide key.
        this.apiKey = apiKey;
        // initMap must run before initZoomManager, because initZoomManager decides by the glEngine
        // that initMap sets.
        initMap(context);
        initZoomManager(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initMap(context);
        initZoomManager(context);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initMap(context);
        initZoomManager(context);
    }

    void initZoomManager(Context context) {
    	// The OpenGL engine keeps its own zoom range, so no LayerLoader is built for it.
    	if (glEngine != null) return;
        zoomManager = new LayerLoader(context, this);
    }
    
    MapCanvasView getMapEngine() {
    	return mapEngine;
    }

    /** 构造时传入的API key */
    public String getApiKey() {
    	// a map made from XML has no key of its own: the app's (initLoadServices)
    	return apiKey != null ? apiKey : LoadServicesURL.getKey();
    }

    public MapController getController() {
    	return controller;
    }

    /**
     * Canvas-side renderer, returned by getMapViewRender only when there is no OpenGL engine.
     */
    private MapViewRender mapViewRender = new MapViewRender(this);

    /** Draws the OpenGL overlays' markers and shapes. */
    public MapViewRender getMapViewRender() {
    	return glEngine != null ? glEngine.mMapViewRender : mapViewRender;
    }

    private LocationService locationService = null;

    /** The device's location, which MyLocationOverlay shows. */
    LocationService getLocationService() {
    	return glEngine != null ? glEngine.getLocationService() : locationService;
    }
    
    // this initialization is common to all constructors
	private void initMap(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// reqGlEsVersion holds the major version in its upper 16 bits, so 0x10000 means OpenGL ES
		// 1.0 or higher.
		if (am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x10000) {
			// The engine is initialised before its saved preferences are loaded, and the
			// controller is taken from it afterwards; the early return skips all canvas setup.
			glEngine = new MapViewInternal(context, sdkVersion);
			glEngine.onInit(context, this);
			glEngine.initSharedPreferences();
			controller = glEngine.mController;
			glControl().enableRotate(true);
			return;
		}
    	Log.v("tiandituSDK", sdkVersion);
    	Log.v("tiandituSDK", "21736");
		// The data path and the settings context must be set before the stored SDK version is
		// read. The version is saved right after the check, so the cache is deleted once per
		// version change, not at every start.
		StorageUtils.initDataPath(context);
		SettingsStore.setContext(context);
		final String dataPath = StorageUtils.getDataPath();
		if(!SettingsStore.getSdkVersion().equals(sdkVersion)) {
			// sdk更新，删除原有缓存
			FileUtils.deleteRecursive(dataPath);
		}
		SettingsStore.setSdkVersion(sdkVersion);
		ServiceUrls.initServices(context, dataPath);
		// The context must be an Activity here, or the cast throws ClassCastException; density
		// later scales zoom pivots and is passed to the canvas engine.
		DisplayMetrics dm = new DisplayMetrics();
	    ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
	    density = dm.density;
	    // Restores the type saved by the last canvas setMapType call.
	    mapType = SettingsStore.getMapType();
		if(SettingsStore.getFirstTime() == 0) {
			/*记录首次使用时间*/
			SettingsStore.recordFirstTime();
		}
		else {
			System.currentTimeMillis();
		}
		// The controller and location service come before the engine, and the engine must exist
		// before its listener is attached and before initDefaultCenter touches mapEngine.mapState.
		controller = new MapController(this);
		locationService = new LocationService(context);
		mapEngine = new MapCanvasView(context, this, density);
		// After each draw the floating children are laid out again, so map-anchored views track
		// the map. State changes refresh the zoom buttons and notify the scale listener, and
		// finished actions forward their codes to the parameter listener when one is set.
		MapCanvasView.MapStateListener listener = new MapCanvasView.MapStateListener() {
			@Override
			public void onDrawn() {
				layoutExtraViews();
			}
			@Override
			public void onStateChanged() {
				MapView.this.notifyScaleChange();
			}
			@Override
			public void onActionDone(int code) {
				if(paramChangeListener != null) {
					paramChangeListener.onMapParamChange(code);
				}
			}
		};
		mapEngine.setListener(listener);
		this.initDefaultCenter();
        		
		zoomControls = new ZoomControls(context);
		setEnabled(true);
		try {
	        // Loads the logo from the app's assets; if the logo is, for example, 40 px tall, the
	        // scale bar is offset to (10, 50) so it sits above the default bottom-left logo.
	        InputStream is = context.getAssets().open("logo.png");
	        Bitmap bm=null;
	        if (is != null) {
	        	bm = BitmapFactory.decodeStream(is);
			}
	        is.close();
	        logoView = new ImageView(context);
	        logoView.setImageBitmap(bm);		
	        mapEngine.setScaleBarOffset(10, 10+bm.getHeight());
    	} catch(IOException e) { 
    		e.printStackTrace(); 
    		// without the logo asset the map shows an empty logo
    		logoView = new ImageView(context);
    	} 		
		// The buttons call the engine's zoomInAt/zoomOutAt with false, the same call zoomIn and
		// zoomOut use, not the pivot form that the Point overloads set up first.
		zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	mapEngine.zoomInAt(false);
            }});
		zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	mapEngine.zoomOutAt(false);
            }});
	}
    
    /**
     * After this only the methods that test mapEngine for null (focus, touch, trackball,
     * getMapCenter) still work on the canvas path.
     */
    protected void release() {
    	if(mapEngine != null) {
    		mapEngine.recycleBitmaps();
    		mapEngine = null;
    	}
    }
    /**
     * Canvas-only; it dereferences mapEngine without a check.
     */
    float getMapScale() {
    	return mapEngine.getBaseScale();
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (glEngine != null) {
			glEngine.onLayoutMapView(this, changed, l, t, r, b);
			return;
		}
		// layout of map proceeds in steps to force correct ordering
		ViewGroup.LayoutParams lm = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// Removing and re-adding the engine at index 0 keeps it first in drawing order, beneath
		// every other child; it fills the view in local coordinates.
		removeView(mapEngine);
		addView(mapEngine, 0, lm);
		mapEngine.setVisibility(VISIBLE);
		mapEngine.measure(r - l, b - t);
		mapEngine.layout(0, 0, r - l, b - t);
		
		// Floating children are placed after the engine so they can use the engine's current
		// projection.
		layoutExtraViews();
		
		// Logo
		logoView.setVisibility(VISIBLE);
		// The logo is measured with its current size. The cases below use b - t and r - l as the
		// view's height and width; for a 480x800 view and a 100x40 logo, bottom-left gives (0,
		// 760, 100, 800).
		logoView.measure(logoView.getWidth(), logoView.getHeight());
		switch(logoPos)
		{
			case LOGO_LEFT_TOP:
				logoView.layout(0, 0, logoView.getMeasuredWidth(),
	            		logoView.getMeasuredHeight());
				break;
			case LOGO_LEFT_BOTTOM:
				logoView.layout(0, b - logoView.getMeasuredHeight() - t, logoView.getMeasuredWidth(), b - t);
				break;
			case LOGO_RIGHT_TOP:
				logoView.layout(r - logoView.getMeasuredWidth() - l, 0,
					r - l, logoView.getMeasuredHeight());
				break;
			case LOGO_RIGHT_BOTTOM:
				logoView.layout(r - logoView.getMeasuredWidth() - l,
					b - logoView.getMeasuredHeight() - t, r - l, b - t);
				break;
			case LOGO_HIDDEN: // 不显示
				logoView.setVisibility(GONE);
				break;
			default:
				break;
		}
		
		// 设置显示位置
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		// Re-adding the logo puts it after the engine and the floating children, so it draws above
		// them.
		removeView(logoView);
		addView(logoView, lp);
		
		// zoom controls
		zoomControls.setVisibility(View.VISIBLE); // never disappear
		zoomControls.setFocusable(true);	
		// Pins the zoom buttons to the bottom-right corner; they are re-added last only when
		// zoomControlsShown is set.
		zoomControls.measure(zoomControls.getWidth(),zoomControls.getHeight());
		zoomControls.layout(
                r - zoomControls.getMeasuredWidth() - l,
                b - zoomControls.getMeasuredHeight() - t, r - l, b - t);

	    	// zoom controls on top
	    	if(zoomControlsShown) {
				removeView(zoomControls);
				addView(zoomControls);
	    	}
    }

    /**
     * Skips the engine, logo and zoom buttons, which onLayout places itself, and any child that is
     * not shown.
     */
    private void layoutExtraViews() { // freeform View in Map
	    	for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child == mapEngine || child == logoView || child==zoomControls) 
				continue;
			if (!child.isShown()) 
				continue;
			layoutChild(child, child.getLayoutParams());
	    	}
    }
    // 布局 Map 浮层
    private void layoutChild(View child, ViewGroup.LayoutParams params) {
			// A child measured against the map's own size; any size other than WRAP_CONTENT,
			// including a fixed pixel value, gives it the map's full width or height.
			int lw = getMeasuredWidth();
			int lh = getMeasuredHeight();
			child.measure(lw, lh);
			int height = lh;
			if (params.height == ViewGroup.LayoutParams.WRAP_CONTENT)
				height = child.getMeasuredHeight();
			int width = lw;
			if (params.width == ViewGroup.LayoutParams.WRAP_CONTENT)
				width = child.getMeasuredWidth();
			int x = 0;
			int y = 0;
			// A child whose params are not MapView.LayoutParams stays at (0, 0).
			if (checkLayoutParams(params)) {
				LayoutParams layoutParams = (LayoutParams) params;
				x = layoutParams.x;
				y = layoutParams.y;
				if(layoutParams.mode == LayoutParams.MODE_MAP && layoutParams.point!=null)
				{
					// The anchor is projected again at every layout, so a MODE_MAP child moves
					// with the map.
					Point abs = projection.toPixels(layoutParams.point, null);
					x += abs.x;
					y += abs.y;
				}
				// Example: with an anchor projecting to (200, 300), x = y = 0 and a 40x20 child,
				// CENTER lays it out at (180, 290, 220, 310), and BOTTOM_CENTER at (180, 280, 220,
				// 300), with its bottom middle on the point.
				switch (layoutParams.alignment) {
					case LayoutParams.TOP_LEFT: // x and y as is
						break;
					case LayoutParams.CENTER: // CENTER
						x -= width / 2;
						y -= height / 2;
						break;
					case LayoutParams.CENTER_HORIZONTAL: // CENTER_HORIZONTAL
						x -= width / 2;
						break;
					case LayoutParams.CENTER_VERTICAL: // CENTER_VERTICAL
						y -= height / 2;
						break;
					case LayoutParams.RIGHT: // RIGHT
						x -= width;
						break;
					case LayoutParams.BOTTOM: // BOTTOM
						y -= height;
						break;
					case LayoutParams.BOTTOM_CENTER: // BOTTOM_CENTER
						x -= width / 2;
						y -= height;
						break;
				}
			}
			child.layout(x, y, x + width, y + height);  
		}

    // 中心位置的切片是否有任一标记已置位
    public boolean canCoverCenter() {
    	// Under OpenGL this is true once the engine's initial view is no longer visible.
    	if (glEngine != null) return glEngine.mInitView.getVisibility() != VISIBLE;
    	// Scans the cells up to cellCount, stopping at the first null, for the cell at the centre
    	// tile. It returns true if any of that cell's flags is set, and false when no flag is set
    	// or no cell matches.
    	TileGrid.TileCell[] tiles = mapEngine.mapState.cells;
    	int tileCount = mapEngine.mapState.cellCount;
    	for (int i = 0; i < tileCount && tiles[i] != null; i++) {
    		if (tiles[i].x == mapEngine.mapState.tileX && tiles[i].y == mapEngine.mapState.tileY) {
    			for (int j = 0; j < tiles[i].flags.length; j++) {
    				if (tiles[i].flags[j]) {
    					return true;
    				}
    			}
    		}
    	}
    	return false;
    }

    // 返回地图视窗中心点
    public GeoPoint getMapCenter() {
        // Returns null only on the canvas path after release or detach has cleared mapEngine.
        if(glEngine != null) return glEngine.getMapCenter();
        if(mapEngine != null) return mapEngine.getCenter();
        return null;
    }

    // 最大缩放级别
    public int getMaxZoomLevel() {
    	// The OpenGL engine comes first, then the per-type range from zoomManager, then the fixed
    	// defaults (18 here, 2 for the minimum).
    	if(glEngine != null) return glControl().GetMapMaxScale();
    	if(zoomManager != null)
    		return zoomManager.getMaxZoom(this.getMapType());
    	return defaultMaxZoom;
    }
    
    // 最小缩放级别
    public int getMinZoomLevel() {
    	if(glEngine != null) return glControl().GetMapMinScale();
    	if(zoomManager != null)
    		return zoomManager.getMinZoom(this.getMapType());
    	return 2;
    }
	
    // 设置地图最小层级
	public void setMinZoomLevel(int level) {
		// No return follows, but zoomManager is null under OpenGL, so only one of the two calls
		// applies.
		if(glEngine != null) glEngine.setMinZoomLevel(level);
    	if(zoomManager != null) {
    		zoomManager.setMinZoom(level);
    	}
	}
	
	// 设置地图最大层级
	public void setMaxZoomLevel(int level) {
		if(glEngine != null) glEngine.setMaxZoomLevel(level);
    	if(zoomManager != null){
    		zoomManager.setMaxZoom(level);
		}
	}
	
    public final List<Overlay> getOverlays() {
        // Returns whichever engine's overlay list is active; callers add to and remove from it
        // directly.
        if(glEngine != null) return glEngine.mTileView.getTileOverlays().getList();
        return mapEngine.getOverlays();
    }
    
    public Projection getProjection() {
        if(glEngine != null) return glEngine.mProjection;
        return projection;
    }
    
    public int getZoomLevel() {
		if(glEngine != null) return glControl().getMapScale();
		return mapEngine.getZoomLevel();
    }
    
    public boolean isPlaceNameShow() {
    	if(glEngine != null) return glEngine.getMapLayer().getNameTypeShow();
    	return mapEngine.getPlaceNamesEnabled();
    }
    
    public boolean isSatellite() {
    	// Under OpenGL the answer is derived from the engine's map type, not from the satellite
    	// field.
    	if (glEngine != null) return getMapType() == TMapType.MAP_TYPE_IMG;
    	return satellite;
    }
    
    public boolean isStreetView() {
        // Constant false, matching setStreetView and setTraffic, which do nothing.
        return false;
    }
    
    public boolean isTraffic() {
        return false;
    }
    
    @Override
    protected void onDetachedFromWindow() {
		if (glEngine != null) {
			// Preferences are saved before the engine is destroyed; super still runs before the
			// early return.
			glEngine.saveSharedPreferences();
			glEngine.onDestroy();
			super.onDetachedFromWindow();
			return;
		}
		// What the map shows is kept for the next MapView.
		GeoPoint center = getMapCenter();
		SettingsStore.saveMapState(center.getLongitudeE6()/1000000.0, center.getLatitudeE6()/1000000.0, getZoomLevel());
		// After the child views are removed, the engine's bitmaps are freed and the field is
		// cleared, so later calls that test mapEngine take the null branch.
		removeView(zoomControls);
		removeView(logoView);
		removeView(mapEngine);
    	mapEngine.recycleBitmaps();
    	mapEngine = null;
        super.onDetachedFromWindow();
    }

    @Override
    public void onFocusChanged(boolean h, int direction, Rect previous) {
    	if (mapEngine != null) {
            mapEngine.onFocusChanged(h, direction, previous);
    	}
        super.onFocusChanged(h, direction, previous);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// The active engine sees the key first, and the event reaches super only when the engine
    	// does not consume it.
    	if(glEngine != null ? glEngine.mTileView.onKeyDown(keyCode, event) : mapEngine.onKeyDown(keyCode, event)) {
    		return true;
    	}
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(glEngine != null ? glEngine.mTileView.onKeyUp(keyCode, event) : mapEngine.onKeyUp(keyCode, event)) {
        	return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Under OpenGL mapEngine is null, so this goes straight to super.
        if(mapEngine != null && mapEngine.handleTouch(event)) {
        	return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
    	if(mapEngine != null && mapEngine.onTrackballEvent(event))
    		return true;
        return super.onTrackballEvent(event);
    }
    
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // ViewGroup.addView passes params that fail this test through generateLayoutParams, so
        // added children end up with MapView.LayoutParams.
        return p instanceof LayoutParams;
    }

    @Override
    public void computeScroll() {
    	super.computeScroll();
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
  	  return super.generateDefaultLayoutParams();
    }

    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        // XML attributes give MODE_MAP params with no point and alignment TOP_LEFT.
        return new MapView.LayoutParams(getContext(), attrs);
    }

    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Wraps foreign params, keeping width and height; the child then sits at (0, 0), top-left.
        return new MapView.LayoutParams(p);
    }

    @Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    } // no op, children draw themselves
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Public API
    //
    public void preLoad() {
    	// no operation
    }
    
    public void displayZoomControls(boolean takeFocus) {
    	if (glEngine != null) {
    		// Under OpenGL the engine's own zoom widget is shown and may take focus.
    		glEngine.mZoom.setVisibility(VISIBLE);
    		if (takeFocus) requestChildFocus(glEngine.mZoom, glEngine.mZoom);
    		return;
    	}
			// Re-adding makes the buttons the last child, and the flag makes every later onLayout
			// keep them on top.
			removeView(zoomControls);
        	addView(zoomControls);
	   		zoomControlsShown=true;
		if(takeFocus){
			requestChildFocus(zoomControls,zoomControls);
		}
    }

    public void setBuiltInZoomControls(boolean enabled) {
    	if (glEngine != null) {
    		// Under OpenGL the widget is hidden with INVISIBLE rather than removed.
    		glEngine.mZoom.setVisibility(enabled ? VISIBLE : INVISIBLE);
    		return;
    	}
    	// On the canvas path enabling re-adds the buttons as the last child and disabling removes
    	// them from the view.
    	if(enabled) {
			removeView(zoomControls);
        	addView(zoomControls);
    	} else {
    		removeView(zoomControls);
    	}
    }

    /**
     * 设置是否支持双击
     * @param enableDoubleTap true:支持双击，false:不支持双击
     */
    public void setDoubleTapEnable(boolean enableDoubleTap) {
    	doubleTapEnabled = enableDoubleTap;
    	if (glEngine != null) glEngine.mTileView.setDoubleTapEnable(enableDoubleTap);
    }

    public boolean getDoubleEnable() {
    	return doubleTapEnabled;
    }

    public void setReticleDrawMode(ReticleDrawMode rdm) { 
    	// no operation
    }
    
    // 设置是否显示 卫星图
	public void setSatellite(boolean on) {
		// Maps on/off to IMG/VEC; setMapType sets satellite again from the type, with the same
		// result.
		satellite=on;
		int mapType;
		if (on) {
			mapType=TMapType.MAP_TYPE_IMG;
		}
		else {
			mapType=TMapType.MAP_TYPE_VEC ;
		}
		setMapType(mapType);
	}
	
    public void setStreetView(boolean on) {
    	// no operation
    }
    
    public void setTraffic(boolean on) {
    	// no operation
    }
    
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /**获取缓存路径*/
    public String getCachePath() {
    	// Each engine keeps its own cache location; setCachePath returns that engine's success
    	// result.
    	if (glEngine != null) return glEngine.mTileView.getMapCachePath();
    	return TileManager.getCacheDir();
    }
    
    /**设置缓存路径
     * @return 写成功则返回true, 否则false
     * */
    public boolean setCachePath(String path) {
    	if (glEngine != null) return glEngine.mTileView.setMapCachePath(path);
    	return TileManager.setCacheDir(path);
    }
    
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * 设置离线地图
     * type 为 1 的地图加入影像源，type 为 2 的地图加入矢量源；
     * 存储路径取第一个地图的保存路径，为空时使用默认路径
     * */
    public void setOfflineMaps(ArrayList<TOfflineMapInfo> offlineMaps) {
    	// Names are split by type: 1 goes to imagery and 2 to vector, and other types are ignored.
    	// savePath is the first non-null path found. For [(1, "a", null), (2, "b", "/x")] this
    	// gives imagery ["a"], vector ["b"] and savePath "/x"; a null or empty list gives empty
    	// lists and a null path.
    	ArrayList<String> vecSources = new ArrayList<String>();
		ArrayList<String> imgSources = new ArrayList<String>();
		String savePath = null; // 存储路径
    	if(offlineMaps != null && offlineMaps.size() > 0) {
    		for(TOfflineMapInfo toi : offlineMaps) {
    			if(savePath == null)
    				savePath = toi.getSavePath();
    			if(toi.getType() == 1) {
    				imgSources.add(toi.getMapName());
    			} else if(toi.getType() == 2) {
    				vecSources.add(toi.getMapName());
    			}
    		}
    	}
    	if (glEngine != null) {
    		// The OpenGL engine is given only the vector names, and savePath may still be null
    		// here.
    		AndroidJni.SetOfflineMap(savePath, vecSources.toArray(new String[0]));
    		return;
    	}
    	// On the canvas path a null or empty path falls back to the engine's static map directory.
    	if(savePath == null || savePath.length() == 0)
    		savePath = mapEngine.getStaticMapDir();
    	mapEngine.setCacheDirAndOffline(savePath, imgSources, vecSources);
    }
    
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * 设置Logo图标显示位置<br>
     * 左上        LOGO_LEFT_TOP  <br>
     * 左下        LOGO_LEFT_BOTTOM <br>
     * 右上        LOGO_RIGHT_TOP <br>
     * 右下        LOGO_RIGHT_BOTTOM  <br>
     * @param pos 显示位置
     */
    public void setLogoPos(int pos)
    {
    	// Any other value returns before anything changes.
    	if(pos != LOGO_LEFT_TOP && pos!= LOGO_LEFT_BOTTOM && pos !=  LOGO_RIGHT_TOP && pos != LOGO_RIGHT_BOTTOM 
    			&& pos != LOGO_HIDDEN) {
    		return ;
    	}
    	
    	if (glEngine != null) {
    		// Under OpenGL the overlays draw the logo, and logoPos is not updated.
    		glEngine.mTileView.getTileOverlays().setLogoPos(pos);
    		return;
    	}
    	// Only bottom-left raises the scale bar, by the logo's measured height, to clear the logo.
    	// Hidden leaves rel null, so the logo is not re-added. onLayout later recomputes the
    	// logo's exact position from logoPos.
    	RelativeLayout.LayoutParams rel = null;
    	logoPos = pos;
    	switch(logoPos)
    	{
    		case LOGO_LEFT_TOP:
    			rel = new RelativeLayout.LayoutParams(
    					RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.ALIGN_PARENT_LEFT);
    			mapEngine.setScaleBarOffset(10, 10);
    			break;
    		case LOGO_LEFT_BOTTOM:
    			rel = new RelativeLayout.LayoutParams(
    					RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.ALIGN_PARENT_LEFT);
    			mapEngine.setScaleBarOffset(10, 10+logoView.getMeasuredHeight());
    			break;
    		case LOGO_RIGHT_TOP:
    			rel = new RelativeLayout.LayoutParams(
    					RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.ALIGN_PARENT_RIGHT);
    			mapEngine.setScaleBarOffset(10, 10);
    			break;
    		case LOGO_RIGHT_BOTTOM:
    			mapEngine.setScaleBarOffset(10, 10);
    			rel = new RelativeLayout.LayoutParams(
    					RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.ALIGN_PARENT_RIGHT);
    			break;
    		case LOGO_HIDDEN:// 不显示
    			logoView.setVisibility(GONE);
    			mapEngine.setScaleBarOffset(10, 10);
    			break;
    		default:
    			break;
    	}
    	if(rel != null)
    	{
			logoView.setVisibility(VISIBLE);
			removeView(logoView);
			addView(logoView,rel);
    	}
    }
    
    /**
     * 设置地图上是否显示地名图层文字
     * @param set true：显示地名图层文字，false：不显示地名图层文字
     * */
    public void setPlaceName(boolean set) {
    	if (glEngine != null) {
    		glEngine.getMapLayer().setNameType(set);
    		return;
    	}
    	mapEngine.setPlaceNamesEnabled(set);
    }

	@Deprecated
    public View getZoomControls() {
    	if (glEngine != null) return glEngine.mZoom;
        return zoomControls;
    }

    // called every time the map state changes
    private void notifyScaleChange() {
    	// Called from the engine's onStateChanged; the engine refreshes the zoom buttons and calls
    	// the scale listener.
    	mapEngine.updateZoomControls(this.scaleChangeListener, this.zoomControls);
    }

    // 缩放过程中是否绘制覆盖物
    public void setDrawOverlayWhenZooming(boolean draw) {
    	if (glEngine != null) {
    		glEngine.mTileView.getTileOverlays().setDrawWhenZooming(draw);
    		return;
    	}
    	// Canvas path: the engine reads this field directly while zooming.
    	mapEngine.forceOverlayDraw = draw;
    }
    
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * 为其他类(如MapController)开放放大缩小的接口
     * @return 是否成功完成缩放
     * */
    boolean zoomIn() {
    	// Under OpenGL this zooms one level, animated, about the view's centre.
    	if (glEngine != null) return glControl().ZoomInAnimate(getWidth() / 2, getHeight() / 2, 1);
		return this.mapEngine.zoomInAt(false);
    }
    
    boolean zoomInAt(Point pt) {
    	if (glEngine != null) return glControl().ZoomInAnimate(pt.x, pt.y, 1);
    	// Scales the caller's Point in place by density, so with density 2 a point (100, 50)
    	// becomes (200, 100) for the caller too. The engine then fills coord with the pivot's
    	// longitude and latitude before zooming about it.
    	pt.x *= density;
    	pt.y *= density;
    	mapEngine.locationCenterX = pt.x;
    	mapEngine.locationCenterY = pt.y;
    	double[] coord = new double[2];
    	mapEngine.adjustCenterForZoom(pt, coord, 1);
    	mapEngine.zoomPivotLng = (float)coord[0];
    	mapEngine.zoomPivotLat = (float)coord[1];
		return this.mapEngine.zoomInAt(true);
    }
    
    boolean zoomOut() {
    	if (glEngine != null) return glControl().ZoomOutAnimate(getWidth() / 2, getHeight() / 2, 1);
        return this.mapEngine.zoomOutAt(false);
    }
    
    boolean zoomOutAt(Point pt) {
    	// Under OpenGL the point is passed unscaled.
    	if (glEngine != null) return glControl().ZoomOutAnimate(pt.x, pt.y, 1);
    	// Scales the caller's Point in place, then stores the pivot from coord (mode 2 here, 1 for
    	// zooming in) before zooming out about it.
    	pt.x *= density;
    	pt.y *= density;
    	mapEngine.locationCenterX = pt.x;
    	mapEngine.locationCenterY = pt.y;
    	double[] coord = new double[2];
    	mapEngine.adjustCenterForZoom(pt, coord, 2);
    	mapEngine.zoomPivotLng = (float)coord[0];
    	mapEngine.zoomPivotLat = (float)coord[1];
    	return mapEngine.zoomOutAt(true);
    }
    
    void centerOn(GeoPoint center) {
    	if (glEngine != null) {
    		// Both paths report code 0 to the parameter listener after moving; the canvas path
    		// keeps the current zoom.
    		glControl().setMapCenter(center, true);
    		if(paramChangeListener != null) paramChangeListener.onMapParamChange(0);
    		return;
    	}
    	mapEngine.centerOn(center.getLongitudeE6()/1000000.0, center.getLatitudeE6()/1000000.0, mapEngine.mapState.zoom);
    	mapEngine.requestRedraw();
    	if(paramChangeListener != null) {
			paramChangeListener.onMapParamChange(0);
    	}
    }
    
    void zoomToSpan(int latSpanE6, int lonSpanE6) {
    	if (glEngine != null) {
    		// the engine fits the span around the centre into the view
    		PointF c = glControl().getMapCenter();
    		// Half of each E6 span, divided by 1,000,000, gives degrees either side of the centre.
    		// For example, lonSpanE6 = 2,000,000 gives ±1.0°; top is c.y plus the latitude half,
    		// so north is up.
    		glControl().setMapViewBound(c.x - lonSpanE6 / 2e6f, c.y + latSpanE6 / 2e6f, c.x + lonSpanE6 / 2e6f,
    				c.y - latSpanE6 / 2e6f, new Rect(0, 0, getWidth(), getHeight()));
    		return;
    	}
		int zoom = this.mapEngine.mapState.zoom;
		int dx = getLongitudeSpan(); // longitude span of the view
		int dy = getLatitudeSpan(); // latitude span of the view
		// A zero-size view or a request of two zero spans only re-applies the current zoom.
		if( dx == 0 || dy == 0) {
			this.setZoomLevel(zoom);
			return;
		}
		if( latSpanE6 == 0 && lonSpanE6 == 0) { // default
			this.setZoomLevel(zoom);
			return;
		}
		// fx and fy are the requested span divided by the visible span; a zero latitude span
		// leaves fy at 0, so only longitude counts.
		float fx = 1;
		float fy = 1;
		if(dx == 0) {
			float ratio = (float)latSpanE6/dy;
		}
		else if(latSpanE6 == 0) {
			fx = (float)lonSpanE6/dx;
			fy = 0;
		}
		else {
			fx = (float)lonSpanE6/dx;
			fy = (float)latSpanE6/dy;
		}
		// Each level halves the span, so the change is log2(1 / max(fx, fy)). For fx = 0.3 that is
		// 1.74, which truncates to +1; for fx = 3 it is -1.58, which becomes -2 so the span grows
		// fourfold and still covers the request.
		float tmpZ = (float)(Math.log(1.0f/(fx > fy ? fx : fy))/Math.log(2));
		if(tmpZ < 0) {
			tmpZ = (int)tmpZ - 1;
		}
		zoom += (int)tmpZ;
		// The result is clamped to the current zoom range before it is applied.
		if(zoom > this.getMaxZoomLevel()) {
			zoom = this.getMaxZoomLevel();
		}
		else if(zoom < this.getMinZoomLevel()){
			zoom = this.getMinZoomLevel();
		}
		this.setZoomLevel(zoom);
		mapEngine.requestRedraw();
    }
    
    void setMapOffset(int x, int y) {
    	if (glEngine != null) {
    		// the view moves by (x, y), so the map under it by (-x, -y), as a drag does
    		glControl().scrollBy(glEngine.mTileView.getGLProject(), -x, -y, getWidth(), getHeight());
    		return;
    	}
    	// Screen pixels, y down, as MapController.onKey hands them: the view moves by them.
    	centerOn(getProjection().fromPixels(getWidth() / 2 + x, getHeight() / 2 + y));
    }
    
    public int getLatitudeSpan(){
		if (glEngine != null) return glEngine.getLatitudeSpan();
		MapProjection mp = (MapProjection)this.getProjection();
		// Compares the geo points under the top-left and bottom-right corners and returns the
		// absolute E6 difference.
		GeoPoint p1 = mp.fromPixels(0, 0);
		GeoPoint p2 = mp.fromPixels(this.getWidth(), this.getHeight());
		return Math.abs(p2.getLatitudeE6() - p1.getLatitudeE6());
    }
    public int getLongitudeSpan(){
		if (glEngine != null) return glEngine.getLongitudeSpan();
		MapProjection mp = (MapProjection)this.getProjection();
	    GeoPoint p1 = mp.fromPixels(0, 0);
	    GeoPoint p2 = mp.fromPixels(this.getWidth(), this.getHeight());
	    return Math.abs(p2.getLongitudeE6() - p1.getLongitudeE6());
    }
    void animateTo(GeoPoint p, Message onFinish, Runnable onFailure) {
    	if (glEngine != null) {
    		// Under OpenGL the engine runs the animation and handles both callbacks.
    		glControl().animateTo(GeoPointEx.GeoPoint2PoinF(p), onFinish, onFailure);
    		return;
    	}
    	GeoPoint src = this.getMapCenter();
    	// Without a centre the method returns without calling onFinish or onFailure.
    	if(src == null)
    		return;
    	// The start point is ordered longitude then latitude, as the target is; the callbacks are
    	// registered before the recentring animation starts.
    	int[] startPoint = new int[2];
    	startPoint[0] = src.getLongitudeE6();
    	startPoint[1] = src.getLatitudeE6();
    	this.mapEngine.setPendingAction(onFinish, onFailure);
    	this.mapEngine.setMapOffsetTarget(startPoint, p.getLongitudeE6(), p.getLatitudeE6());
    	this.mapEngine.startRecenter();
    }
    
    // 获取地图快照(存储截屏) 
    Bitmap getMapSnapshot() {
    	// Canvas-only; it dereferences mapEngine without a check.
    	return mapEngine.getOffscreenBitmap();
    }
    
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /*
     * 获取当前地图类型,下表定义地图类型
	index	definition
	1	影像图
	2	矢量
	3	地形
     */
    public int getMapType(){
    	if (glEngine != null) return glEngine.getMapType();
    	return mapType;
    }
    
    /*
     * 设置当前地图类型
	index	definition
	1	影像图
	2	矢量
	3	地形
     */
    public void setMapType(int index) { 
    	// Unknown codes are ignored and change nothing.
    	if(index != TMapType.MAP_TYPE_IMG && index != TMapType.MAP_TYPE_VEC && index != TMapType.MAP_TYPE_TERRAIN)
    		return;
    	if(index == TMapType.MAP_TYPE_IMG) {
    		satellite = true;
    	} else {
    		satellite = false;
    	}
    	// The new type is shown around the centre of the old one.
    	GeoPoint center = getMapCenter();
    	mapType = index;
    	if (glEngine != null) {
    		glEngine.setMapType(index);
    		return;
    	}
    	// Saved for initMap to restore; clearing the cell flags makes canCoverCenter false until
    	// tiles of the new type are marked. postInvalidate is usable from any thread.
    	SettingsStore.setMapType(index);
    	mapEngine.centerOn(center.getLongitudeE6()/1000000.0, center.getLatitudeE6()/1000000.0, mapEngine.mapState.zoom);
    	mapEngine.clearTileFlags();
    	this.postInvalidate();
    }  

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public LayerLoader getZoomManager() {
    	return zoomManager;
    }
    
    /**
     * 设置地图上的地名图层资源
     * @param placeNames 地名图层资源的名称
     * */
    void setMapSources(String[] placeNames) {
		if (glEngine != null) {
			glEngine.getMapLayer().setLayersShow(placeNames);
			return;
		}
		// Canvas path: the new names go to zoomManager, and flags are cleared so cells redraw with
		// the new layers.
		zoomManager.setPlaceNames(placeNames);
    	mapEngine.clearTileFlags();
    	this.postInvalidate();
    }
    
    /**
     * 获取地图上的地名图层资源
     * */
	String[] getMapSources() {
		if (glEngine != null) return glEngine.getMapLayer().getLayersShow();
		return zoomManager.getPlaceNames();
	}
	
	// convert geographic coordinates to pixel coordinates of mapview
    Point geoToScreen(double lng, double lat) {
    	// Under OpenGL both conversions go through the engine's projection, and screenToGeo then
    	// always returns true.
    	if (glEngine != null) return getProjection().toPixels(GeoPointEx.Double2GeoPoint(lng, lat), null);
    	return mapEngine.toScreenPoint(lng, lat);
    }
    
    /**
     * 直接获得像素坐标在地图中对应的经纬度
     * @param pt 像素坐标
     * @param lngLat 返回经纬度
     * @return 是否成功完成转换 */
    boolean screenToGeo(Point pt, double[] lngLat) {
    	if (glEngine != null) {
    		GeoPoint g = getProjection().fromPixels(pt.x, pt.y);
    		lngLat[0] = GeoPointEx.getdX(g);
    		lngLat[1] = GeoPointEx.getdY(g);
    		return true;
    	}
    	return mapEngine.toGeoCoords(pt, lngLat);
    }
    
    /**
     * 初始化默认的地图中心点
     */
    private void initDefaultCenter() {
  		// loadMapState fills pos with longitude and latitude, the order saveMapState receives, and
  		// returns the zoom.
  		double[] pos = {0,0};
  		// The centre and zoom come from saved settings.
  		int zoom = SettingsStore.loadMapState(pos);
  		// The zoom is applied first without moving the centre. The centre moves only when both
  		// coordinates are non-zero, so a saved point on the equator or the prime meridian is not
  		// restored.
  		mapEngine.mapState.setZoomKeepCenter(zoom);
  		if(pos[0] != 0 && pos[1] != 0) { // the address is valid
  			mapEngine.centerOn(pos[0], pos[1], zoom);
  		}
    }

    public void onRestoreInstanceState(Bundle state) {
		// Keys missing from the bundle read as 0, so no recentring happens and zoom 0 is raised to
		// the minimum level.
		int lat = state.getInt("lat");
		int lon = state.getInt("lon");
		if(lat != 0 && lon != 0) { // the address is valid
			this.centerOn(new GeoPoint(lat, lon));
		}
		int zoom = state.getInt("zoom");
		if(zoom < this.getMinZoomLevel()) {
			zoom = this.getMinZoomLevel();
		}
		if(zoom > this.getMaxZoomLevel()) {
			zoom = this.getMaxZoomLevel();
		}
		this.setZoomLevel(zoom);
    }

    public void onSaveInstanceState(Bundle state) {
		// Stores E6 integers under the keys onRestoreInstanceState reads; the map must have a
		// centre here.
		GeoPoint p = this.getMapCenter();
		state.putInt("lat", p.getLatitudeE6());
		state.putInt("lon", p.getLongitudeE6());
		state.putInt("zoom", getZoomLevel());
    }


}
