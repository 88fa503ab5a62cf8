/*
 * Builds a state texture from an Android Drawable, which is passed in directly, decoded from an
 * asset file in a density-specific folder, or loaded from a resource ID. The drawable-based
 * constructors take the size from its intrinsic dimensions and the asset constructor from the
 * decoded bitmap; all three then widen the tap margins for small images. loadTexture applies the
 * view state set for the requested state, takes the bitmap of the drawable that gets selected, and
 * uploads it through the base class.
 */
package com.fenvalio.maps.Texture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewConfiguration;

import com.fenvalio.maps.DeviceInfo;
import com.fenvalio.maps.Utils.UtilsBitmap;

public class UtilTextureDrawable extends UtilTextureBase 
{
	private Drawable mDrawable;

	/**
	 * Leaves mDrawable null, so every loadTexture call fails and nothing is drawn.
	 */
	public UtilTextureDrawable(BoundType boundtype)
	{
		super(boundtype);
	}
	
	public UtilTextureDrawable(Context context, Drawable drawable, BoundType boundtype)
	{
		super(boundtype);
		
		if(drawable == null)
		{
			return;
		}
		
		mDrawable = drawable;
		if(mDrawable != null)
		{
			mWidth = mDrawable.getIntrinsicWidth();
			mHeight = mDrawable.getIntrinsicHeight();
			setDefaultDeflat(context);
		}
	}
	
	public UtilTextureDrawable(Context context, String strFileName, BoundType boundtype)
	{
		super(boundtype);
		
		// The asset folder is chosen from the device density, so strFileName is relative to it; if
		// decoding fails the size stays 0 and loads fail.
		float fDeviceDPI = DeviceInfo.getResDensity(context);
		String assetpath = DeviceInfo.getAssetPath(fDeviceDPI);
		Bitmap bitmap = UtilsBitmap.decodeAssetFile(context, assetpath + strFileName);
		if(bitmap != null)
		{
			mDrawable = new BitmapDrawable(context.getResources(), bitmap);
			if(mDrawable != null)
			{
				mWidth = bitmap.getWidth();
				mHeight = bitmap.getHeight();
				setDefaultDeflat(context);
			}
		}
	}
	
	public UtilTextureDrawable(Context context, int iResID, BoundType boundtype)
	{
		super(boundtype);
		
		if(iResID == 0)
		{
			return;
		}
		
		mDrawable = context.getResources().getDrawable(iResID);
		if(mDrawable != null)
		{
			mWidth = mDrawable.getIntrinsicWidth();
			mHeight = mDrawable.getIntrinsicHeight();
			setDefaultDeflat(context);
		}
	}
	
	// Enlarges the tap area of small textures to at least twice the touch slop
	private void setDefaultDeflat(Context context)
	{
		if(context == null)
		{
			setDeflat(0, 0, 0, 0);
			return;
		}
		
		ViewConfiguration vc = ViewConfiguration.get(context);
		int iTapSize = vc.getScaledTouchSlop();
		// Example: a touch slop of 8 gives a minimum of 16, and a width of 10 gives (16 - 10) / 2
		// = 3 on each side; odd differences round down.
		int iMinSize = iTapSize * 2;
		int iWidth = getWidth();
		int iHeight = getHeight();
		int iDeflatH = 0;
		int iDeflatV = 0;
		if(iWidth < iMinSize)
		{
			iDeflatH = (iMinSize - iWidth) / 2;
		}
		if(iHeight < iMinSize)
		{
			iDeflatV = (iMinSize - iHeight) / 2;
		}
		setDeflat(iDeflatH, iDeflatV, iDeflatH, iDeflatV);
	}
	
	@Override
	public boolean loadTexture(int state)
	{
		if(mDrawable == null)
		{
			return false;
		}
		
		// Rows follow the order of the TEXTURE_STATE_* constants; the empty set selects the
		// drawable's default appearance.
		int[][] ResIds = {
			new int[0],
			new int[] {android.R.attr.state_pressed},
		    new int[] {android.R.attr.state_selected},
		    new int[] {android.R.attr.state_focused}
		};
		int iCount = ResIds.length;
		if(state < 0 || state >= iCount)
		{
			return false;
		}
		
		mDrawable.setState(ResIds[state]);
		Drawable current = mDrawable.getCurrent();
		if(current == null)
		{
			return false;
		}

		// The drawable picked for the state must be a BitmapDrawable for its bitmap to be read.
		BitmapDrawable bd = (BitmapDrawable) current;
		Bitmap bitmap = bd.getBitmap();
		return loadTexture(bitmap, state);
	}
}
