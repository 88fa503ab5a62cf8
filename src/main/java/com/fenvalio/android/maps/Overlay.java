/*
 * A base class for overlays whose methods all default to doing nothing, so subclasses override
 * only what they need. The timed draw variants call the plain ones and return false. An overlay
 * that overrides only draw(Canvas, ...) or draw(GL10, ...) is therefore drawn without asking for
 * animation frames. The event handlers return false, leaving each event to other handlers.
 */
package com.fenvalio.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.MotionEvent;

import javax.microedition.khronos.opengles.GL10;

/**
 * A layer drawn over the map. The canvas map draws it through draw(Canvas, ...), the OpenGL map
 * through draw(GL10, ...); each is called twice a frame, first with shadow true. The event
 * methods return true when the overlay consumed the event.
 */
public abstract class Overlay {

	/** An overlay whose items the map can snap to. */
	public interface Snappable {
		boolean onSnapToItem(int x, int y, Point snapPoint, MapView mapView);
	}

	/** Draws the drawable with its bounds taken relative to (x, y). */
	protected static void drawAt(Canvas canvas, Drawable drawable, int x, int y, boolean shadow) {
		// save and restore undo the translation, so later drawing on the canvas is not shifted.
		canvas.save();
		canvas.translate(x, y);
		// The drawable's bounds are taken relative to (x, y). Bounds (-16, -32, 16, 0) at (100,
		// 200) cover 84..116 across and 168..200 down.
		drawable.draw(canvas);
		canvas.restore();
	}

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Returns true when the overlay wants to be drawn again (an animation). */
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}

	public void draw(GL10 gl, MapView mapView, boolean shadow) {
	}

	public boolean draw(GL10 gl, MapView mapView, boolean shadow, long when) {
		draw(gl, mapView, shadow);
		return false;
	}

	/**
	 * Always visible unless a subclass overrides this.
	 */
	public boolean isVisible() {
		return true;
	}

	/** Called when the overlay leaves the map. */
	public void onRemoved() {
	}

	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}

	public boolean onLongPress(GeoPoint p, MapView mapView) {
		return false;
	}

	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event, MapView mapView) {
		return false;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event, MapView mapView) {
		return false;
	}

	public boolean onTrackballEvent(MotionEvent event, MapView mapView) {
		return false;
	}
}
