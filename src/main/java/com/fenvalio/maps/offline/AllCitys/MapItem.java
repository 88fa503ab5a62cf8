/*
 * Describes one downloadable map package read from a url element. parse takes the type, size and
 * version from its start tag and the download address from its text.
 */
package com.fenvalio.maps.offline.AllCitys;

import com.fenvalio.maps.offline.MapType;

import org.xmlpull.v1.XmlPullParser;

public class MapItem 
{
	/**
	 * Status codes returned when a map already downloaded is compared against this package.
	 */
	public final static int STATUS_NOTEXIST = 1;	///<地图包不存在
	public final static int STATUS_EXIST = 2;		///<地图包存在
	public final static int STATUS_UPDATE = 3;		///<地图包需要更新
	
	public long mFileSize;  ///<文件大小,byte
	public int mMapType;  ///<地图类型
	public String mMapVersion;  ///<地图版本
	public String mMapUrl;  ///<地图下载地址
	
	public MapItem()
	{
		mFileSize = 0;
		mMapType = 0;
		mMapVersion = null;
		mMapUrl = null;
	}
	
	/**
	 * 得到地图类型描述信息
	 */
	public String getMapType()
	{
		return MapType.getMapType(mMapType);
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
    			if(attrname.equals("type"))
    			{
    				// MapType turns the imagery and vector names into 1 and 2, and any other name
    				// into -1.
    				mMapType = MapType.getMapType(attrvalue);
    			}
    			else if(attrname.equals("size"))
    			{
    				mFileSize = Integer.parseInt(attrvalue);
    			}
    			else if(attrname.equals("version"))
    			{
    				mMapVersion = attrvalue;
    			}
    		}
    		break;
    	case XmlPullParser.TEXT:
    		// Each text event overwrites the address, trimmed of surrounding whitespace.
    		mMapUrl = parser.getText().trim();
    		break;
    	default:
    		break;
    	}
	}
}
