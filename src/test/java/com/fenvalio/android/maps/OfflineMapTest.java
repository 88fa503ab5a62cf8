package com.fenvalio.android.maps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.fenvalio.Services;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import stubserver.StubServer;

/** Offline maps (J20): catalog, download, pause, resume, delete, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class OfflineMapTest {

	private ArrayList<TOfflineMapManager.MapAdminSet> catalog;
	private final List<String> events = new ArrayList<>();
	private TOfflineMapManager manager;
	private String folder;

	@Before
	public void setUp() throws Exception {
		Application app = Services.start();
		// the device: Wi-Fi connected and free space on external storage
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		folder = app.getFilesDir() + "/offline/";
		manager = new TOfflineMapManager(app, (list, error) -> catalog = list);
		manager.setMapPath(folder);
		manager.setOnDownLoadListener(new TOfflineMapManager.OnDownLoadResult() {
			public void onDownLoadStart(String city, int type, int error) { events.add("start " + error); }
			public void onDownLoadStop(String city, int type, int error) { events.add("stop " + error); }
			public void onDownLoadData(String city, int type, int error) { events.add("data " + error); }
			public void onDownLoadOver(String city, int type, int error) { events.add("over " + error); }
			public void onDownLoadDelete(String city, int type, int error) { events.add("delete " + error); }
		});
		manager.getMapList();
		Services.waitUntil(() -> catalog != null);
	}

	private static long serverSize(TOfflineMapInfo info) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(info.getUrl()).openConnection();
		c.setRequestMethod("HEAD");
		return c.getContentLengthLong();
	}

	private static byte[] serverBytes(TOfflineMapInfo info) throws Exception {
		try (InputStream in = new URL(info.getUrl()).openStream()) {
			return in.readAllBytes();
		}
	}

	private TOfflineMapInfo catalogMap(String city, int type) {
		for (TOfflineMapManager.MapAdminSet province : catalog)
			for (TOfflineMapManager.City c : province.getCitys())
				if (c.getName().equals(city))
					for (TOfflineMapInfo m : c.getMaps())
						if (m.getType() == type)
							return m;
		return null;
	}

	@Test
	public void catalogListsTheServersProvincesAndCities() {
		List<String> names = new ArrayList<>();
		for (TOfflineMapManager.MapAdminSet province : catalog)
			names.add(province.getName());
		assertTrue(names.containsAll(List.of("北京市", "天津市", "河北省")));
		assertNotNull(catalogMap("石家庄市", 1));
		assertNotNull(catalogMap("北京市", 1));
		assertNotNull(catalogMap("北京市", 2));
	}

	@Test
	public void downloadsRunToTheEndAndTheMapsAreListedThenDeleted() throws Exception {
		// a vector package (.data) and a tile package (.map), downloading side by side
		assertTrue(manager.startDownload("北京市", 2));
		assertTrue(manager.startDownload("天津市", 2));
		Services.waitUntil(() -> events.stream().filter("over 0"::equals).count() == 2);
		File data = new File(folder + "beijing.data");
		assertEquals(serverSize(catalogMap("北京市", 2)), data.length());
		assertEquals(serverSize(catalogMap("天津市", 2)), new File(folder + "tianjin_vec_w.map").length());
		assertEquals(2, manager.searchLocalMaps().size());
		assertEquals(TOfflineMapManager.OFFLINEMAP_DOWNLOAD_FINISHED, manager.getDownloadInfo("北京市", 2).getState());

		manager.deleteMap("北京市", 2);
		assertFalse(data.exists());
		assertEquals(0, manager.searchLocalMaps("北京").size());
		assertEquals(1, manager.searchLocalMaps().size());
	}

	@Test
	public void pausedDownloadResumesFromTheBytesOnDisk() throws Exception {
		TOfflineMapInfo map = catalogMap("北京市", 1);
		long whole = serverSize(map);
		assertTrue(whole > 200000);
		assertTrue(manager.startDownload("北京市", 1));
		File tmp = new File(folder);
		Services.waitUntil(() -> partLength(tmp) > 0);
		manager.pauseDownload("北京市", 1);
		Services.waitUntil(() -> events.contains("stop 0"));
		long part = partLength(tmp);
		assertTrue(part > 0 && part < whole);
		assertEquals(1, manager.getPausedMaps().size());
		// a mark in the bytes on disk survives only if the download goes on after them
		File partFile = tmp.listFiles((d, n) -> n.endsWith(".tmp"))[0];
		try (RandomAccessFile f = new RandomAccessFile(partFile, "rw")) {
			f.write(0x5A);
		}

		assertTrue(manager.startDownload("北京市", 1));
		Services.waitUntil(() -> events.contains("over 0"));
		byte[] expected = serverBytes(map);
		expected[0] = 0x5A;
		assertArrayEquals(expected, Files.readAllBytes(new File(folder + "beijing_img_w.map").toPath()));
		assertEquals(0, manager.getPausedMaps().size());
	}

	@Test
	public void anUnknownCityIsRefused() {
		assertFalse(manager.startDownload("nowhere", 1));
		assertFalse(manager.startDownload("天津市", 1)); // the city has no image map
	}

	private static long partLength(File dir) {
		File[] parts = dir.listFiles((d, n) -> n.endsWith(".tmp"));
		return parts == null || parts.length == 0 ? 0 : parts[0].length();
	}

	@Test
	public void theMapDrawsTheTilesOfADownloadedPackage() throws Exception {
		assertTrue(manager.startDownload("北京市", 1));
		Services.waitUntil(() -> events.contains("over 0"));
		MapView map = MapViewTest.newMap(folder + "cache");
		map.setOfflineMaps(manager.searchLocalMaps());
		map.setMapType(MapView.TMapType.MAP_TYPE_IMG);
		map.setPlaceName(false);
		map.getController().setCenter(new GeoPoint(39900000, 116400000));
		map.getController().setZoom(12);
		int offline = 0xFF000000 | StubServer.OFFLINE_RGB, darker = offline - 0x0C0C0C;
		Services.waitUntil(() -> {
			int got = MapViewTest.draw(map).getPixel(map.getWidth() / 2, map.getHeight() / 2);
			return MapViewTest.near(got, offline) || MapViewTest.near(got, darker);
		});
	}
}
