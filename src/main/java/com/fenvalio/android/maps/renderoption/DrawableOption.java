/*
 * Holds how a drawable is placed and shown: an anchor within its bounds, a rotation kept in [0,
 * 360), a non-negative display period and one of four STATE_* values. Each setter checks its input
 * first; a bad anchor or period is dropped and the old value kept, while a bad state falls back to
 * STATE_NORMAL.
 */
package com.fenvalio.android.maps.renderoption;

public class DrawableOption {

	public static final int STATE_NORMAL = 0;
	public static final int STATE_PRESSED = 1;
	public static final int STATE_SELECTED = 2;
	public static final int STATE_FOCUSED = 3;
	
	private float mAnchorX = 0.5f;
	
	private float mAnchorY = 1.0f;
	
	private float mRotate = 0.0f;
	
	private int mPeriod = 0;
	
	private int mState = STATE_NORMAL;
	
	/**
	 * 设置Drawable的锚点位置。锚点通过坐标定义Drawable原点(图片左上角)相对于该点的绘制位置。</br>
	 * 取值范围为0~1，超出范围的值被忽略。
	 * @param anchorX
	 * @param anchorY
	 */
	public void setAnchor( float anchorX, float anchorY ) {
		// Both coordinates are checked before either is stored, so one bad value leaves the whole
		// anchor unchanged; e.g. (0.5, 1.2) keeps the old pair.
		if( anchorX < 0.0f || anchorX > 1.0f ) {
			//anchorX值非法
			return;
		}
		
		if( anchorY < 0.0f || anchorY > 1.0f ) {
			//anchorY值非法
			return;
		}
		
		mAnchorX = anchorX;
		mAnchorY = anchorY;
		
	}
	
	/**
	 * 取得真实绘制使用的anchorx值
	 */
	public float getAnchorX(){
		
		return mAnchorX;
	}
	
	/**
	 * 取得真实绘制使用的anchorY值
	 */
	public float getAnchorY(){
		
		return mAnchorY;
	}
	
	/**
	 * 设置点图图标旋转角度，设为0~360之间的数
	 */
	public void setRotate( float rotate ) {
		
		// Adding 360 until the angle is non-negative, then taking the remainder, folds any input
		// into [0, 360); e.g. -30 becomes 330 and 725 becomes 5.
		while(rotate < 0 )
			rotate = rotate + 360;
		
	    rotate = rotate%360;
		mRotate = rotate;
	}
	
	/**
	 * 取得图标旋转角度
	 */
	public float getRotate() {
		return mRotate;
	}
	
	
	/**
	 * 设置Drawable的显示时间。
	 * @param period 显示的时间长短
	 * @return void
	 */
	public void setPeriod( int period ) {
		if( period  < 0 ) {
			//period值非法
			return;
		}
		mPeriod = period;
	}
	
	/**
	 * 获取Drawable的显示时间
	 * @param 无
	 * @return int Drawable当前的显示时间
	 */
	public int getPeriod() {
		return mPeriod;
	}
	/**
	 * 设置Drawable的显示状态，参照本类定义的STATE_*状态值，非法值按STATE_NORMAL处理。
	 * @param 定义的Drawable状态值
	 * @return 无
	 */
	public void setState( int state ) {
		if( state < STATE_NORMAL || state > STATE_FOCUSED ) {
			//state非法值
			state = STATE_NORMAL;
		}
		
		mState = state;
	}
	
	/**
	 * 获得Drawable的显示状态
	 * @return int 参照本类定义的STATE_*状态值
	 */
	public int getState() {
		return mState;
	}
	
}
