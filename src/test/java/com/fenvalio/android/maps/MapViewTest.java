package com.fenvalio.android.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ZoomControls;

import com.fenvalio.Services;
import com.fenvalio.android.tile.TileGrid;
import com.fenvalio.maps.AndroidJni;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The map control on its canvas engine (J1, J2, J4, J6, J7), with the stub server. */
@RunWith(RobolectricTestRunner.class)
public class MapViewTest {

	private MapView map;
	private final List<String> events = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		Services.start();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		map = new MapView(activity, "testkey");
		activity.setContentView(map);
		map.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
		map.layout(0, 0, 480, 640);
		idle(Duration.ZERO);
	}

	static void idle(Duration d) {
		shadowOf(Looper.getMainLooper()).idleFor(d);
	}

	private Bitmap draw() {
		Bitmap b = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(b));
		return b;
	}

	private void touch(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		map.dispatchTouchEvent(e);
		e.recycle();
	}

	private void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	@Test
	public void vectorMapDrawsThroughTheEngineAndImageMapDrawsServerTiles() throws Exception {
		// the vector type is the engine's picture (the stand-in fills its bitmap with one colour)
		assertEquals(2, map.getMapType());
		Bitmap engine = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
		engine.eraseColor(0xFFF2EFE9);
		assertEquals(engine.getPixel(0, 0), draw().getPixel(240, 320));

		// the image type draws the tiles the tile server sends
		map.setMapType(MapView.TMapType.MAP_TYPE_IMG);
		TileGrid grid = map.getMapEngine().mapState;
		String url = String.format("http://t0.tianditu.cn/DataServer?T=img_w&x=%d&y=%d&l=%d",
				grid.tileX, grid.tileY, grid.getZoom());
		Bitmap tile;
		try (InputStream in = new URL(url).openStream()) {
			tile = BitmapFactory.decodeStream(in);
		}
		int expected = tile.getPixel(128, 128);
		Services.waitUntil(() -> draw().getPixel(240, 320) == expected);
	}

	@Test
	public void dragMovesTheMapAndDoubleTapAndZoomButtonsZoom() throws Exception {
		GeoPoint grabbed = map.getProjection().fromPixels(240, 320);
		touch(MotionEvent.ACTION_DOWN, 240, 320);
		touch(MotionEvent.ACTION_MOVE, 300, 360);
		touch(MotionEvent.ACTION_UP, 340, 380);
		idle(Duration.ZERO);
		// the point under the finger went with it
		Point now = map.getProjection().toPixels(grabbed, null);
		assertEquals(340, now.x, 2);
		assertEquals(380, now.y, 2);

		// the zoom animation runs on a timer thread and ends through the main looper
		int zoom = map.getZoomLevel();
		tap(240, 320);
		idle(Duration.ofMillis(100));
		tap(240, 320);
		Services.waitUntil(() -> map.getZoomLevel() == zoom + 1);

		map.setBuiltInZoomControls(true);
		ZoomControls buttons = (ZoomControls) map.getZoomControls();
		buttons.getChildAt(1).performClick(); // zoom in
		Services.waitUntil(() -> map.getZoomLevel() == zoom + 2);
		buttons.getChildAt(0).performClick(); // zoom out
		Services.waitUntil(() -> map.getZoomLevel() == zoom + 1);
	}

	@Test
	public void mapTypeSatelliteAndPlaceNames() {
		map.setMapType(MapView.TMapType.MAP_TYPE_IMG);
		assertTrue(map.isSatellite());
		map.setSatellite(false);
		assertEquals(MapView.TMapType.MAP_TYPE_VEC, map.getMapType());
		map.setMapType(7); // not a map type: ignored
		assertEquals(MapView.TMapType.MAP_TYPE_VEC, map.getMapType());

		map.setPlaceName(false);
		assertFalse(map.isPlaceNameShow());
		draw();
		assertFalse(AndroidJni.GetShowLable()); // the engine draws without labels
		map.setPlaceName(true);
		draw();
		assertTrue(AndroidJni.GetShowLable());
	}

	@Test
	public void childViewsSitAtTheirMapPointOrScreenPosition() {
		View pin = new View(map.getContext());
		pin.setMinimumWidth(40);
		pin.setMinimumHeight(60);
		GeoPoint at = map.getProjection().fromPixels(300, 200);
		map.addView(pin, new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, at, MapView.LayoutParams.BOTTOM_CENTER));
		View label = new View(map.getContext());
		map.addView(label, new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 10, 20, MapView.LayoutParams.TOP_LEFT));
		draw();
		Point p = map.getProjection().toPixels(at, null);
		assertEquals(p.x - 20, pin.getLeft());
		assertEquals(p.y - 60, pin.getTop());
		assertEquals(40, pin.getWidth());
		assertEquals(10, label.getLeft());
		assertEquals(20, label.getTop());
	}

	@Test
	public void scaleAndParamListenersFire() throws Exception {
		map.setScaleChangeListener(() -> events.add("scale"));
		map.setParamChangeListener(what -> events.add("param " + what));
		map.getController().setCenter(new GeoPoint(39950000, 116350000));
		assertTrue(events.contains("param 0"));
		map.getController().zoomIn();
		Services.waitUntil(() -> events.contains("scale"));
	}
}
