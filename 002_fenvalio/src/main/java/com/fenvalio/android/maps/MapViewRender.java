package com.fenvalio.android.maps;

import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.fenvalio.android.maps.renderoption.DrawableOption;
import com.fenvalio.maps.Texture.UtilTextureBase;
import com.fenvalio.maps.Texture.UtilTextureDrawable;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the OpenGL overlays' shapes at map points, through the native texture calls.
 */
public class MapViewRender {

	private MapView mMapView;

	public MapViewRender(MapView mapView)
	{
		mMapView = mapView;
	}

	/** Draws the drawable with its anchor (a fraction of its size) on the point. */
	public void drawDrawable(GL10 gl, DrawableOption option, Drawable drawable, GeoPoint point)
	{
		if (drawable == null || point == null)
			return;
		Point pt = mMapView.getProjection().toPixels(point, null);
		UtilTextureDrawable texture = new UtilTextureDrawable(null, drawable, UtilTextureBase.BoundType.BOUND_TYPE_LEFTTOP);
		texture.setOffset(-(int) (option.getAnchorX() * texture.getWidth()), -(int) (option.getAnchorY() * texture.getHeight()));
		texture.DrawTexture(gl, pt, option.getRotate());
		texture.Release();
	}
}
