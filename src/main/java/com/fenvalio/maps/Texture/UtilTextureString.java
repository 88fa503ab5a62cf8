/*
 * Renders a text title into one texture per state, with per-state colors for the text, the
 * background and an optional outline. setTitle builds the paints and measures the title's inked
 * bounds to set the size, releasing the old textures whenever the title changes. The base draw
 * path then calls loadTexture, which paints the background, the outline and then the fill text
 * into a bitmap of that size and uploads it. A state can only be drawn if the text color array has
 * an entry for it.
 */
package com.fenvalio.maps.Texture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

public class UtilTextureString extends UtilTextureBase
{
	/**
	 * Created on the first setTitle and kept for later titles; loadTexture only reaches it once a
	 * title is set, so it exists by then.
	 */
	private Paint mPaint = null;
	private Paint mStrokePaint;
	private String mTitle;
	
	private int mFontSize;
	private int mMaxLines = 1;					// 每个文本框中最多的行数
	private int mMaxWidth = Integer.MAX_VALUE;		// 每行文字长度的最大值
	private Typeface mFont;
	
	/**
	 * Zero turns the outline off; mStrokePaint is built only when this is nonzero.
	 */
	private int mStrokeWidth;
	/**
	 * The color arrays are indexed by texture state.
	 */
	private int[] mColor = null;
	private int[] mBKColor = null;
	private int[] mStrokeColor = null;

	public UtilTextureString(Typeface font, int fontsize, int[] color, int[] bkcolor, 
			int maxwidth, int maxlines, BoundType boundtype)
	{
		super(boundtype);
		
		mFont = font;
		mFontSize = fontsize;
		mColor = color;
		mBKColor = bkcolor;
		mMaxWidth = maxwidth;
		mMaxLines = maxlines;
	}
	
	public UtilTextureString(Typeface font, int fontsize, int[] color, int[] bkcolor, 
			int maxwidth, int maxlines, BoundType boundtype, int strokewidth, int[] strokecolor)
	{
		super(boundtype);
		
		mFont = font;
		mFontSize = fontsize;
		mColor = color;
		mBKColor = bkcolor;
		mMaxWidth = maxwidth;
		mMaxLines = maxlines;
		mStrokeWidth = strokewidth;
		mStrokeColor = strokecolor;
	}

	/**
	 * Setting the same title does nothing. A new title releases every state's texture and
	 * re-measures, so the next draw renders the new text.
	 * A null title clears it.
	 */
	public void setTitle(String strTitle)
	{
		if(mTitle == null && strTitle == null)
		{
			return;
		}
		if(mTitle != null && strTitle != null && mTitle.equals(strTitle))
		{
			return;
		}
		
		Release();

		if(mPaint == null)
		{
			mPaint = new Paint();
            mPaint.setTypeface(mFont);
            mPaint.setAntiAlias(true);
            mPaint.setFakeBoldText(true);
	        mPaint.setTextSize(mFontSize);
	        mPaint.setTextAlign(Paint.Align.LEFT);
		}
		
		// The outline paint is rebuilt on each title change while an outline width is set.
		if(mStrokeWidth != 0)
		{
			mStrokePaint = new Paint();
			mStrokePaint.setTypeface(mFont);
			mStrokePaint.setStyle(Paint.Style.STROKE);
			mStrokePaint.setFakeBoldText(true);
	        mStrokePaint.setTextSize(mFontSize);
	        mStrokePaint.setStrokeWidth(mStrokeWidth);
		}
		
        mTitle = strTitle;
        // A null title clears the text: the size stays 0 from Release and nothing is drawn.
        if(strTitle == null)
        {
        	return;
        }
        
        Rect rcText = new Rect();
        // getTextBounds returns the inked area of the glyphs, so the texture fits the visible text
        // rather than the full line height.
        mPaint.getTextBounds(strTitle, 0, strTitle.length(), rcText);
        
        if(rcText.width() > mMaxWidth)
        {
        }
        
        mWidth = rcText.width();
        mHeight = rcText.height();
	}
	
	
	@Override
	public void Release()
	{
		super.Release();
		mWidth = 0;
		mHeight = 0;
	}

	@Override
	public boolean loadTexture(int state)
	{
		if(mTitle == null || mTitle.length() == 0)
		{
			return false;
		}
		
		if(mColor == null)
		{
			return false;
		}
		int iCount = mColor.length;
		// A state with no entry in mColor cannot be loaded, so nothing is drawn in that state.
		if(state < 0 || state >= iCount)
		{
			return false;
		}
		
		int iWidth = mWidth;
		int iHeight = mHeight;
		int iLeft = 0;
		int iTop = 0;

		Paint.FontMetricsInt fontMetrics = mPaint.getFontMetricsInt();
		// Centers the text vertically using integer math, e.g. height 20, top -18, bottom 5: (20 -
		// 5 - 18) / 2 = -1, and -1 + 18 gives a baseline of 17.
		float baseline = iTop + (iHeight - fontMetrics.bottom + fontMetrics.top) / 2 - fontMetrics.top;
		
        // createBitmap requires width and height above zero.
        // Text with no ink (only spaces) measures 0 and is not drawn.
        if(iWidth <= 0 || iHeight <= 0)
        {
        	return false;
        }
        Bitmap bitmap = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.ARGB_8888); 
        Canvas canvas = new Canvas(bitmap);
        mPaint.setColor(getBKColor(state));
        // mPaint keeps the default fill style, so this fills the whole bitmap with the background
        // color before any text is drawn.
        canvas.drawRect(0, 0, iWidth, iHeight, mPaint);
        // The outline is drawn first so that the fill text is painted over it.
        if(mStrokeWidth != 0)
        {
        	mStrokePaint.setColor(getStrokeColor(state));
        	canvas.drawText(mTitle, iLeft, baseline, mStrokePaint);
        }
        mPaint.setColor(getColor(state));
        canvas.drawText(mTitle, iLeft, baseline, mPaint);
        return loadTexture(bitmap, state);
	}
	
	/**
	 * Like the two helpers below, it falls back to the first entry for a state past the end of a
	 * shorter array, and to transparent for a null or empty array.
	 */
	private int getColor(int state)
	{
		if(mColor != null)
		{
			int iCount = mColor.length;
			if(state >= 0 && state < iCount)
			{
				return mColor[state];
			}
			else if(iCount > 0)
			{
				return mColor[0];
			}
		}
		return Color.TRANSPARENT;
	}
	
	private int getBKColor(int state)
	{
		if(mBKColor != null)
		{
			int iCount = mBKColor.length;
			if(state >= 0 && state < iCount)
			{
				return mBKColor[state];
			}
			else if(iCount > 0)
			{
				return mBKColor[0];
			}
		}
		return Color.TRANSPARENT;

	}
	
	private int getStrokeColor(int state)
	{
		if(mStrokeColor != null)
		{
			int iCount = mStrokeColor.length;
			if(state >= 0 && state < iCount)
			{
				return mStrokeColor[state];
			}
			else if(iCount > 0)
			{
				return mStrokeColor[0];
			}
		}
		return Color.TRANSPARENT;
	}
}
