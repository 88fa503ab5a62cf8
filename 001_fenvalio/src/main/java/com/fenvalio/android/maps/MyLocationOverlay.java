package com.fenvalio.android.maps;

/**
 * The overlay of the device's own location; the map draws it before the other overlays.
 */
public class MyLocationOverlay extends Overlay {

	public GeoPoint getMyLocation() {
		return null;
	}
}
