/*
 * Sets up the SDK's services, then builds an image-type MapView as the whole content view, zoomed
 * and centred on a fixed point, and adds a one-item overlay there. It also queues a place search
 * whose result is stored in the places field. The map and places fields are package-visible so a
 * test can read them. places stays null until the search listener has run.
 */
package com.fenvalio.example;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.fenvalio.android.core.LoadServicesURL;
import com.fenvalio.android.maps.GeoPoint;
import com.fenvalio.android.maps.ItemizedOverlay;
import com.fenvalio.android.maps.MapView;
import com.fenvalio.android.maps.OverlayItem;
import com.fenvalio.android.maps.PoiInfo;
import com.fenvalio.android.maps.PoiSearch;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * An app's Activity: the image map of central Beijing with a marker on 中心广场, and a search for
 * the hospitals in view.
 */
public class ExampleActivity extends Activity {

	/**
	 * In millionths of a degree, as GeoPoint takes them; it serves both as the map centre and as
	 * the marker's point.
	 */
	static final GeoPoint SQUARE = new GeoPoint(39905000, 116400000);

	MapView map;
	/**
	 * Null until the search listener assigns it, so null means the search has not answered yet.
	 */
	ArrayList<PoiInfo> places;

	/** One marker standing on its point. */
	static class Marker extends ItemizedOverlay<OverlayItem> {
		/**
		 * The only item; createItem returns it for any index.
		 */
		private final OverlayItem item;

		Marker(Drawable marker, OverlayItem item) {
			super(boundCenterBottom(marker));
			this.item = item;
			// populate runs only after item is assigned, because createItem reads that field.
			populate();
		}

		@Override
		protected OverlayItem createItem(int i) {
			return item;
		}

		@Override
		public int size() {
			// Fixed at one, matching the single item createItem returns.
			return 1;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// the SDK's own set-up, before the map
		LoadServicesURL.initLoadServices(this, getFilesDir() + "/", "example-key");
		map = new MapView(this, "example-key");
		setContentView(map);
		map.setMapType(MapView.TMapType.MAP_TYPE_IMG);
		map.getController().setZoom(11);
		map.getController().setCenter(SQUARE);

		// try-with-resources closes the asset stream once the drawable is built. A missing asset
		// fails onCreate with an IllegalStateException instead of showing a map without the
		// marker.
		try (InputStream in = getAssets().open("marker.png")) {
			map.getOverlays().add(new Marker(Drawable.createFromStream(in, "marker"),
					new OverlayItem(SQUARE, "中心广场", "东城区玉兰大道39号")));
		} catch (IOException e) {
			throw new IllegalStateException("marker.png", e);
		}

		// the search in view runs once the map is laid out
		PoiSearch search = new PoiSearch(this, (pois, provinces, keyword, type) -> places = pois, map);
		map.post(() -> search.search("医院", null, null));
	}
}
