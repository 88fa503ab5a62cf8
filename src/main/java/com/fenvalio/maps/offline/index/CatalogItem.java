/*
 * A province record filled while the index XML is parsed. readAttributes takes the name from a
 * start tag and ignores every other event; if the name attribute appears twice, the last one wins.
 * addCity appends cities in the order the parser reaches them.
 */
package com.fenvalio.maps.offline.index;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;

/**
 * A province of the offline-map index and its cities.
 */
public class CatalogItem {
	public String name = null;									// 省名称
	public ArrayList<CityEntry> cities = new ArrayList<CityEntry>();	// 城市列表

	protected void readAttributes(XmlPullParser xrp, int type) {
		if (type != XmlPullParser.START_TAG)
			return;
		for (int i = 0; i < xrp.getAttributeCount(); i++) {
			if (xrp.getAttributeName(i).equals("name"))
				name = xrp.getAttributeValue(i);
		}
	}

	protected void addCity(CityEntry city) {
		cities.add(city);
	}
}
