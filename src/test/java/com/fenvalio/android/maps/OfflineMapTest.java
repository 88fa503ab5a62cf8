/*
 * Exercises three offline-map download managers and some file and services helpers, under
 * Robolectric with Wi-Fi connected and external storage reporting free space. setUp builds a
 * TOfflineMapManager whose listener turns each callback into a "kind code" string in events. It
 * blocks until the catalog callback has filled catalog, so every test starts with the catalog
 * loaded. Tests of OfflineMapManager and OfflineMapMan make their own managers, often against
 * small local HttpServers whose replies ignore Range, end early or send no length. They wait on
 * finished events or file sizes with Services.waitUntil. Downloads grow a .tmp file that becomes
 * the named package when complete.
 */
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
import com.fenvalio.android.core.LoadServicesURL;
import com.fenvalio.maps.Utils.UtilsFile;
import com.fenvalio.maps.offline.AllCitys.MapItem;
import com.fenvalio.maps.offline.DownLoaded.MapInfo;
import com.fenvalio.maps.offline.Downloading.MapDownloadItem;
import com.fenvalio.maps.offline.OfflineMapMan;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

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

	/**
	 * Null until the catalog callback runs; setUp waits on that.
	 */
	private ArrayList<TOfflineMapManager.MapAdminSet> catalog;
	/**
	 * Each download callback as its kind and error code, e.g. "over 0"; tests count or search
	 * these strings.
	 */
	private final List<String> events = new ArrayList<>();
	private TOfflineMapManager manager;
	/**
	 * Ends in a slash, since file paths are built by appending names to it.
	 */
	private String folder;

	@Before
	public void setUp() throws Exception {
		Application app = Services.start();
		// the device: Wi-Fi connected and free space on external storage
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The device reports a connected Wi-Fi network.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// External storage reports 100000 blocks, 50000 free and 50000 available, room for the
		// packages.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		folder = app.getFilesDir() + "/offline/";
		manager = new TOfflineMapManager(app, (list, error) -> catalog = list);
		// Set before any download, so packages and .tmp files land in folder.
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

	/**
	 * A HEAD request's Content-Length is the package's full size on the server;
	 * getContentLengthLong gives -1 when the header is missing.
	 */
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

	/**
	 * The first map of the given type in the first city of that name across all provinces; null
	 * when none matches.
	 */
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
		// containsAll lets the catalog list more provinces than these.
		assertTrue(names.containsAll(List.of("北京市", "天津市", "河北省")));
		assertNotNull(catalogMap("石家庄市", 1));
		assertNotNull(catalogMap("北京市", 1));
		assertNotNull(catalogMap("北京市", 2));
	}

	@Test
	public void downloadsRunToTheEndAndTheMapsAreListedThenDeleted() throws Exception {
		// a vector package (.data) and a tile package (.map), downloading side by side
		assertTrue(manager.startDownload("北京市", 2));
		// Both are started before any wait, so the two downloads run side by side.
		assertTrue(manager.startDownload("天津市", 2));
		// Waits for two successful ends, one per city.
		Services.waitUntil(() -> events.stream().filter("over 0"::equals).count() == 2);
		File data = new File(folder + "beijing.data");
		assertEquals(serverSize(catalogMap("北京市", 2)), data.length());
		assertEquals(serverSize(catalogMap("天津市", 2)), new File(folder + "tianjin_vec_w.map").length());
		assertEquals(2, manager.searchLocalMaps().size());
		assertEquals(TOfflineMapManager.OFFLINEMAP_DOWNLOAD_FINISHED, manager.getDownloadInfo("北京市", 2).getState());

		manager.deleteMap("北京市", 2);
		assertFalse(data.exists());
		// The name filter finds nothing for the deleted city while the other city's map stays, so
		// the total goes from 2 to 1.
		assertEquals(0, manager.searchLocalMaps("北京").size());
		assertEquals(1, manager.searchLocalMaps().size());
	}

	@Test
	public void pausedDownloadResumesFromTheBytesOnDisk() throws Exception {
		TOfflineMapInfo map = catalogMap("北京市", 1);
		long whole = serverSize(map);
		// A package over 200000 bytes leaves time to pause between the first bytes and the end.
		assertTrue(whole > 200000);
		assertTrue(manager.startDownload("北京市", 1));
		File tmp = new File(folder);
		// Waits for the first bytes of the .tmp so the pause lands mid-download.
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

		// Starting the same map again resumes the paused one.
		assertTrue(manager.startDownload("北京市", 1));
		Services.waitUntil(() -> events.contains("over 0"));
		byte[] expected = serverBytes(map);
		// The finished file keeps the changed first byte only if the resume appended from the .tmp
		// length; a restart from byte 0 would overwrite it with the server's byte.
		expected[0] = 0x5A;
		assertArrayEquals(expected, Files.readAllBytes(new File(folder + "beijing_img_w.map").toPath()));
		assertEquals(0, manager.getPausedMaps().size());
	}

	@Test
	public void anUnknownCityIsRefused() {
		assertFalse(manager.startDownload("nowhere", 1));
		assertFalse(manager.startDownload("天津市", 1)); // the city has no image map
	}

	/**
	 * Length of the first .tmp in dir; 0 when the folder does not exist yet, so listFiles gives
	 * null, or holds no .tmp.
	 */
	private static long partLength(File dir) {
		File[] parts = dir.listFiles((d, n) -> n.endsWith(".tmp"));
		return parts == null || parts.length == 0 ? 0 : parts[0].length();
	}

	@Test
	public void theMapDrawsTheTilesOfADownloadedPackage() throws Exception {
		assertTrue(manager.startDownload("北京市", 1));
		Services.waitUntil(() -> events.contains("over 0"));
		MapView map = MapViewTest.newMap(folder + "cache");
		// The downloaded packages found in folder are handed to the map to draw from.
		map.setOfflineMaps(manager.searchLocalMaps());
		map.setMapType(MapView.TMapType.MAP_TYPE_IMG);
		// Place names off, so the centre pixel shows the tile alone.
		map.setPlaceName(false);
		map.getController().setCenter(new GeoPoint(39900000, 116400000));
		map.getController().setZoom(12);
		// The expected colour is StubServer.OFFLINE_RGB made opaque; darker takes 0x0C off each of
		// red, green and blue, and either shade passes.
		int offline = 0xFF000000 | StubServer.OFFLINE_RGB, darker = offline - 0x0C0C0C;
		// Tiles arrive asynchronously, so the map is redrawn until the centre pixel is near one of
		// the two shades.
		Services.waitUntil(() -> {
			int got = MapViewTest.draw(map).getPixel(map.getWidth() / 2, map.getHeight() / 2);
			return MapViewTest.near(got, offline) || MapViewTest.near(got, darker);
		});
	}

	/** Part 001's offline manager, telling the names of finished downloads into done. */
	private static OfflineMapManager partOneManager(File dir, File info, List<String> done) {
		// Only onTaskFinished records anything: the task's name, whatever its error.
		OfflineMapManager m = new OfflineMapManager();
		m.setEventListener(new OfflineMapManager.TaskListener() {
			public void onTaskAdded(String name, int type, MapError error) {}
			public void onTaskResumed(String name, int type, MapError error) {}
			public void onTaskPaused(String name, int type, MapError error) {}
			public void onTaskFinished(String name, int type, MapError error) { done.add(name); }
			public void onTaskUpdated(String name, int type, MapError error) {}
		});
		// Both folders exist before the manager gets their paths, each with a trailing slash.
		dir.mkdirs();
		info.mkdirs();
		m.setStoragePath(dir + "/");
		m.setInfoDir(info + "/");
		m.getTaskCount();
		return m;
	}

	/** The threads that send part 001's download ticks. */
	private static long refreshThreads() {
		// Counts threads whose stack has a frame of a class ending in
		// DownloadManager$RefreshThread; tests compare with a count taken earlier, since threads
		// from other tests may still be alive.
		return Thread.getAllStackTraces().values().stream().filter(s -> Arrays.stream(s)
				.anyMatch(f -> f.getClassName().endsWith("DownloadManager$RefreshThread"))).count();
	}

	@Test
	public void partOneDownloadsWholeFilesFromServersWithoutLengthOrRange() throws Exception {
		byte[] body = new byte[5000];
		// Seed 1 gives the same 5000 bytes on every run.
		new Random(1).nextBytes(body);
		// a package server that sends no length under /nolength/ and ignores Range everywhere
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", ex -> {
			// HttpServer reads a length of 0 as a chunked reply with no Content-Length; other
			// paths declare 5000. Every request gets status 200 and the full body, with or without
			// Range.
			ex.sendResponseHeaders(200, ex.getRequestURI().getPath().startsWith("/nolength/") ? 0 : body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Taken before this manager starts ticking.
		long ticking = refreshThreads();
		List<String> done = new ArrayList<>();
		File dir = new File(folder, "part1"), info = new File(folder, "part1info");
		OfflineMapManager m = partOneManager(dir, info, done);

		CatalogVersion v = new CatalogVersion();
		v.type = 2;
		v.size = body.length;
		v.version = "20240101";
		// The reply gives no length, so size 5000 here is the only length the manager has; the
		// file is named a.data after the URL's last segment.
		v.url = base + "/nolength/a.data";
		assertTrue(m.startDownload("甲市", v));
		// getActiveTaskCount is static and counts across managers.
		assertEquals(1, OfflineMapManager.getActiveTaskCount());
		Services.waitUntil(() -> done.contains("甲市"));
		assertArrayEquals(body, Files.readAllBytes(new File(dir, "a.data").toPath()));

		// a download paused at 1000 bytes, as an earlier run left it; the info folder is another
		Files.write(new File(dir, "b.tmp").toPath(), Arrays.copyOf(body, 1000));
		// The .dinf text in info describes b.tmp: 5000 in total, 1000 done, and the URL the resume
		// will request.
		Files.write(new File(info, "b.dinf").toPath(), String.join("\n", "TIANDITU_MAPDOWNLOAD_INFO", "totalsize=5000",
				"progress=1000", "type=矢量", "url=" + base + "/norange/b.data", "cityname=乙市", "dataversion=20240101")
				.getBytes(StandardCharsets.UTF_8));
		// getTaskCount picks up the paused task from the info folder; the finished a.data is not
		// counted.
		assertEquals(1, m.getTaskCount());
		DownloadTask task = m.getTask("乙市", 2);
		assertEquals(1000, task.progress);
		// The server answers the resume with all 5000 bytes and status 200; the file equals body
		// only if they replace the 1000 bytes on disk, since following them would give 6000.
		assertTrue(m.resumeTask(task));
		Services.waitUntil(() -> done.contains("乙市"));
		assertArrayEquals(body, Files.readAllBytes(new File(dir, "b.data").toPath()));

		// stopping ends the tick thread
		m.stop();
		// Waits for the thread count to fall back to the level before this manager started.
		Services.waitUntil(() -> refreshThreads() == ticking);
		server.stop(0);
	}

	/**
	 * Writes a 1024-byte vector package header: the fixed ASCII text at offset 0, the version in
	 * ASCII at 24, the city in GB2312 at 40, and zeros elsewhere. This is enough for the manager
	 * to count it as stored.
	 */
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
		// Services are set up, with their files under folder, before the catalog is loaded.
		ServiceUrls.initServices(app, folder + "services/");
		List<String> done = new ArrayList<>();
		File dir = new File(folder, "part1");
		// Storage and info share one folder here.
		OfflineMapManager m = partOneManager(dir, dir, done);
		List<ArrayList<CatalogItem>> loaded = new ArrayList<>();
		m.loadCatalog(folder + "part1catalog/", app);
		m.loadCatalog((provinces, error) -> loaded.add(provinces));
		// The second loadCatalog call's callback fills loaded; catalog versions are read only
		// after it.
		Services.waitUntil(() -> !loaded.isEmpty());

		// two maps older than the catalog's and one of a city the catalog does not list
		vectorMap(new File(dir, "a.data"), "北京市", "20230101");
		vectorMap(new File(dir, "b.data"), "天津市", "20230101");
		vectorMap(new File(dir, "c.data"), "某市", "20230101");
		// The three written headers count as stored maps without any download.
		assertEquals(3, m.getStoredCount());
		// The older stored map has status 3; after the update it has status 2.
		assertEquals(3, m.getItemStatus("北京市", m.getCatalogVersion("北京市", 2)));
		// redownload refuses a city the catalog lacks and leaves its file on disk.
		assertFalse(m.redownload(m.getStoredItem("某市", 2)));
		assertTrue(new File(dir, "c.data").exists());

		// updateAll deletes the two outdated files and downloads the catalog's versions; the
		// unlisted city's file stays.
		m.updateAll();
		assertFalse(new File(dir, "a.data").exists());
		assertFalse(new File(dir, "b.data").exists());
		assertTrue(new File(dir, "c.data").exists());
		// a city with no stored map downloads afresh
		assertTrue(m.redownload("石家庄市", m.getCatalogVersion("石家庄市", 1)));
		// Three finishes: the two updates and the fresh download.
		Services.waitUntil(() -> done.size() == 3);
		// 1 kept, 2 updated and 1 new make 4 stored maps.
		assertEquals(4, m.getStoredCount());
		assertEquals(2, m.getItemStatus("北京市", m.getCatalogVersion("北京市", 2)));
		m.stop();
	}

	@Test
	public void partOneFileHelpersReportWhatTheyWrote() throws Exception {
		String text = folder + "text/name.txt";
		assertTrue(FileUtils.writeText(text, "北京市"));
		assertEquals("北京市", FileUtils.readText(text));

		Application app = RuntimeEnvironment.getApplication();
		ServiceUrls.initServices(app, folder + "services/");
		List<MapError> results = new ArrayList<>();
		// The callback records only the error, in call order.
		UrlFileDownloader loader = new UrlFileDownloader((error, file) -> results.add(error));
		loader.download(ServiceUrls.getOfflineMapUrl(), folder + "catalog.xml");
		// a file stands where the target's folder should be
		loader.download(ServiceUrls.getOfflineMapUrl(), text + "/catalog.xml");
		// Both results are present without any wait, in the order the downloads were called: OK,
		// then FAILED for the path under a file.
		assertEquals(List.of(MapError.TERROR_OFFLINE_OK, MapError.TERROR_OFFLINE_FAILED), results);
		assertTrue(new File(folder + "catalog.xml").length() > 0);
	}

	/** Part 002's offline manager as an app uses it, on the test's folder, its events in log. */
	private OfflineMapMan offlineMapMan(List<String> log) {
		// Packages and .dinf files both go in folder, where TOfflineMapManager also stores
		// packages, so each manager sees the other's maps.
		OfflineMapMan man = new OfflineMapMan();
		man.setMapPath(folder);
		man.setDinfPath(folder);
		man.setDownLoadListener(new OfflineMapMan.OfflineDownLoadListener() {
			public void onDownLoadStart(String city, int type, int code) { log.add("start " + code); }
			public void onDownLoadStop(String city, int type, int code) { log.add("stop " + code); }
			public void onDownLoadData(String city, int type, int code) { log.add("data " + code); }
			public void onDownLoadOver(String city, int type, int code) { log.add("over " + code); }
			public void onDownLoadDelete(String city, int type, int code) { log.add("delete " + code); }
		});
		return man;
	}

	/** What a file server sends of a file to a download (a request with a Range header). */
	private interface Body {
		/**
		 * Called only for requests carrying Range, with the body stream and the request path.
		 */
		void send(OutputStream out, String path) throws IOException, InterruptedException;
	}

	/**
	 * A file server of its own on 127.0.0.1 (any free port, daemon threads): every request gets
	 * 200 and a length of length bytes (0: no length) whatever its Range; the length probe gets
	 * the headers only.
	 */
	private static HttpServer fileServer(int length, Body body) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Daemon threads keep a handler blocked on a latch from holding the JVM open.
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", ex -> {
			// HttpServer reads 0 as chunked with no length; any other value is the declared
			// Content-Length, even when body sends less.
			ex.sendResponseHeaders(200, length);
			// the stream's close ends the connection when less than length bytes were sent
			try (OutputStream out = ex.getResponseBody()) {
				// Requests without Range, such as a length probe, get the headers and an empty
				// body.
				if (ex.getRequestHeaders().containsKey("Range"))
					body.send(out, ex.getRequestURI().getPath());
			} catch (InterruptedException e) {
				// The handler may throw only IOException, so an interrupted wait is wrapped.
				throw new IOException(e);
			}
		});
		server.start();
		return server;
	}

	/**
	 * A type-1 catalog item at the given path on server; size is what the item declares, which may
	 * differ from what the server sends.
	 */
	private static MapItem mapAt(HttpServer server, String name, int size) {
		MapItem item = new MapItem();
		item.mMapType = 1;
		item.mFileSize = size;
		item.mMapVersion = "20130601";
		item.mMapUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
		return item;
	}

	@Test
	public void aDroppedDownloadResumesFromAServerThatIgnoresRange() throws Exception {
		byte[] whole = new byte[100000];
		// (i * 31) % 251 gives a varied pattern, e.g. byte 10 is 310 - 251 = 59.
		for (int i = 0; i < whole.length; i++)
			whole[i] = (byte) (i * 31 % 251);
		// the server sends the whole file (200) to every Range request; the first loses its
		// connection half way through
		AtomicInteger ranged = new AtomicInteger();
		CountDownLatch drop = new CountDownLatch(1);
		HttpServer server = fileServer(whole.length, (out, path) -> {
			// Only the first Range request counts as first; every later one gets all 100000 bytes.
			boolean first = ranged.getAndIncrement() == 0;
			out.write(whole, 0, first ? whole.length / 2 : whole.length);
			out.flush();
			// The first reply holds its connection open after 50000 of its declared 100000 bytes
			// until drop is counted down.
			if (first)
				drop.await();
		});
		try {
			List<String> log = new ArrayList<>();
			OfflineMapMan man = offlineMapMan(log);
			MapItem item = mapAt(server, "resume_img_w.map", whole.length);
			assertTrue(man.downLoadMap("测试市", item));
			File part = new File(folder + "resume_img_w.tmp");
			// The .tmp stops at exactly half while the first reply is held.
			Services.waitUntil(() -> part.length() == whole.length / 2);
			// adding the map again while it downloads leaves it downloading (28.26)
			assertTrue(man.downLoadMap("测试市", item));
			// Type 1 matches the item mapAt built.
			MapDownloadItem loading = man.searchDownLoadingList("测试市", 1);
			assertEquals(MapDownloadItem.DownLoadStatus.STATUS_LOADING, loading.getStatus());

			// Releasing the handler closes the stream short of the declared length, so the
			// download ends early and pauses with stop 0.
			drop.countDown();
			Services.waitUntil(() -> log.contains("stop 0"));
			assertEquals(MapDownloadItem.DownLoadStatus.STATUS_PAUSE, loading.getStatus());
			// resumed, the 200 reply's whole file replaces the half on disk (26.39)
			assertTrue(man.restoreDownLoadMap(loading));
			// The resume gets 200 and all 100000 bytes; a file equal to whole shows the 50000 on
			// disk were replaced, not extended to 150000.
			Services.waitUntil(() -> log.contains("over 0"));
			assertArrayEquals(whole, Files.readAllBytes(new File(folder + "resume_img_w.map").toPath()));
		} finally {
			// Counted down again here so a failed assertion does not leave a handler blocked.
			drop.countDown();
			server.stop(0);
		}
	}

	@Test
	public void aFileOfUnknownLengthIsDownloadedBeforeItCountsAsDone() throws Exception {
		byte[] whole = new byte[30000];
		// (byte) i wraps every 256, e.g. 256 becomes 0.
		for (int i = 0; i < whole.length; i++)
			whole[i] = (byte) i;
		HttpServer server = fileServer(0, (out, path) -> out.write(whole)); // 0: sent without a length
		try {
			List<String> log = new ArrayList<>();
			OfflineMapMan man = offlineMapMan(log);
			// The item declares 30000 bytes while the reply gives no length.
			assertTrue(man.downLoadMap("测试市", mapAt(server, "unknown_img_w.map", whole.length)));
			// over 0 must come only after all 30000 bytes are on disk, or the comparison below
			// fails.
			Services.waitUntil(() -> log.contains("over 0"));
			assertArrayEquals(whole, Files.readAllBytes(new File(folder + "unknown_img_w.map").toPath()));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void aFullDiskWhileTwoDownloadsRunPausesBoth() throws Exception {
		// free space for a start, but under the 1 MB that makes a failed download a full disk
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 20, 20);
		CountDownLatch end = new CountDownLatch(1);
		// half the file, then the connection ends: at once for the second map, at the test's end
		// for the first
		HttpServer server = fileServer(100000, (out, path) -> {
			out.write(new byte[50000]);
			out.flush();
			// Paths under /a block until end; others return at once, closing the stream after
			// 50000 of 100000 bytes.
			if (path.startsWith("/a"))
				end.await();
		});
		try {
			List<String> log = new ArrayList<>();
			OfflineMapMan man = offlineMapMan(log);
			// Declared size 0, so the manager learns the length only from the reply.
			assertTrue(man.downLoadMap("甲市", mapAt(server, "a_img_w.map", 0)));
			assertTrue(man.downLoadMap("乙市", mapAt(server, "b_img_w.map", 0)));
			// The early end of the second map with little free space is reported as a data event
			// with code -10, the one awaited here.
			Services.waitUntil(() -> log.contains("data -10"));
			// Both downloads then stop with code 0, including the first, whose connection is still
			// open, and both stay paused.
			assertEquals(2, log.stream().filter("stop 0"::equals).count());
			for (MapDownloadItem item : man.getDownLoadingList())
				assertEquals(MapDownloadItem.DownLoadStatus.STATUS_PAUSE, item.getStatus());
		} finally {
			end.countDown();
			server.stop(0);
		}
	}

	/**
	 * Counts live threads whose stack text contains ProgressUpdateThread.run.
	 */
	private static long progressThreads() {
		return Thread.getAllStackTraces().entrySet().stream().filter(e -> e.getKey().isAlive()
				&& List.of(e.getValue()).toString().contains("ProgressUpdateThread.run")).count();
	}

	@Test
	public void pausingAllDownloadsEndsTheProgressTickUntilTheNextDownload() throws Exception {
		long before = progressThreads();
		// setUp's manager already has at least one such thread running.
		assertTrue(before > 0);
		// With no arguments every download is paused; with nothing left to download one tick
		// thread ends.
		manager.pauseDownload();
		Services.waitUntil(() -> progressThreads() == before - 1);
		assertTrue(manager.startDownload("北京市", 2));
		Services.waitUntil(() -> events.contains("over 0"));
		// A new download starts a tick thread again, back to the starting count.
		assertEquals(before, progressThreads());
	}

	@Test
	public void updatingAMapKeepsItUntilTheCatalogHasItsReplacement() throws Exception {
		assertTrue(manager.startDownload("北京市", 2));
		Services.waitUntil(() -> events.contains("over 0"));
		File data = new File(folder + "beijing.data");
		assertTrue(data.exists());
		List<String> log = new ArrayList<>();
		OfflineMapMan man = offlineMapMan(log);
		// Fills the downloaded list from folder, where the .data from the download above is the
		// only package.
		man.searchDownLoadedList();
		MapInfo stored = man.getDownLoadedList().get(0);
		// before its catalog has loaded the manager has nothing to replace the map with (26.41)
		assertFalse(man.updateMap(stored));
		assertTrue(data.exists());
		assertEquals(1, man.getDownLoadedList().size());

		// updating a city's map that was never downloaded downloads it (26.46)
		man.setCachePath(folder, RuntimeEnvironment.getApplication());
		// setCachePath gives the catalog a folder, and the searchCityList callback fills loaded
		// once the city list is in.
		List<Object> loaded = new ArrayList<>();
		man.searchCityList((list, error) -> loaded.add(list));
		Services.waitUntil(() -> !loaded.isEmpty());
		// The key for type 1 picks the city's image map, which was never downloaded.
		assertTrue(man.updateMap("北京市", man.searchCityMapItemKey("北京市", 1)));
		Services.waitUntil(() -> log.contains("over 0"));
		assertEquals(serverSize(catalogMap("北京市", 1)), new File(folder + "beijing_img_w.map").length());
		// The stored vector package stays; updating the image map only added a file.
		assertTrue(data.exists());
	}

	@Test
	public void theServicesListAndTextFilesKeepTheirData() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// text written with writeToFile reads back the same (28.58)
		UtilsFile.writeToFile(folder + "note.txt", "北京市和天津市");
		assertEquals("北京市和天津市", UtilsFile.readFile(folder + "note.txt"));

		// a bad or empty services list in the map folder is deleted on its own (26.12); the
		// app's first call of a new process is made again with the list of services unset
		Field urls = LoadServicesURL.class.getDeclaredField("mURLs");
		// The static mURLs is saved, cleared before each call so initLoadServices reads the file,
		// and restored in finally so later tests keep their services list.
		urls.setAccessible(true);
		Object services = urls.get(null);
		try {
			// A cut-off JSON object and an empty file are the two bad lists.
			for (String json : List.of("{\"vecMapService\":", "")) {
				UtilsFile.writeToFile(folder + LoadServicesURL.JSON_FILE_NAME, json);
				urls.set(null, null);
				// initLoadServices returns false, deletes just that file and leaves note.txt
				// beside it.
				assertFalse(LoadServicesURL.initLoadServices(app, folder, "testkey"));
				assertFalse(new File(folder + LoadServicesURL.JSON_FILE_NAME).exists());
				assertTrue(new File(folder + "note.txt").exists());
			}
		} finally {
			urls.set(null, services);
		}
	}
}
