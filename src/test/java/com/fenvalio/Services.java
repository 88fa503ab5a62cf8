/*
 * Gives the stub-server tests one set-up path and one polling wait. start() starts StubServer,
 * marks external storage mounted, and calls LoadServicesURL.initLoadServices with the app's files
 * folder before any map is built. waitUntil keeps draining the main looper, so results that worker
 * threads post there can make the condition true, and it fails after 20 seconds.
 */
package com.fenvalio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import com.fenvalio.android.core.LoadServicesURL;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.StubServer;

/** Test set-up shared by the tests that talk to the stub server. */
public final class Services {

	/**
	 * Starts the stub server and makes the app's own call before it uses the SDK, on a device
	 * with its external storage mounted.
	 */
	public static Application start() throws Exception {
		StubServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		LoadServicesURL.initLoadServices(app, app.getFilesDir() + "/", "testkey");
		return app;
	}

	/** Runs the main looper until the condition holds (results are posted to it from workers). */
	public static void waitUntil(BooleanSupplier done) throws InterruptedException {
		// The deadline is 20 s from now. The condition is checked once more after the loop, so a
		// success on the last pass still counts and only a real timeout fails the assert.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("timed out", done.getAsBoolean());
	}
}
