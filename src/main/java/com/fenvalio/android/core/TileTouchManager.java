/*
 * Turns raw touch events on the map view into pan, pinch-zoom, rotate, tap and double-tap actions.
 * onTouch sends each event to four gesture detectors, and their listeners collect a pan offset and
 * a scale factor in fields shared with onTouch. During a gesture, onTouch previews the pan through
 * the controller; on ACTION_UP it turns the collected scale into whole zoom levels and commits the
 * offset. mScrollEnable gates move, scale and rotate: a second pointer, a scroll or a fling sets
 * it, and ACTION_DOWN and ACTION_UP clear it.
 */
package com.fenvalio.android.core;

import android.content.Context;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.fenvalio.android.GestureDetector.MoveGestureDetector;
import com.fenvalio.android.GestureDetector.RotateGestureDetector;
import com.fenvalio.android.maps.MapView;
import com.fenvalio.maps.GLView.GLProject;
import com.fenvalio.maps.Map.Controller;

public class TileTouchManager {

	private TileView mTileView	= null;
	private MapView mMapView	= null;
	private Controller mController	= null;
	private GLProject mGlProject;
	private TileOverlays mTileOverlays = null;

	private GestureDetector mTapDetector = null;	//点击
	private MoveGestureDetector mMoveDetector = null;	//移动
	private ScaleGestureDetector mScaleDetector = null;	//缩放
	private RotateGestureDetector mRotateDetector = null;
	private boolean mScrollEnable = false;		//是否可以滚动
	public boolean mDoubleEnable = true;		//双击是否可以放大
	
	private float mOffsetX = 0;
	private float mOffsetY = 0;
	public float mScale = 1.0f;
	
	/**
	 * Bit flags that can be ORed together in mDraging; for example, move plus zoom is 0x03.
	 */
	public static final int MAP_OPERATER_NONE =   0x00;
	public static final int MAP_OPERATER_MOVE =   0x01 << 0;
	public static final int MAP_OPERATER_ZOOM =   0x01 << 1;
	public static final int Map_OPERATER_ROTATE = 0x01 << 2;
	public int mDraging = MAP_OPERATER_NONE;
	
	
	
	
	
	public TileTouchManager(Context context, MapView view, TileView tileView, Controller controller, GLProject glPrject)
	{
		this.mMapView	= view;
		this.mTileView = tileView;
		this.mController = controller;
		this.mGlProject = glPrject;

		mTapDetector = new GestureDetector(context, new TapListener());
		mTapDetector.setIsLongpressEnabled(true);
		mMoveDetector = new MoveGestureDetector(context, new MoveListener());
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		mRotateDetector = new RotateGestureDetector(context, new RotateListener());		
	}
	
	public void setTileOverlays(TileOverlays overlays)
	{
		mTileOverlays = overlays;
	}
	
	
	public void setDoubleTapEnable(boolean isEnable)
	{
		this.mDoubleEnable = isEnable;
	}

	public boolean getDoubleEnable() {
		return mDoubleEnable;
	}
	public boolean isZooming()
	{
		if((MAP_OPERATER_ZOOM&mDraging) != 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Always returns true, so the view consumes every event it receives.
	 */
	public boolean onTouch(View v, MotionEvent event)
	{
		switch (event.getAction() & MotionEvent.ACTION_MASK)
		{
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_UP:
			mScrollEnable	= true;
			break;
		default:
			break;
		}

		if (event.getPointerCount() > 1)
		{
			mScrollEnable	= true;
		}
		// Detectors run before the offset is converted, so the conversion below sees the focus
		// delta that MoveListener has just added.
		mTapDetector.onTouchEvent(event);
		mScaleDetector.onTouchEvent(event);
		mRotateDetector.onTouchEvent(event);
		mMoveDetector.onTouchEvent(event);
		
		// 开始
		int[] pos1 = new int[2];
		int[] pos2 = new int[2];
		float fCenterX = mMapView.getWidth() / 2;
		float fCenterY = mMapView.getHeight() / 2;
		// Projects the view center and the center shifted by the pan offset, then takes their
		// difference, which gives the offset in GL screen units. Example: center (360,640) with
		// offset (30,−20) compares the points (360,640) and (390,620).
		mGlProject.Screen2GLScreen((int)fCenterX, (int)fCenterY, pos1);
		mGlProject.Screen2GLScreen((int)(fCenterX + mOffsetX), (int)(fCenterY + mOffsetY), pos2);
		float iX = pos2[0] - pos1[0];
		float iY = pos2[1] - pos1[1];
		
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			this.mScrollEnable = false;
			this.mController.SetShowLable(false);
			// The offset starts from zero for each new gesture; it is not cleared on ACTION_UP.
			mOffsetX = 0;
			mOffsetY = 0;
		}
		else if (event.getAction() == MotionEvent.ACTION_UP)
		{
			boolean bRefresh = false;
			this.mScrollEnable = false;
			this.mDraging = MAP_OPERATER_NONE;
			synchronized (this.mTileView.getLock())
			{
				this.mController.SetShowLable(true);
				int iScale = this.mController.getMapScale();
				if (this.mScale != 1.0)
				{
					int iScaleOff = 0;
					// Every 1.5 of scale counts as one level. Example: 3.0 gives +2 and 1.4 gives
					// 0. For shrinking, 0.5 gives (int)(−1/0.75) = −1, while 0.8 gives
					// (int)(−0.83) = 0, so the level is unchanged.
					float iscalconst = 1.5f;
					if (this.mScale > 1.0f)
					{
						iScaleOff = (int) (this.mScale/iscalconst);	// 换算缩放级别
					}
					else if (this.mScale < 1.0f)
					{
						iScaleOff = (int) (-1.0f/(this.mScale*iscalconst));	// 换算缩放级别
					}
					
					// The preview zoom is reset to 1 before the level changes, so the whole-level
					// result replaces the pinch preview.
					this.mScale = 1;
					this.mController.SetZoomScale((int)fCenterX, (int)fCenterY, this.mScale);
					if (iScaleOff != 0)
					{
						iScale += iScaleOff;
						// iScale矫正
						int iMaxScale = this.mController.GetMapMaxScale();
						int iMinScale = this.mController.GetMapMinScale();
						if (iScale > iMaxScale)
						{
							iScale = iMaxScale;
						}
						if (iScale < iMinScale)
						{
							iScale = iMinScale;
						}
						this.mController.setMapScale(iScale, false);
						bRefresh = true;
					}
				}
				// 移动过头，矫正
				PointF pt = this.mController.TestMapOffset(iX, iY);
				if (pt != null)
				{
					this.mController.moveMapOffset(pt.x, pt.y, false);
				}
				else
				{
					this.mController.SetMapOffset(0, 0, false);
				}
			}
			this.mMapView.invalidate();
			if (bRefresh)
			{
				this.mTileView.updateZoomControl();
			}
		}
		else
		{
			// While the gesture is in progress the offset is applied only when TestMapOffset
			// returns a point; on null the last preview stays.
			PointF pt = this.mController.TestMapOffset(iX, iY);
			if (pt != null)
			{
				this.mController.SetMapOffset(pt.x,pt.y,true);
			}
		}
		
		return true;
	}
	
	public String getAction(MotionEvent event)
	{
		return "";
	}
	
	

	public class TapListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			return mTileOverlays.onSingleTapUp(e);
		}

		@Override
		public void onLongPress(MotionEvent e)
		{
			mTileOverlays.onLongPress(e);
		}
		@Override
		public boolean onDoubleTap(MotionEvent e)
		{
			
			if(!mDoubleEnable)
			{
				return false;
			}
			
			int iX = (int)e.getX();
			int iY = (int)e.getY();
			// Zooms in around the tapped pixel, not around the view center.
			mMapView.getController().zoomInFixing(iX, iY);
			return true;
		}
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// Returning false leaves scrolling to the move detector; these callbacks only open the
			// gate for move, scale and rotate.
			mScrollEnable = true;
			return false;
		};

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			mScrollEnable = true;
			return false;
		};
	}
	
	public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
	{
		@Override
		public boolean onScale(ScaleGestureDetector detector)
		{
			// Location following is turned off before the gate check, so it stops even for a
			// gesture that is then ignored.
			mTileView.mMapViewInternal.getLocationService().setFollowFlag(false);
			
			if (!mScrollEnable)
				return false;

			mDraging |=	MAP_OPERATER_ZOOM;
			// Because onScale returns false, the detector keeps accumulating, so this factor is
			// measured from the start of the pinch and replaces mScale instead of being multiplied
			// into it.
			float scale = detector.getScaleFactor();
			int iScale = mController.getMapScale();
			float maxScale = 0;
			float minScale = 0;
			// 缩放比例限制在最大、最小级别以内
			if (scale > 1.0)
			{
				int iMaxScale = mController.GetMapMaxScale();
				// Limits the factor to the levels left. Example: max 18 and current 16 give 2² =
				// 4; current 16 and min 3 give a lower bound of 0.5¹³.
				maxScale = (float) Math.pow(2.0, iMaxScale-iScale);
				if (scale > maxScale)
				{
					scale = maxScale;
				}
			}
			else if (scale < 1.0)
			{
				int iMinScale = mController.GetMapMinScale();
				minScale = (float) Math.pow(0.5, iScale-iMinScale);
				if (scale < minScale)
				{
					scale = minScale;
				}
			}
			// 始终以当前地图中心点作为原点进行缩放
			float fCenterX = mMapView.getWidth() / 2;
			float fCenterY = mMapView.getHeight() / 2;
			mScale = scale;
			mController.SetZoomScale((int)fCenterX, (int)fCenterY, mScale);
			return false;
		}
	}
	
	private class MoveListener extends MoveGestureDetector.SimpleOnMoveGestureListener
	{
		@Override
		public boolean onMove(MoveGestureDetector detector)
		{
			mTileView.mMapViewInternal.getLocationService().setFollowFlag(false);
			
			if (!mScrollEnable)
				return false;

			mDraging |=	MAP_OPERATER_MOVE;
			// The focus delta is added to the shared pan offset that onTouch converts and applies.
			PointF d	= detector.getFocusDelta();
			mOffsetX	+= d.x;
			mOffsetY	+= d.y;
			return true;
		}
	}
	private class RotateListener extends
	RotateGestureDetector.SimpleOnRotateGestureListener {

		@Override
		public boolean onRotate(RotateGestureDetector detector) {
			mTileView.mMapViewInternal.getLocationService().setFollowFlag(false);
			
			if(!mScrollEnable)
			{
				return false;
			}
			
			mDraging |= Map_OPERATER_ROTATE;
			
			float angle = detector.getRotationDegreesDelta();
			// The rotation delta is added to the controller's current angle, so rotation is
			// applied directly rather than waiting for ACTION_UP.
			angle = mController.GetMapRotate() + angle;
			
			mController.SetMapRotate(angle, true);
			return true;
		}


	}
}
