/*
 * Draws the device's location mark from the map's LocationService. Enabling registers this overlay
 * as a listener and then starts the service; disabling stops the service and then unregisters.
 * Each location change asks for a redraw: through the canvas engine when the map has one,
 * otherwise as a render request on the GL tile view. Both draw paths skip the shadow pass and draw
 * nothing without a fix. The canvas path also stops when the mark failed to load, and the GL path
 * relies on drawDrawable ignoring a null drawable.
 */
package com.fenvalio.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;

import com.fenvalio.android.Device.GpsLocation;
import com.fenvalio.android.core.LocationService;
import com.fenvalio.android.maps.renderoption.DrawableOption;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

/**
 * The overlay of the device's own location; the canvas map draws it before the other overlays.
 * While enabled it takes the fix from the map's LocationService and draws the mark
 * (mylocation.png in the assets) centred on it.
 */
public class MyLocationOverlay extends Overlay implements GpsLocation.OnGpsLocationListener {

	private MapView mMapView;
	private LocationService mService;
	private Drawable mMark = null;

	public MyLocationOverlay(Context context, MapView mapView)
	{
		mMapView = mapView;
		mService = mapView.getLocationService();
		try {
			InputStream is = context.getAssets().open("mylocation.png");
			// If the asset cannot be opened, mMark stays null and only the stack trace records the
			// failure.
			mMark = ItemizedOverlay.boundCenter(new BitmapDrawable(context.getResources(), is));
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Starts the GPS and network fixes; returns true when they are on. */
	public boolean enableMyLocation()
	{
		// Registered before the service starts, so the listener is already in place when fixes
		// begin.
		mService.addGpsLocationListener(this);
		return mService.enableMyLocation();
	}

	public void disableMyLocation()
	{
		mService.disableMyLocation();
		mService.removeGpsLocationListener(this);
	}

	/** The last fix, or null while disabled or before the first fix. */
	public GeoPoint getMyLocation()
	{
		return mService.getLocationPoint();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow)
	{
		GeoPoint p = getMyLocation();
		if (shadow || p == null || mMark == null)
			return;
		Point pt = mapView.getProjection().toPixels(p, null);
		// drawAt translates the canvas to the fix, and the mark's centred bounds put its middle on
		// the point.
		drawAt(canvas, mMark, pt.x, pt.y, false);
	}

	@Override
	public void draw(GL10 gl, MapView mapView, boolean shadow)
	{
		GeoPoint p = getMyLocation();
		if (shadow || p == null)
			return;
		DrawableOption option = new DrawableOption();
		// Anchoring at half width and half height centres the texture on the fix, matching the
		// canvas mark's centred bounds.
		option.setAnchor(0.5f, 0.5f);
		mapView.getMapViewRender().drawDrawable(gl, option, mMark, p);
	}

	public void onLocationChanged(Location location)
	{
		// The canvas engine draws the overlays in its own view.
		if (mMapView.getMapEngine() != null)
			mMapView.getMapEngine().requestRedraw();
		else
			mMapView.glEngine.mTileView.requestRender();
	}

	public void onLocationEnableChange()
	{
	}
}
