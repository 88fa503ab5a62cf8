/*
 * Keeps the map's overlays together with a logo, a compass and a scale bar, and handles both
 * drawing and input for them. Calls to add, remove and removeAll do not touch the list; they queue
 * records under the caller's lock, and step applies that queue at the start of the next draw. draw
 * places the three built-in overlays inside a rectangle inset from the map edges, draws them, and
 * then draws each visible overlay twice between the text and drawable manager begin/end calls.
 * Key, tap, long-press and touch events go to visible overlays from the end of the list to the
 * start, and the compass gets tap, long-press and touch events only if no overlay claims them.
 */
package com.fenvalio.android.core;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.fenvalio.android.Overlay.RenderManager;
import com.fenvalio.android.maps.GeoPoint;
import com.fenvalio.android.maps.MapView;
import com.fenvalio.android.maps.MyLocationOverlay;
import com.fenvalio.android.maps.Overlay;
import com.fenvalio.maps.DeviceInfo;
import com.fenvalio.maps.Map.Controller;
import com.fenvalio.maps.Overlay.CompassOverlay;
import com.fenvalio.maps.Overlay.ScaleOverlay;
import com.fenvalio.maps.Overlay.TextureOverlay;
import com.fenvalio.maps.Texture.UtilTextureBase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class TileOverlays {
	
	enum TYPE
	{
		add,	remove
	}
	public enum DefaultOverlayID
	{
		Logo,	Compass
	}
	
	private MapView mMapView	= null;
	private Controller mController	= null;
	private List<Overlay> mList	= null;
	private List<OverlayRecord> mStepList = null;
	/**
	 * Value 0 of mLogoPos means the logo is neither positioned nor drawn.
	 */
	private final static int LOGO_NONE = 0;
	/**
	 * Inset in density-independent units; getOverlayMargin and getOverlayRect multiply it by
	 * mDensity.
	 */
	private final int MARGIN = 5;
	
	private TextureOverlay mLogo	= null;
	private CompassOverlay mCompass = null;
	private ScaleOverlay mScaleOverlay = null;
	private MapView.OnOverlayListener mListener	= null;

	private boolean mDrawWhenZooming = false;
    private int mLogoPos = LOGO_NONE;	// logo position (0: hidden, 1: top left, 2: bottom left, 3: top right, 4: bottom right)
    private float mDensity = 1.0f;
    private boolean mCompassVisible = true;
    
    
    
	
	/**
	 * The logo texture and the compass are created here, so draw and updateOverlayPos rely on both
	 * being present.
	 */
	public TileOverlays(Context context, MapView view, Controller controller)
	{
		this.mMapView	= view;
		this.mController = controller;
        this.mDensity = DeviceInfo.getResDensity(context);
		
		mList	= new ArrayList<Overlay>();
		mStepList	= new ArrayList<OverlayRecord>();
		
		// logo
		mLogo = new TextureOverlay();
		mLogo.setTapEnable(false);
		mLogo.setTexture(context, "logo.png", UtilTextureBase.BoundType.BOUND_TYPE_CENTER);
		
		// compass
		mCompass = new CompassOverlay(context, mController);
		
		// scale bar
		mScaleOverlay = new ScaleOverlay(context);
		
	}
    public void setListener(MapView.OnOverlayListener listener)
    {
        mListener = listener;
    }
    
    public void setDrawWhenZooming(boolean bDraw)
    {
    	mDrawWhenZooming = bDraw;
    }
    public boolean getDrawWhenZooming()
    {
    	return mDrawWhenZooming;
    }
    
	/**
	 * Scans only the applied list, so an overlay that is still queued in mStepList is not found.
	 */
	public MyLocationOverlay getMyLocationOverlay()
	{
		Iterator<Overlay> iter = mList.iterator();
		while (iter.hasNext())
		{
			Overlay overlay	= iter.next();
			if (overlay instanceof MyLocationOverlay)
				return (MyLocationOverlay)overlay;
		}
		return null;
	}
	
	public void setCompassVisible(boolean visible)
	{
		mCompassVisible = visible;
	}
	/**
	 * Any value outside 0–4 becomes 1; for example 7 is stored as 1.
	 */
	public void setLogoPos(int pos)
	{
        if (pos != LOGO_NONE && pos != 4 && pos != 3 && pos != 1 && pos != 2)
            pos = 1;
        mLogoPos = pos;
	}
	public int getLogoPos()
	{
		return mLogoPos;
	}
	public TextureOverlay getDefaultOverlay(DefaultOverlayID id)
	{
		switch (id)
		{
		case Logo:
			return mLogo;
		case Compass:
			return mCompass;
		}
		return null;
	}
	
	public final List<Overlay> getList()
	{
		return mList;
	}
	

    
    /**
     * One queued change; mIndex is set only for adds, where -1 means append.
     */
    public class OverlayRecord
    {
    	Overlay	mOverlay;
		TYPE	mType;
		int		mIndex;
	}
    
    // Applies the queued add/remove operations to the overlay list
    private void step()
    {
    	List<Overlay> overlays = getList();
    	
    	if (mStepList.size() == 0)
    	{
    		return;
    	}
    	
    	for (int i = 0; i < mStepList.size(); i++)
    	{
    		OverlayRecord record = mStepList.get(i);
    		if (record.mType == TYPE.add)
    		{
    			// Indices 0 to size insert at that spot; anything else appends. For example, with
    			// 3 overlays an index of 5 or -1 appends at position 3.
    			if (record.mIndex >= 0 && record.mIndex <= overlays.size())
    			{
    				overlays.add(record.mIndex, record.mOverlay);
    			}
    			else
    			{
    				overlays.add(record.mOverlay);
    			}
    		}
    		else
    		{
    			int index = this.getIndex(record.mOverlay);
    			// onRemoved is called even when the overlay is not in the list, and the list entry
    			// is removed only if getIndex found it.
    			record.mOverlay.onRemoved();
    			
    			if (index >= 0 && index < overlays.size())
    				overlays.remove(index);
    		}
    	}
    	mStepList.clear();
    }
	
	/**
	 * Queues an overlay to be added at the given index.
	 * @param mLock
	 * @param lay
	 * @param index
	 */
    public final boolean add(Object mLock, Overlay lay, int index)
    {
        if (lay == null)
            return false;
        int find = getIndex(lay);

        if (find != -1)
        {
            return false;
        }

        synchronized (mLock)
        {
        	OverlayRecord record	= new OverlayRecord();
        	record.mOverlay	= lay;
        	record.mType	= TYPE.add;
        	record.mIndex	= index;
        	this.mStepList.add(record);
        }

        if (this.mListener != null)
        {
            this.mListener.onAddOverlay(lay);
        }
        return true;
    }

	/**
	 * Queues an overlay to be added at the end of the list.
	 * @param mLock
	 * @param lay
	 */
	public final boolean add(Object mLock, Overlay lay)
	{
		if (lay == null)
			return false;
		int index = this.getIndex(lay);
		if (index != -1)
		{
			return false;
		}
		
		synchronized (mLock)
		{
        	OverlayRecord record	= new OverlayRecord();
        	record.mOverlay	= lay;
        	record.mType	= TYPE.add;
        	record.mIndex	= -1;
        	this.mStepList.add(record);
		}
		
		if (this.mListener != null)
		{
			this.mListener.onAddOverlay(lay);
		}
		return true;
	}

	/**
	 * Queues an overlay to be removed.
	 * @param mLock
	 * @param lay
	 */
	public final boolean remove(Object mLock, Overlay lay)
	{
		if (lay == null)
			return false;
		synchronized (mLock)
		{
        	OverlayRecord record	= new OverlayRecord();
        	record.mOverlay	= lay;
        	record.mType	= TYPE.remove;
        	this.mStepList.add(record);
		}
		
		if (this.mListener != null)
		{
			this.mListener.onRemoveOverlay(lay);
		}
		return true;
	}

	/**
	 * Queues all overlays to be removed.
	 * @param mLock
	 */
	public final boolean removeAll(Object mLock)
	{
		int removeCount = 0;
		synchronized (mLock)
		{
			List<Overlay> overlays = this.getList();
			for (int i = 0; i < overlays.size(); i++)
			{
	        	OverlayRecord record	= new OverlayRecord();
	        	record.mOverlay	= overlays.get(i);
	        	record.mType	= TYPE.remove;
	        	this.mStepList.add(record);
	        	removeCount++;
			}
			return removeCount > 0;
		}
	}
	
	/**
	 * Returns the position of the overlay in the list, or -1.
	 * @param lay
	 */
	public final int getIndex(Overlay lay)
	{
		if (lay == null)
			return -1;
		List<Overlay> slist = this.getList();
		if (slist.size() == 0)
			return -1;
		for (int i = 0; i < slist.size(); i++)
		{
			Overlay lay1 = slist.get(i);
			if (lay1.equals(lay))
				return i;
		}
		return -1;
	}
    
    protected void draw(GL10 gl)
    {
    	// Applying queued changes first means overlays added since the last frame are drawn and
    	// removed ones are not.
    	step();
    	
        updateOverlayPos();
        RenderManager.mTextManager.beginDraw();
        RenderManager.mDrawableManager.beginDraw();
        
    	this.mScaleOverlay.draw(gl,this.mMapView, false);
    	
    	// logo
    	if(mLogoPos!=LOGO_NONE)
    	{
    		this.mLogo.draw(gl, mMapView, false);
    	}
    	if (mCompassVisible)
    	{
    		mCompass.draw(gl, mMapView, false);
    	}
    	

    	List<Overlay> overlayList = getList();
        for(Overlay overlay : overlayList)
        {
        	if (!overlay.isVisible())
        		continue;
        	// Each overlay is drawn twice per frame, first with the flag true and then false, and
        	// each call gets a fresh time in milliseconds.
        	overlay.draw(gl, mMapView, true, System.currentTimeMillis());
        	overlay.draw(gl, mMapView, false, System.currentTimeMillis());
        }
        
        RenderManager.mTextManager.endDraw();
        RenderManager.mDrawableManager.endDraw();
    }
    
    // Places the logo, compass and scale bar inside the overlay rectangle
    private void updateOverlayPos()
    {
    	Rect overlayRect = this.getOverlayRect();
    	int margin = getOverlayMargin();

        // logo
        setLogoPoint(overlayRect);
        // compass: top left, below the logo if it is there
        int anchorX = overlayRect.left;
        int anchorY = overlayRect.top;
        if(mLogoPos == 1)
        {
        	anchorY += mLogo.getHeight() + margin;
        }
        this.mCompass.setRotatePoint(anchorX, anchorY);
        
        // scale bar: bottom left, above the logo if it is there
        anchorX = overlayRect.left;
        anchorY = overlayRect.bottom;
        if(mLogoPos == 2)
        {
        	anchorY -= mLogo.getHeight() + margin;
        }
        this.mScaleOverlay.setPoint(anchorX, anchorY);
                
    }

    /**
     * Sets the logo center for the current logo position.
     * @param overlayRect
     */
    private void setLogoPoint(Rect overlayRect)
    {
       	final int width		= mLogo.getTexture().getWidth();
    	final int height	= mLogo.getTexture().getHeight();
    	
        int x	= 0;
        int y	= 0;
        switch (mLogoPos)
        {
		case 1:
	        x = overlayRect.left + width / 2;
	        y = overlayRect.top + height / 2;
			break;

		case 2:
	        x = overlayRect.left + width / 2;
	        y = overlayRect.bottom - height / 2;
			break;

		case 3:
	        x = overlayRect.right  - width / 2;
	        y = overlayRect.top + height  / 2;
			break;
			
		case 4:
	        x = overlayRect.right - width / 2;
	        y = overlayRect.bottom - height / 2;
	        // keep the logo above the zoom controls when they are shown
	        View view = this.mMapView.getZoomControls();
	        if (view != null && view.getVisibility() == View.VISIBLE)
	        {
	            int top = view.getTop();
	            int margin = this.getOverlayMargin();
	            // Puts the logo's bottom edge one margin above the top of the zoom controls.
	            y = top - margin - (height / 2);
	        }
			break;
		}
        this.mLogo.setCenterPoint(x, y);
    }
    public int getOverlayMargin()
    {
    	// The cast truncates; at density 1.5 the margin is (int) 7.5 = 7.
    	int margin = (int) (MARGIN * mDensity);
    	return margin;
    }
    /**
     * Builds a new Rect on every call. A 720×1280 controller at density 2 gives (10, 10, 710,
     * 1270).
     */
    public Rect getOverlayRect()
    {
    	int margin = (int) (MARGIN * mDensity);
        Rect overlayRect = new Rect(margin, margin, mController.getWidth() - margin, mController.getHeight() - margin);
        return overlayRect;
    }
    /**
     * A non-null rectangle from the listener takes priority; otherwise the inset overlay rectangle
     * is used.
     */
    public Rect getVisibilityBound()
    {
    	if (this.mListener!=null)
    	{
    		Rect rect	= this.mListener.onOverlayVisibilityBound();
    		if (rect!=null)
    		{
        		return rect;
    		}
    	}
    	return getOverlayRect();
    }
    
    
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// the topmost (last added) overlay gets the event first
		for (int i = this.mList.size() - 1; i >= 0; i--)
		{
			Overlay overlay	= this.mList.get(i);
			if (!overlay.isVisible())
			{
				continue;
			}
			boolean bEat	= overlay.onKeyDown(keyCode, event, mMapView);
			if (bEat)
				return true;
		}
		return false;
	}
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// the topmost (last added) overlay gets the event first
		for (int i = mList.size() - 1; i >= 0; i--)
		{
			Overlay overlay	= this.mList.get(i);
			if (!overlay.isVisible())
			{
				continue;
			}
			boolean bEat	= overlay.onKeyUp(keyCode, event, mMapView);
			if (bEat)
				return true;
		}
		return false;
	}
	
    public boolean onSingleTapUp(MotionEvent event)
    {
    	
		Point pixels = new Point((int)event.getX(), (int)event.getY());
		// The tap is converted to map coordinates once and that GeoPoint is shared by every
		// overlay.
		GeoPoint point = this.mMapView.getProjection().fromPixels(pixels.x, pixels.y);
		// the topmost (last added) overlay gets the event first
        for (int i = mList.size() - 1; i >= 0; i--)
        {
        	Overlay overlay	= this.mList.get(i);
			if (!overlay.isVisible())
			{
				continue;
			}
			boolean bEat	= overlay.onTap(point, mMapView);
			if (bEat)
			{
				if (this.mListener != null)
				{
					// The listener gets both the raw pixel point and the overlay that consumed the
					// tap.
					this.mListener.onTouchOverlayUp(pixels, overlay);
				}
    			return true;
			}
        }
        
        // COMPASS
        boolean bEat = mCompass.onTap(point, mMapView);
        if (bEat)
        {
        	return true;
        }
        
		// no overlay took the tap
		if (this.mListener != null)
		{
			// A null overlay tells the listener that the tap reached neither the overlays nor the
			// compass.
			this.mListener.onTouchOverlayUp(pixels, null);
		}

        return false;
    }
    
    public boolean onLongPress(MotionEvent event)
    {
		Point pixels = new Point((int)event.getX(), (int)event.getY());
		GeoPoint point = this.mMapView.getProjection().fromPixels(pixels.x, pixels.y);
		// the topmost (last added) overlay gets the event first
        for (int i = mList.size() - 1; i >= 0; i--)
        {
        	Overlay overlay	= this.mList.get(i);
			if (!overlay.isVisible())
			{
				continue;
			}
			boolean bEat	= overlay.onLongPress(point, mMapView);
			if (bEat)
			{
				if (this.mListener != null)
				{
					this.mListener.onTouchOverlayLongPress(pixels, overlay);
				}
    			return true;
			}
        }
        
        // COMPASS
        boolean bEat = mCompass.onLongPress(point, mMapView);
        if (bEat)
        {
        	return true;
        }
        
        if (this.mListener != null)
        {
        	this.mListener.onTouchOverlayLongPress(pixels, null);
        }

        return false;
    }
    
    /**
     * Unlike taps and long presses, touch events are never reported to the listener.
     */
    public boolean onTouchEvent(MotionEvent event)
    {
    	for (int i = mList.size() - 1; i >= 0; i--)
        {
        	Overlay overlay	= this.mList.get(i);
			if (!overlay.isVisible())
			{
				continue;
			}
			boolean bEat	= overlay.onTouchEvent(event, mMapView);
			if (bEat)
				return true;
        }
    	
    	// COMPASS
        boolean bEat = mCompass.onTouchEvent(event, mMapView);
        if (bEat)
        {
        	return true;
        }
        
    	return false;
    }

}
