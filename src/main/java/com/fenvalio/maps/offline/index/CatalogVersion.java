/*
 * Filled from one index element over two parser events. The start tag supplies type, size and
 * version, and the text event supplies the URL, trimmed. Unknown attributes are ignored. type
 * stays -1 and size 0 when their attributes are missing. A size that is not a number makes
 * Long.parseLong throw NumberFormatException.
 */
package com.fenvalio.maps.offline.index;

import com.fenvalio.maps.offline.LayerType;

import org.xmlpull.v1.XmlPullParser;

/**
 * One map package of a city in the offline-map index: its kind (1 image, 2 vector), size,
 * version and download URL (the element text).
 */
public class CatalogVersion {
	public int type = -1;
	public long size = 0;
	public String version = null;
	public String url = null;

	protected void readAttributes(XmlPullParser xrp, int eventType) {
		if (eventType == XmlPullParser.TEXT) {
			// Each text event replaces url, so the last text seen for the element is kept.
			url = xrp.getText().trim();
			return;
		}
		if (eventType != XmlPullParser.START_TAG)
			return;
		for (int i = 0; i < xrp.getAttributeCount(); i++) {
			String tag = xrp.getAttributeName(i);
			String value = xrp.getAttributeValue(i);
			if (tag.equals("type"))
				type = LayerType.parseLayerType(value);
			else if (tag.equals("size"))
				size = Long.parseLong(value);
			else if (tag.equals("version"))
				version = value;
		}
	}
}
