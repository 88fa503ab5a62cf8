/*
 * Places an icon at a geographic position and turns touches on it into click and drag callbacks.
 * draw hands the option, the icon and the position to the map's renderer. onTap and onTouchEvent
 * both project the marker position and the touch into screen pixels, size the hit padding with
 * setDefaultDeflat, and test the touch against the icon box from getBound, widened by
 * getDeflatBound. A drag starts only when ACTION_DOWN lands inside that box. Later ACTION_MOVE
 * events then move the marker, and ACTION_UP reports the end of the drag.
 */
package com.fenvalio.android.maps.overlay;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.fenvalio.android.maps.GeoPoint;
import com.fenvalio.android.maps.MapView;
import com.fenvalio.android.maps.MapViewRender;
import com.fenvalio.android.maps.Overlay;
import com.fenvalio.android.maps.Projection;
import com.fenvalio.android.maps.renderoption.DrawableOption;

import javax.microedition.khronos.opengles.GL10;




public final class MarkerOverlay extends Overlay
{
    private GeoPoint mPosition;

    private String mTitle;

    private boolean mIsDraggable;
    private Drawable mIcon;
    private int mWidth;
    private int mHeight;
    private boolean mDragging = false;

    private DrawableOption mOption;

    private OnMarkerClickListener mClickListener = null;
    private OnMarkerDragListener mDragListener = null;

    /**
     * Extra pixels added to each side of the icon box for hit testing. setDefaultDeflat recomputes
     * them before every hit test, so they follow the current icon size and touch slop.
     */
    private int mDeflatLeft;
    private int mDeflatTop;
    private int mDeflatRight;
    private int mDeflatBottom;

    public MarkerOverlay() {
        mOption = new DrawableOption ();
        mIsDraggable = false;
    }

    public void setOption (DrawableOption option)
    {
        mOption = option;
    }

    public DrawableOption getOption ()
    {
        return mOption;
    }
    
    public void setPosition (GeoPoint point)
    {
        if (point == null)
            return ;
        mPosition = point;
    }

    public GeoPoint getPosition ()
    {
        return mPosition;
    }

    public void setIcon (Drawable icon)
    {
        if (icon == null)
            return;
        mIcon = icon;
        // The hit box uses the icon's intrinsic size, and both values stay zero until an icon is
        // set.
        mWidth = mIcon.getIntrinsicWidth();
        mHeight = mIcon.getIntrinsicHeight();
    }

    public Drawable getIcon()
    {
        return mIcon;
    }
    
    public int getWidth()
    {
        return mWidth;
    }
    
    public int getHeight()
    {
        return mHeight;
    }

    public void setTitle (String title)
    {
        if (title == null)
            return ;
        mTitle = title;
    }

    public String getTitle ()
    {
        return mTitle;
    }

    public void setDraggable (boolean draggable)
    {
        mIsDraggable = draggable;
    }

    public boolean isDraggable () {
        return mIsDraggable;
    }

    public void setClickListener (OnMarkerClickListener listener)
    {
        mClickListener = listener;
    }

    public void setDragListener (OnMarkerDragListener listener)
    {
        mDragListener = listener;
    }

    @Override
    public void draw(GL10 gl, MapView mapView, boolean shadow)
    {
        if (shadow)
            return;
        // Nothing is drawn until both an option and a position are set.
        if (mOption == null || mPosition == null)
            return ;
        MapViewRender render = mapView.getMapViewRender ();
        render.drawDrawable (gl, mOption, mIcon, mPosition);
    }

    /**
     * Shifts a screen point from the anchor to the icon's top-left corner using the option's
     * anchor factors; for example, x 100 with width 40 and anchorX 0.5 gives a left edge of 80.
     */
    private Point getTopLeft(int x, int y)
    {
        Point pt = new Point(x, y);
        pt.x = ((int)(pt.x - this.mWidth * this.mOption.getAnchorX()));
        pt.y = ((int)(pt.y - this.mHeight * this.mOption.getAnchorY()));
        return pt;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView)
    {
        // Drag handling runs only for a draggable marker that has a drag listener; otherwise the
        // event goes straight to the base class.
        if (mIsDraggable && mDragListener != null) {
            float x = event.getX();
            float y = event.getY();
            // The touch is turned into a geographic point once. That point becomes the new
            // position while dragging, and on ACTION_DOWN it is projected back to pixels for the
            // hit test.
            GeoPoint localGeoPoint = mapView.getProjection().fromPixels((int) x, (int) y);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A marker with no position yet cannot be grabbed.
                    if (mPosition == null) {
                        mDragging = false;
                        break;
                    }
                    // The padding is refreshed before each hit test because the icon may have
                    // changed since the last one.
                    setDefaultDeflat (mapView.getContext());
                    Projection pro = mapView.getProjection();
                    Point localPoint = pro.toPixels(mPosition, null);
                    Point touch = pro.toPixels(localGeoPoint, null);
                    if (isTap(localPoint, touch)) {
                        mDragging = true;
                        mDragListener.onMarkerDragStart (this);
                    } else {
                        mDragging = false;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Moves take effect only after an ACTION_DOWN inside the hit box has set
                    // mDragging; postInvalidate asks for a redraw so the marker follows the
                    // finger.
                    if (mDragging) {
                        setPosition(localGeoPoint);
                        mapView.postInvalidate();
                        mDragListener.onMarkerDrag (this);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    if (mDragging)
                        mDragListener.onMarkerDragEnd (this);
                    break;
            }
        }
        // The base class result is returned in every case, so the drag handling never changes the
        // return value.
        return super.onTouchEvent(event, mapView);
    }

    @Override
    public boolean onTap(GeoPoint p, MapView mapView)
    {
        // A marker with no position yet cannot be hit.
        if (mClickListener != null && mPosition != null) {
            // This is the same hit test as on ACTION_DOWN: both points go through the projection
            // so the icon box and the tap are compared in pixels.
            setDefaultDeflat(mapView.getContext());
            Projection pro = mapView.getProjection();
            Point localPoint = pro.toPixels(mPosition, null);
            Point touch = pro.toPixels(p, null);
            if (isTap (localPoint, touch)) {
                mClickListener.onMarkerClick (this);
            }
        }
        return super.onTap(p, mapView);
    }

    /**
     * Rect.contains counts the left and top edges but not the right and bottom ones.
     */
    private boolean isTap (Point centerPoint, Point touchPoint)
    {
        Rect localRect = getDeflatBound (centerPoint);
        if (localRect.contains(touchPoint.x, touchPoint.y)) {
            return true;
        }
        return false;
    }

    /**
     * Pads the icon box so each side of the hit area reaches about twice the scaled touch slop.
     * For example, a slop of 8 gives 16: an icon 10 wide gets 3 pixels on the left and right,
     * reaching 16, while one 11 wide gets 2 on each side and reaches only 15 because of integer
     * division. Sides already 16 or wider get no padding.
     */
    private void setDefaultDeflat (Context context)
    {
        ViewConfiguration viewConf = ViewConfiguration.get(context);
        int scaledTouchSlop = viewConf.getScaledTouchSlop();
        int defaultMinSensitive = scaledTouchSlop * 2;
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        int width = mWidth;
        int height = mHeight;
        if (width < defaultMinSensitive) {
            left = (defaultMinSensitive - width) / 2;
            right = left;
        }
        if (height < defaultMinSensitive) {
            top = (defaultMinSensitive - height) / 2;
            bottom = top;
        }
        mDeflatLeft = left;
        mDeflatTop = top;
        mDeflatRight = right;
        mDeflatBottom = bottom;
    }

    /**
     * getBound builds a new Rect on each call, so padding it here never alters a stored box.
     */
    private Rect getDeflatBound (Point localPoint)
    {
        Rect rect = getBound (localPoint);
        rect.left -= mDeflatLeft;
        rect.top -= mDeflatTop;
        rect.right += mDeflatRight;
        rect.bottom += mDeflatBottom;
        return rect;
    }

    /**
     * A box of icon size starting at the anchored top-left corner. With no icon it is empty, so
     * only the padding makes it hittable: a square with sides of twice the slop, centered on the
     * marker point.
     */
    private Rect getBound (Point localPoint)
    {
        Rect rect = new Rect();
        Point pt = getTopLeft(localPoint.x, localPoint.y);
        rect.left = pt.x;
        rect.top = pt.y;
        rect.right = pt.x + mWidth;
        rect.bottom = pt.y + mHeight;
        return rect;
    }

    /**
     * onTap does not read the returned boolean.
     */
    public interface OnMarkerClickListener 
    {
        public boolean onMarkerClick (MarkerOverlay marker);
    }

    /**
     * Called in the order start, then zero or more drag calls, then end, each with this marker;
     * during onMarkerDrag, getPosition already holds the new point.
     */
    public interface OnMarkerDragListener
    {
        public void onMarkerDragStart (MarkerOverlay marker);
        public void onMarkerDrag (MarkerOverlay marker);
        public void onMarkerDragEnd (MarkerOverlay marker);
    }
}
