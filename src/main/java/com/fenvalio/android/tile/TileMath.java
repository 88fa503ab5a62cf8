package com.fenvalio.android.tile;

import android.graphics.Point;
import android.graphics.PointF;

/**
 * Static lon/lat and tile helpers; pixel math goes through one shared WebMercatorProjection.
 */
public class TileMath {
	// EarthRadius is metres
	static final double EARTH_RADIUS = 6378137;
	static final WebMercatorProjection projection = new WebMercatorProjection();
	static final double PI = 3.141592653589793;

	private static double getCircumference() {
		return 2 * PI * EARTH_RADIUS;
	}

	/**
	 * Example: zoom 3 has 4 tiles per hemisphere, so 45 degrees per tile.
	 */
	static double getDegreesPerTile(int zoom) {
		int nTilesPerHemisphere = (int) Math.pow(2.0, zoom - 1);
		return 180 / (double) nTilesPerHemisphere;
	}

	/** getTileCountAtZoom returns the highest tile index on each axis for a given zoom */
	static Point getTileCountAtZoom(int zoom) {
		Point maxTileCoordAtZoom = new Point();

		// Example: zoom 2 has 4 tiles per side, so the highest index is 3.
		double nTilesPerSide = Math.pow(2.0, zoom);

		maxTileCoordAtZoom.x = maxTileCoordAtZoom.y = (int) nTilesPerSide - 1;

		return maxTileCoordAtZoom;
	}

	/*
	 * Validate the latitude and longitude values are within the expected range
	 * returns true if the latitude and longitude are within a valid range;
	 * otherwise, false
	 */
	static boolean validateLonLat(double lon, double lat, double[] outLon, double[] outLat) {
		boolean bRet = false;

		if (lon > 180f || lon < -180f || lat > 90f || lat < -90.0)
			bRet = false;
		else {
			outLon[0] = lon;
			outLat[0] = lat;
			bRet = true;
		}

		return bRet;
	}

	private static boolean isValidTileCoord(double lon, double lat, int zoom,
			int xTile, int yTile) {
		boolean bRet = false;

		// Accepts zoom 1 to 20 and lon/lat within ±180 and ±90.
		if (lon > 180f || lon < -180f || lat > 90f || lat < -90.0 || zoom < 1
				|| zoom > 20)
			bRet = false;
		else {
			double xDb = new Double(0);
			double yDb = new Double(0);
			int nTilesPerHemisphere = (int) Math.pow(2.0, zoom - 1);
			double degreesPerTile = 180.0 / nTilesPerHemisphere;
			xDb = lon + 180;
			yDb = lat + 90;
			xDb /= degreesPerTile;
			yDb /= degreesPerTile;
			xTile = (int) xDb;
			yTile = (int) (nTilesPerHemisphere - yDb);

			bRet = true;
		}

		return bRet;
	}

	/** lonLatToTile converts the lon/lat to tile coordinates at the given zoom */
	static boolean lonLatToTile(double dblLon, double dblLat, int zoom,
			int[] xTile, double[] dblXOffset) {
		PointF ll = new PointF();
		ll.x = (float) dblLon;
		ll.y = (float) dblLat;
		Point p = projection.toPixel(ll, zoom);

		xTile[0] = p.x / 256;
		xTile[1] = p.y / 256;

		dblXOffset[0] = ((float) p.x) / 256 - xTile[0];
		dblXOffset[1] = ((float) p.y) / 256 - xTile[1];

		return true;
	}

	static double latToMercatorY(double latitude, int zoom) {
		return Math.log(Math.tan(Math.toRadians(45.0 + (latitude / 2.0))));
	}

	/*
	 * Copies the lon/lat unchanged into the output arrays
	 * Always returns true
	 */
	static boolean copyLonLat(double fromLon, double fromLat, double[] toLon, double[] toLat) {
		boolean bRet = true;

		toLon[0] = fromLon;
		toLat[0] = fromLat;
 
		return bRet;
	}

	/*
	 * Function converts the tile coord to the lon/lat bounds of the tile
	 */
	static boolean tileToLonLatBounds(int xTile, int yTile, int zoom,
			double[] southWestX, double[] southWestY, double[] northEastX,
			double[] northEastY) {
		boolean bRet = false;

		// xTile and yTile count whole tiles, so one input unit shifts the bounds by one
		// tile. Example: zoom 2, xTile 0 gives 90 degrees per tile, west edge -180 and east edge
		// -90.
		int nTilesPerHemisphere = (int) Math.pow(2.0, zoom - 1);

		double degreesPerTile = 180.0 / nTilesPerHemisphere;

		southWestX[0] = -nTilesPerHemisphere + xTile;
		southWestX[0] *= degreesPerTile;

		northEastX[0] = xTile - nTilesPerHemisphere + 1.0;
		northEastX[0] *= degreesPerTile;

		southWestY[0] = nTilesPerHemisphere - yTile - 1.0;
		southWestY[0] *= degreesPerTile;
		southWestY[0] -= 90.0;

		northEastY[0] = nTilesPerHemisphere - yTile;
		northEastY[0] *= degreesPerTile;
		northEastY[0] -= 90.0;

		// These copies write each value onto itself and change nothing.
		copyLonLat(southWestX[0], southWestY[0], southWestX, southWestY);
		copyLonLat(northEastX[0], northEastY[0], northEastX, northEastY);
		bRet = true;

		return bRet;
	}
}
