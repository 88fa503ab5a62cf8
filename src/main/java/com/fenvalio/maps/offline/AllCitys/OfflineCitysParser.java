/*
 * Reads the offline catalog file into provinces, cities and map packages with a pull parser. The
 * public entry checks that the file exists and swallows parse errors. The private loop walks the
 * parser events, keeping the current province, city and package and the name of the open tag, and
 * hands each start tag and text to the matching item's parse.
 */
package com.fenvalio.maps.offline.AllCitys;

import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class OfflineCitysParser 
{
	protected ArrayList<ProvinceItem> parserXML(String strFile)
	{
		File file = new File(strFile);
		// A missing file yields null, while a parse error yields the provinces completed before
		// it, possibly none.
		if(!file.exists())
		{
			return null;
		}
		ArrayList<ProvinceItem> arrGroup = new ArrayList<ProvinceItem>();
		try 
		{
			parserXML(file,arrGroup);
		} 
		catch (ClientProtocolException e) 
		{
			e.printStackTrace();
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		catch (XmlPullParserException e) 
		{
			e.printStackTrace();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return arrGroup;
	}
	
	private void parserXML(File file,ArrayList<ProvinceItem> arrGroup)throws Exception 
    {
    	XmlPullParser parser = null;
    	int event = 0;
    	ProvinceItem provice = null;
    	CityItem city = null;
    	MapItem item = null;
    	// 当前所在标签名，TEXT事件沿用最近一次START_TAG的标签名
    	String strTagType = null;
    	InputStream is = new FileInputStream(file);
    	parser = Xml.newPullParser();
    	// The stream is read as UTF-8.
    	parser.setInput(is,"UTF-8");
    	
    	event = parser.getEventType();
    	while(event != XmlPullParser.END_DOCUMENT)
    	{
    		switch(event)
        	{
        	case XmlPullParser.START_TAG:
        		strTagType = parser.getName();
        		if(strTagType.equals("province"))
        		{
        			provice = new ProvinceItem();
        			provice.parse(parser, event);
        			arrGroup.add(provice);
        		}
        		else if(strTagType.equals("city"))
        		{
        			// A city outside any province, or a url outside any city, is skipped. The
        			// break leaves only the switch, so the loop still advances to the next event.
        			if(provice == null)
        			{
        				break;
        			}
        			city = new CityItem();
        			city.parse(parser, event);
        			provice.addCity(city);
        		}
        		else if(strTagType.equals("url"))
        		{
        			if(city == null)
        			{
        				break;
        			}
        			item = new MapItem();
        			item.parse(parser, event);
        			city.addItem(item);
        		}
        		break;
        	// Text belongs to the most recent start tag, and after any end tag strTagType is null,
        	// so whitespace between elements reaches no item. Text inside a province or city goes
        	// to a parse that ignores it; only url text is kept.
        	case XmlPullParser.TEXT:
        		if(strTagType == null)
        		{
        			break;
        		}
        		if(strTagType.equals("province"))
        		{
        			if(provice != null)
        			{
        				provice.parse(parser, event);
        			}
        		}
        		else if(strTagType.equals("city"))
        		{
        			if(city != null)
        			{
        				city.parse(parser, event);
        			}
        		}
        		else if(strTagType.equals("url"))
        		{
        			if(item != null)
        			{
        				item.parse(parser, event);
        			}
        		}
        		break;
        	case XmlPullParser.END_TAG:
        		strTagType = parser.getName();
        		// Closing an element clears its object, so any children that follow it are skipped
        		// until a new parent opens.
        		if(strTagType.equals("province"))
        		{
        			if(provice != null)
        			{
        				provice.parse(parser, event);
        			}
        			provice = null;
        		}
        		else if(strTagType.equals("city"))
        		{
        			if(city != null)
        			{
        				city.parse(parser, event);
        			}
        			city = null;
        		}
        		else if(strTagType.equals("url"))
        		{
        			if(item != null)
        			{
        				item.parse(parser, event);
        			}
        			item = null;
        		}
        		strTagType = null;
        		break;
        	default:
        		break;
        	}
        	// Malformed input makes next() throw, and the public method catches it.
        	event = parser.next();
    	}
    }
}
