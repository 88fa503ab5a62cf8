/*
 * Holds up to four per-state textures created through AndroidJni and places them relative to an
 * anchor point. Drawing uses the current state and loads that state's texture on demand through
 * the subclass's loadTexture(int). That method builds a Bitmap and passes it to the protected
 * loadTexture(Bitmap, int) for upload. getTopLeft turns the anchor, BoundType, size and offset
 * into a top-left corner, which drawing and the tap bounds both use. Release frees each loaded
 * slot, so the next draw reloads it.
 */
package com.fenvalio.maps.Texture;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import com.fenvalio.maps.AndroidJni;
import com.fenvalio.maps.Label.MapLabelMan;

import javax.microedition.khronos.opengles.GL10;

public abstract class UtilTextureBase extends UtilTexture 
{
	/**
	 * The state values double as indices into mTexture, which loadTexture(Bitmap, int) sizes to
	 * four slots, one per constant.
	 */
	public static final int TEXTURE_STATE_NORMAL = 0;
	public static final int TEXTURE_STATE_PRESSED = 1;
	public static final int TEXTURE_STATE_SELECTED = 2;
	public static final int TEXTURE_STATE_FOCUSED = 3;
	
	public static enum BoundType
	{
		BOUND_TYPE_INIT,
		BOUND_TYPE_LEFTTOP,
		BOUND_TYPE_LEFTCENTER,
		BOUND_TYPE_LEFTBOTTOM,
		BOUND_TYPE_RIGHTTOP,
		BOUND_TYPE_RIGHTCENTER,
		BOUND_TYPE_RIGHTBOTTOM,
		BOUND_TYPE_CENTER,
		BOUND_TYPE_TOP_CENTER,
		BOUND_TYPE_BOTTOM_CENTER
	}

	/**
	 * Size in pixels used to place the texture and build its bound; it starts at 0 and subclasses
	 * set it.
	 */
	protected int mWidth;
	protected int mHeight;
	protected int mOffsetX;
	protected int mOffsetY;
	protected int mState;
	protected BoundType mBoundType;
	
	/**
	 * Margins added outward on each side of the bound for tap tests; positive values enlarge the
	 * hit area.
	 */
	protected int mDeflatLeft;
	protected int mDeflatTop;
	protected int mDeflatRight;
	protected int mDeflatBottom;
	
	/**
	 * Texture handles indexed by state, where 0 means not loaded; stays null until the first
	 * upload.
	 */
	protected long[] mTexture;

	public UtilTextureBase()
	{
		this(BoundType.BOUND_TYPE_CENTER);
	}
	
	public UtilTextureBase(BoundType boundtype)
	{
		mBoundType = boundtype;
		
		mWidth = 0;
		mHeight = 0;
		mTexture = null;
		mState = TEXTURE_STATE_NORMAL;
		mOffsetX = 0;
		mOffsetY = 0;
	}

	public abstract boolean loadTexture(int state);

	/**
	 * True only when a nonzero handle exists for the state; an out-of-range state counts as not
	 * loaded.
	 */
	protected boolean isLoadTexture(int state)
	{
		if(mTexture == null)
		{
			return false;
		}
		int iCount = mTexture.length;
		if(state < 0 || state >= iCount || mTexture[state] == 0)
		{
			return false;
		}
		return true;
	}
	
	protected boolean loadTexture(Bitmap bitmap, int state)
	{
		if(mTexture == null)
		{
			mTexture = new long[4];
			int iCount = mTexture.length;
			for(int i=0; i<iCount; i++)
			{
				mTexture[i] = 0;
			}
		}
		int iCount = mTexture.length;
		if(state < 0 || state >= iCount)
		{
			return false;
		}
		// The converted bitmap is recycled right after the upload; a null result leaves the slot
		// unchanged and reports failure.
		Bitmap bmp = MapLabelMan.create2NBitmap(bitmap);
		if(bmp != null)
		{
			mTexture[state] = AndroidJni.CreateTexture(bmp);
			bmp.recycle();
			return true;
		}
		return false;
	}
	
	@Override
	public void Release()
	{
		if(mTexture == null)
		{
			return;
		}
		
		int iCount = mTexture.length;
		for(int i=0; i<iCount; i++)
		{
			if(mTexture[i] != 0)
			{
				AndroidJni.ReleaseTexture(mTexture[i]);
				mTexture[i] = 0;
			}
		}
	}

	public int getWidth()
	{
		return mWidth;
	}

	public int getHeight()
	{
		return mHeight;
	}

	public void setState(int state)
	{
		// Unknown values fall back to normal, so mState is always a valid index into a four-slot
		// mTexture.
		if(state != TEXTURE_STATE_NORMAL && state != TEXTURE_STATE_PRESSED && state != TEXTURE_STATE_SELECTED && state != TEXTURE_STATE_FOCUSED)
		{
			state = TEXTURE_STATE_NORMAL;
		}
		mState = state;
	}
	
	public int getState()
	{
		return mState;
	}
	
	@Override
	public void DrawTexture(GL10 gl, Point pt, float angle)
	{
		if(pt == null)
		{
			return;
		}

		// A failed load skips this draw and is tried again on the next call.
		if(!isLoadTexture(mState))
		{
			if(!loadTexture(mState))
			{
				return;
			}
		}
		
		Point topleft = getTopLeft(pt);
		// Passes both the computed top-left corner and the original anchor, together with the
		// angle.
		AndroidJni.DrawTexture(mTexture[mState], topleft.x, topleft.y, pt.x, pt.y, angle);
	}

	@Override
	public void DrawTexture(GL10 gl, int iX, int iY, float angle)
	{
		if(!isLoadTexture(mState))
		{
			if(!loadTexture(mState))
			{
				return;
			}
		}

		Point topleft = getTopLeft(iX, iY);
		AndroidJni.DrawTexture(mTexture[mState], topleft.x, topleft.y, iX, iY, angle);
	}
	
	@Override
	public boolean isTap(Point position, Point tap)
	{
		// Rect.contains includes the left and top edges but excludes the right and bottom ones.
		Rect bound = getDeflatBound(position);
		if(bound.contains(tap.x, tap.y))
		{
			return true;
		}
		return false;
	}
	
	public Rect getBound(Point pt)
	{
		Rect bound = new Rect();
		Point topleft = getTopLeft(pt);
		bound.left = topleft.x;
		bound.top = topleft.y;
		bound.right = topleft.x + getWidth();
		bound.bottom = topleft.y + getHeight();
		return bound;
	}
	
	/**
	 * Each margin pushes its edge outward, e.g. a bound of 80..120 with margins of 5 becomes
	 * 75..125.
	 */
	public Rect getDeflatBound(Point pt)
	{
		Rect bound = getBound(pt);
		bound.left -= mDeflatLeft;
		bound.top -= mDeflatTop;
		bound.right += mDeflatRight;
		bound.bottom += mDeflatBottom;
		return bound;
	}
	
	private Point getTopLeft(Point pt)
	{
		return getTopLeft(pt.x, pt.y);
	}
	
	/**
	 * Example: width 40, height 20, anchor (100, 100) gives (80, 90) for BOUND_TYPE_CENTER and
	 * (60, 80) for BOUND_TYPE_RIGHTBOTTOM, before the offset is added.
	 */
	private Point getTopLeft(int x, int y)
	{
		Point pt = new Point(x, y);
		
		switch(mBoundType)
		{
		case BOUND_TYPE_LEFTTOP:
		case BOUND_TYPE_LEFTCENTER:
		case BOUND_TYPE_LEFTBOTTOM:
			pt.x = x;
			break;
		case BOUND_TYPE_RIGHTTOP:
		case BOUND_TYPE_RIGHTCENTER:
		case BOUND_TYPE_RIGHTBOTTOM:
			pt.x = x - getWidth();
			break;
		case BOUND_TYPE_CENTER:
		case BOUND_TYPE_TOP_CENTER:
		case BOUND_TYPE_BOTTOM_CENTER:
			pt.x = x - getWidth() / 2;
			break;
		// BOUND_TYPE_INIT matches no case, so the anchor itself is used as the corner.
		default:
			break;
		}
		
		switch(mBoundType)
		{
		case BOUND_TYPE_LEFTTOP:
		case BOUND_TYPE_RIGHTTOP:
		case BOUND_TYPE_TOP_CENTER:
			pt.y = y;
			break;
		case BOUND_TYPE_LEFTCENTER:
		case BOUND_TYPE_RIGHTCENTER:
		case BOUND_TYPE_CENTER:
			pt.y = y - getHeight() / 2;
			break;
		case BOUND_TYPE_LEFTBOTTOM:
		case BOUND_TYPE_RIGHTBOTTOM:
		case BOUND_TYPE_BOTTOM_CENTER:
			pt.y = y - getHeight();
			break;
		default:
			break;
		}
		
		// The offset is applied after alignment, whatever the bound type.
		pt.x += mOffsetX;
		pt.y += mOffsetY;
		
		return pt;
	}

	public BoundType getBoundType()
	{
		return mBoundType;
	}
	
	public void setOffset(int x, int y)
	{
		mOffsetX = x;
		mOffsetY = y;
	}
	
	public void setDeflat(int left, int top, int right, int bottom)
	{
		mDeflatLeft = left;
		mDeflatTop = top;
		mDeflatRight = right;
		mDeflatBottom = bottom;
	}
}
