/*
 * A custom View that draws a tiled map into an offscreen bitmap sized at the view size divided by
 * baseScale, then scales it onto the screen under a scale bar and the overlays. Touches drive
 * dragging, pinch zoom and taps through a GestureDetector, while animated zoom and recentering run
 * on Timers whose tasks post messages to a Handler that advances scaleFactor or the pan offsets,
 * then commits the new center and level to mapState and the shared engine. When the map type is 2
 * and the zoom is at least 2, the static MapView2 engine draws the map; otherwise tiles from
 * TileManager are decoded through a small cache and painted once per cell and layer until their
 * flags are cleared. The mode field, offsetX/offsetY and scaleFactor tie touch handling, the
 * handler and onDraw together.
 */
package com.fenvalio.android.tile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.fenvalio.android.maps.GeoPoint;
import com.fenvalio.android.maps.MapView;
import com.fenvalio.android.maps.MyLocationOverlay;
import com.fenvalio.android.maps.Overlay;
import com.fenvalio.android.model.LayerId;
import com.fenvalio.maps.AndroidJni;
import com.fenvalio.maps.GeoPointEx;
import com.fenvalio.maps.MapView2;
import com.fenvalio.maps.util.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Note that MODE_DRAG_NONE has the same value as STATE_DRAG, so onDraw's drag branch runs whenever
 * mode is STATE_DRAG.
 */
public class MapCanvasView extends View {
	/**
	 * Number of decoded tile bitmaps kept in tileCache; loadTile evicts the last slot when it
	 * inserts a new one.
	 */
	private static final int CACHE_SIZE = 20;
	public static final int MODE_DRAG_NONE = 1;
	public static final int MODE_DRAG_HINT = 2;
	/**
	 * Step codes are carried in Message.arg1, and the handler switches on arg1 rather than on
	 * what.
	 */
	public static final int ZOOM_STEP_MSG = 21;
	public static final int PAN_STEP_MSG = 22;

	/**
	 * onDrawn fires after every onDraw, onStateChanged after zoom changes, and onActionDone with 0
	 * after a drag or recenter completes and with 3 from updateZoomControls.
	 */
	public interface MapStateListener {
		void onDrawn();

		void onStateChanged();

		void onActionDone(int actionType);
	}

	private Context mContext = null;
	private MapView mapView = null;
	private Paint paint = null;

	/**
	 * Texture scaled by baseScale at construction and repeated by fillBackground over any area no
	 * tile covers.
	 */
	private Bitmap tileBackground = null;

	/**
	 * Holds the map at offscreen resolution between frames, so drawTiles only has to add tiles
	 * whose flags are still unset.
	 */
	private Bitmap offscreenBitmap = null;
	private Bitmap scaledBitmap = null;// 缩放时生成/加快动画效果
	private TileManager tileLoader = null;

	// 缓存
	class TileEntry {
		/**
		 * key is the tile file name without its directory, which loadTile matches against.
		 */
		public Bitmap bitmap = null;
		public Point offset = new Point(-1, -1);
		public String key = new String();

		public TileEntry() {
		}
	};

	/**
	 * Slot 0 holds the most recently decoded tile; empty slots stay null.
	 */
	private TileEntry[] tileCache;
	private Canvas offscreenCanvas = null;

	// 覆盖层
	private List<Overlay> overlays = new ArrayList<Overlay>();

	// 滑动手势
	private GestureDetector gestureDetector = null;

	// 状态机
	public static final int STATE_IDLE = 0;
	public static final int STATE_DRAG = 1;
	public static final int STATE_ZOOM = 2;
	public static final int STATE_ZOOM_AT = 3;
	public static final int STATE_PAN = 4;
	public static final int STATE_FLING = 5;
	public static final int MAX_ZOOM_STEPS = 10;
	/**
	 * One of the STATE_* values; written by touch handling, the handler and the pan timer task,
	 * and read by onDraw to pick a branch.
	 */
	public int mode = STATE_IDLE;

	// 拖动
	public int offsetX = 0;
	public int offsetY = 0;
	private float downX = 0;
	private float downY = 0;

	// 缩放
	public int locationCenterX = 0;
	public int locationCenterY = 0;
	/**
	 * Geographic center applied when a STATE_ZOOM_AT animation finishes.
	 */
	public float zoomPivotLng = 0;
	public float zoomPivotLat = 0;
	public boolean zoomIn = true;
	public boolean pivotAtPoint = false;
	public boolean locked = false;

	// 平移
	private int endLonE6 = 0;
	private int endLatE6 = 0;
	/**
	 * Start of a recenter as {lonE6, latE6}, set by setMapOffsetTarget and dereferenced by
	 * startRecenter, interpolateCoords and setAnimationOffset.
	 */
	private int[] startGeo;

	private Handler handler;
	/**
	 * Run by runPendingAction when a recenter reaches its end; the message takes priority over the
	 * runnable.
	 */
	private Message pendingZoomMessage = null;
	private Runnable pendingZoomRunnable = null;

	// 平滑缩放
	private int zoomStep;
	private TimerTask zoomTask;
	/**
	 * Each animation has its own Timer; the tasks only post messages, so the state changes happen
	 * on the handler's thread.
	 */
	private Timer zoomTimer = new Timer();

	// 平滑平移
	private int panStep;
	private TimerTask panTask;
	private Timer panTimer = new Timer();

	private PointF[] touchPoints;
	private int pointerCount = 0;
	/**
	 * Finger distance captured on the first two-finger move; 0 means no pinch is in progress.
	 */
	private double startSpan = 0;
	public float scaleFactor = 1;

	/**
	 * Level last applied by setZoomLevel, kept apart from mapState.zoom so setZoomLevel can detect
	 * a move across level 2.
	 */
	private int zoomLevel = 1;// 记录地图缩放级别

	protected boolean touchHandled = false;// Set to indicate that the
											// touchScreen event is already
											// handled

	private boolean placeNamesEnabled = true;
	public boolean forceOverlayDraw = false;

	// 缩放比例
	private float baseScale = 1;
	private Matrix scaleMatrix = new Matrix();
	private float density = 1;
	public TileGrid mapState = new TileGrid();
	private String cacheDir = null;

	private MapStateListener listener = null;
	/**
	 * Static, so one engine is shared by every instance; it is created on the first onSizeChanged.
	 */
	protected static MapView2 sMapEngine = null;
	String[] offlineMaps = null;

	public MapCanvasView(Context context, MapView mv, float scale) {
		super(context);
		mContext = context;
		density = scale;
		mapView = mv;

		// 加载保存的设置
		double[] geo = new double[2];
		// Fills geo with the saved longitude and latitude and returns the saved level.
		int zoomLevel = SettingsStore.loadMapState(geo);
		mapState.setZoomKeepCenter(zoomLevel);
		// the saved centre and level are where the map and the engine start
		mapState.setCenterAndZoom(geo[0], geo[1], zoomLevel);
		this.zoomLevel = zoomLevel;
		// Computed after mapState has its level because getBaseScale reads mapState.getZoom.
		baseScale = this.getBaseScale();

		scaleMatrix.reset();
		scaleMatrix.postScale(baseScale, baseScale);

		paint = new Paint(); // 加快图象显示
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);

		tileCache = new TileEntry[CACHE_SIZE];
		// 手势控制
		touchPoints = new PointF[2];
		touchPoints[0] = new PointF();
		touchPoints[1] = new PointF();
		pointerCount = 0;
		// 消息处理者
		initHandler();
		// 瓦片下载管理
		tileLoader = new TileManager(mContext, mv, handler);

		// 瓦片背景
		InputStream istm;
		try {
			istm = mContext.getAssets().open("blackmap.jpg");
			if (istm != null) {
				tileBackground = BitmapFactory.decodeStream(istm);
			}
			// 根据baseScale计算瓦片背景大小
			Matrix m = new Matrix();
			m.postScale(baseScale, baseScale);
			// Bitmap.createBitmap can hand back the source bitmap when the matrix changes nothing,
			// which is why the source is recycled only when a new bitmap came back.
			Bitmap bg = Bitmap.createBitmap(tileBackground, 0, 0,
					tileBackground.getWidth(), tileBackground.getHeight(), m,
					true);
			if (bg != tileBackground) {
				if (!tileBackground.isRecycled()) {
					tileBackground.recycle();
				}
			}
			tileBackground = bg;
			istm.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// 手势控制
		gestureDetector = new GestureDetector(
				new GestureDetector.SimpleOnGestureListener() {
					public boolean onDoubleTap(MotionEvent e) {
						// 是否允许双击放大
						if (!mapView.getDoubleEnable()) {
							return false;
						}
						if(getZoomLevel()>=mapView.getMaxZoomLevel()){
							return false;
						}
						// The tap is converted to offscreen pixels, and adjustCenterForZoom with
						// ratio 1 gives the center that keeps the tapped spot fixed once the level
						// doubles; zoomInAt(true) then animates around the tap and recenters there
						// at the end.
						locationCenterX = (int) e.getX();
						locationCenterY = (int) e.getY();
						// 获取双击点的地理坐标<Screen to Geo>
						Point pt = new Point();
						pt.set((int) (locationCenterX / baseScale),
								(int) (locationCenterY / baseScale));
						double[] geo = new double[2];
						adjustCenterForZoom(pt, geo, 1);
						zoomPivotLng = (float) geo[0];
						zoomPivotLat = (float) geo[1];
						// 以双击位置为中心,进行放大操作
						zoomInAt(true);
						return super.onDoubleTap(e);
					}

					public boolean onSingleTapConfirmed(MotionEvent e) {
						// Overlays are asked topmost first (last in the list), the first to accept
						// the tap ends the search, and the map is redrawn either way.
						if (overlays == null || overlays.size() == 0) {
							return false;
						}
						GeoPoint geo = mapView.getProjection().fromPixels(
								(int) e.getX(), (int) e.getY());
						for (int i = overlays.size() - 1; i >= 0; i--) {
							Overlay item = overlays.get(i);
							// 点击了附加层中一项
							if (item.onTap(geo, mapView)) {
								requestRedraw();
								return true;
							}
						}
						requestRedraw();
						return false;
					}

					// Same topmost-first dispatch as single taps, using the overlays' long-press
					// handlers.
					public void onLongPress(MotionEvent e) {
						if (overlays == null || overlays.size() == 0) {
							return;
						}
						GeoPoint geo = mapView.getProjection().fromPixels(
								(int) e.getX(), (int) e.getY());
						for (int i = overlays.size() - 1; i >= 0; i--) {
							Overlay item = overlays.get(i);
							// 长按了附加层中一项
							if (item.onLongPress(geo, mapView)) {
								requestRedraw();
								return;
							}
						}
						requestRedraw();
					}
				});
	}

	public void setListener(MapStateListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns the directory from setCacheDirAndOffline when one was set; otherwise builds one
	 * under external storage and keeps it.
	 */
	public String getStaticMapDir() {
		if (cacheDir != null && cacheDir.length() != 0) {
			return cacheDir;
		}

		String dir = null;
		if (StorageUtils.isExternalMounted()) {
			dir = StorageUtils.getExternalStorageDir()
					+ "/tianditu/staticmap/";
		} else {
			dir = "/sdcard/tianditu/staticmap/";
		}

		cacheDir = dir;
		return cacheDir;
	}

	/**
	 * The engine is created once on the first layout with the view size and only resized
	 * afterwards; the offscreen bitmap is rebuilt on every size change, and mapState gets the
	 * offscreen size as bounds so the grid works in offscreen pixels.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (sMapEngine == null) {
			String logPath = StorageUtils.getStorageDir(this.getContext())
					+ "/tianditu";
			String resPath = logPath + "/TdtMap/";
			String mapPath = logPath + "/TdtMap/Map";
			String staticMap = getStaticMapDir();
			// 创建级别目录
			File file = new File(mapPath);
			if (!file.exists()) {
				file.mkdirs();
			}

			sMapEngine = new MapView2(mContext, mapView);
			sMapEngine.init(mContext, resPath, mapPath, staticMap, w, h, density);
			AndroidJni.SetOfflineMap(staticMap, offlineMaps);

			sMapEngine.setZoom(this.getZoomLevel());
			double[] geo = new double[2];
			mapState.getCenter(geo);
			sMapEngine.setCenter((float) geo[0], (float) geo[1]);
		} else {
			sMapEngine.resize(w, h);
		}
		offscreenCanvas = null;
		if (offscreenBitmap != null) {
			offscreenBitmap.recycle();
		}
		offscreenBitmap = Bitmap.createBitmap((int) (w / baseScale),
				(int) (h / baseScale), Bitmap.Config.ARGB_8888);
		offscreenCanvas = new Canvas(offscreenBitmap);
		this.fillBackground(offscreenCanvas, 0, 0, this.getWidth(),
				this.getHeight());

		// 调整大小
		Rect bounds = new Rect(0, 0, (int) (w / baseScale),
				(int) (h / baseScale));
		mapState.setBounds(bounds);
	}

	// 绘制图层
	@Override
	protected void onDraw(Canvas canvas) {
		// Drag and pan animation: the translation is added to scaleMatrix only for this draw and
		// then removed, so scaleMatrix stays a pure scale; drawEmptyRegions fills the strips the
		// shifted image leaves bare.
		if (mode == MODE_DRAG_NONE && offscreenBitmap != null) {
			scaleMatrix.postTranslate(offsetX, offsetY);// region
			drawEmptyRegions(canvas, new Rect(offsetX, offsetY, offsetX
					+ this.getWidth(), offsetY + this.getHeight()));
			canvas.drawBitmap(offscreenBitmap, scaleMatrix, paint);// Image
			scaleMatrix.postTranslate(-offsetX, -offsetY);
		} else if ((STATE_ZOOM == mode || STATE_ZOOM_AT == mode)
				&& offscreenBitmap != null) {
			// 需要缩放的时候
			this.fillBackground(canvas, 0, 0, getWidth(), getHeight());
			// Zoom animation: the old image is stretched by scaleFactor with no new tiles. With
			// baseScale above 1 it is first scaled to screen size, so the screen-space pivot in
			// locationCenterX/Y lines up with it.
			if (baseScale == 1.0) {
				drawScaledBitmap(canvas, offscreenBitmap, false);
			} else {
				scaledBitmap = Bitmap.createBitmap(offscreenBitmap, 0, 0,
						offscreenBitmap.getWidth(), offscreenBitmap.getHeight(),
						scaleMatrix, true);
				drawScaledBitmap(canvas, scaledBitmap, false);
				scaledBitmap.recycle();
				scaledBitmap = null;
			}
		} else {
			// At rest, missing tiles are painted into the offscreen bitmap before it is shown.
			if (offscreenCanvas != null) {
				// 绘制瓦片
				drawTiles(offscreenCanvas);// MAP
				canvas.drawBitmap(offscreenBitmap, scaleMatrix, paint);
			}
		}
		// The scale bar and overlays are drawn after the map in every branch so they sit on top of
		// it.
		drawScaleBar(canvas);// ScaleBar Overlay
		// 放在最上面的叠加层
		drawOverlays(canvas);
		if (listener != null) {
			listener.onDrawn();
		}
	}

	Paint labelPaint = null;

	// 画调试信息
	public void drawDebugInfo(Paint paint, Canvas canvas, float x, float y) {
		int fontSize = (int) (16 * density);
		int rect_h = fontSize * 3;
		int top = (getHeight() - rect_h) / 2;
		int bottom = top + rect_h;
		paint.setTextSize(fontSize);
		paint.setColor(Color.argb(200, 200, 200, 200));

		canvas.drawRect(0, top, 100 * density, bottom, paint);

		int py = top + fontSize;
		paint.setColor(Color.rgb(255, 0, 0));
		int zoom = mapState.getZoom();
		String text = (new StringBuilder("scale:")).append(zoom).toString();
		canvas.drawText(text, 0, py, paint);
		py += fontSize;

		GeoPoint cc = getCenter();
		text = (new StringBuilder("x:")).append(GeoPointEx.getdX(cc)).toString();
		canvas.drawText(text, 0, py, paint);
		py += fontSize;

		text = (new StringBuilder("y:")).append(GeoPointEx.getdY(cc)).toString();
		canvas.drawText(text, 0, py, paint);
		py += fontSize;
	}

	/**
	 * Chooses the unit by 1024-based thresholds; for example 1536 bytes gives 1536 / 1024 = 1.5
	 * and "1.5K".
	 */
	private String formatBytes(long bytes) {
		String text = null;
		if (bytes < 1024) {
			text = String.format(Locale.getDefault(), "%dB", bytes);
		} else if (bytes < (1024 * 1024)) {
			text = String.format(Locale.getDefault(), "%.1fK", bytes / 1024f);
		} else if (bytes < (1024 * 1024 * 1024)) {
			text = String.format(Locale.getDefault(), "%.1fM", bytes / 1024f
					/ 1024);
		} else {
			text = String.format(Locale.getDefault(), "%.1fG", bytes / 1024f
					/ 1024 / 1024);
		}
		return text;
	}

	// ------ 处理消息的handler ------
	// 缩放步进
	// 平移步进
	// 瓦片下载完成
	private void initHandler() {
		// 消息处理
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.arg1) {
				case ZOOM_STEP_MSG:
					// Each tick adds 0.05 when zooming in or subtracts 0.025 when zooming out, so
					// after 20 ticks scaleFactor is 2.0 or 0.5, one level's doubling or halving.
					final int steps = 20;
					// Ticks already queued after the task was cancelled and cleared are dropped
					// here.
					if (zoomTask == null) {
						break;
					}
					if (zoomStep >= steps) {
						boolean lastStep = zoomTask.cancel();
						// The stretched image is baked into a fresh bitmap at offscreen
						// coordinates (normalize true), so it stays visible at the new level until
						// tiles replace it.
						if (offscreenBitmap != null) {
							Bitmap dst = Bitmap.createBitmap(offscreenBitmap
									.getWidth(), offscreenBitmap.getHeight(),
									Bitmap.Config.ARGB_8888);
							offscreenCanvas = new Canvas(dst);
							fillBackground(offscreenCanvas, 0, 0, getWidth(),
									getHeight());
							drawScaledBitmap(offscreenCanvas, offscreenBitmap,
									true);
							if (offscreenBitmap != dst) {
								if (!offscreenBitmap.isRecycled()) {
									offscreenBitmap.recycle();
								}
							}
							offscreenBitmap = null;
							offscreenBitmap = dst;
						}
						int zoomLevel = mapState.getZoom();
						// For a pivot zoom the map is first centered on the stored pivot at the
						// old level, then the level is stepped by one and clamped.
						if (mode == STATE_ZOOM_AT) {
							centerOn(zoomPivotLng, zoomPivotLat, zoomLevel);
						}
						if (zoomIn) {
							setZoomLevelChecked(++zoomLevel);
						} else {
							setZoomLevelChecked(--zoomLevel);
						}
						notifyStateChanged();

						// The task, the timer and mode are reset only when cancel reports that it
						// stopped runs still scheduled.
						if (lastStep) {
							// 定时器触发操作终止
							zoomTimer.purge();
							zoomTask = null;
							mode = STATE_IDLE;
						}
						// Clearing the flags makes drawTiles repaint every visible tile over the
						// baked image.
						clearTileFlags();
						requestRedraw();
					} else {
						if (zoomTask == null) {
							break;
						}
						if (zoomIn) {
							scaleFactor = (float) (scaleFactor + 0.05);
						} else {
							scaleFactor = (float) (scaleFactor - 0.025);
						}
						zoomStep++;
						requestRedraw();
					}
					break;
				case PAN_STEP_MSG:
					if (panTask == null) {
						mode = STATE_IDLE;
						break;
					}
					// Ten offset steps at 20 ms ticks; on the tick after the tenth the final
					// center is committed.
					if (panStep >= MAX_ZOOM_STEPS) {// 完成平移
						boolean lastStep = panTask.cancel();
						if (lastStep) {
							mode = STATE_IDLE;
							removeMessages(PAN_STEP_MSG);
							// 定时器触发操作终止
							panTimer.purge();
							panTask = null;

							offsetX = 0;
							offsetY = 0;
							double[] geo = new double[2];
							// interpolateCoords with step MAX_ZOOM_STEPS returns the end point
							// exactly, so the map lands on the target without rounding drift.
							interpolateCoords(geo, panStep);
							final int zoomLevel = mapState.getZoom();
							centerOn(geo[0], geo[1], zoomLevel);
							if (MapCanvasView.sMapEngine != null) {
								sMapEngine.setCenter((float) geo[0],
										(float) geo[1]);
							}
							// The callback runs at the end point.
							runPendingAction();
							// 刷新瓦片
							requestRedraw();
							if (listener != null) {
								listener.onActionDone(0);
							}
							panStep = 0;
						}
					} else {
						// 计算此次偏移量,重绘
						if (panTask == null) {
							break;
						}
						setAnimationOffset(panStep);
						panStep++;
						requestRedraw();
					}
					break;
				// A tile has become available; clearing all flags lets the next drawTiles paint it
				// along with the others.
				case TileManager.MSG_TILE_READY:// 瓦片下载完成
					clearTileFlags();
					requestRedraw();
					break;
				}
			}
		};
	}

	/* 空白区域填充 */
	private void fillBackground(Canvas canvas, int left, int top, int right,
			int bottom) {

		// The area is clamped to the view; the texture offset is taken modulo its size so the
		// pattern lines up with the canvas origin wherever the area starts, e.g. with a 256-pixel
		// texture and left 300, the first strip uses source x 44 and is 212 pixels wide, and the
		// following strips are full width.
		if (tileBackground == null || canvas == null) {
			return;
		}
		int w = this.getWidth();
		int h = this.getHeight();
		if (left < 0) {
			left = 0;
		}
		if (top < 0) {
			top = 0;
		}
		if (right > w) {
			right = w;
		}
		if (bottom > h) {
			bottom = h;
		}
		if (right <= left || bottom <= top) {
			return;
		}
		// 以指定区域进行填充
		int tWidth = tileBackground.getWidth(), tHeight = tileBackground
				.getHeight();
		Rect src = new Rect();
		Rect dest = new Rect();
		dest.left = left;
		dest.top = top;
		while (dest.left < right) {
			src.left = dest.left % tWidth;
			src.right = tWidth;
			dest.right = dest.left + src.width();
			if (dest.right > right) {
				dest.right = right;
				src.right = src.left + dest.width();
			}
			while (dest.top < bottom) {
				/* 在坐标(x,y)处画出图像 */
				src.top = dest.top % tHeight;
				src.bottom = tHeight;
				dest.bottom = dest.top + src.height();
				if (dest.bottom > bottom) {
					dest.bottom = bottom;
					src.bottom = src.top + dest.height();
				}
				canvas.drawBitmap(tileBackground, src, dest, paint);
				dest.top += dest.height();
			}
			dest.left += dest.width();
			dest.top = top;
		}
	}

	/**
	 * rect is where the shifted image lands. Top and bottom strips span the full width, while the
	 * left and right strips cover only rect's height, so corners are painted once; strips with no
	 * area are skipped.
	 */
	private void drawEmptyRegions(Canvas canvas, Rect rect) {
		int w = this.getWidth();
		int h = this.getHeight();
		// Top
		int left = 0, top = 0;
		int right = w, bottom = rect.top;
		if (right > left && bottom > top) {
			fillBackground(canvas, left, top, right, bottom);
		}
		// Bottom
		left = 0;
		top = rect.bottom;
		right = w;
		bottom = h;
		if (right > left && bottom > top) {
			fillBackground(canvas, left, top, right, bottom);
		}
		// Left
		left = 0;
		top = rect.top;
		right = rect.left;
		bottom = rect.bottom;
		if (right > left && bottom > top) {
			fillBackground(canvas, left, top, right, bottom);
		}
		// Right
		left = rect.right;
		top = rect.top;
		right = w;
		bottom = rect.bottom;
		if (right > left && bottom > top) {
			fillBackground(canvas, left, top, right, bottom);
		}
	}

	/* 加载瓦图，将瓦图绘制到离屏画布上 */
	private void drawTiles(Canvas canvas) {
		// 静态地图
		if (mapView.getMapType() == 2
				&& mapState.getZoom() >= 2) {
			if (placeNamesEnabled != sMapEngine.isShowLabel()) {
				sMapEngine.setShowLabel(placeNamesEnabled);
			}
			sMapEngine.draw(canvas);
			return;
		}
		// 普通模式
		LayerLoader layerLoader = mapView.getZoomManager();
		LayerId[] layers = layerLoader.getLevelLayers(mapView.getMapType(),
				mapState.zoom);
		// No layers for this type and level leaves the canvas as it was.
		if (layers == null || layers.length <= 0) {
			return;
		}
		// 像素坐标信息
		TileGrid.TileCell[] tiles = mapState.cells;
		int count = mapState.cellCount;
		Rect srcRect = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
		Rect tileRect = new Rect();
		// 根据加载的瓦片图资源,取其中一部分进行绘制
		for (int i = 0; i < layers.length; i++) {
			// A null entry ends the layer list.
			if (layers[i] == null) {
				break;
			}
			// Java groups && before ||, so a layer is drawn if it is the named layer tied to
			// placeNamesEnabled while names are on, or if layerLoader contains its name.
			if (placeNamesEnabled && layers[i].getName().equals("地名")
					|| layerLoader.containsName(layers[i].getName())) {
				int index = layerLoader.getLayerIndex(layers[i].getName());
				for (int j = 0; j < count; j++) {
					if (tiles[j] == null) {
						break;
					}
					// A cell lands TILE_SIZE pixels from the center cell per column or row of
					// difference, minus the grid's sub-tile offset; for example, the cell one
					// column right of the center tile is drawn one TILE_SIZE to the right of it.
					int x = mapState.centerPixelX
							+ (tiles[j].x - mapState.tileX) * TileGrid.TILE_SIZE
							- mapState.offsetX;
					int y = mapState.centerPixelY
							+ (tiles[j].y - mapState.tileY) * TileGrid.TILE_SIZE
							- mapState.offsetY;
					tileRect.left = x;
					tileRect.right = x + TileGrid.TILE_SIZE;
					tileRect.top = y;
					tileRect.bottom = y + TileGrid.TILE_SIZE;
					if (!Rect.intersects(tileRect, srcRect)) {
						continue;
					}
					TileManager.TileTask tt = tileLoader.getTile(index,
							mapView.getMapType(), tiles[j].x, tiles[j].y,
							mapState.zoom);
					if (tt != null) {
						// Only finished tiles not yet painted for this layer are drawn; unfinished
						// ones leave the background until MSG_TILE_READY clears the flags.
						if (tt.status == TileManager.TileTask.STATUS_DONE
								&& !tiles[j].flags[index]) {
							TileEntry te = loadTile(tt.localPath);
							if (te != null && te.bitmap != null) {
								canvas.drawBitmap(te.bitmap, x, y, paint);
								te.offset.x = x;
								te.offset.y = y;
								tiles[j].flags[index] = true;
							}
						}
					}
				}
			}
		}
	}

	// 调整偏移量x,y
	public boolean adjustCenterForZoom(Point pt, double[] geo, int ratio) {
		// pt must be in offscreen pixels, as the double-tap handler supplies; geo comes back as
		// {lng, lat}, and the result is always true.
		toGeoCoords(pt, geo);
		GeoPoint center = getCenter();
		double deltaLng = geo[0] - (float) center.getLongitudeE6() / 1E6;
		double deltaLat = geo[1] - (float) center.getLatitudeE6() / 1E6;
		// With ratio 1 the result is the midpoint between the center and the touched point. Used
		// as the new center, it keeps the touched spot in place after the scale doubles. Example:
		// a tap 0.02 degrees east of center gives a pivot 0.01 degrees east. With ratio 2 (zoom
		// out) the center moves as far again away from the touched point.
		float scale = ratio == 1 ? 0.5f * ratio : ratio;
		geo[0] -= deltaLng * scale;
		geo[1] -= deltaLat * scale;

		return true;
	}

	/**
	 * Clearing the flags repaints every visible tile with the new layer set.
	 */
	public void setPlaceNamesEnabled(boolean enable) {
		if (enable != placeNamesEnabled) {
			placeNamesEnabled = enable;
			clearTileFlags();
			requestRedraw();
		}
	}

	public boolean getPlaceNamesEnabled() {
		return placeNamesEnabled;
	};

	private TileEntry loadTile(String fileName) {
		Bitmap bmp = null;

		// The cache is keyed by file name only, so two paths ending in the same name share an
		// entry.
		String filename = fileName.substring(fileName.lastIndexOf('/') + 1);
		// 查询缓存中是否存在
		for (int i = 0; i < CACHE_SIZE; i++) {
			TileEntry entry = tileCache[i];
			if (entry != null && entry.key.equals(filename)) {
				// A hit does not move the entry, so eviction follows decode order rather than use.
				if (!entry.bitmap.isRecycled()) {
					return entry;
				}
			}
		}

		// 从SD卡中加载
		bmp = BitmapFactory.decodeFile(fileName);
		// The last slot's bitmap is recycled and every entry shifts down one slot, freeing slot 0
		// for the new tile.
		if (bmp != null) {// LRU
			touchCacheSlot(CACHE_SIZE - 1);
			tileCache[0] = new TileEntry();
			tileCache[0].bitmap = bmp;
			tileCache[0].key = filename;
			return tileCache[0];
		}
		// A file that does not decode is deleted and the tile is skipped this frame.
		new File(fileName).delete();
		return null;
	}

	/**
	 * Recycles the bitmap at index to, shifts slots 0..to-1 down by one, and puts the emptied
	 * entry in slot 0 for the caller to overwrite.
	 */
	private void touchCacheSlot(int to) {
		TileEntry te = tileCache[to];
		if (te != null && te.bitmap != null) {
			te.bitmap.recycle();
			te.bitmap = null;
		}
		for (int i = to; i > 0; i--) {
			tileCache[i] = tileCache[i - 1];
		}
		tileCache[0] = te;
	}

	// 绘制附加层
	private void drawOverlays(Canvas canvas) {
		Overlay item = null;
		final int count = overlays.size();
		// 先绘制位置标注
		for (int i = 0; i < count; i++) {
			item = overlays.get(i);
			if (item instanceof MyLocationOverlay) {
				// Multiplying nanoseconds by 1000 and dividing by 1e9 gives milliseconds; for
				// example 2,000,000,000 ns gives 2000.
				long when = System.nanoTime() * 1000 / 1000000000L;
				item.draw(canvas, mapView, true, when);
				item.draw(canvas, mapView, false, when);
				continue;// 跳过
			}
		}
		// 再绘制其他标注
		for (int i = 0; i < count; i++) {
			item = overlays.get(i);
			if (item instanceof MyLocationOverlay) {
				continue;// 跳过
			}
			// Other overlays are hidden while the map image is being stretched, unless
			// forceOverlayDraw is set.
			boolean translucent = (STATE_ZOOM == mode || STATE_ZOOM_AT == mode);
			if (translucent && offscreenBitmap != null && !forceOverlayDraw) {
				continue;
			}
			// shadow
			item.draw(canvas, mapView, true);
			item.draw(canvas, mapView, false);
		}
	}

	public final List<Overlay> getOverlays() {
		return overlays;
	}

	// 触摸事件处理
	public boolean handleTouch(MotionEvent event) {
		// Any recenter in progress jumps straight to its end point before the touch is processed.
		stopRecenter(true);// Stop any animation when touched
		// 通知点击到overlay
		Overlay item = null;
		int count = overlays.size();
		for (int i = count - 1; i >= 0; i--) {
			item = overlays.get(i);
			// An overlay that consumes the event stops both the map's handling and the gesture
			// detector.
			if (item.onTouchEvent(event, mapView)) {
				return true;
			}
		}
		switch (event.getAction()) { // 多点触屏控制
		case MotionEvent.ACTION_DOWN:
			pointerCount = countPointers(event);
			if (pointerCount > 1) {
				pivotAtPoint = false;
				touchPoints[0].x = getTouchX(0, event);
				touchPoints[0].y = getTouchY(0, event);
				touchPoints[1].x = getTouchX(1, event);
				touchPoints[1].y = getTouchY(1, event);
			} else {
				startSpan = 0;

				// With an offscreen bitmap, dragging only records the down point; without one, the
				// grid and engine are panned by the touch position immediately.
				if (offscreenBitmap != null) {// Bitmap
					offsetX = 0;
					offsetY = 0;
					downX = (int) event.getX();// 记录手指触摸位置的(x,y)坐标
					downY = (int) event.getY();
				} else {
					int cx = (int) event.getX();
					int cy = (int) event.getY();
					mapState.panBy(cx, cy);

					GeoPoint pivot = getCenter();
					int lonE6 = pivot.getLongitudeE6();
					int latE6 = pivot.getLatitudeE6();
					Point pt = toScreenPoint(lonE6 / 1E6, latE6 / 1E6);
					int dx = cx - pt.x;
					int dy = cy - pt.y;
					sMapEngine.pan(dx, dy);
					requestRedraw();
				}
				touchHandled = false;
			}
			break;

		case MotionEvent.ACTION_MOVE:
			int touchCount = countPointers(event);
			if (touchCount > 1) {
				pivotAtPoint = false;
				touchPoints[0].x = getTouchX(0, event);
				touchPoints[0].y = getTouchY(0, event);
				touchPoints[1].x = getTouchX(1, event);
				touchPoints[1].y = getTouchY(1, event);
				double distance;
				// 计算两个触摸点之间的距离,然后判断缩放大小
				distance = Math.pow(Math.pow((touchPoints[0].x - touchPoints[1].x),
						2f) + Math.pow(touchPoints[0].y - touchPoints[1].y, 2f),
						0.5f);

				if (startSpan == 0) {
					scaleFactor = 1;
					startSpan = distance;
				}
				scaleFactor = (float) (distance / startSpan);
				if (scaleFactor < 1.3 && scaleFactor > 0.8) {
					break;
				}
				// Pinching is not allowed past the view's level limits.
				if (scaleFactor >= 1 && mapView.getZoomLevel() >= mapView.getMaxZoomLevel()) {// 放大时检本级放大上限
					break;
				} else if (scaleFactor <= 1 && mapView.getZoomLevel() <= mapView.getMinZoomLevel()) {// 缩小时检测本级缩小下限
					break;
				}
				mode = STATE_ZOOM;
				this.pointerCount = touchCount;
				requestRedraw();
			} else { // 单点处理
				if (mode == STATE_DRAG || STATE_IDLE == mode) {
					offsetX = (int) (event.getX() - downX);// 记录移动位置的(x,y)坐标
					offsetY = (int) (event.getY() - downY);
					// Moves under 5 pixels on both axes do not count as a drag, so taps still
					// reach the gesture detector as taps.
					if (Math.abs(offsetX) < 5 && Math.abs(offsetY) < 5) {
						return true;
					}
					mode = STATE_DRAG;
				}
				requestRedraw();
				touchHandled = false;
			}
			break;
		case MotionEvent.ACTION_UP:
			startSpan = 0;
			if (mode == STATE_DRAG) {// 如果平移状态成立
				mode = STATE_IDLE;

				offsetX = (int) (event.getX() - downX);// 记录移动位置的(x,y)坐标
				offsetY = (int) (event.getY() - downY);

				// 加载未显示的地图块
				sMapEngine.pan(-offsetX, offsetY);
				// The grid moves in offscreen pixels, so the screen offset is divided by
				// baseScale; when it moved, the old image is copied shifted into a new bitmap to
				// stay visible until tiles arrive.
				if (mapState.offsetCenter((int)(-offsetX/baseScale), (int)(offsetY/baseScale))) {
					// 创建新的offscreenBitmap
					if (offscreenBitmap != null) {
						Bitmap result = Bitmap.createBitmap(offscreenBitmap
								.getWidth(), offscreenBitmap.getHeight(),
								Bitmap.Config.ARGB_8888);
						offscreenCanvas = new Canvas(result);
						fillBackground(offscreenCanvas, 0, 0, getWidth(),
								getHeight());
						offscreenCanvas.drawBitmap(offscreenBitmap,
								offsetX / baseScale, offsetY / baseScale,
								paint);
						offscreenBitmap.recycle();
						offscreenBitmap = null;
						offscreenBitmap = result;
					}

					if (listener != null) {
						listener.onActionDone(0);
					}
				}
				offsetX = 0;
				offsetY = 0;
				requestRedraw();
				touchHandled = false;
			} else if (mode == STATE_ZOOM) {
				mode = STATE_IDLE;
				startSpan = 0;
				int zoomLevel = mapState.zoom;
				float finalScale = 1;
				int step = 0;
				if (scaleFactor > 1) {// 放大
					// Levels gained are (scale + 1) / 2 truncated: 1.5 gives 1 and 3.0 gives 2.
					// finalScale becomes 1 + step.
					step = (int) ((scaleFactor + 1f) / 2f);
					zoomLevel += step;
					finalScale += step;
					if (mapView.getMaxZoomLevel() < zoomLevel) {
						zoomLevel = mapView.getMaxZoomLevel();
					}
				} else if (scaleFactor < 1) {
					// Zooming out uses the inverse ratio the same way: 0.5 gives (2 + 1) / 2 = 1
					// level and finalScale 0.5, while 0.25 gives 2 levels and 0.25.
					step = (int) ((1 / scaleFactor + 1) / 2f);
					zoomLevel -= step;
					finalScale = (float) (1 / Math.pow(2, step));
					if (mapView.getMinZoomLevel() > zoomLevel) {
						zoomLevel = mapView.getMinZoomLevel();
					}
				}
				if (step != 0) {
					setZoomLevelChecked(zoomLevel);
				}
				if (offscreenBitmap != null) {
					Bitmap dst = Bitmap.createBitmap(offscreenBitmap.getWidth(),
							offscreenBitmap.getHeight(), Bitmap.Config.ARGB_8888);
					offscreenCanvas = new Canvas(dst);
					fillBackground(offscreenCanvas, 0, 0, getWidth(),
							getHeight());
					// The pinch image is baked at finalScale around the bitmap center, since a
					// two-finger touch clears pivotAtPoint.
					scaleFactor = finalScale;
					// 改变尺寸并绘制到offscreenCanvas
					drawScaledBitmap(offscreenCanvas, offscreenBitmap, true);

					if (offscreenBitmap != dst) {
						if (!offscreenBitmap.isRecycled()) {
							offscreenBitmap.recycle();
						}
					}
					offscreenBitmap = null;
					offscreenBitmap = dst;
				}
				setZoomLevel(zoomLevel);// 级别值变了，所以需要通知底层UI

				scaleFactor = 1;
				notifyStateChanged();// 通告Zoom有改变

				notifyStateChanged();
				requestRedraw();
			}
			break;
		} // 多点触屏控制,单点移动控制

		// Every event that no overlay consumed reaches the gesture detector, including those
		// already handled above.
		gestureDetector.onTouchEvent(event); // Gesture手势滑动
		return true;
	}

	// 按比例缩放绘图
	protected void drawScaledBitmap(Canvas mCanvas, Bitmap source,
			boolean normalize) {
		int fSouceHeight = source.getHeight();
		int fSouceWidth = source.getWidth();

		int sW = fSouceWidth;
		int sH = fSouceHeight;
		Rect src = new Rect(0, 0, fSouceWidth, fSouceHeight); // 原始图片高度,宽度
		RectF dst = null; // 放大后的高度,宽度
		// 缩放后的中心点
		int cX = fSouceWidth / 2;
		int cY = fSouceHeight / 2;
		dst = new RectF();
		if (pivotAtPoint) {
			float s = normalize ? baseScale : 1;
			int x = (int) (locationCenterX / s);
			int y = (int) (locationCenterY / s);
			dst.left = x - (x) * scaleFactor;
			dst.top = y - (y) * scaleFactor;
			dst.right = x + (sW - x) * scaleFactor;
			dst.bottom = y + (sH - y) * scaleFactor;
		} else {
			dst.left = cX - (sW / 2) * scaleFactor;
			dst.top = cY - (sH / 2) * scaleFactor;
			dst.right = cX + (sW / 2) * scaleFactor;
			dst.bottom = cY + (sH / 2) * scaleFactor;
		}
		// 按比例缩放画图
		mCanvas.drawBitmap(source, src, dst, paint);
	}

	// 开始定时器缩放:放大/缩小
	private boolean scheduleZoomStep() {
		if (panTask != null) {
			stopRecenter(true);// avoid conflict
		}
		// TimerTask,计时器
		zoomTask = new TimerTask() {
			@Override
			public void run() {
				// 步数已满则不再发送
				if (zoomStep > 20) {
					return; // overflow
				}
				Message msg = handler.obtainMessage();
				msg.arg1 = ZOOM_STEP_MSG;
				handler.sendMessage(msg);
			}
		};
		return true;
	}

	// 开始平移:居中到双击处,类似AnimateTo
	public boolean startRecenter() {
		// 处于缩放阶段，不能触发平移
		if (zoomTask != null) {
			zoomTask.cancel();
			zoomTask = null;

			final int zoomLevel = mapState.getZoom();
			if (zoomIn) {
				setZoomLevelChecked(zoomLevel + 1);
			} else {
				setZoomLevelChecked(zoomLevel - 1);
			}
			notifyStateChanged();
		}

		// 处于移动阶段，也不能触发平移
		if (panTask != null) {
			return false;
		}
		panStep = 0;
		Point pt = mapView.getProjection().toPixels(
				new GeoPoint(startGeo[1], startGeo[0]), null);
		// relative to MapView
		locationCenterX = pt.x;
		locationCenterY = pt.y;
		panTask = new TimerTask() {
			@Override
			public void run() {
				// Set from the timer thread, so onDraw takes the drag branch while the pan is
				// offset.
				mode = STATE_DRAG;
				Message msg = handler.obtainMessage();
				msg.arg1 = PAN_STEP_MSG;
				handler.sendMessage(msg);
			}
		};
		// The first tick comes at once and then every 20 ms.
		panTimer.schedule(panTask, 0, 20);
		return true;
	}

	// 放大
	public boolean zoomInAt(boolean atPoint) {
		pivotAtPoint = atPoint;
		int zoomLevel = mapState.getZoom();
		zoomIn = true;
		// Zooming in is allowed from min up to max - 1; zooming out needs a level above min.
		if (zoomLevel >= mapView.getMinZoomLevel()
				&& zoomLevel < mapView.getMaxZoomLevel()) {
			mode = pivotAtPoint ? STATE_ZOOM_AT : STATE_ZOOM;
			zoomStep = 0;
			scaleFactor = 1;
			scheduleZoomStep();
			zoomTimer.schedule(zoomTask, 0, 20);
			requestRedraw();
			return true;
		}
		return false;
	}

	// 缩小
	public boolean zoomOutAt(boolean atPoint) {
		pivotAtPoint = atPoint;
		int zoomLevel = mapState.getZoom();
		zoomIn = false;

		if (zoomLevel > mapView.getMinZoomLevel()
				&& zoomLevel <= mapView.getMaxZoomLevel()) {
			mode = pivotAtPoint ? STATE_ZOOM_AT : STATE_ZOOM;
			zoomStep = 0;
			scaleFactor = 1;
			scheduleZoomStep();
			zoomTimer.schedule(zoomTask, 0, 20);
			requestRedraw();
			return true;
		}
		return false;
	}

	// 级别变化,切换引擎
	public void setZoomLevel(int level) {
		// 级别升到2级及以上时,把中心点同步到引擎
		if (zoomLevel < 2 && level >= 2) {
			double[] geo = new double[2];
			mapState.getCenter(geo);
			if (sMapEngine != null) {
				sMapEngine.setCenter((float) geo[0], (float) geo[1]);
			}
		}
		// 级别降到2级以下时,从引擎取回中心点
		if (zoomLevel >= 2 && level < 2) {
			if (sMapEngine != null) {
				PointF npt = sMapEngine.getCenter();
				mapState.setCenterProjected(npt.x, npt.y, level);
			}
		}
		zoomLevel = level;
		// getBaseScale reads mapState's level, so mapState must already hold the new level for a
		// change into or out of engine mode to be detected here.
		if (baseScale == getBaseScale()) {
		} else {
			baseScale = getBaseScale();
			scaleMatrix.reset();
			scaleMatrix.postScale(baseScale, baseScale);

			int w = (int) (this.getWidth() / baseScale);
			int h = (int) (this.getHeight() / baseScale);
			// Before layout the size is 0 and this returns early, which also skips the engine's
			// setZoom below.
			if (w == 0 || h == 0) {
				return;
			}
			if (offscreenBitmap != null) {
				offscreenBitmap.recycle();// 回收
			}
			try {
				offscreenBitmap = Bitmap.createBitmap(w, h,
						Bitmap.Config.ARGB_8888);
			} catch (OutOfMemoryError e) {
				Toast.makeText(mContext, "内存不足", Toast.LENGTH_LONG).show();
			}
			offscreenCanvas = new Canvas(offscreenBitmap);
			fillBackground(offscreenCanvas, 0, 0, getWidth(), getHeight());

			// 缩放时需要调整
			Rect bounds = new Rect(0, 0, w, h);
			mapState.setBounds(bounds);// 重新设置边界,避免越界
		}

		if (sMapEngine != null) {
			sMapEngine.setZoom(level);
		}
	}

	/**
	 * Engine mode keeps the offscreen bitmap at full view size; otherwise it is the view size
	 * divided by density.
	 */
	public float getBaseScale() {
		if (mapView.getMapType() == 2
				&& mapState.getZoom() >= 2) {
			return 1;
		}
		return density;
	}

	// 返回缩放级别
	public int getZoomLevel() {
		return zoomLevel;
	}

	// 设置平移目标
	public void setMapOffsetTarget(int[] geo, int lonE6, int latE6) {
		// geo is kept by reference as the pan start {lonE6, latE6}.
		startGeo = geo;
		endLonE6 = lonE6;
		endLatE6 = latE6;
	}

	// 根据第i次平移,线性插值
	public void interpolateCoords(double[] geo, int step) {
		// Uses integer E6 arithmetic; for example start lon 116000000, end 116500000 and step 3
		// give 116000000 + 500000 * 3 / 10 = 116150000, which is 116.15.
		if (step == MAX_ZOOM_STEPS) { // 移动完成
			geo[0] = endLonE6 / 1E6;
			geo[1] = endLatE6 / 1E6;
		} else {
			// 动画控制:把经纬度的变化量分为10份
			geo[0] = startGeo[0] + (endLonE6 - startGeo[0]) * step
					/ MAX_ZOOM_STEPS;// 经度
			geo[0] /= 1E6;

			geo[1] = startGeo[1] + (endLatE6 - startGeo[1]) * step
					/ MAX_ZOOM_STEPS;// 纬度
			geo[1] /= 1E6;
		}
	}

	// 计算此次移动的偏移量
	public void setAnimationOffset(int step) {
		double[] geo = new double[2];
		int lng = startGeo[0] + (endLonE6 - startGeo[0]) * step
				/ MAX_ZOOM_STEPS;// 经度
		int lat = startGeo[1] + (endLatE6 - startGeo[1]) * step
				/ MAX_ZOOM_STEPS;// 纬度
		geo[0] = lng / 1E6;
		geo[1] = lat / 1E6;
		// <Geo to Screen>
		Point pt = toScreenPoint(geo[0], geo[1]);
		offsetX = locationCenterX - (int) (pt.x * baseScale);
		offsetY = locationCenterY - (int) (pt.y * baseScale);
	}

	@Override
	public void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}

	// 触发绘图事件
	public void requestRedraw() {
		postInvalidate();
	}

	// 通知监听,地图状态有改变
	public void notifyStateChanged() {
		if (listener != null) {
			listener.onStateChanged();
		}
	}

	// MutilTouch Helpers
	private int countPointers(MotionEvent e) {
		return e.getPointerCount();
	}

	private float getTouchX(int index, MotionEvent e) {
		return e.getX(index);
	}

	private float getTouchY(int index, MotionEvent e) {
		return e.getY(index);
	}

	/**
	 * Topmost overlay first; false when no overlay consumes the key, with no default handling.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// 覆盖层
		Overlay item = null;
		int count = overlays.size();
		for (int i = count - 1; i >= 0; i--) {
			item = overlays.get(i);
			if (item.onKeyUp(keyCode, event, mapView)) {
				return true;
			}
		}

		return false;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 覆盖层
		Overlay item = null;
		int count = overlays.size();
		for (int i = count - 1; i >= 0; i--) {
			item = overlays.get(i);
			if (item.onKeyDown(keyCode, event, mapView)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Passes trackball events to the overlays, topmost first, and falls back
	 * to the default handling when none of them consumes the event.
	 * 
	 * @param event
	 *            The motion event that occurred.
	 * 
	 * @return True if the event was handled, false otherwise.
	 */
	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		boolean result = false;

		for (int i = overlays.size() - 1; i >= 0; i--) {
			Overlay item = overlays.get(i);
			if (item.onTrackballEvent(event, mapView)) {
				return true;
			}
		}

		if (super.onTrackballEvent(event)) {
			return true;
		}
		return result;
	}

	/**
	 * Stops zoom ticks but leaves mode, scaleFactor and the level as they are; ticks already
	 * queued are dropped by the handler's null check.
	 */
	public void cancelZoomStep() {
		if (zoomTask != null) {
			zoomTask.cancel();
			zoomTask = null;
		}
	}

	// 关闭平移:缩放和移动结束后操作
	public void stopRecenter(boolean atTouch) {
		if (panTask != null) {
			panTask.cancel();
			panTask = null;
			panStep = 0;
			final int zoomLevel = mapState.zoom;
			double[] geo = new double[2];
			if (startGeo == null) {
				return;
			}
			interpolateCoords(geo, panStep);
			double lng = geo[0];
			double lat = geo[1];
			if (atTouch) {
				lng = endLonE6 / 1E6;
				lat = endLatE6 / 1E6;
			}
			centerOn(lng, lat, zoomLevel);
			mode = STATE_IDLE;
			offsetX = 0;
			offsetY = 0;
			requestRedraw();
			if (listener != null) {
				listener.onActionDone(0);
			}
		}
	}

	public boolean hasLocationOverlay() {
		for (int i = overlays.size() - 1; i >= 0; i--) {
			Overlay item = overlays.get(i);
			if (item instanceof MyLocationOverlay) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Each cell has one flag per layer index; clearing them makes drawTiles repaint every visible
	 * tile.
	 */
	public void clearTileFlags() {
		TileGrid.TileCell[] tiles = mapState.cells;
		int count = mapState.cellCount;
		for (int n = 0; n < count; n++) {
			if (tiles[n] != null) {
				for (int i = 0; i < tiles[n].flags.length; i++) {
					tiles[n].flags[i] = false;
				}
			}
		}
	}

	public Bitmap getOffscreenBitmap() {
		return offscreenBitmap;
	}

	public void centerOn(double lng, double lat, int zl) {
		// The level is set first so the check below uses the new level. In engine mode the
		// engine center moves too.
		setZoomLevel(zl);
		if (mapView.getMapType() == 2
				&& mapState.getZoom() >= 2) {
			if (sMapEngine != null) {
				sMapEngine.setCenter((float) lng, (float) lat);
			}
		}
		mapState.setCenterAndZoom(lng, lat, zl);
	}

	/**
	 * Engine mode reads the engine's center when the engine exists; GeoPoint takes latitude first
	 * in E6, and the cast truncates.
	 */
	public GeoPoint getCenter() {
		double[] geo = new double[2];
		if (mapView.getMapType() == 2
				&& mapState.getZoom() >= 2) {
			if (sMapEngine != null) {
				PointF pt = sMapEngine.getCenter();
				geo[0] = pt.x;
				geo[1] = pt.y;
			} else {
				mapState.getCenter(geo);
			}
		} else {
			mapState.getCenter(geo);
		}
		GeoPoint g = new GeoPoint((int) (geo[1] * 1E6), (int) (geo[0] * 1E6));
		return g;
	}

	/**
	 * In engine mode without an engine this returns (0, 0).
	 */
	public Point toScreenPoint(double lng, double lat) {
		Point pt = new Point();
		if (mapView.getMapType() == 2
				&& mapState.getZoom() >= 2) {
			if (sMapEngine != null) {
				pt = sMapEngine.geoToScreen(lng, lat);
			}
		} else {
			pt = mapState.toPixel(lng, lat);
		}
		return pt;
	}

	/**
	 * False only in engine mode before the engine exists.
	 */
	public boolean toGeoCoords(Point src, double[] geo) {
		if (mapView.getMapType() == 2
				&& mapState.getZoom() >= 2) {
			if (sMapEngine != null) {
				sMapEngine.screenToGeo(src, geo);
				return true;
			}
		} else {
			return mapState.toLonLat(src, geo);
		}
		return false;
	}

	/**
	 * Without an offscreen canvas, onDraw paints only the scale bar and overlays until the next
	 * onSizeChanged.
	 */
	public void recycleBitmaps() {
		if (offscreenBitmap != null) {
			offscreenBitmap.recycle();
		}
		offscreenBitmap = null;
		offscreenCanvas = null;
		// the map is done with: its tile download threads end
		if (tileLoader.downloaders != null)
			for (Thread t : tileLoader.downloaders)
				t.interrupt();
	}

	// 切换级别,限制在最小和最大级别之间
	public void setZoomLevelChecked(int zl) {
		if (zl < mapView.getMinZoomLevel()) {
			zl = mapView.getMinZoomLevel();
		} else if (zl > mapView.getMaxZoomLevel()) {
			zl = mapView.getMaxZoomLevel();
		}
		if (mapState.zoom != zl) {
			if (mapState.setZoomKeepCenter(zl)) {
				setZoomLevel(zl);
			}
			notifyStateChanged();
		} else {
			setZoomLevel(zl);
		}
	}

	/**
	 * At the minimum level zoom-out is disabled, and at the maximum zoom-in is disabled.
	 */
	public void updateZoomControls(MapView.OnScaleChangeListener listener,
			ZoomControls zoom) {
		if (listener != null) {
			listener.onScaleChange();
		}
		if (this.listener != null) {
			this.listener.onActionDone(3);
		}
		int zoomLevel = mapState.getZoom();
		boolean hasLow = zoomLevel > mapView.getMinZoomLevel();
		zoom.setIsZoomOutEnabled(hasLow);
		boolean hasHigh = zoomLevel < mapView.getMaxZoomLevel();
		zoom.setIsZoomInEnabled(hasHigh);
	}
	
	/**
	 * A message with no target is skipped. Neither field is cleared here, so the same action runs
	 * after every later recenter until setPendingAction replaces it.
	 */
	public void runPendingAction() {
		if (pendingZoomMessage != null) {
			if (pendingZoomMessage.getTarget() == null) {
				return;
			}
			pendingZoomMessage.getTarget().sendMessage(pendingZoomMessage);
		} else if (pendingZoomRunnable != null) {
			pendingZoomRunnable.run();
		}
	}

	public void setPendingAction(Message msg, Runnable rb) {
		pendingZoomMessage = msg;
		pendingZoomRunnable = rb;
	}

	// ===========比例尺的绘制===============
	private boolean scaleBarVisible = true;
	private Paint scaleBarPaint = null;
	private int scaleBarX = 0;
	private int scaleBarOffsetY = 0;

	// 各级别比例尺对应的距离(米),下标为级别减1
	private final int[] metersPerZoom = new int[] { 3200000, 1600000, 800000,
			400000, 200000, 100000, 46000, 24000, 12000, 8000, 4000, 2000,
			1000, 500, 250, 120, 60, 30 };

	public void setScaleBarOffset(int x, int y) {
		scaleBarX = x;
		scaleBarOffsetY = y;
	}

	public void setScaleBarVisible(boolean visible) {
		scaleBarVisible = visible;
	}

	/**
	 * Rounds down to a power of two, e.g. 100 gives log2 of about 6.64, so 6 and 64.
	 */
	public int floorPowerOfTwo(float n) {
		int exp = (int) Math.floor(Math.log(n) / Math.log(2));
		return (int) Math.pow(2.0, exp);
	}

	private void drawScaleBar(Canvas canvas) {
		if (!scaleBarVisible) {
			return;
		}
		if (scaleBarPaint == null) {
			Typeface typeface = Typeface.create(Typeface.DEFAULT,
					Typeface.NORMAL);
			scaleBarPaint = new Paint();
			scaleBarPaint.setTypeface(typeface);
			scaleBarPaint.setAntiAlias(true);
			scaleBarPaint.setFakeBoldText(true);
			scaleBarPaint.setTextSize(14 * density);
		}

		int left = scaleBarX;
		int bottom = this.getHeight() - scaleBarOffsetY;

		int zoomLevel = mapState.getZoom();
		// 当前级别下所需的距离
		int wMeters = (int) (metersPerZoom[zoomLevel - 1] * density);
		//刻度高度
		int tick = (int) (5 * density);
		//线宽
		float lineWidth = 3 * density;
		//text偏移量
		int dx = (int) (4 * density);
		
		float lineWidthScreen = 1 * density;

		// 距离对应的像素
		float wScreen = mapView.getProjection().metersToEquatorPixels(wMeters);

		String scaleText = null;
		if (wMeters > 1000) {
			int wKMeters = wMeters / 1000;
			scaleText = String.format(Locale.getDefault(), "%dkm", wKMeters);
		} else {
			scaleText = String.format(Locale.getDefault(), "%dm", wMeters);
		}
		// 1 画最外层的白线
		scaleBarPaint.setARGB(128, 255, 255, 255);
		scaleBarPaint.setStyle(Paint.Style.STROKE);

		scaleBarPaint.setStrokeWidth(lineWidth);// 线宽
		// I
		canvas.drawLine(left, bottom - tick, left, bottom, scaleBarPaint);
		// -
		canvas.drawLine(left, bottom, left + wScreen, bottom, scaleBarPaint);
		// I
		canvas.drawLine(left + wScreen, bottom - tick, left + wScreen, bottom,
				scaleBarPaint);
		// Text
		scaleBarPaint.setStrokeWidth(lineWidthScreen);
		canvas.drawText(scaleText, left + dx, bottom - tick, scaleBarPaint);
		// 2 画内层的黑边线
		scaleBarPaint.setStyle(Paint.Style.FILL);
		scaleBarPaint.setARGB(255, 0, 0, 0);
		canvas.drawLine(left, bottom - tick, left, bottom, scaleBarPaint);
		canvas.drawLine(left, bottom, left + wScreen, bottom, scaleBarPaint);
		canvas.drawLine(left + wScreen, bottom - tick, left + wScreen, bottom,
				scaleBarPaint);
		// /Text
		canvas.drawText(scaleText, left + dx, bottom - tick, scaleBarPaint);
	}

	/**
	 * 设置本地地图缓存目录和离线地图文件.
	 * 
	 * @param path 缓存目录
	 * @param allVectorFiles 交给瓦片管理的地图文件
	 * @param offlineFiles 离线地图文件
	 */
	public void setCacheDirAndOffline(String path,
			ArrayList<String> allVectorFiles, ArrayList<String> offlineFiles) {
		// The path overrides getStaticMapDir. The offline list goes to the engine now if it
		// exists; otherwise onSizeChanged passes offlineMaps when it creates the engine.
		cacheDir = path;
		tileLoader.loadMapFiles(path, allVectorFiles);
		offlineMaps = new String[offlineFiles.size()];
		int i = 0;
		for (String key : offlineFiles) {
			offlineMaps[i] = key;
			i++;
		}
		if (sMapEngine != null) {
			AndroidJni.SetOfflineMap(path, offlineMaps);
		}
	}

}
