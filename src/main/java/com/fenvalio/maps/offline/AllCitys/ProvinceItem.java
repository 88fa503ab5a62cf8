/*
 * One province in the catalog: parse takes its name from the start tag, and addCity collects the
 * cities the parser finds nested inside it.
 */
package com.fenvalio.maps.offline.AllCitys;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class ProvinceItem 
{
	public String mProvinceName = null; ///<省份名称
	/**
	 * Stays null until the first city is added, so readers must check for null, as the catalog
	 * searches do.
	 */
	public List<CityItem> mCityList = null; ///<城市列表
	
	protected void parse(XmlPullParser parser,int event)
	{
		switch(event)
    	{
    	case XmlPullParser.START_TAG://只获取name属性
    		int attrcount = parser.getAttributeCount();
    		for(int i = 0; i< attrcount;i++)
    		{
    			String attrname = parser.getAttributeName(i);
    			String attrvalue = parser.getAttributeValue(i);
    			if(attrname.equals("name"))
    			{
    				mProvinceName = attrvalue;
    			}
    		}
    		break;
    	default:
    		break;
    	}
	}
	
	protected void addCity(CityItem city)
	{
		if(mCityList == null)
		{
			mCityList = new ArrayList<CityItem>();
		}
		mCityList.add(city);
	}
}
