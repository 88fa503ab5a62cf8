/*
 * Holds one downloadable city from the offline catalog. The parser feeds its start tag to parse
 * for the name, zoom level and center, then attaches each nested map package through addItem, and
 * getItem later returns the package for a requested type.
 */
package com.fenvalio.maps.offline.AllCitys;

import com.fenvalio.android.maps.GeoPoint;

import org.xmlpull.v1.XmlPullParser;

public class CityItem 
{
	public String mCityName;	///<城市名
	public GeoPoint mMapCenter;	///<地图中心点
	public int mMapLevel;	///<地图级别
	private MapItem mMapVec;	///<可下载矢量图包信息
	private MapItem mMapImage;		///<可下载影像图包信息
	
	public CityItem()
	{
		mCityName = null;
		mMapCenter = null;
		// Level 12 stays in effect when the tag has no level attribute.
		mMapLevel = 12;
		mMapVec = null;
		mMapImage = null;
	}
	
	/**
	* 获得可下载地图包信息
	* @param mapType  地图类型 1:影像 2:矢量
	* @return	可下载地图包信息
	*/
	public MapItem getItem(int mapType)
	{
		// Type 1 is imagery and 2 is vector, the same codes addItem files packages by; any other
		// type gives null.
		if(mapType == 1)
		{
			return mMapImage;
		}
		else if(mapType == 2)
		{
			return mMapVec;
		}
		return null;
	}
	
	protected void parse(XmlPullParser parser,int event)
	{
		switch(event)
    	{
    	case XmlPullParser.START_TAG:
    		int attrcount = parser.getAttributeCount();
    		for(int i = 0; i< attrcount;i++)
    		{
    			String attrname = parser.getAttributeName(i);
    			String attrvalue = parser.getAttributeValue(i);
    			if(attrname.equals("name"))
    			{
    				mCityName = attrvalue;
    			}
    			else if(attrname.equals("level"))
    			{
    				mMapLevel = Integer.parseInt(attrvalue);
    			}
    			else if(attrname.equals("center"))
    			{
    				// The center is "lon,lat" in degrees: "116.25,39.5" becomes GeoPoint(39500000,
    				// 116250000), latitude first, in millionths truncated toward zero. With fewer
    				// than two parts the center keeps its previous value.
    				String[] values = attrvalue.split(",");
    				if(values.length >= 2)
    				{
    					double lon = Double.parseDouble(values[0]);
    					double lat = Double.parseDouble(values[1]);
    					mMapCenter = new GeoPoint((int)(lat*1E06), (int)(lon*1E06));
    				}
    			}
    		}
    		break;
    	default:
    		break;
    	}
	}
	
	protected void addItem(MapItem item)
	{
		// A later package of the same type replaces the earlier one, and packages of any other
		// type, such as -1 for an unknown type name, are dropped.
		if(item.mMapType == 1)
		{
			mMapImage = item;
		}
		else if(item.mMapType == 2)
		{
			mMapVec = item;
		}
	}
	
}
