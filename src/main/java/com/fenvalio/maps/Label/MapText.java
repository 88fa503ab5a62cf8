/*
 * Measures and renders label text, single-line or multi-line, into ARGB bitmaps whose dimensions
 * come from MapLabelMan.getMinExp of the text bounds. The two paints are shared state: each public
 * method first calls setFont, which copies the LabelFont size, colours and frame width onto both
 * paints, and then measures with the stroke paint. Multi-line blocks stack their lines top to
 * bottom, so the block is as wide as the widest line and as tall as the sum of the line heights.
 * Each line is drawn by drawLableText, which places an optional outline pass under a fill pass at
 * a position chosen from the format bits.
 */
package com.fenvalio.maps.Label;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.util.ArrayList;

class MapText {
	private Paint mTextPaint; //文字画笔
	private Paint mStrokePaint; //描边画笔
	
	MapText(Context context){
		// Both paints get the bold default typeface plus fake bold, so measurement with the stroke
		// paint matches the glyph shapes of the fill paint.
		Typeface strokefont = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD);
        mStrokePaint = new Paint();
        mStrokePaint.setTypeface(strokefont);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setFakeBoldText(true);
        
        Typeface font = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD);
		mTextPaint = new Paint();
		mTextPaint.setTypeface(font);
		mTextPaint.setAntiAlias(true);
		mTextPaint.setFakeBoldText(true);
	}
	
	//设置字体样式
	void setFont(LabelFont font){
		mTextPaint.setTextSize(font.mFontSize);
		mTextPaint.setColor(font.mFontColor);
		
		mStrokePaint.setTextSize(font.mFontSize);
		mStrokePaint.setStrokeWidth(font.mFrameSize);
		mStrokePaint.setColor(font.mFrameColor);
	}
	
	//得到文本块范围（单行文本）
	void getTextBound(String title, LabelFont font, int format, Rect outBound){
		// The format argument is not used here, and the result is the raw text bounds from the
		// stroke paint after setFont has applied the font size.
		setFont(font);
		mStrokePaint.getTextBounds(title, 0, title.length(), outBound);
	}
	
	//得到文本块bitmap（单行文本）
	Bitmap createTextBitmap(String title, LabelFont font, int format, Rect outBound){
		Rect bound = new Rect();
		setFont(font);
		mStrokePaint.getTextBounds(title, 0, title.length(), bound);
		// The bitmap size comes from getMinExp of the bounds, but the text is laid out in a box of
		// the raw bound size at the origin, and outBound receives that raw bound rather than the
		// bitmap size.
		int iWidth = MapLabelMan.getMinExp(bound.width());
		int iHeight = MapLabelMan.getMinExp(bound.height());
		
		Bitmap bmp = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		drawLableText(canvas, title, format, 0, 0, bound.width(), bound.height());
		//保存检测范围
		if (outBound != null){
			outBound.set(bound);
		}
		
		return bmp;
	}
	
	//获得文本块范围（多行文本）
	void getTextBound(ArrayList<String> titles, LabelFont font, int format, Rect outBound){
		setFont(font);
		
		//计算大小
		int width = 0, height = 0;
		// Sums the line heights and keeps the widest line, for example lines of 60x20 and 90x18
		// give a 90x38 block.
		int size = titles.size();
		for(int i = 0; i < size; i++){
			Rect bound = new Rect();
			mStrokePaint.getTextBounds(titles.get(i), 0, titles.get(i).length(), bound);
			if (width < bound.width()){
				width = bound.width();
			}
			height += bound.height();
		}
		
		outBound.set(0, 0, width, height);
	}
	
	//得到文本块bitmap（多行文本）
	Bitmap createTextBitmap(ArrayList<String> titles, LabelFont font, int format, Rect outBound){
		int size = titles.size();
		ArrayList<Rect> bounds = new ArrayList<Rect>();
		int width = 0, height = 0;
		setFont(font);

		for(int i = 0; i < size; i++){
			Rect bound = new Rect();
			mStrokePaint.getTextBounds(titles.get(i), 0, titles.get(i).length(), bound);
			if (width < bound.width()){
				width = bound.width();
			}
			height += bound.height();
			bounds.add(bound);
		}
		
		// An empty list, or lines that all measure to zero, returns null without allocating,
		// because Bitmap.createBitmap rejects a zero width or height.
		if(width == 0 || height == 0){
			return null;
		}
		
		int iWidth = MapLabelMan.getMinExp(width);
		int iHeight = MapLabelMan.getMinExp(height);

		Bitmap bmp = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bmp);
		int offsetY = 0;
		for(int i = 0; i < size; i++){
			// Each line gets a slot as wide as the whole block and as tall as its own bounds, so
			// horizontal alignment is relative to the widest line; with heights 20 and 18 the
			// slots start at y 0 and y 20.
			drawLableText(canvas, titles.get(i), format, 0, offsetY, width, bounds.get(i).height()); 
			offsetY += bounds.get(i).height();
		}
		
		//保存检测范围
		if (outBound != null){
			outBound.set(0, 0, width, height);
		}

		return bmp;
	}
	
	//绘制单行文本
	private void drawLableText(Canvas canvas, String title, int iFormat, int iX, int iY, int iWidth, int iHeight) {
		float fTextX = iX;
		Paint.Align align = Paint.Align.LEFT;
		
		//根据排版方式，获得文本X坐标
		if ((iFormat & LabelFont.HCENTER) != 0) {
			align = Paint.Align.CENTER;
			fTextX += iWidth / 2;
		} else if ((iFormat & LabelFont.RIGHT) != 0) {
			align = Paint.Align.RIGHT;
			fTextX += iWidth;
		}
		
		//根据排版方式，获得文本基线位置
		Paint.FontMetricsInt fontMetrics = mStrokePaint.getFontMetricsInt();
		// The default centres the font's top-to-bottom span in the slot; for example top -30,
		// bottom 8 and height 40 give (40-8-30)/2 = 1, and baseline = 1 + 30 = 31, so the glyphs
		// span y 1 to 39.
		float baseline = iY + (iHeight - fontMetrics.bottom + fontMetrics.top) / 2 - fontMetrics.top;
		
		// Without VCENTER, BOTTOM puts the descent on the slot's bottom edge; otherwise the ascent
		// sits on the slot's top edge.
		if ((iFormat & LabelFont.VCENTER) == 0) {
			if ((iFormat & LabelFont.BOTTOM) != 0) {
				baseline = iY + iHeight - fontMetrics.descent;
			} else {
				baseline = iY - fontMetrics.ascent;
			}
		}
		
		//绘制描边
		if (mStrokePaint.getStrokeWidth() > 0) {
			mStrokePaint.setTextAlign(align);
			canvas.drawText(title, fTextX, baseline, mStrokePaint);
		}
		
		//绘制文本
		mTextPaint.setTextAlign(align);
		canvas.drawText(title, fTextX, baseline, mTextPaint);
	}
}
