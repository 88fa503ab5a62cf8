/*
 * Draws a compass icon at a fixed screen spot that turns with the map. It shows the flat image
 * when the controller reports no look-down angle and the 3D image otherwise. A tap on it resets
 * rotation and tilt through the Controller and the MapView.
 */
package com.fenvalio.maps.Overlay;

import android.content.Context;

import com.fenvalio.android.maps.GeoPoint;
import com.fenvalio.android.maps.MapView;
import com.fenvalio.maps.Map.Controller;
import com.fenvalio.maps.Texture.UtilTextureBase;
import com.fenvalio.maps.Texture.UtilTextureDrawable;

import javax.microedition.khronos.opengles.GL10;

public class CompassOverlay extends TextureOverlay {
	private UtilTextureDrawable mCompass = null;
	private UtilTextureDrawable mCompass3D = null;

	private Controller mController;
	public CompassOverlay(Context context, Controller con){
		mController = con;
		mCompass = new UtilTextureDrawable(context, "icon_compass.png", UtilTextureBase.BoundType.BOUND_TYPE_CENTER);
		mCompass3D = new UtilTextureDrawable(context, "icon_compass3D.png", UtilTextureBase.BoundType.BOUND_TYPE_CENTER);
		setRotateEnable(true);
	}
	public void setRotatePoint(int x, int y){
		int w = mCompass.getWidth();
		int h = mCompass.getHeight();
		int edge = w > h ? w :h;

		int w2 = mCompass3D.getWidth();
		int h2 = mCompass3D.getHeight();
		int edge3D = w2 > h2 ? w2 :h2;
		edge = edge>edge3D?edge:edge3D;
		// The x, y given are the top-left of a square whose side is the largest width or height of
		// both images; e.g. a 40x30 flat icon and a 50x50 3D icon give edge 50 and centre (x+25,
		// y+25).
		setCenterPoint(x+edge/2, y+edge/2);
		// Each image gets per-side values that fit it to the shared square; for the 40x30 icon
		// that is 30 left and right and 35 top and bottom.
		mCompass.setDeflat(edge/2+(edge-w)/2,edge/2 + (edge-h)/2,edge/2+(edge-w)/2,edge/2+(edge-h)/2);
		mCompass3D.setDeflat(edge/2+(edge-w2)/2, edge/2+(edge-h2)/2,edge/2+(edge-w2)/2,edge/2+(edge-h2)/2);
	}
	@Override
	public UtilTextureDrawable getTexture(){
		if(mController.GetMapLookDownAngle() == 0){
			return mCompass;
		}else{
			return mCompass3D;
		}
	}
	@Override
	public void draw(GL10 gl, MapView mapView, boolean shadow) {
		setRotate(mapView.getMapRotation());
		super.draw(gl, mapView, shadow);
	}
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		boolean bRet = super.onTap(p, mapView);
		if(bRet){
			float fNewAngle = mController.GetMapRotate();
			float fOldAngle = fNewAngle;
			float fLookAngle = mController.GetMapLookDownAngle();
			float fOldLook = fLookAngle;
			// A rotated map loses both rotation and tilt; an unrotated but tilted map loses only
			// its tilt.
			if(fNewAngle != 0){
				fNewAngle = 0f;
				fLookAngle = 0f;
			} else if (fLookAngle != 0f){
				fLookAngle = 0f;
			}
			if(fNewAngle != fOldAngle || fLookAngle != fOldLook){
				mController.SetMapRotate(fNewAngle,false);
				mapView.setLookDownAngle(fLookAngle);
				mapView.invalidate();
			}
			return true;
		}
		return false;
	}
}
