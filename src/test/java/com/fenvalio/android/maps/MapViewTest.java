/*
 * Tests MapView on its canvas engine under Robolectric, against tiles fetched through the stub
 * server. newMap builds and lays out a 480 x 640 map with its own cache folder. draw renders the
 * map into a bitmap. misses compares sampled pixels with the server's image tiles around the map's
 * reported centre and zoom. Downloads and zoom animations finish on other threads, so tests wait
 * for them with Services.waitUntil, while idle only advances the main looper. The later tests call
 * the projection, saved state, cache, layer list, HTTP reading, download and tile-package code
 * directly.
 */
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
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ZoomControls;

import com.fenvalio.Services;
import com.fenvalio.android.tile.MapCanvasView;
import com.fenvalio.maps.AndroidJni;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The map control on its canvas engine (J1, J2, J4, J6, J7), with the stub server. */
@RunWith(RobolectricTestRunner.class)
public class MapViewTest {

	/**
	 * Each test gets fresh folders, and JUnit deletes them afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private MapView map;
	private final List<String> events = new ArrayList<>();
	/**
	 * Server tiles are kept by full URL, so misses, which waitUntil polls many times, fetches each
	 * tile only once per test.
	 */
	private final Map<String, Bitmap> serverTiles = new HashMap<>();

	@Before
	public void setUp() throws Exception {
		Services.start();
		// Each map gets its own empty folder, so it starts with no cached tiles.
		map = newMap(folder.newFolder("tiles").getPath());
	}

	/**
	 * A MapView on screen, its tiles cached in the given folder. The window lays it out again at
	 * its own size, so tests read the size from the view.
	 */
	static MapView newMap(String cache) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MapView map = new MapView(activity, "testkey");
		map.setCachePath(cache);
		// After the content view is set, an explicit measure and layout give the map its size at
		// once. The idle then runs what the map posted during start-up.
		activity.setContentView(map);
		map.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
		map.layout(0, 0, 480, 640);
		idle(Duration.ZERO);
		return map;
	}

	static void idle(Duration d) {
		shadowOf(Looper.getMainLooper()).idleFor(d);
	}

	private Bitmap draw() {
		return draw(map);
	}

	static Bitmap draw(MapView map) {
		// The bitmap takes the map's current size, and ARGB_8888 lets getPixel return each channel
		// at full precision.
		Bitmap b = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(b));
		return b;
	}

	/** Web Mercator pixel of a point in the tile server's world picture at the zoom. */
	static double[] worldPixel(double lon, double lat, int zoom) {
		// n is the world's width in pixels at the zoom: 256 * 2^zoom. x = (lon + 180) / 360 * n,
		// and y = (1 - ln(tan φ + sec φ) / π) / 2 * n. For example, at lon 0 and lat 0, x = n / 2
		// and y = (1 - 0) / 2 * n = n / 2, the centre of the world picture.
		double n = 256 * Math.pow(2, zoom), r = Math.toRadians(lat);
		return new double[] { (lon + 180) / 360 * n, (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * n };
	}

	private Bitmap serverTile(String code, int x, int y, int zoom) {
		// The URL is built from the layer code, column, row and zoom.
		String url = String.format("http://t0.tianditu.cn/DataServer?T=%s&x=%d&y=%d&l=%d", code, x, y, zoom);
		if (!serverTiles.containsKey(url)) {
			try (InputStream in = new URL(url).openStream()) {
				serverTiles.put(url, BitmapFactory.decodeStream(in));
			} catch (IOException e) {
				// A failed fetch is rethrown unchecked because misses runs inside a
				// BooleanSupplier, which cannot throw checked exceptions.
				throw new UncheckedIOException(e);
			}
		}
		return serverTiles.get(url);
	}

	/**
	 * Sample points of the drawn picture (above the scale bar) that differ from the server's
	 * image tiles laid out around the map's reported centre at its reported zoom; points within
	 * a JPEG block and a pixel of a tile edge are left out. With labels, the label tile's mark at each tile centre
	 * is checked too: shown when labels are on, absent when off.
	 */
	private int misses(MapView map, boolean labels) {
		Bitmap drawn = draw(map);
		int zoom = map.getZoomLevel();
		GeoPoint c = map.getMapCenter();
		double[] w = worldPixel(c.getLongitudeE6() / 1E6, c.getLatitudeE6() / 1E6, zoom);
		int misses = 0;
		// Samples are taken every 7 px, leaving a 10 px margin and the bottom 80 px.
		for (int sy = 10; sy < drawn.getHeight() - 80; sy += 7) {
			for (int sx = 10; sx < drawn.getWidth() - 10; sx += 7) {
				// A screen sample's world pixel is the centre's world pixel plus the sample's
				// offset from the view centre. The tile is floor(w / 256) and the pixel inside it
				// is the remainder. For example, wx = 1000.5 gives tx = 3 and ix = (int) (1000.5 -
				// 768) = 232.
				double wx = w[0] + sx - drawn.getWidth() / 2, wy = w[1] + sy - drawn.getHeight() / 2;
				int tx = (int) Math.floor(wx / 256), ty = (int) Math.floor(wy / 256);
				int ix = (int) (wx - tx * 256), iy = (int) (wy - ty * 256);
				// mark is the 12 x 12 square at the tile middle (122 to 133). Samples within 9 px
				// of a tile edge are skipped, and so are samples in the mark but outside its 4 x 4
				// core (126 to 129).
				boolean mark = ix >= 122 && ix <= 133 && iy >= 122 && iy <= 133;
				if (ix < 9 || ix > 246 || iy < 9 || iy > 246 || mark && (ix < 126 || ix > 129 || iy < 126 || iy > 129)) {
					continue;
				}
				int want = serverTile("img_w", tx, ty, zoom).getPixel(ix, iy);
				int got = drawn.getPixel(sx, sy);
				// With labels, a sample in the mark's core must differ from the image tile;
				// everywhere else it must match. A sample that breaks its rule counts as a miss.
				if (mark && labels ? near(got, want) : !near(got, want)) {
					misses++;
				}
			}
		}
		return misses;
	}

	static boolean near(int a, int b) {
		// Compares the blue, green and red bytes (shifts 0, 8 and 16) and ignores alpha, allowing
		// a difference of 4 each. For example, 0x...10 against 0x...14 is near, and against
		// 0x...15 it is not.
		for (int shift = 0; shift < 24; shift += 8) {
			if (Math.abs((a >> shift & 255) - (b >> shift & 255)) > 4) {
				return false;
			}
		}
		return true;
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
		// Erasing a 1 x 1 RGB_565 bitmap rounds 0xFFF2EFE9 to the colour a 16-bit bitmap holds.
		// The drawn centre must equal that rounded value.
		Bitmap engine = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
		engine.eraseColor(0xFFF2EFE9);
		assertEquals(engine.getPixel(0, 0), draw().getPixel(240, 320));
		// an engine started where no style folder is copies it and keeps its version, with no
		// failed write on the way
		File version = new File(Environment.getExternalStorageDirectory(), "tianditu/TdtMap/MapStyle/style.ver");
		version.delete();
		// delete() on the folder removes it only if it is empty, and neither result is checked.
		version.getParentFile().delete();
		// Clearing the static engine makes the next MapView start a new one, which does the
		// style-folder copy again.
		ReflectionHelpers.setStaticField(MapCanvasView.class, "sMapEngine", null);
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream stderr = System.err;
		// Standard error is captured while the map starts, and restored in finally even if newMap
		// throws. The captured text is used as the assertion message.
		System.setErr(new PrintStream(err, true));
		try {
			newMap(folder.newFolder("again").getPath());
		} finally {
			System.setErr(stderr);
		}
		assertFalse(err.toString(), err.toString().contains("Exception"));
		assertEquals("Ver2.3-Stylel", new String(Files.readAllBytes(version.toPath())));

		// the image type draws the tiles the tile server sends, labels over the images
		map.setMapType(MapView.TMapType.MAP_TYPE_IMG);
		// Waits until every sample matches the image tiles and every label mark shows.
		Services.waitUntil(() -> misses(map, true) == 0);
	}

	@Test
	public void dragMovesTheMapAndDoubleTapAndZoomButtonsZoom() throws Exception {
		GeoPoint grabbed = map.getProjection().fromPixels(240, 320);
		touch(MotionEvent.ACTION_DOWN, 240, 320);
		touch(MotionEvent.ACTION_MOVE, 300, 360);
		// The up comes at (340, 380), away from the last move, so the lift's own position must
		// also be applied.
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
		// The second tap starts a zoom animation, so the new zoom is polled for rather than read
		// at once.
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
		// 7 is not a known type, so the map type stays vector.
		map.setMapType(7); // not a map type: ignored
		assertEquals(MapView.TMapType.MAP_TYPE_VEC, map.getMapType());

		map.setPlaceName(false);
		assertFalse(map.isPlaceNameShow());
		// The label state is read from the engine after a draw, when the map has passed it on.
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
		// The 40 x 60 pin is anchored BOTTOM_CENTER at a map point, so its left is p.x - 40 / 2
		// and its top is p.y - 60. The label is anchored TOP_LEFT at the screen position (10, 20).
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
		// setCenter reports param 0 at once. zoomIn's scale event comes after its animation, so it
		// is polled for.
		assertTrue(events.contains("param 0"));
		map.getController().zoomIn();
		Services.waitUntil(() -> events.contains("scale"));
	}

	@Test
	public void setZoomDrawsTheTilesOfTheNewZoom() throws Exception {
		map.setMapType(MapView.TMapType.MAP_TYPE_IMG);
		map.setPlaceName(false);
		map.getController().setCenter(new GeoPoint(39125000, 117190000));
		// setZoom returns the zoom it set. The centre is set again after the zoom change before
		// the tiles are compared.
		assertEquals(13, map.getController().setZoom(13));
		map.getController().setCenter(new GeoPoint(39125000, 117190000));
		assertEquals(13, map.getZoomLevel());
		Services.waitUntil(() -> misses(map, false) == 0);
	}

	@Test
	public void switchingFromTheVectorMapKeepsItsCentre() throws Exception {
		map.setPlaceName(false);
		map.getController().setCenter(new GeoPoint(30270000, 120160000)); // Hangzhou
		// A drag of (-60, -30) moves the map away from the set centre before switching types.
		touch(MotionEvent.ACTION_DOWN, 240, 320);
		touch(MotionEvent.ACTION_MOVE, 200, 300);
		touch(MotionEvent.ACTION_UP, 180, 290);
		GeoPoint vector = map.getMapCenter();
		map.setSatellite(true);
		GeoPoint image = map.getMapCenter();
		// The image map must open on the vector map's centre, within 200 E6.
		assertEquals(vector.getLatitudeE6(), image.getLatitudeE6(), 200);
		assertEquals(vector.getLongitudeE6(), image.getLongitudeE6(), 200);
		Services.waitUntil(() -> misses(map, false) == 0);
	}

	@Test
	public void placeNamesTurnOffOnTheImageMap() throws Exception {
		map.setMapType(MapView.TMapType.MAP_TYPE_IMG);
		Services.waitUntil(() -> misses(map, true) == 0);
		map.setPlaceName(false);
		Services.waitUntil(() -> misses(map, false) == 0);
	}

	@Test
	public void vectorAndImageMapsShowTheSameGroundAtOneZoom() {
		map.getController().setZoom(13);
		map.getController().setCenter(new GeoPoint(0, 100000000));
		// 111319.49 m is one degree of longitude at the equator for a radius of 6378137 m (6378137
		// * π / 180), so this point is 1 km east of the centre.
		GeoPoint east = new GeoPoint(0, 100000000 + (int) (1000 / 111319.49 * 1E6)); // 1 km east
		Projection p = map.getProjection();
		float bar = p.metersToEquatorPixels(1000);
		// At zoom 13 the world is 256 * 8192 px over 360 degrees, about 5825.4 px per degree. So 1
		// km is about 5825.4 * 1000 / 111319.49 ≈ 52.3 px.
		assertEquals(256 * 8192 / 360.0 * 1000 / 111319.49, bar, 1); // the zoom's tile scale
		assertEquals(bar, p.toPixels(east, null).x - map.getWidth() / 2, 1); // the engine's picture
		map.setMapType(MapView.TMapType.MAP_TYPE_IMG);
		// The same Projection object is used after the type change. The 1 km still spans about
		// 52.3 px, so the two maps agree in scale.
		assertEquals(bar, p.toPixels(east, null).x - map.getWidth() / 2, 1); // the tile grid's
	}

	/**
	 * The tolerance is in E6 units and applies to each axis separately.
	 */
	private static void assertAt(GeoPoint want, GeoPoint got, int toleranceE6) {
		assertEquals(want.getLatitudeE6(), got.getLatitudeE6(), toleranceE6);
		assertEquals(want.getLongitudeE6(), got.getLongitudeE6(), toleranceE6);
	}

	@Test
	public void controllerMovesAndZoomsTheDrawnMap() throws Exception {
		MapController c = map.getController();
		map.setMapType(MapView.TMapType.MAP_TYPE_IMG);
		map.setPlaceName(false);
		GeoPoint tianjin = new GeoPoint(39125000, 117190000);
		c.setCenter(tianjin);
		c.setZoom(12);
		assertAt(tianjin, map.getMapCenter(), 10);

		c.zoomIn();
		Services.waitUntil(() -> map.getZoomLevel() == 13);
		c.zoomOut();
		Services.waitUntil(() -> map.getZoomLevel() == 12);
		// the point under a fixed screen point stays there
		GeoPoint fixed = map.getProjection().fromPixels(240, 100);
		// The point under (240, 300) must stay there through the zoom in (300 E6 tolerance) and
		// back out (600 E6, since the second step starts from the first one's result).
		c.zoomInFixing(240, 100);
		Services.waitUntil(() -> map.getZoomLevel() == 13);
		assertAt(fixed, map.getProjection().fromPixels(240, 100), 300);
		c.zoomOutFixing(240, 100);
		Services.waitUntil(() -> map.getZoomLevel() == 12);
		assertAt(fixed, map.getProjection().fromPixels(240, 100), 600);

		// scrollBy moves the view by screen pixels (y down), and the picture with it
		GeoPoint to = map.getProjection().fromPixels(map.getWidth() / 2 + 100, map.getHeight() / 2 + 60);
		// scrollBy(100, 60) makes the new centre the point that was 100 px right of and 60 px
		// below the old one. stopPanning must leave it there.
		c.scrollBy(100, 60);
		assertAt(to, map.getMapCenter(), 300);
		c.stopPanning();
		assertAt(to, map.getMapCenter(), 300);
		Services.waitUntil(() -> misses(map, false) == 0);

		// zoomToSpan: the smallest zoom whose view spans what is asked; one span alone also counts
		int lat = map.getLatitudeSpan(), lon = map.getLongitudeSpan();
		// A quarter of each span is two halvings, so zoom 12 becomes 14. Next, the latitude span
		// of 0 is ignored and 1.5 times zoom 14's longitude span is asked for. Zoom 13 spans twice
		// that width, which covers it, while 14 does not, so the result is 13.
		c.zoomToSpan(lat / 4, lon / 4);
		assertEquals(14, map.getZoomLevel());
		c.zoomToSpan(0, map.getLongitudeSpan() * 3 / 2);
		assertEquals(13, map.getZoomLevel());
		Services.waitUntil(() -> misses(map, false) == 0);
	}

	@Test
	public void animateToEndsAtItsPointThenSendsItsMessageOrRunsItsRunnable() throws Exception {
		MapController c = map.getController();
		GeoPoint a = new GeoPoint(39950000, 116350000), b = new GeoPoint(39900000, 116450000);
		List<GeoPoint> seen = new ArrayList<>();
		// The runnable records the centre when it runs, so this checks that the animation ended at
		// a before the callback.
		c.animateTo(a, () -> seen.add(map.getMapCenter()));
		Services.waitUntil(() -> seen.size() == 1);
		assertAt(a, seen.get(0), 10);

		// The message (what 7) goes to a Handler on the main looper, whose callback records the
		// centre.
		android.os.Handler h = new android.os.Handler(Looper.getMainLooper(), m -> seen.add(map.getMapCenter()));
		c.animateTo(b, h.obtainMessage(7));
		Services.waitUntil(() -> seen.size() == 2);
		assertAt(b, seen.get(1), 10);

		map.setMapType(MapView.TMapType.MAP_TYPE_IMG);
		c.animateTo(a);
		// The sleep lets the timer thread advance a few steps, and the idle draws them.
		Thread.sleep(70);
		idle(Duration.ZERO); // a few steps drawn
		c.stopAnimation(true); // jumps to the end and draws the tiles there
		assertAt(a, map.getMapCenter(), 10);
		Services.waitUntil(() -> misses(map, false) == 0);
		idle(Duration.ofSeconds(2));
		// Two more seconds of looper time add nothing to seen, so neither earlier callback runs a
		// second time.
		assertEquals(2, seen.size());
	}

	@Test
	public void projectionConvertsBothWaysAndMeasures() {
		map.setMapType(MapView.TMapType.MAP_TYPE_IMG);
		map.getController().setZoom(10);
		Projection p = map.getProjection();
		GeoPoint g = p.fromPixels(100, 300);
		Point back = p.toPixels(g, null);
		// fromPixels followed by toPixels must come back within 1 px at zoom 10.
		assertEquals(100, back.x, 1);
		assertEquals(300, back.y, 1);
		// the spans are those of the view's corners in the Web Mercator picture at zoom 10
		double n = 256 * 1024, cy = worldPixel(0, map.getMapCenter().getLatitudeE6() / 1E6, 10)[1];
		double top = Math.atan(Math.sinh(Math.PI * (1 - 2 * (cy - map.getHeight() / 2) / n)));
		double bottom = Math.atan(Math.sinh(Math.PI * (1 - 2 * (cy + map.getHeight() / 2) / n)));
		assertEquals(Math.toDegrees(top - bottom) * 1E6, map.getLatitudeSpan(), 2000);
		assertEquals(map.getWidth() * 360 / n * 1E6, map.getLongitudeSpan(), 2000);
		// one degree of latitude, and a square of 0.1 degree at the equator
		assertEquals(111195, p.toMeters(new GeoPoint(39000000, 116000000), new GeoPoint(40000000, 116000000)), 200);
		List<GeoPoint> square = List.of(new GeoPoint(0, 0), new GeoPoint(0, 100000),
				new GeoPoint(100000, 100000), new GeoPoint(100000, 0));
		assertEquals(11119.5 * 11119.5, p.toArea(square), 11119.5 * 11119.5 * 0.01);
	}

	@Test
	public void stateComesBackFromTheBundleAndFromTheSettings() throws Exception {
		GeoPoint hangzhou = new GeoPoint(30270000, 120160000);
		map.getController().setCenter(hangzhou);
		map.getController().setZoom(14);
		android.os.Bundle state = new android.os.Bundle();
		// The Bundle carries the centre and zoom to a different map, built on its own cache
		// folder.
		map.onSaveInstanceState(state);
		MapView other = newMap(folder.newFolder("other").getPath());
		other.onRestoreInstanceState(state);
		assertAt(hangzhou, other.getMapCenter(), 10);
		assertEquals(14, other.getZoomLevel());

		// settings: what the map shows when it leaves the screen is shown by the next one
		map.setMapType(MapView.TMapType.MAP_TYPE_IMG);
		((ViewGroup) map.getParent()).removeView(map);
		MapView later = newMap(folder.newFolder("later").getPath());
		assertAt(hangzhou, later.getMapCenter(), 10);
		assertEquals(14, later.getZoomLevel());
		assertEquals(MapView.TMapType.MAP_TYPE_IMG, later.getMapType());
	}

	@Test
	public void aSecondMapOnTheSameCacheFolderDrawsTheCachedTiles() throws Exception {
		map.setMapType(MapView.TMapType.MAP_TYPE_IMG);
		Services.waitUntil(() -> misses(map, true) == 0);
		// every cached tile is painted over, so only the cache can show this colour
		File cache = new File(map.getCachePath());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap painted = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		painted.eraseColor(0xFFFF00FF);
		painted.compress(Bitmap.CompressFormat.PNG, 100, png);
		int files = 0;
		for (File zoom : cache.listFiles()) {
			for (File tile : zoom.listFiles()) {
				Files.write(tile.toPath(), png.toByteArray());
				files++;
			}
		}
		assertTrue(files > 0);
		MapView second = newMap(cache.getPath());
		second.setMapType(MapView.TMapType.MAP_TYPE_IMG);
		// The second map, reading the same folder, must show magenta at its centre.
		Services.waitUntil(() -> draw(second).getPixel(second.getWidth() / 2, second.getHeight() / 2) == 0xFFFF00FF);
	}

	@Test
	public void aMapSavedOnTheZeroMeridianComesBackThereAtItsZoom() throws Exception {
		// The centre has a longitude of exactly 0. It is saved when the map leaves its window, and
		// the next map must come back there at zoom 10.
		GeoPoint greenwich = new GeoPoint(51480000, 0);
		map.setMapType(MapView.TMapType.MAP_TYPE_IMG);
		map.getController().setCenter(greenwich);
		map.getController().setZoom(10);
		((ViewGroup) map.getParent()).removeView(map);
		MapView later = newMap(folder.newFolder("greenwich").getPath());
		assertEquals(10, later.getZoomLevel());
		assertAt(greenwich, later.getMapCenter(), 10);
	}

	/** An activity whose assets can be made to lack everything, the map's logo among them. */
	public static class BareActivity extends Activity {
		/**
		 * While true, getAssets returns a new, empty AssetManager. It is set only around the
		 * MapView constructor, so the activity's own later calls use its real assets.
		 */
		boolean bare;

		@Override
		public android.content.res.AssetManager getAssets() {
			return bare ? ReflectionHelpers.callConstructor(android.content.res.AssetManager.class) : super.getAssets();
		}
	}

	@Test
	public void aMapWithoutItsLogoAssetIsLaidOutAndDrawn() {
		BareActivity activity = Robolectric.buildActivity(BareActivity.class).setup().get();
		activity.bare = true;
		MapView bare = new MapView(activity, "testkey");
		activity.bare = false;
		activity.setContentView(bare);
		bare.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
		bare.layout(0, 0, 480, 640);
		idle(Duration.ZERO);
		boolean logo = false;
		for (int i = 0; i < bare.getChildCount(); i++) {
			logo |= bare.getChildAt(i) instanceof android.widget.ImageView;
		}
		// Even without its asset, the map must still hold an ImageView child and draw at its full
		// height.
		assertTrue(logo);
		assertEquals(bare.getHeight(), draw(bare).getHeight());
	}

	@Test
	public void equalMapTypeKeysAndLayerIdsMeetInHashSets() {
		java.util.Set<MapTypeKey> keys = new java.util.HashSet<>();
		java.util.Set<com.fenvalio.android.model.LayerId> ids = new java.util.HashSet<>();
		for (int i = 0; i < 2; i++) {
			MapTypeKey k = new MapTypeKey();
			k.setType(2);
			k.setLevel(12);
			k.setName("地名");
			// The label differs between the two passes while the other fields match. Each set must
			// end up with one entry, so equals and hashCode leave the label out.
			k.setLabel("label " + i);
			keys.add(k);
			com.fenvalio.android.model.LayerId id = new com.fenvalio.android.model.LayerId();
			id.setZoom(12);
			id.setIndex(3);
			id.setName("地名");
			id.setLabel("label " + i);
			ids.add(id);
		}
		assertEquals(1, keys.size());
		assertEquals(1, ids.size());
	}

	@Test
	public void theLayerListDownloadReplacesTheSavedListWholeAndIsReadOnTheMainThread() throws Exception {
		File saved = new File(Environment.getDataDirectory() + "/data/" + map.getContext().getPackageName()
				+ "/files/tianditu/layers.xml");
		byte[] served;
		try (InputStream in = new URL(com.fenvalio.android.tile.ServiceUrls.getLayerUrl()).openStream()) {
			served = in.readAllBytes();
		}
		// Waits until the first map's download has written a file the size of the served list.
		Services.waitUntil(() -> saved.length() == served.length); // the first map's download
		// a list saved earlier that is longer than the one the server now sends
		Files.write(saved.toPath(), (new String(served, "UTF-8") + "<!-- an older, longer list -->\n".repeat(40)).getBytes("UTF-8"));
		MapView second = new MapView(Robolectric.buildActivity(Activity.class).setup().get(), "testkey");
		com.fenvalio.android.tile.LayerLoader layers = second.getZoomManager();
		// before is read while the old list is loaded. Even 500 ms after the file is replaced, the
		// same array must come back, and only after the main looper runs is there a new array of
		// the same length.
		com.fenvalio.android.model.LayerId[] before = layers.getLevelLayers(1, 10);
		long end = System.currentTimeMillis() + 20000;
		while (!java.util.Arrays.equals(served, Files.readAllBytes(saved.toPath())) && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertTrue(java.util.Arrays.equals(served, Files.readAllBytes(saved.toPath())));
		// the downloaded list is read when the main thread gets to it, not on the download thread
		Thread.sleep(500);
		org.junit.Assert.assertSame(before, layers.getLevelLayers(1, 10));
		idle(Duration.ZERO);
		org.junit.Assert.assertNotSame(before, layers.getLevelLayers(1, 10));
		assertEquals(before.length, layers.getLevelLayers(1, 10).length);
	}

	@Test
	public void theTileGridPlacesPointsAtEveryZoomItTakes() {
		com.fenvalio.android.tile.TileGrid grid = new com.fenvalio.android.tile.TileGrid();
		for (int zoom = 17; zoom <= 20; zoom++) {
			assertTrue(grid.setCenterAndZoom(116.375, 39.875, zoom));
			double[] w = worldPixel(116.375, 39.875, zoom); // exact as floats
			// The grid's tile index times 256 plus the offset must give the world pixel within 2
			// px at each zoom from 17 to 20.
			assertEquals(w[0], grid.tileX * 256 + grid.offsetX, 2);
			assertEquals(w[1], grid.tileY * 256 + grid.offsetY, 2);
		}
	}

	@Test
	public void theServiceTableAndHttpTasksReportHowTheyEnded() throws Exception {
		// a services file read and parsed is a success
		assertTrue(com.fenvalio.android.tile.ServiceUrls.initServices(map.getContext(), folder.newFolder("services").getPath() + "/"));
		assertEquals("http://t6.tianditu.cn/DataServer?", com.fenvalio.android.tile.ServiceUrls.getTileUrl());

		// a body read whole comes back whole; one broken off part way is no result, with the error
		class Reader extends com.fenvalio.android.tile.HttpTask {
			org.apache.http.util.ByteArrayBuffer read(InputStream in) {
				return readToBuffer(in);
			}
		}
		Reader reader = new Reader();
		assertEquals(3000, reader.read(new java.io.ByteArrayInputStream(new byte[3000])).length());
		// A full read of 3000 bytes returns all of them and sets the OK code.
		assertEquals(com.fenvalio.maps.MapError.TERROR_OFFLINE_OK, reader.getErrorCode());
		// 3000 bytes arrive and then the stream throws. The read must return null and set the
		// network-request error code, replacing the earlier OK.
		InputStream broken = new java.io.SequenceInputStream(new java.io.ByteArrayInputStream(new byte[3000]), new InputStream() {
			@Override
			public int read() throws IOException {
				throw new IOException("connection reset");
			}
		});
		org.junit.Assert.assertNull(reader.read(broken));
		assertEquals(com.fenvalio.maps.MapError.TERROR_OFFLINE_NET_REQUEST_ERROR, reader.getErrorCode());
	}

	/** The tile download threads alive now. */
	private static List<Thread> tileDownloadThreads() {
		List<Thread> threads = new ArrayList<>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Threads are matched by the class-name suffix of a nested TileManager class, since
			// the class itself is not referenced here.
			if (t.isAlive() && t.getClass().getName().endsWith("TileManager$TileDownloadThread")) {
				threads.add(t);
			}
		}
		return threads;
	}

	@Test
	public void tileDownloadsTrimAFullCacheFolderAndEndWithTheMap() throws Exception {
		map.getController().setZoom(12);
		// the zoom's cache folder is over its cap from earlier use
		File zoomFolder = new File(map.getCachePath(), "12");
		zoomFolder.mkdirs();
		// 300 one-byte files fill the zoom-12 folder. After the map's downloads, the folder must
		// hold fewer than that.
		for (int i = 0; i < 300; i++) {
			Files.write(new File(zoomFolder, "old" + i + ".map").toPath(), new byte[] { 1 });
		}
		// Download threads left by maps from earlier tests are recorded first, and removed from
		// the later list, leaving exactly this map's three.
		List<Thread> others = tileDownloadThreads();
		map.setMapType(MapView.TMapType.MAP_TYPE_IMG);
		Services.waitUntil(() -> misses(map, true) == 0);
		assertTrue(zoomFolder.list().length < 300);

		// the map's three download threads end when it leaves the window
		List<Thread> mine = tileDownloadThreads();
		mine.removeAll(others);
		assertEquals(3, mine.size());
		((ViewGroup) map.getParent()).removeView(map);
		for (Thread t : mine) {
			// Each thread gets up to 5 s to end after the map leaves its window.
			t.join(5000);
			assertFalse(t.isAlive());
		}
	}

	@Test
	public void eachTileDownloadClosesItsConnection() throws Exception {
		String path = folder.newFolder("download").getPath() + "/img_w&x=1&y=2&z=3.map";
		// There are three replies: a 404 with a text body, a 200 with a text body, and a 200
		// marked image/png whose 12-byte body is not a JPEG. The expected results are 0 for the
		// 404 and the image reply, and -1 for the text 200.
		String[] replies = { "HTTP/1.1 404 Not Found\r\nContent-Type: text/plain\r\nContent-Length: 7\r\n\r\nno tile",
				"HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 7\r\n\r\nno tile",
				"HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nContent-Length: 12\r\n\r\nnot-a-jpeg!!" };
		// Port 0 picks a free port, with a backlog of 5 and the loopback address only.
		try (java.net.ServerSocket server = new java.net.ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress())) {
			for (String reply : replies) {
				com.fenvalio.android.tile.TileDownloader downloader = new com.fenvalio.android.tile.TileDownloader();
				String url = "http://127.0.0.1:" + server.getLocalPort() + "/tile";
				java.util.concurrent.FutureTask<Integer> download = new java.util.concurrent.FutureTask<>(
						() -> downloader.downloadTile(map.getContext(), url, path));
				// The download runs on its own thread so that this thread can act as the server.
				new Thread(download).start();
				try (java.net.Socket s = server.accept()) {
					InputStream in = s.getInputStream();
					String request = "";
					// The request is read byte by byte up to the blank line that ends the headers;
					// the body is not read.
					while (!request.endsWith("\r\n\r\n")) {
						request += (char) in.read();
					}
					s.getOutputStream().write(reply.getBytes("ISO-8859-1"));
					s.getOutputStream().flush();
					assertEquals(reply.contains("image") || reply.contains("404") ? 0 : -1,
							(int) download.get(10, java.util.concurrent.TimeUnit.SECONDS));
					// the client has hung up: the server reads the end of the stream (or a reset)
					s.setSoTimeout(3000);
					int next;
					try {
						next = in.read();
					} catch (java.net.SocketException reset) {
						next = -1;
					}
					assertEquals(reply, -1, next);
				}
			}
		}
	}

	@Test
	public void anImagePackageHoldsBothImageTileKinds() throws Exception {
		// a "TDTM" image package of zoom 10 with one tile, column 5 row 7: its image (dst 1) and
		// label (dst 2) parts
		java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(20480).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		// The header is little-endian: the "TDTM" magic, the file size, and a checksum int at
		// offset 8, left 0 for now.
		b.put("TDTM".getBytes("ISO-8859-1")).putInt(20480).putInt(0);
		// The name takes 128 UTF-16 chars padded with NUL, 256 bytes, ending at offset 268. Two
		// shorts and 64 + 8 text bytes then bring it to 344.
		for (char c : String.format("%-128s", "test_img_w.map").replace(' ', '\0').toCharArray()) {
			b.putChar(c);
		}
		b.putShort((short) 10).putShort((short) 10);
		b.put(String.format("%-32s%-32s", "116.40", "39.90").getBytes("ISO-8859-1")).put("00000001".getBytes("ISO-8859-1"));
		// There are twenty 20-byte zoom entries, covering 344 to 744. Zoom 10 has first and last
		// column 5, first and last row 7, and its index at 4000. The other zooms give a last below
		// the first, so they hold no tiles.
		for (int zoom = 1; zoom <= 20; zoom++) {
			if (zoom == 10) {
				b.putInt(5).putInt(5).putInt(7).putInt(7).putInt(4000); // columns, rows, tile index
			} else {
				b.putInt(0).putInt(-1).putInt(0).putInt(-1).putInt(0);
			}
		}
		b.position(4000);
		// The index entry is two offset-and-length pairs: 18000 with length 5 for "image", and
		// 18100 with length 6 for "labels".
		b.putInt(18000).putInt(5).putInt(18100).putInt(6);
		b.position(18000);
		b.put("image".getBytes("ISO-8859-1"));
		b.position(18100);
		b.put("labels".getBytes("ISO-8859-1"));
		int sum = 0;
		// The checksum is the unsigned byte sum of the 16384 bytes from 744 to 17127. That range
		// includes the index at 4000 but not the tile data at 18000.
		for (int i = 744; i < 744 + 16384; i++) {
			sum += b.get(i) & 255;
		}
		b.putInt(8, sum);
		File file = new File(folder.getRoot(), "test_img_w.map");
		Files.write(file.toPath(), b.array());
		com.fenvalio.android.tile.MapFile pkg = new com.fenvalio.android.tile.MapFile();
		assertTrue(pkg.readHeader(file.getPath()));
		ArrayList<com.fenvalio.android.tile.MapFile> packages = new ArrayList<>();
		packages.add(pkg);

		// source 1 and source 4 (the second image kind) are both found in it and their tiles saved
		for (int src : new int[] { 1, 4 }) {
			// With a null path, findTile only finds the package. With a path, it also writes the
			// tile's image bytes to that file. saveTile returns 6, the label part's length, and
			// writes "labels".
			org.junit.Assert.assertSame(pkg, com.fenvalio.android.tile.TileFileStore.findTile(packages, 10, 5, 7, src, 1, null));
			File image = new File(folder.getRoot(), src + "image.map"), labels = new File(folder.getRoot(), src + "labels.map");
			org.junit.Assert.assertSame(pkg, com.fenvalio.android.tile.TileFileStore.findTile(packages, 10, 5, 7, src, 1, image.getPath()));
			assertEquals(6, com.fenvalio.android.tile.TileFileStore.saveTile(labels.getPath(), 10, 5, 7, src, 2, pkg));
			assertEquals("image", new String(Files.readAllBytes(image.toPath()), "ISO-8859-1"));
			assertEquals("labels", new String(Files.readAllBytes(labels.toPath()), "ISO-8859-1"));
		}
		// a vector source is not in it
		org.junit.Assert.assertNull(com.fenvalio.android.tile.TileFileStore.findTile(packages, 10, 5, 7, 5, 1, null));
	}
}
