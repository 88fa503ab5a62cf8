/*
 * Draws a map scale bar with a distance label at a screen point set through setPoint, and draws
 * nothing until that point is set. Each frame it picks a distance from a fixed table for the
 * current zoom level and converts it to equator pixels with the map projection. It then draws the
 * label and the bar lines through AndroidJni. Sizes are scaled by the screen density read once in
 * the constructor.
 */
package com.fenvalio.maps.Overlay;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;

import com.fenvalio.android.maps.MapView;
import com.fenvalio.android.maps.Overlay;
import com.fenvalio.maps.AndroidJni;
import com.fenvalio.maps.DeviceInfo;
import com.fenvalio.maps.Texture.UtilTextureBase;
import com.fenvalio.maps.Texture.UtilTextureString;

import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;

/**
 * 比例尺叠加物类，控制比例尺
 * 
 */
public class ScaleOverlay extends Overlay {

	/* 配置 */
	private static final int SACLE_MAX_WIDTH = 200; // 比例尺最大宽度
	private static final int FONT_SIZE = 14; // 字号
	private static final int[] FONT_COLORS = { 0xFF505050 }; // 字体颜色
	private static final int FONT_STROKE = 2; // 字体描边
	private static final int[] FONT_STROKE_COLORS = { 0xFFFFFFFF }; // 描边颜色
	private static final int LINE_HEIGHT = 5; // 比例尺高度

	// 比例尺线信息
	private static final int[] LINE_WIDTHS = { 4, 2 }; // 线宽度
	private static final int[] LINE_COLORS = { 0xFFFFFFFF, 0xFF505050 }; // 线颜色

	private float mDensity = 1; // 屏幕密度
	// 固定的地图比例尺数值。
	private final int []mFixedScale = new int[]{3200000,1600000,800000,400000,200000,100000,46000,24000,12000,8000,4000,2000,1000,500,250,120,60,30};
	protected UtilTextureString mDrawable; // 比例尺文本
	private Point mPoint; // 比例尺的屏幕位置

	/**
	 * 默认构造函数
	 */
	public ScaleOverlay(Context context) {
		mDensity = DeviceInfo.getResDensity(context);
		Typeface typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
		// The label texture holds one line no wider than the maximum bar width scaled by density.
		mDrawable = new UtilTextureString(typeface, (int) (FONT_SIZE * mDensity), FONT_COLORS,
				null, (int) (SACLE_MAX_WIDTH * mDensity), 1,
				UtilTextureBase.BoundType.BOUND_TYPE_LEFTBOTTOM, (int) (FONT_STROKE * mDensity),
				FONT_STROKE_COLORS);
	}

	/**
	 * 设置比例尺位置
	 * 
	 * @param x 位置的x坐标
	 * @param y 位置的y坐标
	 */
	public void setPoint(int x, int y) {
		if (mPoint == null) {
			mPoint = new Point();
		}
		mPoint.x = x;
		mPoint.y = y;
	}

	/**
	 * 销毁叠加物，重载以释放资源
	 */
	@Override
	public void onRemoved() {
		if (mDrawable != null) {
			mDrawable.Release();
			// Set to null so a later draw returns early instead of using a released texture.
			mDrawable = null;
		}
		super.onRemoved();
	}

	/**
	 * 绘制屏幕
	 * 
	 * @param gl OpenGL对象
	 * @param mapView 地图视图
	 * @param shadow 是否为阴影绘制
	 */
	@Override
	public void draw(GL10 gl, MapView mapView, boolean shadow) 
	{
		if (!isVisible() || shadow)
			return;
		if (mDrawable == null || mPoint == null)
			return;

		int nZoomLevel = mapView.getZoomLevel();
		// Zoom level 1 maps to the first entry, and the bar starts at half that entry; e.g. zoom 1
		// gives 1600000 m.
		int nMeters = mFixedScale[nZoomLevel-1]/2;
		float fPix = mapView.getProjection().metersToEquatorPixels(nMeters);
		int nMaxPix = mapView.getWidth() / 3;
		// Halves distance and length together until the bar fits in a third of the view width;
		// e.g. with width 1080 the limit is 360, so 900 px becomes 450 then 225, and the metres
		// are halved twice.
		while (fPix > nMaxPix) 
		{
			fPix /= 2;
			nMeters /= 2;
		}
		String strValue = "";
		// Values above 1000 switch to kilometres by integer division, so 1000 shows as 1000m and
		// 1500 as 1km.
		if (nMeters > 1000)
			strValue = String.format(Locale.getDefault(), "%dkm",
					nMeters / 1000);
		else
			strValue = String.format(Locale.getDefault(), "%dm", nMeters);
		mDrawable.setTitle(strValue);
		int iX = mPoint.x + LINE_WIDTHS[0];
		// The label sits above the bar, raised by the outer line width plus the tick height.
		int iY = mPoint.y - LINE_WIDTHS[0] - LINE_HEIGHT;
		
		mDrawable.DrawTexture(gl, iX, iY, 0); // 绘制比例尺
		drawLine(gl, mapView, (int) fPix);
	}

	/**
	 * 绘制比例尺线
	 * 
	 * @param gl OpenGL对象
	 * @param mapView 地图视图
	 * @param fPix 比例尺线大小
	 */
	private void drawLine(GL10 gl, MapView mapView, int fPix) 
	{
		int nHeight = (int) (LINE_HEIGHT * mDensity);
		// 绘制比例尺
		int []arrValue = new int[4];
		int iX = mPoint.x + LINE_WIDTHS[0] / 2;
		int iY = mPoint.y - LINE_WIDTHS[0] / 2;
		// Each pass draws the same three segments, a baseline with a tick at each end; the wider
		// first pass lies under the narrower second, so the first colour outlines the bar.
		for (int i = 0; i < LINE_WIDTHS.length; i++)
		{
			int nLineWidth = (int) (LINE_WIDTHS[i] * mDensity);
			int red = Color.red(LINE_COLORS[i]);
			int green = Color.green(LINE_COLORS[i]);
			int blue = Color.blue(LINE_COLORS[i]);
			int alpha = Color.alpha(LINE_COLORS[i]);
			
			// 底线
			arrValue[0] = iX;
			arrValue[1] = iY;
			arrValue[2] = iX + fPix ;
			arrValue[3] = iY;
			AndroidJni.OpenglPolyline(arrValue, nLineWidth, red, green, blue, alpha);
			
			//左边线
			arrValue[0] = iX;
			arrValue[1] = iY - nHeight;
			arrValue[2] = iX;
			arrValue[3] = iY;
			AndroidJni.OpenglPolyline(arrValue, nLineWidth, red, green, blue, alpha);
			
			//右边线
			arrValue[0] = iX + fPix;
			arrValue[1] = iY - nHeight;
			arrValue[2] = iX + fPix;
			arrValue[3] = iY ;
			AndroidJni.OpenglPolyline(arrValue, nLineWidth, red, green, blue, alpha);
		}
	}
}
