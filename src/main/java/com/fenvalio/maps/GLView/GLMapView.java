/*
 * Wraps a GLSurfaceView around a MapRender that is created once in the constructor. Callers supply
 * only a MapRender.MapRenderListener, and getLock exposes the renderer's lock object so other
 * threads can synchronize with drawing.
 */
package com.fenvalio.maps.GLView;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class GLMapView extends GLSurfaceView {
	private MapRender mMapRender;

	public GLMapView(Context context) {
		super(context);
		onInit(context);
	}

	public GLMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		onInit(context);
	}

	private void onInit(Context context) {
		mMapRender = new MapRender();
	}

	public Object getLock() {
		return mMapRender.mLock;
	}

	/**
	 * Installs the internal renderer before the listener is attached, and GLSurfaceView allows
	 * setRenderer only once per view, so call this a single time.
	 */
	public void setRenderer(MapRender.MapRenderListener listener) {
		super.setRenderer(mMapRender);
		mMapRender.setListener(listener);
	}

	@Override
	public void requestRender() {
		super.requestRender();
	}
}
