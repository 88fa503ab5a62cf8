package com.fenvalio.android.maps.renderoption;

/**
 * 图形风格扇形参数类，扇形风格的默认值</br>
 * 填充色：无色。
 */
public class CircleArcOption extends PlaneOption{
	
	/**
	 * 起始角度
	 */
	private int mStartAngle;
	
	/**
	 * 扫描角度
	 */
	private int mSweepAngle;
	
	/**
	 * 是否包含中心点
	 */
	private boolean mUseCenter;
	
	/**
	 * 构造一个CircleArcOption
	 */
	public CircleArcOption(){
		super();
		// A fill colour of 0 is fully transparent ARGB, so by default only the outline is drawn.
		this.setFillColor(0);
		mStartAngle = 0;
		// A start of 0 and a sweep of 360 give a full circle until setAngle narrows it.
		mSweepAngle = 360;
		mUseCenter = false;
	}
	
	/**
	 * 设置起始角度和扫描角度
	 * @param startAngle 起始角度
	 * @param sweepAngle 扫描角度
	 */
	public void setAngle(int startAngle,int sweepAngle){
		// Angles are stored unchecked, so negative values or values over 360 pass through.
		mStartAngle = startAngle;
		mSweepAngle = sweepAngle;
	}
	
	/**
	 * 取出起始角度
	 * @return 起始角度
	 */
	public int getStartAngle(){
		return mStartAngle;
		
	}
	
	/**
	 * @return 扫描角度
	 */
	public int getSweepAngle(){
		return mSweepAngle;
	}
	
	/**
	 * 设置是否包含圆心
	 * @param useCenter  是否包含圆心
	 */
	public void setUseCenter(boolean useCenter){
		mUseCenter = useCenter;
	}
	
	/**
	 * @return 返回是否包含圆心
	 */
	public boolean getUseCenter(){
		return mUseCenter;
	}
}
