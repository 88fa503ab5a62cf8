package com.fenvalio.android.maps.renderoption;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;

import com.fenvalio.android.Overlay.TextManager;

/**
 * 文字参数类。主要用于设置文字颜色，在overlay中的绘制对齐方式，文字旋转角度，文字相对锚点的显示偏移量等
 */
public class FontOption {
	
	/**
	 * The X and Y constants share the values 0, 1 and 2, so ALIGN_LEFT equals ALIGN_TOP. Passing a
	 * constant for the wrong axis is not detected.
	 */
	public static final int ALIGN_LEFT = 1; 
	public static final int ALIGN_RIGHT = 2;
	public static final int ALIGN_CENTER_HORIZONTAL = 0;
	public static final int ALIGN_TOP  = 1;
	public static final int ALIGN_BOTTOM = 2;
	public static final int ALIGN_CENTER_VERTICAL  = 0;//垂直居中
	
	/**
	 * 字体类型
	 */
	private Typeface mTypeface;
	
	
	/**
	 * 文本字体大小
	 */
	private int mFontSize;
	
	private int mFillColor;
	
	/**
	 * 显示颜色,ARGB格式，透明度+颜色值
	 */
	private int mFontColor;
	
	/**
	 * 文本描边颜色,ARGB格式
	 */
	private int mStrokeColor;
	
	/**
	 * 文本描边宽度
	 */
	private int mStrokeWidth;
	
	
	/**
	 * 文本显示对齐方式
	 */
	private int mAlignX;
	private int mAlignY;
	
	/**
	 * 文本显示的像素偏移，单位像素
	 */
	private int mOffsetX = 0;
	private int mOffsetY = 0;
	
	/**
	 * 文本的旋转角度，单位角度
	 */
	private float mRotate = 0f;
	
	/**
	 * 构造一个FontOption。字体大小：16；描边宽度：0；对齐方式：居中；偏移量：0
	 */
	public FontOption(){ 
		// The default typeface is sans-serif italic. The constructor Javadoc does not list this.
		mTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.ITALIC);
		mFontSize = 16; 
		// A fill colour of 0 is transparent, so no background is drawn behind the text.
		mFillColor = 0;//背景色什么也不填
		mFontColor =Color.BLACK;
		// The stroke colour is 0 and the stroke width is 0, so text has no outline by default.
		mStrokeColor = 0;
		mStrokeWidth = 0;
		mAlignX = ALIGN_CENTER_HORIZONTAL;
		mAlignY = ALIGN_CENTER_VERTICAL;
		mOffsetX = 0;
		mOffsetY = 0;
		mRotate = 0f;
	}
	
	
	/**
	 * 设置字体类型
	 * @param typeFace
	 * @return void
	 */	 
	public void setFontTypeface(Typeface typeFace){
		mTypeface = typeFace;
	}
	
	 /**
	 * 获取字体类型
	 * @param 无
	 * @return 字体类型
	 */	 	
	public Typeface getFontTypeface(){
		return mTypeface;
	}
	

	/**
	 * 设置文本字体大小
	 * @param size 文本大小
	 * @return void
	 */
	public void setFontSize( int size ){
		mFontSize = size;
	}
	
	/**
	 * 获取文本字体大小
	 * @param 无
	 * @return int 字体大小
	 */
	public int getFontSize(){
		return mFontSize;
	}
	

	/**
	 * This is the text background colour, compared in equals along with the other styling fields.
	 */
	public void  setFillColor(int color){
		mFillColor = color;
	}
	
	public int getFillColor(){
		return mFillColor;
	}
	
	/**
	 * 设置文本颜色
	 * @param color 文本颜色
	 * @return void
	 */
	public void setFontColor( int color ){
		mFontColor = color;
	}

	
	/**
	 * 获取文本颜色
	 * @param 无
	 * @return int 文本颜色
	 */
	public int getFontColor(){
		return mFontColor;
	}
	
	/**
	 * 设置文本描边颜色
	 * @param color 文本描边颜色
	 * @return void
	 */
	public void setStrokeColor(int color){
		mStrokeColor = color;
	}
	
	
	/**
	 * 获取文本描边颜色
	 * @param 无
	 * @return int 文本描边颜色
	 */
	public int  getStrokeColor(){
		return mStrokeColor;
	}
	
	/**
	 * 设置文本描边宽度
	 * @param width 文本描边宽度
	 * @return void
	 */
	public void setStrokeWidth(int width){
		mStrokeWidth = width;
	}
	
	/**
	 * 获取文本描边宽度
	 * @param  无
	 * @return int 文本描边宽度
	 */
	public int getStrokeWidth(){
		return mStrokeWidth;
	}
	
	
	/**
	 * 设置文本显示对齐方式
	 * @param alignX X轴方向对齐方式，从ALIGN_CENTER_HORIZONTAL、ALIGN_LEFT、ALIGN_RIGHT中选取
	 * @param alignY Y轴方向对齐方式，从ALIGN_CENTER_VERTICAL、ALIGN_TOP、ALIGN_BOTTOM中选取
	 */
	public void setAlign(int alignX,int alignY){
		mAlignX = alignX;
		mAlignY = alignY;
	}
	
	/**
	 * 获取X轴上的文本对齐方式  
	 * @param 无
	 * @return int X轴上的文本对齐方式
	 */
	public int getAlignX(){
		
		return mAlignX ;
	}
	
	/**
	 * 获取Y轴上的文本对齐方式
	 * @param 无
	 * @return int Y轴上的文本对齐方式
	 */
	public int getAlignY(){
		return mAlignY ;
	}
	
	/**
	 * 设置文本显示的像素偏移
	 * @param x X方向的像素偏移
	 * @param y Y方向的像素偏移
	 */
	public void setOffset( int x,int y ){
		
		mOffsetX = x;
		mOffsetY = y;
	}
	
	/**
	 * 获取X方向上的文本显示像素偏移
	 * @param 无
	 * @return int X方向上的显示像素偏移
	 */
	public int  getOffsetX(){
		
		return mOffsetX;
	}
	
	/**
	 * 获取Y方向上的文本显示像素偏移
	 * @param 无
	 * @return int Y方向上的文本显示像素偏移
	 */
	public int getOffsetY(){
		return mOffsetY;
	}
	
		
	
	/**
	 * 设置文本的旋转角度
	 * @param rotate 文本旋转角度
	 * @return void 无
	 */
	public void setTextRotate(float rotate){
		mRotate = rotate;
	}
	
	/**
	 * 获取文本的旋转角度
	 * @param  无
	 * @return float 文本的旋转角度
	 */
	public float getTextRotate(){
		
		return mRotate;
	}
	
	/**
	 * Two nulls count as equal; one null against a non-null value does not.
	 */
	boolean objectEquals(Object a, Object b) {
        if (a == b) {
            return true;
        } else if (a == null || b == null) {
            return false;
        } else {
            return a.equals(b);
        }
	}
	
	  /**
     * Compares the specified object with this FontOption instance and indicates if they are equal. 
     * 
     * @param o the object to compare this FontOption with.
     * 
     * @return true if the objects are equal, false otherwise.
     */
	@Override
	public boolean equals(Object o){
		
		// Every styling field takes part in the comparison, including typeface, fill and stroke.
		// Null or another class is never equal.
		if (!(o instanceof FontOption)) {
			return false;
		}
		FontOption other = (FontOption) o;
        if( other.mAlignX != mAlignX ) {
        	return false;
        }
        if( other.mAlignY != mAlignY ) { 
        	return false;
        }
        
        if(other.mOffsetX != mOffsetX ){
        	return false;  	
        }
        
        if(other.mOffsetY != mOffsetY ){
        	return false;   	
        }
        
        // Rotation is compared exactly as floats, so 0 and 360 count as different.
        if(other.mRotate != mRotate){
        	return false;
        }
        
        // The typeface can be null after setFontTypeface(null), so this uses the null-aware
        // helper.
        if( !objectEquals(other.mTypeface, mTypeface) ) {
        	return false;
        }

            
        if( other.mFontSize != mFontSize ) {
        	return false;
        }
        if( other.mFillColor != mFillColor ) {
        	return false; 
        }
        
        if( other.mFontColor != mFontColor ) {
        	return false;
        }
        if( other.mStrokeColor != mStrokeColor ) {
        	return false;
        }
        if( other.mStrokeWidth != mStrokeWidth ) {
        	return false;
        }
        
        return true;
        
	}
	
	/**
	 * 获取绘制TextTexture时，左上坐标的一个点，TextManager在绘制图片时，需要知道绘制的左上角的点。
	 * @param textTexture 要绘制的文字纹理
	 * @param xInPx 锚点X坐标，单位像素
	 * @param yInPx 锚点Y坐标，单位像素
	 * @return Point 绘制TextTexture时的左上角坐标
	 */
	public Point getTopLeft(TextManager.TextTexture textTexture, int xInPx, int yInPx ){
		Point pt = new Point(xInPx,yInPx);
		
		// This turns the anchor into the texture's top-left corner. For a width of 100 at x = 200,
		// centred gives 150, ALIGN_LEFT gives 100 (the text ends at the anchor), and ALIGN_RIGHT
		// gives 200.
		switch(mAlignX){
		case ALIGN_CENTER_HORIZONTAL:
			// Integer division rounds down here, so a width of 101 shifts the text by 50.
			pt.x = xInPx - textTexture.mWidth/2;
			break;
		case ALIGN_LEFT:
			pt.x = xInPx - textTexture.mWidth;
			break;
		case ALIGN_RIGHT:
			pt.x = xInPx ;
			break;
			
		}
		
		// Any alignment value not listed here leaves the coordinate at the anchor.
		switch(mAlignY){
		case ALIGN_CENTER_VERTICAL:
			pt.y = yInPx - textTexture.mHeight/2;
			break;
		case ALIGN_TOP:
			// The text sits entirely above the anchor, ending at yInPx.
			pt.y = yInPx - textTexture.mHeight;
			break;
		case ALIGN_BOTTOM:
			// The text sits entirely below the anchor, starting at yInPx.
			pt.y = yInPx;
			break;
		}
		
		
		// Offsets are added after alignment, so they move the aligned box as a whole.
		pt.x += mOffsetX;
		pt.y += mOffsetY;
		
		return pt;
		
	}

}
