/*
 * Drives the activity under Robolectric and needs the stub server running before the activity is
 * created. Each pass idles the main looper, which runs the search posted in onCreate, then redraws
 * the map into a new bitmap and compares it with the previous pass. The last drawing is then saved
 * and the map's final state is read back from the activity's fields.
 */
package com.fenvalio.example;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;

import com.fenvalio.android.maps.GeoPoint;
import com.fenvalio.android.maps.PoiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.StubServer;

/**
 * Runs ExampleActivity as a device would (Robolectric, native graphics) against the stub server,
 * waits for the tiles and the search result, draws the map into target/example.png and prints
 * its centre, zoom and the places found. Started by `mvn -B test -Pexample`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleRunner {

	@Test
	public void run() throws Exception {
		StubServer.start();
		// Set before the activity is built, so the set-up in onCreate already sees mounted
		// storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// setup() takes the activity through create, start and resume, so onCreate has run and the
		// search is queued on the main looper.
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();

		// the map is ready when the search has answered and two drawings a moment apart agree
		Bitmap last = null, now = null;
		// A 30-second deadline. On timeout the loop stops with whatever drawing it has, and places
		// may still be null, which is printed as "no answer".
		long end = System.currentTimeMillis() + 30000;
		// now is null on the first pass, and sameAs(null) is false on the second, so there are
		// always at least two drawings at least 500 ms apart.
		while (System.currentTimeMillis() < end && (activity.places == null || now == null || !now.sameAs(last))) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(500);
			last = now;
			// A new bitmap each pass, sized to the map's current width and height, so last keeps
			// the previous drawing intact for the comparison.
			now = Bitmap.createBitmap(activity.map.getWidth(), activity.map.getHeight(), Bitmap.Config.ARGB_8888);
			activity.map.draw(new Canvas(now));
		}
		File png = new File("target/example.png");
		try (OutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value has no effect here.
			now.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		GeoPoint c = activity.map.getMapCenter();
		System.out.printf("map %dx%d written to %s%n", now.getWidth(), now.getHeight(), png.getPath());
		// Dividing the E6 values by 1E6 gives degrees, for example 12345678 prints as 12.345678.
		System.out.printf("centre %.6f, %.6f  zoom %d%n", c.getLatitudeE6() / 1E6, c.getLongitudeE6() / 1E6,
				activity.map.getZoomLevel());
		System.out.println("places found for 医院: " + (activity.places == null ? "no answer" : activity.places.size()));
		if (activity.places != null) {
			for (PoiInfo p : activity.places) {
				System.out.printf("  %s  %s  (%.6f, %.6f)%n", p.mStrName, p.mStrAdd,
						p.mPoint.getLatitudeE6() / 1E6, p.mPoint.getLongitudeE6() / 1E6);
			}
		}
	}
}
