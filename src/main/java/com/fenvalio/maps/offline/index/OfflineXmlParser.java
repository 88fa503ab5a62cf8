/*
 * Reads the offline index XML with a pull parser into a list of provinces, each holding cities,
 * each holding map url entries. At most one element of each level is open at a time. Start tags
 * create an element and attach it to its parent, text goes to the most recently opened element,
 * and end tags pass the closing event to it before clearing it. Callers read the outcome of parse
 * through getError afterwards.
 */
package com.fenvalio.maps.offline.index;

import android.util.Xml;

import com.fenvalio.maps.MapError;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class OfflineXmlParser {

	private MapError error = MapError.TERROR_OFFLINE_OK;
	
	/**
	 * Returns null only when the file is missing. A parse failure still returns the provinces
	 * added before the exception, with the error set, so callers must check getError as well as
	 * the list.
	 */
	protected ArrayList<CatalogItem> parse(String filePath) {
		error = MapError.TERROR_OFFLINE_OK;
		File file = new File(filePath);
		if (file.exists() == false) {
			error = MapError.TERROR_OFFLINE_FILE_NOTEXIST;
			return null;
		}
		ArrayList<CatalogItem> provinces = new ArrayList<CatalogItem>();
		try {
			readXml(file, provinces);
			error = MapError.TERROR_OFFLINE_OK;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			error = MapError.TERROR_OFFLINE_JSON_PARSE_FAILED;
		} catch (IOException e) {
			e.printStackTrace();
			error = MapError.TERROR_OFFLINE_JSON_PARSE_FAILED;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			error = MapError.TERROR_OFFLINE_JSON_PARSE_FAILED;
		} catch (Exception e) {
			e.printStackTrace();
			error = MapError.TERROR_OFFLINE_JSON_PARSE_FAILED;
		}
		return provinces;
	}
	
	protected MapError getError() {
		return error;
	}
	
	private void readXml(File file, ArrayList<CatalogItem> provinces) throws Exception {
		CatalogItem province = null;
		CityEntry city = null;
		CatalogVersion map = null;
		
		String tag = null;
		FileInputStream fs = new FileInputStream(file);
		XmlPullParser xrp = Xml.newPullParser();
		xrp.setInput(fs, "UTF-8");
        // A continue inside the switch jumps to xrp.next(), so a city with no open province, or a
        // url with no open city, is dropped along with its attributes.
        for (int type = xrp.getEventType(); type != XmlPullParser.END_DOCUMENT; type = xrp.next()) {
            switch (type) {
            case XmlPullParser.START_TAG:
            	tag = xrp.getName();
        		if (tag.equals("province")) {
        			province = new CatalogItem();
        			province.readAttributes(xrp, type);
        			provinces.add(province);
        		}
                else if (tag.equals("city")) {
                	if (province == null)
                		continue;
                	city = new CityEntry();
                	city.readAttributes(xrp, type);
                	province.addCity(city);
                }
        		else if (tag.equals("url")) {
        			if (city == null)
        				continue;
        			map = new CatalogVersion();
        			map.readAttributes(xrp, type);
        			city.addMap(map);
                }
                break;
            case XmlPullParser.END_TAG:
            	tag = xrp.getName();
            	if (tag.equals("province")) {
            		if (province != null)
            			province.readAttributes(xrp, type);
            		province = null;
            	}
            	else if (tag.equals("city")) {
            		if (city != null)
            		    city.readAttributes(xrp, type);
            		city = null;
            	}
            	else if (tag.equals("url")) {
            		if (map != null)
            			map.readAttributes(xrp, type);
            		map = null;
            	}
            	// Clearing tag means text between a closing tag and the next opening tag, such as
            	// whitespace, is not handled.
            	tag = null;
            	break;
            case XmlPullParser.TEXT:
            	if (tag == null)
            		continue;
    			if (tag.equals("province")) {
    				if (province != null)
    					province.readAttributes(xrp, type);
    			}
    			else if (tag.equals("city")) {
    				if (city != null)
    					city.readAttributes(xrp, type);
    			}
    			else if (tag.equals("url")) {
    				if (map != null)
    					map.readAttributes(xrp, type);
    			}
            	break;
    		default:
            	break;
            }
        }
	}
	
}
