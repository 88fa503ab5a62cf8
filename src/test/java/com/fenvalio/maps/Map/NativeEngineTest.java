package com.fenvalio.maps.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.PointF;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import com.fenvalio.android.core.MapSettingsShareData;
import com.fenvalio.maps.AndroidJni;
import com.fenvalio.maps.mapCallbackNDK;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Part 002's engine wrappers against the native engine (the stand-in under stubs/mapengine). */
@RunWith(RobolectricTestRunner.class)
public class NativeEngineTest {

	@Test
	public void controllerKeepsCentreScaleWithinLimitsRotationAndTilt() {
		Controller c = new Controller();
		c.ResizeGLScene(400, 300);
		c.setMapCenter(116.3f, 39.95f, false);
		PointF centre = c.getMapCenter();
		assertEquals(116.3f, centre.x, 1e-4);
		assertEquals(39.95f, centre.y, 1e-4);

		c.setMapScale(c.GetMapMaxScale() + 3, false);
		assertEquals(c.GetMapMaxScale(), c.getMapScale());
		c.setMapScale(c.GetMapMinScale() - 3, false);
		assertEquals(c.GetMapMinScale(), c.getMapScale());
		c.setMapScale(10, false);
		assertEquals(10, c.getMapScale());

		// rotation is ignored until it is enabled
		c.enableRotate(false);
		c.SetMapRotate(0, false);
		c.SetMapRotate(30, false);
		assertEquals(0f, c.GetMapRotate(), 1e-4);
		c.enableRotate(true);
		c.SetMapRotate(30, false);
		assertEquals(30f, c.GetMapRotate(), 1e-4);
		c.SetMapRotate(0, false);

		c.SetMapLookDownAngle(40, false);
		assertEquals(40f, c.GetMapLookDownAngle(), 1e-4);
		c.SetMapLookDownAngle(0, false);
	}

	@Test
	public void projectRoundTripsAndMeasuresGreatCircleDistance() {
		Controller c = new Controller();
		c.ResizeGLScene(400, 300);
		c.setMapCenter(116.4f, 39.9f, false);
		c.setMapScale(12, false);
		Project p = new Project();

		assertEquals(new Point(200, 150), p.mapToScreen(116.4, 39.9));
		Point s = p.mapToScreen(116.43, 39.88);
		assertTrue(s.x > 200 && s.y > 150); // east is right, south is down
		double[] back = new double[2];
		p.screenToMap(s, back);
		assertEquals(s, p.mapToScreen(back[0], back[1]));
		assertEquals(116.43, back[0], 1e-3);
		assertEquals(39.88, back[1], 1e-3);

		// one degree of longitude at 39.9N: 111319.49 m * cos(39.9)
		float d = p.getDistanceMeters(116f, 39.9f, 117f, 39.9f);
		assertEquals(111319.49 * Math.cos(Math.toRadians(39.9)), d, 50);
		// the scale bar's meters-to-pixels agrees with the projection at the equator
		float px = p.metersToEquatorPixels(111319.49f);
		c.setMapCenter(0f, 0f, false);
		assertEquals(p.mapToScreen(1, 0).x - 200, px, 1);
	}

	@Test
	public void callbacksDrawLabelsWithoutAnIconSheetAndPlayShortPrompts() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		mapCallbackNDK callback = new mapCallbackNDK(400, 300, new Handler(Looper.getMainLooper()), activity);
		callback.SetFont("", 16, 1, 0, new int[] { 0, 0, 0 }, new int[] { 255, 255, 255 });
		callback.poiIcons = null; // the sheet failed to decode
		callback.DrawPoiText("Park", new int[] { 50, 50, 120, 70 }, new int[] { 40, 60 }, 0, 30);
		callback.DrawPoiText("Bus", new int[] { 150, 50, 220, 70 }, new int[] { 140, 60 }, 0, 254);

		// a prompt shorter than the platform's smallest buffer still gets a buffer of that size
		mapCallbackNDK.m_pBufWaveData = new byte[64];
		assertEquals(1, callback.PlayWaveData(64, 16, 16000, 1));
		int min = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		assertTrue(min > 64);
		assertTrue(mapCallbackNDK.m_AudioTrack.getBufferSizeInFrames() * 2 >= min);
		mapCallbackNDK.m_AudioTrack.release();
		mapCallbackNDK.m_AudioTrack = null;
		mapCallbackNDK.m_pBufWaveData = null;
	}

	@Test
	public void initKeepsTheLayerListOfTheCacheFolder() throws Exception {
		MapSettingsShareData.SetMainActivity(RuntimeEnvironment.getApplication());
		File dir = Files.createTempDirectory("mapcache").toFile();
		String xml = "<Layers><MapType name=\"测试二\" type=\"2\" layers=\"底图,注记\"/>"
				+ "<MapType name=\"测试一\" type=\"1\" layers=\"路网\"/></Layers>";
		Files.write(new File(dir, "maplayer.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
		AndroidJni.InitMapEngine(dir + "/", dir + "/", dir + "/", 400, 300);
		MapLayer layer = new MapLayer();
		assertEquals(Arrays.asList("测试一", "测试二"), Arrays.asList(layer.getMaps()));
		assertEquals(Arrays.asList("路网"), Arrays.asList(layer.getLayers(1)));
		assertEquals(Arrays.asList("底图", "注记"), Arrays.asList(layer.getLayers(2)));
	}

	@Test
	public void layersReportMapTypesAndSwitchLayerVisibility() throws Exception {
		MapSettingsShareData.SetMainActivity(RuntimeEnvironment.getApplication());
		// the services' layer list, as the map hands it on once downloaded
		assertEquals(3, AndroidJni.SaveMapLayer(Files.readAllBytes(Paths.get("src/main/assets/layers.xml"))));
		MapLayer layer = new MapLayer();
		assertTrue(Arrays.asList(layer.getMaps()).containsAll(Arrays.asList("矢量", "影像")));
		int image = layer.getMapType("影像");
		assertTrue(layer.setMapType(image, false));
		assertEquals(image, layer.getMapType());
		assertEquals(-1, layer.getMapType("no such map"));

		int names = Arrays.asList(layer.getLayers(image)).indexOf("地名");
		layer.setNameType(false);
		assertFalse(layer.getNameTypeShow());
		assertFalse(layer.GetLayersShow(image, names));
		// the choice is saved, and the next MapLayer applies it to the engine again
		layer.SetLayersShow(image, names, true);
		assertFalse(new MapLayer().GetLayersShow(image, names));
		layer.setNameType(true);
		assertTrue(layer.getNameTypeShow());
		layer.setMapType(layer.getMapType("矢量"), false);
	}
}
