package com.fenvalio.android.maps.renderoption;

public class ArcOption extends PlaneOption{
	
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
	 * 构造一个ArcOption
	 */
	public ArcOption(){
		super();
		// A fill colour of 0 is fully transparent in ARGB, so by default the arc is drawn as an
		// outline only.
		this.setFillColor(0);
		mStartAngle = 0;
		// A sweep of 360 from angle 0 gives a full circle until setAngle is called.
		mSweepAngle = 360;
		mUseCenter = false;
	}
	
	/**
	 * 设置起始角度和扫描角度
	 * @param startAngle 起始角度
	 * @param sweepAngle 扫描角度
	 */
	public void setAngle(int startAngle,int sweepAngle){
		// Both angles are stored as given, with no range check or normalising.
		mStartAngle = startAngle;
		mSweepAngle = sweepAngle;
	}
	
	/**
	 * 取出起始角度
	 * @return 返回起始角度
	 */
	public int getStartAngle(){
		return mStartAngle;
		
	}
	
	/**
	 * 取出扫描角度
	 * @return 返回扫描角度
	 */
	public int getSweepAngle(){
		return mSweepAngle;
	}
	
	/**
	 * 设置是否包含圆心
	 * @param useCenter 是否包含圆心
	 */
	public void setUseCenter(boolean useCenter){
		mUseCenter = useCenter;
	}
	
	/**
	 * 取出是否包含圆心
	 * @return 返回是否包含圆心
	 */
	public boolean getUseCenter(){
		return mUseCenter;
	}
}
