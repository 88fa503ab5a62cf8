/*
 * Drives place, bus line, bus station and transit searches through a real MapView laid out under
 * Robolectric, plus the HTTP helper they use. Every search is asynchronous. Listeners write their
 * answers into fields, and the tests wait with Services.waitUntil or await before checking. Some
 * tests idle the main looper to flush callbacks posted there. One test points the services file at
 * a local HttpServer, so it can check slow, broken and missing replies, and restores the file
 * afterwards. Another test echoes NetworkUtil's requests back to check the address and headers
 * they use.
 */
package com.fenvalio.android.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.fenvalio.Services;

import com.fenvalio.maps.Utils.NetworkUtil;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Place search (J14), bus lines (J15), bus stations (J16) and transit (J17) against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	/**
	 * Fields that the PoiSearch listener sets, with answered as the flag that await polls.
	 */
	private Activity activity;
	private MapView map;
	private PoiSearch poi;
	private ArrayList<PoiInfo> pois;
	private ArrayList<PoiSearch.ProvinceInfo> provinces;
	private int type;
	private boolean answered;

	@Before
	public void setUp() throws Exception {
		Services.start();
		// Builds an activity that has reached its resumed state, so that the map can be its
		// content view.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		map = new MapView(activity, "testkey");
		activity.setContentView(map);
		// The map gets a 480 x 640 viewport. Searches with null bounds use the visible area, which
		// depends on this size, the zoom and the centre.
		map.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
		map.layout(0, 0, 480, 640);
		map.getController().setZoom(12);
		map.getController().setCenter(new GeoPoint(39920000, 116400000));
		// Runs the work posted to the main looper by the zoom and centre changes, before any
		// search reads the view.
		shadowOf(Looper.getMainLooper()).idle();
		poi = new PoiSearch(activity, (p, pr, kw, t) -> { pois = p; provinces = pr; type = t; answered = true; }, map);
		// With 300 hits per page, every result in these tests fits on one page. The nearby test
		// lowers it to 2.
		poi.setCount(300); // the page size is shared by all instances
	}

	/** Runs one search and waits for its answer. */
	private void await(Runnable search) throws InterruptedException {
		// Reset first, or a true left over from an earlier answer would end the wait at once.
		answered = false;
		search.run();
		Services.waitUntil(() -> answered);
	}

	private static List<String> names(List<PoiInfo> l) {
		List<String> n = new ArrayList<>();
		for (PoiInfo p : l) n.add(p.mStrName);
		return n;
	}

	@Test
	public void placeSearchInBoundsInViewAndStatistics() throws Exception {
		GeoPoint sw = new GeoPoint(39950000, 116300000), ne = new GeoPoint(40000000, 116400000);
		// A bounding box from its south-west and north-east corners. Two parks fall inside it.
		await(() -> poi.search("公园", sw, ne));
		assertEquals(TErrorCode.POISEARCH_POI, type);
		assertEquals(List.of("青松公园", "北湖公园"), names(pois));
		assertEquals(116335000, pois.get(0).mPoint.getLongitudeE6());
		assertEquals(39982000, pois.get(0).mPoint.getLatitudeE6());
		assertEquals("海淀区青松路3号", pois.get(0).mStrAdd);

		// in the current view: the places the map shows
		map.getController().setCenter(new GeoPoint(39900000, 116520000));
		// With null corners the search covers the map's current view, which is moved east here.
		await(() -> poi.search("公园", null, null));
		assertEquals(List.of("海棠公园"), names(pois));

		// none in view: where the hits are, by province and district
		map.getController().setCenter(new GeoPoint(31230000, 121470000));
		await(() -> poi.search("公园", null, null));
		assertEquals(TErrorCode.POISEARCH_STATISTICS, type);
		// Four hits in all. Entry 0 of the city list is a heading, and each later entry carries
		// its count as text and its districts with their codes.
		assertEquals(4, poi.getAllCount());
		ArrayList<PoiSearch.ProvinceInfo> cities = poi.getCityList();
		assertEquals("城市列表", cities.get(0).mStrName);
		assertEquals("北京市", cities.get(1).mStrName);
		assertEquals("3", cities.get(1).mStrNum);
		assertEquals(3, cities.get(1).getCitys().size());
		assertEquals("天津市", cities.get(2).mStrName);
		assertEquals("156120101", cities.get(2).getCitys().get(0).mStrCode);

		// a keyword that names a region and no place: the region
		await(() -> poi.search("天津", null, null));
		assertEquals(TErrorCode.POISEARCH_AREA, type);
		assertEquals("天津市", pois.get(0).mStrName);
		assertEquals(117200000, pois.get(0).mPoint.getLongitudeE6());
	}

	@Test
	public void placeSearchByAdminCodeAndStationByUuid() throws Exception {
		// Searched by region code and keyword. The answer holds 7 entries but the total is 6,
		// because the region's own entry is put in front of the six places.
		await(() -> poi.search("156110108", "海淀"));
		assertEquals(TErrorCode.POISEARCH_POI, type);
		// the region the keyword names comes first, then the places in 海淀区
		assertEquals("156110108", pois.get(0).mStrCode);
		assertEquals(6, poi.getAllCount());
		assertEquals(7, pois.size());
		PoiInfo station = pois.get(pois.size() - 1);
		assertEquals("丁香路站", station.mStrName);
		// Station entries carry their uuid and the lines that stop there.
		assertEquals(102, station.mPoiType);
		assertEquals("2009", station.mStationUuid);
		assertEquals("地铁1号线", station.mBusLine.get(0).getName());
		assertEquals("1003", station.mBusLine.get(0).getId());

		// A bare numeric string is looked up as a station uuid.
		await(() -> poi.search("2006"));
		PoiInfo one = pois.get(0);
		assertEquals("玉兰大道白桦大街站", one.mStrName);
		assertEquals(39950000, one.mPoint.getLatitudeE6());
		assertEquals(List.of("1002", "1003"), List.of(one.mBusLine.get(0).getId(), one.mBusLine.get(1).getId()));
	}

	@Test
	public void nearbySearchPagesThroughTheHitsByDistance() throws Exception {
		GeoPoint centre = new GeoPoint(39915000, 116410000); // at 银杏路玉兰大道站
		// Two hits per page. Hits come nearest first, so the station at the centre itself has
		// distance 0.
		poi.setCount(2);
		await(() -> poi.search("站", centre, 4000));
		assertEquals(List.of("银杏路玉兰大道站", "银杏路加油站"), names(pois));
		assertEquals(0, pois.get(0).mDistance);
		// About 2665 m, allowing 5 m either way.
		assertEquals(2665, pois.get(1).mDistance, 5);
		assertEquals(5, poi.getAllCount());

		// The second request keeps the page size of 2 and returns two hits. The total stays at 5.
		poi.setStartNum(2);
		await(() -> poi.search("站", centre, 4000));
		assertEquals(5, poi.getAllCount());
		assertEquals(2, pois.size());
		assertEquals("银杏路丁香路站", pois.get(0).mStrName);
	}

	@Test
	public void placeSearchRefusedByTheServerGivesNoLists() throws Exception {
		// a centre off the earth: the server answers 400, which reaches the listener as null lists
		await(() -> poi.search("站", new GeoPoint(0, 200000000), 1000));
		assertNull(pois);
		assertNull(provinces);
		// A refused request reports type 0 as well as null lists.
		assertEquals(0, type);
	}

	private ArrayList<TBusLineInfo> lines;
	/**
	 * Starts at 1 so that a 0 proves the listener ran.
	 */
	private int lineError = 1;

	@Test
	public void busLineByNameThenById() throws Exception {
		// Searches by line name first, then by the id that the first answer gave.
		TBusLineSearch search = new TBusLineSearch((l, e) -> { lines = l; lineError = e; }, map);
		search.search("地铁");
		Services.waitUntil(() -> lines != null);
		assertEquals(0, lineError);
		assertEquals(1, lines.size());
		assertEquals("地铁1号线", lines.get(0).getName());

		String id = lines.get(0).getId();
		// Cleared so that the wait below ends only on the second answer.
		lines = null;
		// The id is sent as an int. This only works because the stub's ids are numeric.
		search.search(Integer.parseInt(id));
		Services.waitUntil(() -> lines != null);
		TBusLineInfo line = lines.get(0);
		assertEquals(id, line.getId());
		assertEquals(TBusLineInfo.LINE_TYPE_SUBWAY, line.getType());
		assertEquals("示例地铁公司", line.getCompany());
		assertEquals("05:00", line.getFirstTime());
		assertEquals("23:30", line.getFinalTime());
		assertEquals(4, line.getStations().size());
		assertEquals("丁香路站", line.getStations().get(1).getName());
		assertEquals(116370000, line.getStations().get(1).getPoint().getLongitudeE6());
		assertEquals(4, line.getShapePoints().size());
		assertEquals(39950000, line.getShapePoints().get(3).getLatitudeE6());
	}

	private TBusStationInfo station;
	private int stationError = 1;

	@Test
	public void busStationByUuid() throws Exception {
		new TBusStationSearch((s, e) -> { station = s; stationError = e; }).search("2003");
		// The wait is on the code, not the station, because a failed search could leave the
		// station null.
		Services.waitUntil(() -> stationError != 1);
		assertEquals(0, stationError);
		assertEquals("银杏路玉兰大道站", station.getName());
		assertEquals(116410000, station.getPoint().getLongitudeE6());
		assertEquals(2, station.getBusLines().size());
		assertEquals("2路", station.getBusLines().get(1).getName());
	}

	private TTransitResult transit;
	private int transitCode = 1;

	/**
	 * Resets the code to 1 and waits for any other value. transit is not cleared, which is fine
	 * because each test gets a new instance.
	 */
	private void route(GeoPoint from, GeoPoint to, int type) throws InterruptedException {
		transitCode = 1;
		new TBusRoute((r, c) -> { transit = r; transitCode = c; }).startRoute(from, to, type);
		Services.waitUntil(() -> transitCode != 1);
	}

	@Test
	public void transitPlanAndSavedResult() throws Exception {
		// from 丁香酒店 to 东湖宾馆: walk to 丁香路站, the subway to 海棠路站, walk on
		route(new GeoPoint(39957000, 116374000), new GeoPoint(39962000, 116452000), TBusRoute.BUS_TYPE_FASTEST);
		assertEquals(0, transitCode);
		assertTrue(transit.hasSubWay());
		TTransitLine best = transit.getTransitLines().get(0);
		assertEquals("地铁1号线", best.getName());
		assertEquals(3, best.getSegmentInfo().size());
		TTransitSegmentInfo ride = best.getSegmentInfo().get(1);
		assertEquals(TBusRoute.BUS_SEGMENT_TYPE_SUBWAY, ride.getType());
		assertEquals("丁香路站", ride.getStart().getName());
		assertEquals("海棠路站", ride.getEnd().getName());
		assertEquals(2, best.getStationCount());
		// The line's total time must equal the sum of the first line's time in each segment.
		int minutes = 0;
		for (TTransitSegmentInfo seg : best.getSegmentInfo()) minutes += seg.getSegmentLine().get(0).getCostTime();
		assertEquals(minutes, best.getCostTime());

		// The string form read back must give the same lines, times and station names.
		TTransitResult back = TTransitResult.toObject(transit.toString());
		assertEquals(transit.getTransitLines().size(), back.getTransitLines().size());
		assertEquals(best.getName(), back.getTransitLines().get(0).getName());
		assertEquals(best.getCostTime(), back.getTransitLines().get(0).getCostTime());
		assertEquals("海棠路站", back.getTransitLines().get(0).getSegmentInfo().get(1).getEnd().getName());
	}

	@Test
	public void transitFromWhereNoStationIsNear() throws Exception {
		route(new GeoPoint(31230000, 121470000), new GeoPoint(39931000, 116465000), TBusRoute.BUS_TYPE_FASTEST);
		assertNull(transit);
		assertEquals(TErrorCode.BUS_RESULT_NOTFIND_START, transitCode);
	}

	/**
	 * A search service of the app's own: 慢 answers after a second, 快 at once (each request on a
	 * thread of its own), 坏 with an error page, and a detail lookup with a point that has no line
	 * data.
	 */
	private static com.sun.net.httpserver.HttpServer searchService(List<String> slowAnswered) throws java.io.IOException {
		com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String body = java.net.URLDecoder.decode(new String(ex.getRequestBody().readAllBytes(), java.nio.charset.StandardCharsets.ISO_8859_1), "UTF-8");
			String reply;
			String name = body.contains("慢") ? "慢" : "快";
			// The uuid branch is checked first, so a uuid request never gets the error page or the
			// delay.
			if (body.contains("uuid")) {
				reply = "{\"lonlat\":\"116.4,39.9\",\"name\":\"无线路的点\",\"uuid\":\"9001\"}";
			} else if (body.contains("坏")) {
				reply = "<html><body>502 Bad Gateway</body></html>";
			} else {
				if (name.equals("慢")) {
					try { Thread.sleep(1000); } catch (InterruptedException e) { }
				}
				reply = "{\"count\":\"1\",\"resultType\":\"3\",\"area\":{\"name\":\"" + name + "\",\"level\":\"12\",\"lonlat\":\"116.4,39.9\"}}";
			}
			byte[] b = reply.getBytes(java.nio.charset.StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
			// Recorded only after the reply is written and closed, so the test knows when the slow
			// answer has been sent.
			if (name.equals("慢")) slowAnswered.add(name);
		});
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	@Test
	public void searchesThatFailOverlapOrFindAPointWithoutLines() throws Exception {
		GeoPoint sw = new GeoPoint(39950000, 116300000), ne = new GeoPoint(40000000, 116400000);
		// First confirms the stub search works before the services file is changed.
		await(() -> poi.search("公园", sw, ne));
		assertEquals(TErrorCode.POISEARCH_POI, type);

		// the services file names the app's own search service; a new map reads it
		List<String> slowAnswered = new java.util.concurrent.CopyOnWriteArrayList<>();
		com.sun.net.httpserver.HttpServer server = searchService(slowAnswered);
		// The original text is kept so the finally block can write it back even if an assertion
		// fails.
		java.io.File services = new java.io.File(com.fenvalio.maps.util.StorageUtils.getDataPath(), "mobileServicesURL.json");
		String saved = new String(java.nio.file.Files.readAllBytes(services.toPath()), java.nio.charset.StandardCharsets.UTF_8);
		try {
			// Swaps the default query address for the local server's port.
			java.nio.file.Files.write(services.toPath(), saved.replace("http://www.fenvalio.com/query.shtml",
					"http://127.0.0.1:" + server.getAddress().getPort() + "/query.shtml").getBytes(java.nio.charset.StandardCharsets.UTF_8));
			// Only built so that the services file is read again. The instance itself is not used.
			new MapView(activity, "testkey");

			// a reserved-key point with no line data is still the answer
			await(() -> poi.search("9001"));
			assertEquals("无线路的点", pois.get(0).mStrName);
			assertEquals(39900000, pois.get(0).mPoint.getLatitudeE6());
			// A point with no line data still comes back, with an empty line list.
			assertEquals(0, pois.get(0).mBusLine.size());

			// an error page instead of JSON: no lists
			await(() -> poi.search("坏", sw, ne));
			assertNull(pois);
			assertNull(provinces);

			// a second search before the first has answered: only the second is reported
			List<String> heard = new java.util.concurrent.CopyOnWriteArrayList<>();
			// Records each answer as name and type, or null when no list arrives.
			PoiSearch two = new PoiSearch(activity, (p, pr, kw, t) -> heard.add(p == null ? null : p.get(0).mStrName + " " + t), map);
			// 慢 is sent first but answers a second later, after 快.
			two.search("慢", sw, ne);
			two.search("快", sw, ne);
			// Polls for up to 20 s until the slow reply has been sent.
			for (long end = System.currentTimeMillis() + 20000; slowAnswered.isEmpty() && System.currentTimeMillis() < end;) {
				Thread.sleep(10);
			}
			Thread.sleep(300); // both searches have their answers before the app looks
			Services.waitUntil(() -> !heard.isEmpty());
			Thread.sleep(300);
			// Flushes the callbacks that are waiting on the main looper. Only the quick search
			// should be reported, with the resultType 3 carried in its reply.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(List.of("快 3"), heard);

			// the service is gone: no lists, not the last search's answer
			server.stop(0);
			heard.clear();
			two.search("快", sw, ne);
			Services.waitUntil(() -> !heard.isEmpty());
			// singletonList is used because List.of cannot hold a null.
			assertEquals(java.util.Collections.singletonList(null), heard);
			await(() -> poi.search("快", sw, ne));
			assertNull(pois);
			assertEquals(0, type);
		} finally {
			server.stop(0);
			java.nio.file.Files.write(services.toPath(), saved.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		}
	}

	@Test
	public void aBusSearchStartedWhileAnotherRunsAnswersForItself() throws Exception {
		// a line search replaced by a newer one: only the newer one answers
		List<String> got = new ArrayList<>();
		// A second name search on the same object replaces the first one.
		TBusLineSearch lineSearch = new TBusLineSearch((l, e) -> got.add(e + ":" + (l.isEmpty() ? "" : l.get(0).getName())), map);
		lineSearch.search("地铁");
		lineSearch.search("2路");
		// two station searches on one object: each answers with its own station
		List<String> stations = new ArrayList<>();
		TBusStationSearch stationSearch = new TBusStationSearch((s, e) -> stations.add(e + ":" + (s == null ? null : s.getName())));
		stationSearch.search("2003");
		stationSearch.search("2006");
		// Waits until every request has been answered, so all callbacks are already queued before
		// the looper is idled.
		Thread.sleep(2000); // every request is answered before the main looper hands anything on
		Services.waitUntil(() -> !got.isEmpty() && stations.size() == 2);
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("0:2路"), got);
		// Compared as a set, because the two station answers may arrive in either order.
		assertEquals(Set.of("0:银杏路玉兰大道站", "0:玉兰大道白桦大街站"), new HashSet<>(stations));
	}

	@Test
	public void busRepliesWithoutSomeFieldsAndKeywordsWithMarksStillAnswer() throws Exception {
		// a line's uuid: the reply holds neither the station's lonlat nor its linedata
		new TBusStationSearch((s, e) -> { station = s; stationError = e; }).search("1001");
		Services.waitUntil(() -> stationError != 1);
		assertEquals(0, stationError);
		assertNull(station.getPoint());
		assertEquals(0, station.getBusLines().size());

		// a keyword with a hash mark is sent whole: the server finds no such line
		TBusLineSearch search = new TBusLineSearch((l, e) -> { lines = l; lineError = e; }, map);
		// The keyword goes out whole, '#' included. The server answers with code 0 and no lines.
		search.search("1路#夜");
		Services.waitUntil(() -> lines != null);
		assertEquals(0, lineError);
		assertEquals(0, lines.size());
	}

	@Test
	public void lineDetailWithOddElementsKeepsWhatItCanRead() throws Exception {
		TBusLineInfo line = new TBusLineInfo();
		// The point string holds six entries: a valid one, an empty one, a valid one, one that is
		// not a number, one with a single coordinate, and a valid one. Only the three valid ones
		// are kept, and the last of them is at latitude 40.2. In the station array the bare 7 is
		// dropped. The station whose lonlat is not a number is kept, with a null point.
		line.parseSingleLine("{\"linename\":\"9路\",\"linepoint\":\"116.3,39.9;;116.4,40.0;x,40.1;116.5;116.6,40.2\","
				+ "\"station\":[{\"lonlat\":\"116.3,39.9\",\"name\":\"甲站\",\"uuid\":\"1\"},7,"
				+ "{\"lonlat\":\"东,北\",\"name\":\"乙站\",\"uuid\":\"2\"}]}", "9");
		assertEquals("9路", line.getName());
		assertEquals(3, line.getShapePoints().size());
		assertEquals(40200000, line.getShapePoints().get(2).getLatitudeE6());
		assertEquals(2, line.getStations().size());
		assertEquals(116300000, line.getStations().get(0).getPoint().getLongitudeE6(), 1);
		assertEquals("乙站", line.getStations().get(1).getName());
		assertNull(line.getStations().get(1).getPoint());
	}

	@Test
	public void savedTransitResultsWithSeveralEntriesOrOddTextReadBack() throws Exception {
		route(new GeoPoint(39957000, 116374000), new GeoPoint(39962000, 116452000), TBusRoute.BUS_TYPE_FASTEST);
		assertEquals(0, transitCode);
		int n = transit.getTransitLines().size();

		// two entries in results: each one's lines once
		JSONObject two = new JSONObject(transit.toString());
		JSONArray results = two.getJSONArray("results");
		results.put(new JSONObject(results.getJSONObject(0).toString()));
		assertEquals(2 * n, TTransitResult.toObject(two.toString()).getTransitLines().size());

		// a doubled separator in a line's points and a station lonlat that is no number
		JSONObject odd = new JSONObject(transit.toString());
		JSONObject seg = odd.getJSONArray("results").getJSONObject(0).getJSONArray("lines").getJSONObject(0)
				.getJSONArray("segments").getJSONObject(1);
		JSONObject segLine = seg.getJSONArray("segmentLine").getJSONObject(0);
		String pts = segLine.getString("linePoint");
		// A doubled separator adds an empty point entry. The shape point count must not change.
		segLine.put("linePoint", pts.replaceFirst(";", ";;"));
		seg.getJSONObject("stationEnd").put("lonlat", "东,北");
		TTransitSegmentInfo ride = TTransitResult.toObject(odd.toString()).getTransitLines().get(0).getSegmentInfo().get(1);
		assertEquals(transit.getTransitLines().get(0).getSegmentInfo().get(1).getSegmentLine().get(0).getShapePoints().size(),
				ride.getSegmentLine().get(0).getShapePoints().size());
		assertEquals("海棠路站", ride.getEnd().getName());
		assertNull(ride.getEnd().getPoint());

		// an error page instead of JSON
		assertNull(TTransitResult.toObject("<html><body>502 Bad Gateway</body></html>"));
	}

	@Test
	public void networkUtilSendsToTheGivenAddressWithTheGivenHeaders() throws Exception {
		// Echoes the method, path, X-App header and body, so each request's parts can be checked
		// from the reply.
		HttpServer echo = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		echo.createContext("/", ex -> {
			byte[] b = (ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + ex.getRequestHeaders().getFirst("X-App") + " "
					+ new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		echo.start();
		try {
			int port = echo.getAddress().getPort();
			// One config gives the full URL. The other gives the address, port and path
			// separately. Both must reach /echo with the header.
			NetworkUtil.HttpConfig full = new NetworkUtil.HttpConfig();
			full.isFullUrl = true;
			full.strUrl = "http://127.0.0.1:" + port + "/echo";
			full.header.put("X-App", "demo");
			NetworkUtil.HttpConfig parts = new NetworkUtil.HttpConfig();
			parts.strIp = "127.0.0.1";
			parts.iPort = port;
			parts.strUrl = "/echo";
			parts.header.put("X-App", "demo");
			// The buffers are reused across calls. The exact equality checks show that each call
			// replaces res rather than appending to it.
			StringBuffer res = new StringBuffer(), session = new StringBuffer(), err = new StringBuffer();
			for (NetworkUtil.HttpConfig config : List.of(full, parts)) {
				// Sending with the same config twice shows it can be reused.
				for (int i = 0; i < 2; i++) { // the same config twice
					assertTrue(err.toString(), NetworkUtil.SendToServer_Post(config, "a=1", res, session, err));
					assertEquals("POST /echo demo a=1", res.toString());
					assertTrue(err.toString(), NetworkUtil.SendToServer_Get(config, res, session, err));
					// A GET sends no body, so the echo ends with a space.
					assertEquals("GET /echo demo ", res.toString());
				}
			}
		} finally {
			echo.stop(0);
		}
	}
}
