package com.fenvalio.android.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TDrivingRouteResultTest {

	static final String ROUTE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><result>"
			+ "<distance>12.3456</distance><duration>95.7</duration><center>116.4,39.9</center>"
			+ "<routes><item><strguide>Start on Main St</strguide><streetName>Main St</streetName>"
			+ "<nextStreetName>Ring Rd</nextStreetName><turnlatlon>116.1,39.1</turnlatlon></item>"
			+ "<item><strguide>Turn left</strguide><streetName>Ring Rd</streetName>"
			+ "<nextStreetName></nextStreetName><turnlatlon>116.2,39.2</turnlatlon></item></routes>"
			+ "<routelatlon>116.1,39.1;116.15,39.15;116.2,39.2;</routelatlon></result>";

	@Test
	public void toObjectReadsLengthDurationPointsAndSegments() throws Exception {
		TDrivingRouteResult r = TDrivingRouteResult.toObject(ROUTE);
		assertEquals(12345, r.getLength());
		assertEquals(95, r.getCostTime());
		assertEquals(39900000, r.getCenterPoint().getLatitudeE6());
		assertEquals(3, r.getShapePoints().size());
		assertEquals(116150000, r.getShapePoints().get(1).getLongitudeE6());
		assertEquals(2, r.getSegmentCount());
		assertEquals("Turn left", r.getSegDescription(1));
		assertEquals("Main St", r.getStreetName(0));
		assertEquals(39200000, r.getStartPoint(1).getLatitudeE6());
		assertEquals(ROUTE, r.toString());
		assertNull(TDrivingRouteResult.toObject(""));
	}
}
