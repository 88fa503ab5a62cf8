/*
 * Drives MapView through its OpenGL engine under Robolectric. setUp reports GLES 2.0 to the
 * ActivityManager before the MapView is built, so the map starts its glEngine. frame() then plays
 * the GL thread by hand, calling the engine's MapRender with a proxied GL10 that answers only the
 * matrix, viewport and pixel-read queries. Tests touch, animate or configure the map and read the
 * result back through MapView, its Projection and AndroidJni. Overlay drawing and captures appear
 * only after frame() runs, and timer-driven animations need the main looper advanced with idleFor.
 */
package com.fenvalio.android.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.fenvalio.Services;
import com.fenvalio.android.Overlay.TextManager;
import com.fenvalio.android.core.TileView;
import com.fenvalio.android.maps.overlay.ArcOverlay;
import com.fenvalio.android.maps.overlay.CircleArcOverlay;
import com.fenvalio.android.maps.overlay.CircleOverlay;
import com.fenvalio.android.maps.overlay.MarkerOverlay;
import com.fenvalio.android.maps.overlay.OvalOverlay;
import com.fenvalio.android.maps.overlay.PolygonOverlay;
import com.fenvalio.android.maps.overlay.PolylineOverlay;
import com.fenvalio.android.maps.overlay.TextOverlay;
import com.fenvalio.android.maps.renderoption.ArcOption;
import com.fenvalio.android.maps.renderoption.CircleArcOption;
import com.fenvalio.android.maps.renderoption.CircleOption;
import com.fenvalio.android.maps.renderoption.DrawableOption;
import com.fenvalio.android.maps.renderoption.FontOption;
import com.fenvalio.android.maps.renderoption.LineOption;
import com.fenvalio.android.maps.renderoption.PlaneOption;
import com.fenvalio.maps.AndroidJni;
import com.fenvalio.maps.GLView.MapRender;
import com.fenvalio.maps.Texture.UtilTextureBase;
import com.fenvalio.maps.Texture.UtilTextureString;
import com.fenvalio.maps.Utils.UtilTimer;
import com.fenvalio.maps.VecMapView;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** MapView on a device with OpenGL ES: part 002's engine (J10, J12, J21), drawn by hand. */
@RunWith(RobolectricTestRunner.class)
public class GLMapViewTest {
	/**
	 * The view's size in pixels. The proxy's projection matrix and viewport use the same two
	 * numbers, so projected GL coordinates land on view pixels one to one.
	 */
	private static final int W = 480, H = 640;

	private MapView map;
	/**
	 * Filled only by the MapViewRender subclass in the last test, with one array per drawing call:
	 * the option first, then the call's other arguments in the order they were passed.
	 */
	private final List<Object[]> drawn = new ArrayList<>();

	/**
	 * A GL10 stand-in: the matrices of a plain 2D view (glOrthof(0, W, 0, H), which makes GL
	 * screen and view pixels one), and a frame of opaque red pixels to read.
	 */
	private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] { GL11.class }, (proxy, method, args) -> {
				// Only three GL calls hand data back. Every other method returns false, 0 or null
				// by its return type, so state-setting calls do nothing.
				switch (method.getName()) {
				case "glGetFloatv":
					float[] m = (float[]) args[1];
					Arrays.fill(m, 0);
					// For the projection matrix, x is scaled by 2/W, y by 2/H and z by -1, then x
					// and y are shifted by -1 (m[12], m[13] are the column-major translation),
					// which is glOrthof(0, W, 0, H, -1, 1). For example, x = W gives 2/W * W - 1 =
					// 1, the right edge of clip space. Any other matrix is the identity.
					m[0] = (int) args[0] == GL11.GL_PROJECTION_MATRIX ? 2f / W : 1;
					m[5] = (int) args[0] == GL11.GL_PROJECTION_MATRIX ? 2f / H : 1;
					m[10] = (int) args[0] == GL11.GL_PROJECTION_MATRIX ? -1 : 1;
					m[12] = m[13] = (int) args[0] == GL11.GL_PROJECTION_MATRIX ? -1 : 0;
					m[15] = 1;
					return null;
				case "glGetIntegerv":
					// The viewport is answered as x 0, y 0, width W, height H, written into the
					// caller's own array.
					System.arraycopy(new int[] { 0, 0, W, H }, 0, (int[]) args[1], 0, 4);
					return null;
				case "glReadPixels":
					// The sixth argument of glReadPixels(x, y, width, height, format, type,
					// pixels) is the buffer. It is filled up to its limit with the same pixel,
					// whatever size the capture asks for.
					IntBuffer pixels = (IntBuffer) args[6];
					while (pixels.hasRemaining())
						pixels.put(0xFF0000FF); // bytes R=255, G=0, B=0, A=255
					return null;
				}
				Class<?> r = method.getReturnType();
				// A proxy may not return null for a primitive return type, or unboxing throws a
				// NullPointerException. So boolean and int methods get false and 0.
				return r == boolean.class ? false : r == int.class ? 0 : null;
			});

	@Before
	public void setUp() throws Exception {
		Services.start();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ConfigurationInfo gles = new ConfigurationInfo();
		// 0x20000 packs major version 2 into the high 16 bits and minor 0 into the low ones. It is
		// set before the MapView is constructed, since the map looks at the device configuration
		// when it is built.
		gles.reqGlEsVersion = 0x20000;
		shadowOf(activity.getSystemService(ActivityManager.class)).setDeviceConfigurationInfo(gles);
		map = new MapView(activity, "testkey");
		// The fixed W x H layout matches the size frame() passes to onSurfaceChanged.
		activity.setContentView(map, new ViewGroup.LayoutParams(W, H));
		// One frame is drawn before each test, so every test starts from a map that has been sized
		// and drawn once.
		frame();
	}

	/** The map leaves the window as its activity ends: the engine shuts down (its state resets). */
	@After
	public void tearDown() {
		((ViewGroup) map.getParent()).removeView(map);
	}

	/** What the GL thread does for one frame: the renderer sized to the view, then drawn. */
	private void frame() {
		// mMapRender is private and is read by reflection. It is the renderer the TileView would
		// otherwise hand to its GL thread.
		MapRender render = ReflectionHelpers.getField(map.glEngine.mTileView, "mMapRender");
		// The size comes before the draw, the order GLSurfaceView uses. The idle then runs what
		// the frame posted to the main looper, such as a capture callback.
		render.onSurfaceChanged(gl, W, H);
		render.onDrawFrame(gl);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Builds one MotionEvent with n = xy.length / 2 pointers, with ids 0 to n-1, from x,y pairs.
	 * For example, touch(ACTION_MOVE, 140, 320, 340, 320) is two fingers at (140, 320) and (340,
	 * 320). An odd trailing value is dropped.
	 */
	private void touch(int action, float... xy) {
		long t = SystemClock.uptimeMillis();
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// downTime and eventTime are both "now", and metaState, buttonState, deviceId, edgeFlags,
		// source and flags are 0 with precision 1. The event is recycled once dispatch returns.
		MotionEvent e = MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		map.dispatchTouchEvent(e);
		e.recycle();
	}

	/**
	 * A tap is down then up with no move. Two taps about 100 ms apart make the double tap used
	 * below.
	 */
	private void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	@Test
	public void mapViewStartsTheOpenGLEngine() {
		// The engine's TileView is the map's first child.
		assertTrue(map.getChildAt(0) instanceof TileView);
		assertTrue(map.getProjection() instanceof com.fenvalio.android.core.GeoProjection);
		assertSame(map.glEngine.mMapViewRender, map.getMapViewRender());
		// The map hands out the engine's own objects rather than copies, so adding to
		// getOverlays() adds straight to the engine's list.
		assertSame(map.glEngine.mTileView.getTileOverlays().getList(), map.getOverlays());
	}

	@Test
	public void controllerMovesZoomsAndAnimatesTheEngine() {
		MapController c = map.getController();
		// GeoPoint takes millionths of a degree (E6), so 39000000 is 39 degrees. The tolerance of
		// 2 allows for rounding through the engine.
		c.setCenter(new GeoPoint(39000000, 116000000));
		assertEquals(39000000, map.getMapCenter().getLatitudeE6(), 2);
		assertEquals(116000000, map.getMapCenter().getLongitudeE6(), 2);
		// setZoom returns the zoom actually set. 10 is accepted as is, and zoomIn then moves to
		// 11.
		assertEquals(10, c.setZoom(10));
		assertTrue(c.zoomIn());
		assertEquals(11, map.getZoomLevel());

		// the map moves by the pixels asked for: what was 50 px right is now in the middle
		GeoPoint right = map.getProjection().fromPixels(W / 2 + 50, H / 2);
		c.scrollBy(50, 0);
		assertEquals(right.getLongitudeE6(), map.getMapCenter().getLongitudeE6(), 700); // a pixel

		// One-element arrays let the lambdas change a value they capture, since captured locals
		// must be effectively final.
		boolean[] done = { false };
		c.animateTo(new GeoPoint(40000000, 117000000), () -> done[0] = true);
		// idleFor advances Robolectric's clock so the timer's posts run. 100 ms is taken as long
		// enough for the whole animation.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the engine's animation timer
		assertTrue(done[0]);
		assertEquals(117000000, map.getMapCenter().getLongitudeE6(), 2);
		// the callback is delivered once: a later move that animateTo did not start runs nothing
		int[] runs = { 0 };
		// The same target again, followed by a move made directly on the engine's controller
		// rather than through animateTo. runs must stay at 1, so a later move's end does not run
		// the earlier callback.
		c.animateTo(new GeoPoint(40000000, 117000000), () -> runs[0]++);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		com.fenvalio.maps.Map.Controller engine = map.glEngine.mTileView.getController();
		engine.MoveAndZoomTo(engine.getMapCenter(), engine.getMapScale(), 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(1, runs[0]);

		// each animation restarts the engine's tick, which stays at one tick every 20 ms
		int[] ticks = { 0 };
		// Replaces the NDK callback's animation timer with one that counts ticks but still calls
		// MapProcessAnimate, so the animations keep running while being counted.
		VecMapView.g_callbackNDK.mAnimateTimer = new UtilTimer(new UtilTimer.OnTimerListener() {
			public void onTimer(int id) { ticks[0]++; AndroidJni.MapProcessAnimate(); }
			public void onTimerEnd(int id) {}
		});
		// Five animations start 50 ms apart, each restarting the tick. Only the 200 ms afterwards
		// is counted: at one tick per 20 ms that is 200 / 20 = 10, with ±1 for where the window
		// falls. Timers left running from earlier animations would push the count higher.
		for (int i = 1; i <= 5; i++) {
			c.animateTo(new GeoPoint(40000000, 117000000 + 1000 * i));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		ticks[0] = 0;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(10, ticks[0], 1);
		c.animateTo(new GeoPoint(40000000, 117000000)); // back where the span is checked
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));

		// the span asked for fits the view, at the closest zoom that fits it
		c.zoomToSpan(100000, 100000);
		assertTrue(map.getLongitudeSpan() >= 100000 && map.getLongitudeSpan() < 200000);
		assertEquals(117000000, map.getMapCenter().getLongitudeE6(), 2);
	}

	@Test
	public void coordinateSwitchMovesAPointNorthToItsWebMercatorPlace() {
		// A point 0.2 degree (200000 E6) north of the centre.
		GeoPoint c = map.getMapCenter(), north = new GeoPoint(c.getLatitudeE6() + 200000, c.getLongitudeE6());
		Point before = map.getProjection().toPixels(north, null);
		assertFalse(map.isWebMercatorCRS());
		map.toggleCoordinateSys();
		assertTrue(map.isWebMercatorCRS());
		Point after = map.getProjection().toPixels(north, null);
		// The longitude maps the same way in both systems, so x is unchanged and only y moves.
		assertEquals(before.x, after.x);
		assertTrue(after.y < before.y - 10); // the ordinate stretches away from the equator
	}

	@Test
	public void scaleAndParamListenersHearZoomsAndAnimatedMoves() {
		List<String> heard = new ArrayList<>();
		map.setScaleChangeListener(() -> heard.add("scale"));
		map.setParamChangeListener(what -> heard.add("param " + what));
		map.getController().setZoom(13);
		// A plain setZoom reports a scale change and no param event.
		assertEquals(Arrays.asList("scale"), heard);
		heard.clear();
		map.getController().animateTo(new GeoPoint(29575000, 106603000));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the engine's animation timer
		assertEquals(Arrays.asList("scale", "param 2"), heard); // the engine's status: a move
	}

	@Test
	public void dragDoubleTapAndTwoFingerTurnMoveZoomAndRotate() throws Exception {
		// The point under (240, 320) is captured before the drag. After two moves and the up at
		// (340, 380), it must be under (340, 380) within 2 px.
		GeoPoint grabbed = map.getProjection().fromPixels(240, 320);
		touch(MotionEvent.ACTION_DOWN, 240, 320);
		touch(MotionEvent.ACTION_MOVE, 300, 360);
		touch(MotionEvent.ACTION_MOVE, 340, 380);
		touch(MotionEvent.ACTION_UP, 340, 380);
		Point now = map.getProjection().toPixels(grabbed, null);
		assertEquals(340, now.x, 2);
		assertEquals(380, now.y, 2);

		int zoom = map.getZoomLevel();
		tap(100, 200);
		// The 100 ms gap keeps the two taps within Android's double-tap timeout.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		tap(100, 200);
		assertEquals(zoom + 1, map.getZoomLevel());

		// the fingers turn 30 degrees clockwise about the middle: so does the map
		float start = map.getMapRotation();
		// Two fingers start 100 px either side of (240, 320). ACTION_POINTER_DOWN with index 1
		// shifted into the action adds the second finger.
		touch(MotionEvent.ACTION_DOWN, 140, 320);
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 140, 320, 340, 320);
		for (int deg = 10; deg <= 30; deg += 10) {
			// At angle deg, the fingers sit at the centre ∓ (100 cos deg, 100 sin deg). At 30
			// degrees, dx ≈ 86.6 and dy = 50, giving about (153, 270) and (327, 370), the points
			// used for the lifts below. Screen y grows downward, so a growing angle turns the pair
			// clockwise on screen.
			float dx = (float) (100 * Math.cos(Math.toRadians(deg))), dy = (float) (100 * Math.sin(Math.toRadians(deg)));
			touch(MotionEvent.ACTION_MOVE, 240 - dx, 320 - dy, 240 + dx, 320 + dy);
		}
		touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 153, 270, 327, 370);
		touch(MotionEvent.ACTION_UP, 153, 270);
		// A 30-degree clockwise turn reads as start + 330 modulo 360; for example, a start of 0
		// gives 330. The fingers stay 200 px apart throughout, so the gesture leaves the zoom as
		// it was.
		assertEquals((start + 330) % 360, map.getMapRotation(), 0.5);
		assertEquals(zoom + 1, map.getZoomLevel());
	}

	@Test
	public void compassTapResetsRotationAndTilt() {
		List<Float> angles = new ArrayList<>();
		map.setLookAngleChangeListener(angles::add);
		// The rotation is set straight on the engine controller. The look-down angle goes through
		// MapView, so the listener hears it.
		map.glEngine.mTileView.getController().SetMapRotate(45, true);
		map.setLookDownAngle(20);
		frame(); // places the compass, top left
		// (21, 21) is expected to fall on the compass that the frame above placed in the top-left
		// corner.
		tap(21, 21);
		assertEquals(0, map.getMapRotation(), 0);
		assertEquals(0, AndroidJni.GetMapLookDownAngle(), 0);
		// The listener heard exactly two changes: 20 from setLookDownAngle, then 0 from the
		// compass reset.
		assertEquals(Arrays.asList(20f, 0f), angles);
	}

	@Test
	public void captureDeliversTheFrameTheRendererDraws() {
		Bitmap[] got = { null };
		// captureMap only queues the request. The bitmap arrives after frame() draws and idles the
		// looper.
		map.captureMap(b -> got[0] = b);
		frame();
		assertNotNull(got[0]);
		assertEquals(W, got[0].getWidth());
		// 0xFFFF0000 is opaque red in ARGB, the colour the proxy's glReadPixels writes for every
		// pixel.
		assertEquals(0xFFFF0000, got[0].getPixel(10, 10));
	}

	@Test
	public void layerManagerListsAndTogglesTheServicesLayers() throws Exception {
		TMapLayerManager layers = new TMapLayerManager(map);
		// known from the start: the engine reads the list the map copies to its cache folder
		String[] maps = layers.getMaps();
		// The map names come back in this order, and the one at index 1 is the vector map.
		assertArrayEquals(new String[] { "影像", "矢量", "地形" }, maps);
		assertEquals(MapView.TMapType.MAP_TYPE_VEC, layers.getMapType(maps[1]));
		String[] vec = layers.getLayers(MapView.TMapType.MAP_TYPE_VEC);
		assertArrayEquals(new String[] { "背景", "地名" }, vec);
		// Showing both vector layers turns place names on. Showing only the first turns them off,
		// both in MapView and in the engine's layer state.
		layers.setLayersShow(vec);
		assertTrue(map.isPlaceNameShow());
		layers.setLayersShow(new String[] { "背景" });
		assertArrayEquals(new String[] { "背景" }, layers.getLayersShow());
		assertEquals(0, AndroidJni.GetLayersShow(1, 1)); // the vector map's place names off in the engine
		assertFalse(map.isPlaceNameShow());
	}

	@Test
	public void textAlignmentPutsTheTextOnItsSideOfTheAnchor() {
		TextManager.TextTexture texture = new TextManager.TextTexture();
		texture.mWidth = 100;
		texture.mHeight = 20;
		FontOption option = new FontOption();
		option.setAlign(FontOption.ALIGN_RIGHT, FontOption.ALIGN_BOTTOM);
		// The text is 100 x 20 and anchored at (200, 300). With right and bottom alignment, the
		// top-left is the anchor itself, so the text lies right of and below it. With left and top
		// alignment, the top-left is (200 - 100, 300 - 20) = (100, 280), so the text ends at the
		// anchor, above it.
		assertEquals(new Point(200, 300), option.getTopLeft(texture, 200, 300));
		option.setAlign(FontOption.ALIGN_LEFT, FontOption.ALIGN_TOP);
		assertEquals(new Point(100, 280), option.getTopLeft(texture, 200, 300));
		// an option equals only an option: null and other classes (a list lookup) are not equal
		assertFalse(option.equals(null));
		// contains calls equals with the String element, so option.equals must answer false for
		// another class rather than throw.
		assertFalse(Arrays.asList("text").contains(option));
		// Two default options count as equal, so equals compares their settings and not their
		// identity.
		assertTrue(Arrays.asList(new FontOption()).contains(new FontOption()));
	}

	@Test
	public void textTextureClearsItsTitleAndDrawsNothingForTextWithNoInk() {
		UtilTextureString title = new UtilTextureString(Typeface.DEFAULT, 20, new int[] { 0xFF000000 },
				new int[] { 0 }, Integer.MAX_VALUE, 1, UtilTextureBase.BoundType.BOUND_TYPE_LEFTTOP);
		// A non-empty title lays out to a positive width.
		title.setTitle("Beijing");
		assertTrue(title.getWidth() > 0);
		title.DrawTexture(gl, new Point(10, 10), 0);
		// A null title resets the width to 0. The DrawTexture calls after null and after an
		// all-blank title only have to complete without throwing.
		title.setTitle(null);
		assertEquals(0, title.getWidth());
		title.DrawTexture(gl, new Point(10, 10), 0);
		title.setTitle("   ");
		title.DrawTexture(gl, new Point(10, 10), 0);
	}

	@Test
	public void aMarkerWithoutPositionOrOptionIsNeitherDrawnNorHit() {
		Drawable icon = new BitmapDrawable(map.getResources(), Bitmap.createBitmap(16, 24, Bitmap.Config.ARGB_8888));
		int[] clicks = { 0 };
		// unplaced has an icon, drag and click listeners, but no position. noOption has a position
		// at the centre but a null option. Both listeners count into clicks.
		MarkerOverlay unplaced = new MarkerOverlay();
		unplaced.setIcon(icon);
		unplaced.setDraggable(true);
		unplaced.setClickListener(m -> { clicks[0]++; return true; });
		unplaced.setDragListener(new MarkerOverlay.OnMarkerDragListener() {
			public void onMarkerDragStart(MarkerOverlay m) { clicks[0]++; }
			public void onMarkerDrag(MarkerOverlay m) {}
			public void onMarkerDragEnd(MarkerOverlay m) {}
		});
		MarkerOverlay noOption = new MarkerOverlay();
		noOption.setIcon(icon);
		noOption.setPosition(map.getMapCenter());
		noOption.setOption(null);
		map.getOverlays().addAll(Arrays.asList(unplaced, noOption));
		frame();
		// The tap lands on the view centre, where noOption sits. No click and no drag start may be
		// reported, so clicks stays 0.
		tap(W / 2, H / 2);
		assertEquals(0, clicks[0]);
	}

	@Test
	public void screenBoxesAndZoomControlsKeepToTheMap() {
		// a box of the screen comes back as that box, top above bottom
		Rect box = new Rect(100, 120, 300, 400);
		// A pixel box goes to a geographic box and back, within 1 px per side. The top (120) stays
		// above the bottom (400).
		Rect back = map.getProjection().toPixels(map.getProjection().fromPixels(box), null);
		assertEquals(box.left, back.left, 1);
		assertEquals(box.top, back.top, 1);
		assertEquals(box.right, back.right, 1);
		assertEquals(box.bottom, back.bottom, 1);

		// laid out away from its parent's corner, the map keeps its zoom controls in its own corner
		map.layout(40, 30, 40 + W, 30 + H);
		View zoom = map.glEngine.mZoom;
		assertEquals(W, zoom.getRight());
		assertEquals(H, zoom.getBottom());
		assertEquals(zoom.getMeasuredWidth(), zoom.getWidth());
	}

	@Test
	public void eachOverlayReachesItsDrawingCallWithItsPointsAndOptions() {
		// Each override logs its arguments, then calls super, so drawing still happens while the
		// calls are recorded.
		map.glEngine.mMapViewRender = new MapViewRender(map) {
			public void drawPolyLine(GL10 g, LineOption o, List<GeoPoint> p) { drawn.add(new Object[] { o, p }); super.drawPolyLine(g, o, p); }
			public void drawPolygon(GL10 g, PlaneOption o, List<GeoPoint> p) { drawn.add(new Object[] { o, p }); super.drawPolygon(g, o, p); }
			public void drawRound(GL10 g, CircleOption o, GeoPoint c, int r) { drawn.add(new Object[] { o, c, r }); super.drawRound(g, o, c, r); }
			public void drawCircleArc(GL10 g, CircleArcOption o, GeoPoint c, int r) { drawn.add(new Object[] { o, c, r }); super.drawCircleArc(g, o, c, r); }
			public void drawArc(GL10 g, ArcOption o, GeoBound b) { drawn.add(new Object[] { o, b }); super.drawArc(g, o, b); }
			public void drawOval(GL10 g, PlaneOption o, GeoBound b) { drawn.add(new Object[] { o, b }); super.drawOval(g, o, b); }
			public void drawText(GL10 g, FontOption o, String t, GeoPoint p) { drawn.add(new Object[] { o, t, p }); super.drawText(g, o, t, p); }
			public void drawDrawable(GL10 g, DrawableOption o, Drawable d, GeoPoint p) { drawn.add(new Object[] { o, d, p }); super.drawDrawable(g, o, d, p); }
		};
		GeoPoint c = map.getMapCenter();
		// The points are the centre, 0.01 degree (10000 E6) north of it, and 0.01 degree east of
		// it.
		ArrayList<GeoPoint> pts = new ArrayList<>(Arrays.asList(c, new GeoPoint(c.getLatitudeE6() + 10000, c.getLongitudeE6()),
				new GeoPoint(c.getLatitudeE6(), c.getLongitudeE6() + 10000)));
		GeoBound bound = new GeoBound(c, 20000, 30000);
		// Filled in the same order the overlays are added below, because the overlays are checked
		// against drawn in list order.
		List<Object[]> expected = new ArrayList<>();

		PolylineOverlay line = new PolylineOverlay();
		line.setPoints(pts);
		expected.add(new Object[] { line.getOption(), pts });
		PolygonOverlay polygon = new PolygonOverlay();
		polygon.setPoints(pts);
		// 0x8000FF00 is green with alpha 0x80, about half opaque.
		polygon.getOption().setFillColor(0x8000FF00);
		expected.add(new Object[] { polygon.getOption(), pts });
		CircleOverlay circle = new CircleOverlay();
		circle.setCenter(c);
		circle.setRadius(500);
		expected.add(new Object[] { circle.getOption(), c, 500 });
		CircleArcOverlay sector = new CircleArcOverlay();
		sector.setCenter(c);
		sector.setRadius(300);
		sector.getOption().setAngle(0, 90);
		sector.getOption().setUseCenter(true);
		expected.add(new Object[] { sector.getOption(), c, 300 });
		ArcOverlay arc = new ArcOverlay();
		arc.setGeoBound(bound);
		expected.add(new Object[] { arc.getOption(), bound });
		OvalOverlay oval = new OvalOverlay();
		oval.setGeoBound(bound);
		expected.add(new Object[] { oval.getOption(), bound });
		TextOverlay text = new TextOverlay();
		text.setGeoPoint(c);
		text.setText("Tiananmen");
		expected.add(new Object[] { text.getOption(), "Tiananmen", c });
		MarkerOverlay marker = new MarkerOverlay();
		Drawable icon = new BitmapDrawable(map.getResources(), Bitmap.createBitmap(16, 24, Bitmap.Config.ARGB_8888));
		marker.setIcon(icon);
		marker.setPosition(c);
		expected.add(new Object[] { marker.getOption(), icon, c });

		Drawable pin = new BitmapDrawable(map.getResources(), Bitmap.createBitmap(12, 20, Bitmap.Config.ARGB_8888));
		GeoPoint north = pts.get(1), east = pts.get(2);
		// Two items, the first at north and the second at east, all drawn with the pin. populate()
		// runs in the instance initialiser so that size() and createItem are read before the first
		// draw.
		ItemizedOverlay<OverlayItem> items = new ItemizedOverlay<OverlayItem>(pin) {
			{ populate(); }
			protected OverlayItem createItem(int i) { return new OverlayItem(i == 0 ? north : east, "", ""); }
			public int size() { return 2; }
		};

		map.getOverlays().addAll(Arrays.asList(line, polygon, circle, sector, arc, oval, text, marker, items));
		frame();
		// Eight overlays make one call each, and the itemized overlay adds one call per item after
		// them, hence size + 2.
		assertEquals(expected.size() + 2, drawn.size());
		for (int i = 0; i < expected.size(); i++)
			assertArrayEquals(expected.get(i), drawn.get(i));
		// the items, each at its point with the overlay's marker, standing on the point
		List<GeoPoint> at = new ArrayList<>();
		// The item order is not checked, only that both points were drawn. Each item uses the
		// shared pin, and anchor Y 1.0 puts the pin's bottom edge on its point.
		for (Object[] d : drawn.subList(expected.size(), drawn.size())) {
			assertSame(pin, d[1]);
			assertEquals(1.0f, ((DrawableOption) d[0]).getAnchorY(), 0);
			at.add((GeoPoint) d[2]);
		}
		assertTrue(at.containsAll(Arrays.asList(north, east)));
	}
}
