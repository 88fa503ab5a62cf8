/*
 * Holds one city from the offline map index. Its name, zoom level and centre come from the
 * attributes of a city start tag. Catalog versions are attached afterwards by type, 1 for image
 * and 2 for vector, and getMap reads them back with the same codes.
 */
package com.fenvalio.maps.offline.index;

import com.fenvalio.android.maps.GeoPoint;

import org.xmlpull.v1.XmlPullParser;

public class CityEntry {
	public String name = null;					// 城市名称
	public GeoPoint center = null;				// 城市中心点		
	public int level = 12;						// 地图显示级别
	private CatalogVersion vectorMap = null;	// 矢量离线地图
	private CatalogVersion imageMap = null;		// 影像离线地图
	
	public CatalogVersion getMap(int kind) {
		if (kind == 1)
			return imageMap;
		else if (kind == 2)
			return vectorMap;
		return null;
	}
	
	/**
	 * Only START_TAG events carry data; text and end-tag events from the parser do nothing here. A
	 * center of "116.4,39.9" gives GeoPoint(39900000, 116400000): the first number is taken as
	 * longitude and the second as latitude, each scaled by 1e6 and truncated.
	 */
	protected void readAttributes(XmlPullParser xrp, int type) {
		switch (type) {
        case XmlPullParser.START_TAG:
        	int count = xrp.getAttributeCount();
        	for (int i = 0; i < count; i++) {
        		String tag = xrp.getAttributeName(i);
        		String value = xrp.getAttributeValue(i);
        		if (tag.equals("name")) 
        			name = value;
        		else if (tag.equals("level")) 
        			level = Integer.parseInt(value);
        		else if (tag.equals("center")) {
        			String[] a = value.split(",");
        			if (a.length >= 2) {
        				double lon = Double.parseDouble(a[0]);
        				double lat = Double.parseDouble(a[1]);
        				center = new GeoPoint((int)(lat * 1e6), (int)(lon * 1e6));
        			}
        		}
        	}
            break;
		}
	}
	
	protected void addMap(CatalogVersion v) {
		if (v.type == 1) 
			imageMap = v;
		else if (v.type == 2)
			vectorMap = v;
	}
}
