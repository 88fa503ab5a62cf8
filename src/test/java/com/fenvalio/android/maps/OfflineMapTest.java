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
import com.fenvalio.android.tile.ServiceUrls;
import com.fenvalio.maps.MapError;
import com.fenvalio.maps.offline.OfflineMapManager;
import com.fenvalio.maps.offline.download.DownloadTask;
import com.fenvalio.maps.offline.index.CatalogItem;
import com.fenvalio.maps.offline.index.CatalogVersion;
import com.fenvalio.maps.util.FileUtils;
import com.fenvalio.maps.util.UrlFileDownloader;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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

	/** Part 001's offline manager, telling the names of finished downloads into done. */
	private static OfflineMapManager partOneManager(File dir, File info, List<String> done) {
		OfflineMapManager m = new OfflineMapManager();
		m.setEventListener(new OfflineMapManager.TaskListener() {
			public void onTaskAdded(String name, int type, MapError error) {}
			public void onTaskResumed(String name, int type, MapError error) {}
			public void onTaskPaused(String name, int type, MapError error) {}
			public void onTaskFinished(String name, int type, MapError error) { done.add(name); }
			public void onTaskUpdated(String name, int type, MapError error) {}
		});
		dir.mkdirs();
		info.mkdirs();
		m.setStoragePath(dir + "/");
		m.removeFiles(info + "/");
		m.getTaskCount();
		return m;
	}

	/** The threads that send part 001's download ticks. */
	private static long refreshThreads() {
		return Thread.getAllStackTraces().values().stream().filter(s -> Arrays.stream(s)
				.anyMatch(f -> f.getClassName().endsWith("DownloadManager$RefreshThread"))).count();
	}

	@Test
	public void partOneDownloadsWholeFilesFromServersWithoutLengthOrRange() throws Exception {
		byte[] body = new byte[5000];
		new Random(1).nextBytes(body);
		// a package server that sends no length under /nolength/ and ignores Range everywhere
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", ex -> {
			ex.sendResponseHeaders(200, ex.getRequestURI().getPath().startsWith("/nolength/") ? 0 : body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		long ticking = refreshThreads();
		List<String> done = new ArrayList<>();
		File dir = new File(folder, "part1"), info = new File(folder, "part1info");
		OfflineMapManager m = partOneManager(dir, info, done);

		CatalogVersion v = new CatalogVersion();
		v.type = 2;
		v.size = body.length;
		v.version = "20240101";
		v.url = base + "/nolength/a.data";
		assertTrue(m.isTaskDone("甲市", v));
		assertEquals(1, OfflineMapManager.getActiveTaskCount());
		Services.waitUntil(() -> done.contains("甲市"));
		assertArrayEquals(body, Files.readAllBytes(new File(dir, "a.data").toPath()));

		// a download paused at 1000 bytes, as an earlier run left it; the info folder is another
		Files.write(new File(dir, "b.tmp").toPath(), Arrays.copyOf(body, 1000));
		Files.write(new File(info, "b.dinf").toPath(), String.join("\n", "TIANDITU_MAPDOWNLOAD_INFO", "totalsize=5000",
				"progress=1000", "type=矢量", "url=" + base + "/norange/b.data", "cityname=乙市", "dataversion=20240101")
				.getBytes(StandardCharsets.UTF_8));
		assertEquals(1, m.getTaskCount());
		DownloadTask task = m.getTask("乙市", 2);
		assertEquals(1000, task.progress);
		assertTrue(m.resumeTask(task));
		Services.waitUntil(() -> done.contains("乙市"));
		assertArrayEquals(body, Files.readAllBytes(new File(dir, "b.data").toPath()));

		// stopping ends the tick thread
		m.resetTasks();
		Services.waitUntil(() -> refreshThreads() == ticking);
		server.stop(0);
	}

	private static void vectorMap(File file, String city, String version) throws Exception {
		ByteBuffer b = ByteBuffer.allocate(1024);
		b.put("TDTVMap".getBytes(StandardCharsets.US_ASCII));
		b.position(24);
		b.put(version.getBytes(StandardCharsets.US_ASCII));
		b.position(40);
		b.put(city.getBytes("GB2312"));
		Files.write(file.toPath(), b.array());
	}

	@Test
	public void partOneUpdatesStoredMapsTheCatalogLists() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ServiceUrls.initServices(app, folder + "services/");
		List<String> done = new ArrayList<>();
		File dir = new File(folder, "part1");
		OfflineMapManager m = partOneManager(dir, dir, done);
		List<ArrayList<CatalogItem>> loaded = new ArrayList<>();
		m.loadCatalog(folder + "part1catalog/", app);
		m.addCatalogListener((provinces, error) -> loaded.add(provinces));
		Services.waitUntil(() -> !loaded.isEmpty());

		// two maps older than the catalog's and one of a city the catalog does not list
		vectorMap(new File(dir, "a.data"), "北京市", "20230101");
		vectorMap(new File(dir, "b.data"), "天津市", "20230101");
		vectorMap(new File(dir, "c.data"), "某市", "20230101");
		assertEquals(3, m.getStoredCount());
		assertEquals(3, m.getItemStatus("北京市", m.getCatalogVersion("北京市", 2)));
		assertFalse(m.redownload(m.getStoredItem("某市", 2)));
		assertTrue(new File(dir, "c.data").exists());

		m.updateAll();
		assertFalse(new File(dir, "a.data").exists());
		assertFalse(new File(dir, "b.data").exists());
		assertTrue(new File(dir, "c.data").exists());
		// a city with no stored map downloads afresh
		assertTrue(m.redownload("石家庄市", m.getCatalogVersion("石家庄市", 1)));
		Services.waitUntil(() -> done.size() == 3);
		assertEquals(4, m.getStoredCount());
		assertEquals(2, m.getItemStatus("北京市", m.getCatalogVersion("北京市", 2)));
		m.resetTasks();
	}

	@Test
	public void partOneFileHelpersReportWhatTheyWrote() throws Exception {
		String text = folder + "text/name.txt";
		assertTrue(FileUtils.writeText(text, "北京市"));
		assertEquals("北京市", FileUtils.readText(text));

		Application app = RuntimeEnvironment.getApplication();
		ServiceUrls.initServices(app, folder + "services/");
		List<MapError> results = new ArrayList<>();
		UrlFileDownloader loader = new UrlFileDownloader((error, file) -> results.add(error));
		loader.downloadAsync(ServiceUrls.getOfflineMapUrl(), folder + "catalog.xml");
		// a file stands where the target's folder should be
		loader.downloadAsync(ServiceUrls.getOfflineMapUrl(), text + "/catalog.xml");
		assertEquals(List.of(MapError.TERROR_OFFLINE_OK, MapError.TERROR_OFFLINE_FAILED), results);
		assertTrue(new File(folder + "catalog.xml").length() > 0);
	}
}
