/*
 * Tracks a map view's center and zoom and turns them into tile coordinates. These are the tile
 * holding the center, the pixel offset inside that tile, and an array of tile cells covering the
 * view bounds plus a margin. setBounds creates the cell array, and after that each center or zoom
 * change through setCenterAndZoom refills it. toPixel and toLonLat convert between geographic
 * points and screen pixels relative to the bounds center.
 */
package com.fenvalio.android.tile;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

public class TileGrid {
	final static int TILE_SIZE = 256;
	public int zoom;
	public double lon, lat; /* 最新的中心位置 */
	public Rect bounds;
	public TileCell[] cells = null;
	public int cellCount = 0;
	public int tileX, tileY; /* 最新的中心点投影点所在图块行列号 */
	public int offsetX, offsetY; /* 最新的中心点投影点在图块内偏移像素 */
	public int centerPixelX, centerPixelY;

	static public class TileCell {
		public int x, y;
		/**
		 * Holds 21 flags, all cleared by reset whenever the cell is reused.
		 */
		public boolean[] flags;

		public TileCell() {
			reset();
		}

		public void reset() {
			x = y = 0;
			flags = new boolean[21];
			for (int i = 0; i < flags.length; i++)
				flags[i] = false;
		}
	}

	public boolean setCenterAndZoom(double lon, double lat, int zoom) {
		// Rejects out-of-range coordinates and any zoom outside 1 to 20, leaving every field
		// unchanged.
		if (lon > 180 || lon < -180 || lat > 90 || lat < -90)
			return false;
		if (zoom < 1 || zoom > 20)
			return false;

		this.lon = lon;
		this.lat = lat;
		this.zoom = zoom;

		double[] offset = new double[2];
		int[] tiles = new int[2];
		TileMath.lonLatToTile(lon, lat, zoom, tiles, offset);
		tileX = tiles[0];
		tileY = tiles[1];
		// The fractional offset inside the tile is scaled to pixels and truncated. For example,
		// 0.75 becomes 192.
		offsetX = (int) (TILE_SIZE * offset[0]);
		offsetY = (int) (TILE_SIZE * offset[1]);

		// Cells are refilled only after setBounds has created the array.
		if (cells != null)
			cellCount = fillTiles(cells);

		return true;
	}

	/**
	 * Before any center is set, lon and lat are 0, so this returns (0, 0) and true.
	 */
	public boolean getCenter(double[] center) {
		if (lon > 180 || lon < -180 || lat > 90 || lat < -90)
			return false;

		center[0] = lon;
		center[1] = lat;

		return true;
	}

	/* 设置图块区域，以像素为单位 */
	void setBounds(Rect b) {
		bounds = b;
		// Gives room for the view plus a margin. For example, 480 by 800 bounds give (736/256+3)
		// times (1056/256+3), which is 5 times 7, or 35 cells.
		cells = new TileCell[((bounds.width() + TILE_SIZE) / TILE_SIZE + 3)
				* ((bounds.height() + TILE_SIZE) / TILE_SIZE + 3)];
		if (cells != null)
			cellCount = fillTiles(cells);
	}

	/* 填充图块区域 */
	public int fillTiles(TileCell[] tileCell) {
		int minX, maxX;
		int minY, maxY;
		int i;

		int centerX = (bounds.left + bounds.right) / 2;
		int centerY = (bounds.bottom + bounds.top) / 2;
		centerPixelX = centerX;
		centerPixelY = centerY;
		// For example, with a center x of 240 and offsetX of 100, i is 1 and maxX is tileX plus
		// 340/256 plus 1, so columns run from tileX-1 to tileX+2.
		i = (centerX - offsetX) / TILE_SIZE + 1;
		maxX = tileX + (centerX + offsetX) / TILE_SIZE + 1;
		minX = tileX - i;
		i = (centerY - offsetY) / TILE_SIZE + 1;
		maxY = tileY + (centerY + offsetY) / TILE_SIZE + 1;
		minY = tileY - i;
		if (minX < 0)
			minX = 0;
		if (minY < 0)
			minY = 0;

		int k = 0;

		Point tileCount = TileMath.getTileCountAtZoom(zoom);
		// Indices are clamped to 0 and to the tile count at this zoom.
		if (maxX > tileCount.x)
			maxX = tileCount.x;
		if (maxY > tileCount.y)
			maxY = tileCount.y;
		for (long x = minX; x <= maxX; x++) {
			for (long y = minY; y <= maxY; y++) {
				// Cells are reused in place and reset, so the array is allocated once per
				// setBounds.
				if (tileCell[k] == null)
					tileCell[k] = new TileCell();
				else
					tileCell[k].reset();
				tileCell[k].x = (int) x;
				tileCell[k].y = (int) y;
				k++;
			}
		}

		return k;
	}

	/* 设置地图中心位置 */
	public boolean offsetCenter(int offX, int offY) {
		Point newPoint = new Point();
		newPoint.x = tileX * TILE_SIZE + offsetX;
		newPoint.y = tileY * TILE_SIZE + offsetY;

		newPoint.x += offX;
		// A positive offY moves the point to a smaller pixel y, unlike toLonLat, which adds its y
		// offset.
		newPoint.y -= offY;

		PointF newCenter = TileMath.projection.toGeo(newPoint, zoom);
		boolean ret = setCenterAndZoom(newCenter.x, newCenter.y, zoom);
		// lon and lat take the projected point even when setCenterAndZoom returned false and left
		// the tile fields as they were.
		lon = newCenter.x;
		lat = newCenter.y;
		return ret;
	}

	boolean panBy(int offX, int offY) {
		if (bounds == null)
			return false;

		// Converts a screen position into a shift from the bounds center, so passing the center
		// itself gives a zero shift.
		offX = offX - bounds.centerX();
		offY = offY - bounds.centerY();

		return offsetCenter(offX, offY);
	}

	// 经纬度转化为屏幕相对像素点
	public Point toPixel(double lon, double lat) {
		Point pt = new Point();
		// Out-of-range input returns the point (0, 0).
		if (lon > 180 || lon < -180 || lat > 90 || lat < -90)
			return pt;

		double[] offset = new double[2];
		int[] tiles = new int[2];
		TileMath.lonLatToTile(lon, lat, zoom, tiles, offset);

		// Adds the tile difference in pixels, removes the center's offset and adds the target's
		// offset. For example, in the same tile an offset of 0.5 against offsetX 100 gives
		// 128-100+centerPixelX.
		pt.x = (tiles[0] - tileX) * TILE_SIZE + -offsetX
				+ (int) (TILE_SIZE * offset[0]) + centerPixelX;
		pt.y = (tiles[1] - tileY) * TILE_SIZE + -offsetY
				+ (int) (TILE_SIZE * offset[1]) + centerPixelY;

		return pt;
	}

	public boolean toLonLat(Point pt, double[] result) {
		if (bounds == null)
			return false;

		Point newPoint = new Point();
		newPoint.x = tileX * TILE_SIZE + offsetX;
		newPoint.y = tileY * TILE_SIZE + offsetY;

		int offX = pt.x - bounds.centerX();
		int offY = pt.y - bounds.centerY();
		newPoint.x += offX;
		newPoint.y += offY;

		PointF pf = TileMath.projection.toGeo(newPoint, zoom);
		result[0] = pf.x;
		result[1] = pf.y;

		return true;
	}

	public boolean setCenterProjected(double x, double y, int zoom) {
		double[] lon = new double[1], lat = new double[1];
		TileMath.copyLonLat(x, y, lon, lat);
		// Returns true even when setCenterAndZoom rejects the converted point.
		setCenterAndZoom(lon[0], lat[0], zoom);
		return true;
	}

	public void setZoom(int zoom) {
		// Changes only zoom. tileX, the offsets and the cells keep their old values until
		// setZoomKeepCenter or setCenterAndZoom runs.
		this.zoom = zoom;
	}

	public boolean setZoomKeepCenter(int zoom) {
		// Recomputes the tile, the offsets and the cells for the stored center at the new zoom,
		// and returns true whatever the result.
		setCenterAndZoom(lon, lat, zoom);
		return true;
	}

	public final int getZoom() {
		return zoom;
	}
}
