/*
 * Converts between x/y number pairs and GeoPoint, which stores coordinates as integers scaled by
 * one million, with x as longitude and y as latitude; it also formats coordinates as decimal or
 * degree-minute-second text.
 */
package com.fenvalio.maps;

import android.graphics.PointF;

import com.fenvalio.android.maps.GeoPoint;

import java.math.BigDecimal;
import java.util.Locale;

public class GeoPointEx {

	public static GeoPoint PointF2GeoPoint(PointF pt)
	{
		// Latitude comes from y and longitude from x; the int cast truncates toward zero, so
		// digits past the sixth decimal place are dropped.
		GeoPoint geo = new GeoPoint((int)(pt.y*1e6),(int)(pt.x*1e6));
		return geo;
	}
	
	public static GeoPoint Float2GeoPoint(float x,float y)
	{
		GeoPoint geo = new GeoPoint((int)(y*1e6),(int)(x*1e6));
		return geo;
	}
	
	public static GeoPoint Double2GeoPoint(double x,double y)
	{
		GeoPoint geo = new GeoPoint((int)(y*1e6),(int)(x*1e6));
		return geo;
	}
	
	public static PointF GeoPoint2PoinF(GeoPoint geo)
	{
		PointF pt = new PointF(geo.getLongitudeE6()/1e6f,geo.getLatitudeE6()/1e6f);
		return pt;
	}
	
	public static float getfX(GeoPoint geo)
	{
		return geo.getLongitudeE6()/1e6f;
	}
	
	public static double getdX(GeoPoint geo)
	{
		return geo.getLongitudeE6()/1e6;
	}
	
	public static float getfY(GeoPoint geo)
	{
		return geo.getLatitudeE6()/1e6f;
	}
	
	public static double getdY(GeoPoint geo)
	{
		return geo.getLatitudeE6()/1e6;
	}
	
	public static String toDoubleString(GeoPoint geo)
	{
		double x = getdX(geo);
		double y = getdY(geo);
		return Double.toString(x)+","+Double.toString(y);
	}
	
	
	public static String toSexagesimalString(double num)
	{
		int degrees = 0;//度  
		int minute = 0;//分  
		double second = 0;//秒 
		double temp;//度分秒的小数部分 
		String value = null;
		// The sign is handled separately; for example -1.5 gives 1 degree, 0.5*60 = 30 minutes and
		// 0 seconds, printed with a leading minus.
		degrees = (int)Math.floor(Math.abs(num));  
		temp = GeoPointEx.getDecimalPoint(Math.abs(num))*60;
		minute = (int)Math.floor(temp);
		temp = GeoPointEx.getDecimalPoint(temp)*60;
		second = temp;
		
		if(num<0)
		{
			value = String.format(Locale.getDefault(), "-%d°%d′%.1f″",degrees,minute,second);
		}
		else
		{
			value = String.format(Locale.getDefault(), "%d°%d′%.1f″",degrees,minute,second);
		}
		
		return value;
	}
	
	private static double getDecimalPoint(double num)
	{
		double d = num;
		int fInt = (int)d;
		
		BigDecimal b1 = new BigDecimal(Double.toString(d));
		BigDecimal b2 = new BigDecimal(Integer.toString(fInt));
		// Subtracting through BigDecimal on the decimal string avoids binary error in the
		// fractional part, though floatValue narrows the result to float precision.
		double dPoint = b1.subtract(b2).floatValue();
		
		return dPoint;
	}
}
