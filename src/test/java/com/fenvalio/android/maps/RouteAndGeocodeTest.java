/*
 * Checks driving routes and reverse geocoding end to end against the stub services. Each request
 * is asynchronous: the listener stores its result and code in fields, and the test polls with
 * Services.waitUntil until the result field is set. Route lengths are compared with great-circle
 * distances from Location.distanceBetween, with 0.5 percent slack. A route is also turned into a
 * string and read back.
 */
package com.fenvalio.android.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.fenvalio.Services;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Driving routes (J18) and reverse geocoding (J19) against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class RouteAndGeocodeTest {

	/**
	 * The last route and geocode answers, written by the listeners. The codes start at 1, so a
	 * later 0 or OK shows that the listener ran.
	 */
	private TDrivingRouteResult route;
	private int routeCode = 1;
	private TGeoAddress address;
	private int geoCode = 1;

	@Before
	public void setUp() throws Exception {
		Services.start();
	}

	/**
	 * Clears route first so the wait ends only on this request's answer. It then asserts that the
	 * shortest-route request was accepted and that the code is 0, so callers always get a non-null
	 * result.
	 */
	private TDrivingRouteResult drive(GeoPoint start, GeoPoint end, ArrayList<GeoPoint> via) throws Exception {
		route = null;
		TDrivingRoute r = new TDrivingRoute((result, code) -> { route = result; routeCode = code; });
		assertTrue(r.startRoute(start, end, via, TDrivingRoute.DRIVING_TYPE_SHORTEST));
		Services.waitUntil(() -> route != null);
		assertEquals(0, routeCode);
		return route;
	}

	/**
	 * E6 values are microdegrees: 39900000 / 1e6 = 39.9 degrees. distanceBetween writes the metres
	 * into d[0].
	 */
	private static float metres(GeoPoint a, GeoPoint b) {
		float[] d = new float[1];
		Location.distanceBetween(a.getLatitudeE6() / 1e6, a.getLongitudeE6() / 1e6,
				b.getLatitudeE6() / 1e6, b.getLongitudeE6() / 1e6, d);
		return d[0];
	}

	@Test
	public void drivingRouteRunsThroughTheGivenPoints() throws Exception {
		GeoPoint start = new GeoPoint(39900000, 116300000);
		GeoPoint via = new GeoPoint(39950000, 116400000);
		GeoPoint end = new GeoPoint(39900000, 116450000);

		TDrivingRouteResult direct = drive(start, end, null);
		// A one-segment route should come within 0.5 percent of the straight-line distance.
		assertEquals(metres(start, end), direct.getLength(), metres(start, end) * 0.005);
		assertEquals(1, direct.getSegmentCount());
		ArrayList<GeoPoint> pts = direct.getShapePoints();
		// The shape starts and ends within 10 microdegrees of the requested points.
		assertEquals(start.getLongitudeE6(), pts.get(0).getLongitudeE6(), 10);
		assertEquals(end.getLongitudeE6(), pts.get(pts.size() - 1).getLongitudeE6(), 10);

		TDrivingRouteResult viaRoute = drive(start, end, new ArrayList<>(Arrays.asList(via)));
		// With a via point, the expected length is the sum of the two legs.
		float viaLength = metres(start, via) + metres(via, end);
		assertEquals(viaLength, viaRoute.getLength(), viaLength * 0.005);
		assertEquals(2, viaRoute.getSegmentCount());
		// Segment 1 is the leg after the via point, so it starts there.
		assertEquals(via.getLatitudeE6(), viaRoute.getStartPoint(1).getLatitudeE6(), 10);

		// a saved result reads back as the same route
		TDrivingRouteResult back = TDrivingRouteResult.toObject(viaRoute.toString());
		assertEquals(viaRoute.getLength(), back.getLength());
		assertEquals(viaRoute.getShapePoints().size(), back.getShapePoints().size());
		assertEquals(viaRoute.getSegDescription(1), back.getSegDescription(1));

		// an unknown route type is refused without a request
		assertFalse(new TDrivingRoute(null).startRoute(start, end, null, 9));
	}

	@Test
	public void reverseGeocodingGivesTheNearestPlace() throws Exception {
		TGeoDecode decode = new TGeoDecode((a, code) -> { address = a; geoCode = code; });
		decode.search(new GeoPoint(39968500, 116392000)); // 55 m north of 北湖公园
		Services.waitUntil(() -> address != null);
		assertEquals(TErrorCode.OK, geoCode);
		assertEquals("北湖公园", address.getPoiName());
		assertEquals(55, address.getPoiDistance(), 2);
		assertTrue(address.getFullName().contains("北湖公园"));

		// far from every place the service has no result: an error, and the address stays empty
		address = null;
		decode.search(new GeoPoint(0, 0));
		Services.waitUntil(() -> address != null);
		assertEquals(TErrorCode.ERROR, geoCode);
		assertNull(address.getPoiName());
	}
}
