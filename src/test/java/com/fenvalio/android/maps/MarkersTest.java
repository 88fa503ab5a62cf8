/*
 * Checks, under Robolectric, how an ItemizedOverlay of three markers and a MyLocationOverlay
 * behave on a 480 by 640 MapView. It covers drawn pixels, focus changes from taps and from calls,
 * draw order and centre, the screen box of the markers' bound, child placement at an offset, and
 * the location mark following GPS locations. setUp lays the map out before building Places,
 * because Places turns screen points into map points through the map's projection. Every focus
 * change reaches the focused list, a cleared focus as null, so tests can check the order of
 * changes.
 */
package com.fenvalio.android.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.fenvalio.Services;
import com.fenvalio.maps.Overlay.ItemsOverlayAdapter;
import com.fenvalio.maps.Overlay.ItemsOverlayList;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Markers (J11) and my location (J13) on a MapView drawn by its canvas engine. */
@RunWith(RobolectricTestRunner.class)
public class MarkersTest {

	/**
	 * Holds the map's tile cache; JUnit gives each test a fresh folder and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder cache = new TemporaryFolder();

	private Activity activity;
	private MapView map;
	private Places places;
	private Drawable marker;
	/**
	 * Filled by the focus listener in call order; a cleared focus is recorded as null.
	 */
	private final List<OverlayItem> focused = new ArrayList<>();

	/** Three markers at the map points under three screen points. */
	private class Places extends ItemizedOverlay<OverlayItem> {
		/**
		 * Read through createItem and size, so populate must run again after this list changes, as
		 * removingItemsDropsAFocusPastTheNewEnd does.
		 */
		final List<OverlayItem> items = new ArrayList<>();

		Places(Drawable marker, int[][] at) {
			// boundCenterBottom sets the marker's bounds so its bottom centre lies on the item's
			// point, which is why the pixel checks look above each point.
			super(boundCenterBottom(marker));
			for (int[] p : at)
				items.add(new OverlayItem(map.getProjection().fromPixels(p[0], p[1]), "", ""));
			// Called only after every item is in the list, so the overlay reads size and
			// createItem over all three.
			populate();
		}

		@Override
		protected OverlayItem createItem(int i) {
			return items.get(i);
		}

		@Override
		public int size() {
			return items.size();
		}
	}

	@Before
	public void setUp() throws Exception {
		Services.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		map = new MapView(activity, "testkey");
		// The path is given with a trailing slash; the assertion fails the setup if the map
		// refuses it.
		assertTrue(map.setCachePath(cache.getRoot() + "/"));
		activity.setContentView(map);
		// An exact 480 by 640 measure and layout gives the projection a size before Places
		// converts pixels to map points.
		map.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
		map.layout(0, 0, 480, 640);
		MapViewTest.idle(Duration.ZERO);
		try (InputStream in = activity.getAssets().open("marker.png")) {
			marker = Drawable.createFromStream(in, "marker");
		}
		// the middle one is the northernmost
		places = new Places(marker, new int[][] { { 60, 250 }, { 160, 100 }, { 260, 350 } });
		places.setOnFocusChangeListener((overlay, item) -> focused.add(item));
		map.getOverlays().add(places);
	}

	/**
	 * Draws the map with its overlays into a bitmap of the layout's size, so pixels can be read at
	 * screen coordinates.
	 */
	private Bitmap draw() {
		Bitmap b = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(b));
		return b;
	}

	private Point at(OverlayItem item) {
		return map.getProjection().toPixels(item.getPoint(), null);
	}

	private void tap(Point p) {
		long t = SystemClock.uptimeMillis();
		// Down and up share one time and point, so the map sees a tap with no movement.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			MotionEvent e = MotionEvent.obtain(t, t, action, p.x, p.y, 0);
			map.dispatchTouchEvent(e);
			e.recycle();
		}
		MapViewTest.idle(Duration.ofSeconds(1)); // past the double-tap timeout: a single tap
	}

	@Test
	public void itemsAreDrawnStandingOnTheirPoints() {
		Bitmap b = draw();
		int h = marker.getBounds().height();
		for (OverlayItem item : places.items) {
			Point p = at(item);
			// Half the marker's height above its point lies inside the image, expected in this
			// colour; 4 pixels below the point lies outside, since the marker stands on it.
			assertEquals(0xFFDC1E1E, b.getPixel(p.x, p.y - h / 2));
			assertNotEquals(0xFFDC1E1E, b.getPixel(p.x, p.y + 4));
		}
	}

	@Test
	public void tapOnAnItemFocusesItAndAMissClearsTheFocus() {
		OverlayItem third = places.getItem(2);
		Point p = at(third);
		// Ten pixels above the point lands on the third marker's body.
		tap(new Point(p.x, p.y - 10));
		assertSame(third, places.getFocus());
		assertEquals(List.of(third), focused);

		// 100 pixels to the left, e.g. x 260 becomes 160 at y 340, touches no marker, so focus
		// clears and the listener's second entry is null.
		tap(new Point(p.x - 100, p.y - 10));
		assertNull(places.getFocus());
		assertEquals(2, focused.size());
		assertNull(focused.get(1));

		// with showFocusAlways a miss keeps the focus
		places.showFocusAlways(true);
		// With showFocusAlways on, this tap focuses third again and the miss after it leaves that
		// focus in place.
		tap(new Point(p.x, p.y - 10));
		tap(new Point(p.x - 100, p.y - 10));
		assertSame(third, places.getFocus());
	}

	@Test
	public void nextFocusCenterAndFocusById() {
		// Draw order starts with the highest item, index 1, and getCenter returns that item's
		// point.
		assertSame(places.getItem(1), places.getItem(places.getIndexToDraw(0)));
		assertSame(places.getItem(1).getPoint(), places.getCenter());

		// nextFocus only returns an item: the calls below show focus stays on item 1 between them.
		assertSame(places.getItem(0), places.nextFocus(true)); // nothing focused yet
		places.setFocusID(1);
		assertSame(places.getItem(1), places.getFocus());
		assertEquals(List.of(places.getItem(1)), focused);
		// Forward from focus 1 gives 2, backward gives 0, both measured from the current focus.
		assertSame(places.getItem(2), places.nextFocus(true));
		assertSame(places.getItem(0), places.nextFocus(false));
		places.setFocus(places.getItem(2));
		assertEquals(2, places.getFocusID());
		// There is no wrap past the last index.
		assertNull(places.nextFocus(true));

		places.setFocusID(7); // no such item: no focus
		assertEquals(-1, places.getFocusID());
		assertNull(focused.get(focused.size() - 1));
		// Backward from the last focused index 2 gives item 1, even though nothing is focused now.
		assertSame(places.getItem(1), places.nextFocus(false)); // from the last focused
	}

	@Test
	public void focusListCentreFallsBackToTheFirstItemWithoutFocus() {
		// getItemObject returns null outside 0 to size minus 1.
		ItemsOverlayList list = new ItemsOverlayList(new ItemsOverlayAdapter() {
			public int getItemCount() { return places.size(); }
			public OverlayItem getItemObject(int i) { return i >= 0 && i < places.size() ? places.getItem(i) : null; }
			public void onFocusChanged(int oldFocus, int newFocus) {}
		});
		// notifyDataSetChanged makes the list read the adapter's count before getCenter is asked.
		list.notifyDataSetChanged();
		assertSame(places.getItem(0).getPoint(), list.getCenter()); // nothing focused yet
		list.setFocusID(2);
		assertSame(places.getItem(2).getPoint(), list.getCenter());
		list.setFocusID(-1); // a miss cleared the focus
		assertSame(places.getItem(0).getPoint(), list.getCenter());
	}

	@Test
	public void markersBoxAndAMapAtAnOffsetKeepTheirPlaces() {
		// the screen box of the markers' bound holds each marker, top above bottom
		ArrayList<GeoPoint> points = new ArrayList<>();
		for (OverlayItem item : places.items)
			points.add(item.getPoint());
		// The bound's box on screen spans the three points: x from 60 to 260, y from 100 to 350; a
		// tolerance of 1 pixel covers rounding through map coordinates.
		Rect box = map.getProjection().toPixels(new GeoBound(points), null);
		assertEquals(60, box.left, 1);
		assertEquals(100, box.top, 1);
		assertEquals(260, box.right, 1);
		assertEquals(350, box.bottom, 1);

		// laid out away from its parent's corner, the map keeps its zoom controls and logo inside
		map.layout(40, 30, 520, 670);
		// Still 480 by 640 but at (40, 30); the assertions show children are placed in the map's
		// own coordinates, zoom controls ending at 480, 640 rather than 520, 670.
		View zoom = map.getZoomControls();
		assertEquals(480, zoom.getRight());
		assertEquals(640, zoom.getBottom());
		assertEquals(zoom.getMeasuredWidth(), zoom.getWidth());
		// Any ImageView child is taken as the logo; a right edge equal to its measured width means
		// it starts at x 0.
		for (int i = 0; i < map.getChildCount(); i++)
			if (map.getChildAt(i) instanceof ImageView) // the logo, bottom left
				assertEquals(map.getChildAt(i).getMeasuredWidth(), map.getChildAt(i).getRight());
	}

	@Test
	public void myLocationIsDrawnAtTheFixUntilDisabled() {
		MyLocationOverlay me = new MyLocationOverlay(activity, map);
		map.getOverlays().add(me);
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// the last GPS fix is shown as soon as the overlay is enabled
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fixAt(200, 300));
		// Enabling reads the last known GPS location, so the mark is drawn before any new location
		// arrives.
		assertTrue(me.enableMyLocation());
		assertEquals(BLUE, draw().getPixel(200, 300));

		shadowOf(lm).simulateLocation(fixAt(100, 150));
		// Lets the simulated location reach the overlay before it is read back.
		MapViewTest.idle(Duration.ZERO);
		GeoPoint there = map.getProjection().fromPixels(100, 150);
		GeoPoint mine = me.getMyLocation();
		// One unit of tolerance in the E6 values covers rounding from E6 to degrees and back.
		assertEquals(there.getLatitudeE6(), mine.getLatitudeE6(), 1);
		assertEquals(there.getLongitudeE6(), mine.getLongitudeE6(), 1);
		Bitmap b = draw();
		assertEquals(BLUE, b.getPixel(100, 150));
		// The old spot is no longer blue, so the mark moves rather than a second one being added.
		assertNotEquals(BLUE, b.getPixel(200, 300));

		me.disableMyLocation();
		assertNull(me.getMyLocation());
		assertNotEquals(BLUE, draw().getPixel(100, 150));
	}

	private static final int BLUE = 0xFF1E5AE6; // the location mark's colour

	/**
	 * Builds a GPS location at the map point under screen pixel (x, y); E6 values divided by 1e6
	 * give degrees, e.g. 39900000 becomes 39.9, and the time is set to now.
	 */
	private Location fixAt(int x, int y) {
		GeoPoint p = map.getProjection().fromPixels(x, y);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(p.getLatitudeE6() / 1e6);
		fix.setLongitude(p.getLongitudeE6() / 1e6);
		fix.setTime(System.currentTimeMillis());
		return fix;
	}

	@Test
	public void removingItemsDropsAFocusPastTheNewEnd() {
		places.setFocus(places.getItem(2));
		places.items.remove(2);
		places.items.remove(1);
		// populate re-reads the shortened list, now of size 1.
		places.populate();
		draw();
		// After populate and a draw, the old focus index 2 lies past the only index 0 and is
		// dropped.
		assertNull(places.getFocus());
		assertEquals(-1, places.getFocusID());
		// Backward from the dropped focus gives item 0, the one item left.
		assertSame(places.getItem(0), places.nextFocus(false));
	}
}
