/*
 * Thin Java layer over AndroidJni native map calls for scale, centre, offset, rotation, look-down
 * angle and label visibility, plus the bookkeeping for move-animation callbacks. Animated moves
 * and zooms hide labels before calling the engine; the zoom methods show them again when the
 * native call returns zero or less. animateTo starts an animated move and stores a Message or
 * Runnable, which animateCallBack delivers at most once when it is called with the MOVE bit. The
 * view width and height are cached from initSize or ResizeGLScene and returned by the getters.
 */
package com.fenvalio.maps.Map;

import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Message;

import com.fenvalio.android.maps.GeoPoint;
import com.fenvalio.maps.AndroidJni;
import com.fenvalio.maps.GLView.GLProject;
import com.fenvalio.maps.GeoPointEx;

public class Controller {
	/**
	 * The pending completion callbacks set by animateTo and cleared by animateCallBack once one of
	 * them has been delivered.
	 */
	private Message mMessage = null;
	private Runnable mRunnable = null;
	/**
	 * Animation types are bit flags that animateCallBack tests with &, so a single type value can
	 * carry both ZOOM and MOVE.
	 */
	private static int EMapAnimateType_NONE = 0;
	private static int EMapAnimateType_ZOOM = 1; // 缩放
	private static int EMapAnimateType_MOVE = 2; // 移动
	
	// 初始宽高
	private int mWidth;
	private int mHeight;
	
	/**
	 * Off by default, and it gates SetMapRotate until enableRotate(true) is called.
	 */
	private boolean mCanRotate = false;
	
	public void initSize(int width, int height) {
		mWidth = width;
		mHeight = height;
	}
	
	public int setMapViewBound(float dLeft, float dTop, float dRight, float dBottom, Rect rcView) {
		return AndroidJni.SetMapViewBound(dLeft, dTop, dRight, dBottom,
				rcView.left, rcView.top, rcView.right, rcView.bottom);
	}
	
	/**
	 * Always returns true whatever the native call does.
	 */
	public boolean setMapScale(int iScale, boolean bRefresh){
		AndroidJni.SetMapScale(iScale, bRefresh);
		return true;
	}
	
	public int getMapScale() {
		return AndroidJni.GetMapScale();
	}
	
	public int GetMapMaxScale(){
		return AndroidJni.GetMapMaxScale();
	}
	
	public int GetMapMinScale(){
		return AndroidJni.GetMapMinScale();
	}
	
	/** 动画移动到指定点,并缩放到指定级别 */
	public int MoveAndZoomTo(PointF point, int iScale, int bAnimate) {
		// Labels are hidden only for animated requests; a zero bAnimate leaves label visibility
		// untouched.
		if (bAnimate != 0) {
			SetShowLable(false);
		}
		return AndroidJni.MapMoveAndZoomTo(point.x, point.y, iScale, bAnimate);
	}
	
	/** 动画移动到指定点 */
	private int MoveTo(PointF point, int bAnimate) {
		if (bAnimate != 0) {
			SetShowLable(false);
		}
		return AndroidJni.MapMoveTo(point.x, point.y, bAnimate);
	}
	
	/** 动画放大，屏幕坐标 */
	public boolean ZoomInAnimate(int iX, int iY, int bAnimate) {
		if (bAnimate != 0) {
			SetShowLable(false);
		}
		
		// A positive native result means a zoom animation started; otherwise no animation follows,
		// so the labels hidden above are shown again.
		if (AndroidJni.MapZoomIn(iX, iY, bAnimate) > 0) {
			return true;
		} else {
			if (bAnimate != 0) {
				SetShowLable(true);
			}
			
			return false;
		}
	}
	
	/** 动画缩小，屏幕坐标 */
	public boolean ZoomOutAnimate(int iX, int iY, int bAnimate) {
		if (bAnimate != 0) {
			SetShowLable(false);
		}
		if (AndroidJni.MapZoomOut(iX, iY, bAnimate) > 0) {
			return true; // 开始缩小动画
		} else {
			
			if (bAnimate != 0) {
				SetShowLable(true);
			}
			//未开始动画，恢复标注显示
			
			return false;
		}
	}
	
	/** 停止动画，bToFinish非0时跳到动画最终状态 */
	public int StopAnimate(int bToFinish) {
		return AndroidJni.MapStopAnimate(bToFinish);
	}
	
	/** 设置缩放比例fScale */
	public int SetZoomScale(int iX, int iY, float fScale) {
		return AndroidJni.SetZoomScale(iX, iY, fScale);
	}
	
	public boolean setMapCenter(float x, float y, boolean bRefresh){
		AndroidJni.SetMapCenter(x, y, bRefresh);
		return true;
	}
	
	/**
	 * The GeoPoint is converted to the engine's float coordinates through GeoPointEx, and unlike
	 * the float overload this returns nothing.
	 */
	public void setMapCenter(GeoPoint point, boolean bRefresh){
		float x = GeoPointEx.getfX(point);
		float y = GeoPointEx.getfY(point);
		AndroidJni.SetMapCenter(x, y, bRefresh);
	}
	
	//	获得中心点
	public PointF getMapCenter() {
		float arrxy[] = new float[2];
		AndroidJni.GetMapCenter(arrxy);
		return new PointF(arrxy[0], arrxy[1]);
	}
	
	/** 测试矩阵移动范围数据是否在范围内 */
	public PointF TestMapOffset(float x, float y) {
		// The array is passed in and out: on a nonzero native result the possibly adjusted x and y
		// are returned, and on zero the method returns null.
		float arrPoint[] = new float[]{x, y};
		
		if (AndroidJni.TestMapOffset(arrPoint) != 0) {
			return new PointF(arrPoint[0], arrPoint[1]);
		} else {
			return null;
		}
	}
	
	/** 矩阵移动x,y */
	public int SetMapOffset(float x, float y, boolean bRefresh) {
		return AndroidJni.SetMapOffset(x, y, bRefresh);
	}

	public int moveMapOffset(float x, float y, boolean bRefresh) {
		return AndroidJni.MoveMapOffset(x, y, bRefresh);
	}
	
	/** 设置旋转角度，仅在允许旋转时生效 */
	public void SetMapRotate(float fangle, boolean bRefresh) {
		// The call is ignored, with no error, unless rotation was enabled through enableRotate.
		if(mCanRotate)
		AndroidJni.SetMapRotate(fangle, bRefresh);
	}
	
	/** 获取旋转角度 */
	public float GetMapRotate() {
		return AndroidJni.GetMapRotate();
	}
	
	/** 设置俯视角 */
	public void SetMapLookDownAngle(float fangle, boolean bRefresh) {
		AndroidJni.SetMapLookDownAngle(fangle, bRefresh);
	}
	
	public float GetMapLookDownAngle() {
		return AndroidJni.GetMapLookDownAngle();
	}
	
	/** 控制标注显示，true显示标注，false 不显示标注 */
	public void SetShowLable(boolean bshow) {
		AndroidJni.SetShowLable(bshow);
	}
	
	/** 获取标注显示标记，true显示标注，false 不显示标注 */
	public boolean GetShowLable() {
		return AndroidJni.GetShowLable();
	}
	
	/**
	 * The cached size is updated first, and the engine is notified of the size change before the
	 * GL scene is resized.
	 */
	public void ResizeGLScene(int iWidth, int iHeight) {
		mWidth = iWidth;
		mHeight = iHeight;
		AndroidJni.OnSizeChange(iWidth, iHeight, null, true);
		AndroidJni.ResizeGLScene(iWidth, iHeight);
	}
	
	public int getWidth() {
		return mWidth;
	}
	
	public int getHeight() {
		return mHeight;
	}
	
	/**
	 * Only the MOVE bit fires the callback. A pending Message takes precedence over the Runnable,
	 * and a Message with no target is dropped.
	 * A callback is delivered once: later moves that animateTo did not start fire nothing.
	 */
	public void animateCallBack(int type) {
		if (type == EMapAnimateType_NONE)
			return;
		if ((type & EMapAnimateType_MOVE) != 0) {
			if (mMessage != null) {
				if (mMessage.getTarget() == null) {
					return;
				}
				mMessage.getTarget().sendMessage(mMessage);
				mMessage = null;
				mRunnable = null;
			} else if (mRunnable != null) {
				// Cleared first, so a runnable that starts another animateTo keeps its new callback.
				Runnable runnable = mRunnable;
				mRunnable = null;
				runnable.run();
			} else {
				return;
			}
		}
	}
	
	/**
	 * Any earlier pending Message or Runnable is replaced, and the move is always requested with
	 * animation on.
	 */
	public void animateTo(PointF point, Message message, Runnable runnable) {
		MoveTo(point, 1);
		mMessage = message;
		mRunnable = runnable;
	}
	
	public void stopAnimation(boolean jumpToFinish) {
		if (jumpToFinish) {
			StopAnimate(1);
		} else {
			StopAnimate(0);
		}
	}
	
	/**
	 * Converts a screen-pixel drag into engine units by projecting the view centre and the centre
	 * plus the delta; for an 800x600 view and x = 10 it projects (400,300) and (410,300) and uses
	 * their difference.
	 */
	public void scrollBy(GLProject glProject, int x, int y, int width, int height) {
		if (x == 0 && y == 0) {
			return;
		}
		int[] pos1 = new int[2];
		int[] pos2 = new int[2];
		glProject.Screen2GLScreen(width / 2, height / 2, pos1);
		glProject.Screen2GLScreen(width / 2 + x, height / 2 + y, pos2);
		float iX = pos2[0] - pos1[0];
		float iY = pos2[1] - pos1[1];
		// If TestMapOffset rejects the offset, a zero move is still issued with the refresh flag
		// set.
		PointF pt = TestMapOffset(iX ,iY);
		if (pt != null) {
			moveMapOffset(pt.x, pt.y, true);
		} else {
			moveMapOffset(0, 0, true);
		}
	}

	public void enableRotate(boolean rotate) {
		mCanRotate = rotate;
	}
}
