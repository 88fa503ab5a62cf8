/*
 * Keeps the map's layer catalogue: groups of layers per map type, each with a zoom range and a
 * table of layer ids per level, parsed from a layers XML file. On construction it parses the
 * packaged asset synchronously, then a background thread downloads a fresh copy into the app's
 * files directory and posts a message so the handler reparses it on the handler's thread. Lookups
 * walk the groups list by type or name and return null, -1 or a default zoom when nothing matches.
 * It also holds the selected place names and tells the MapView whether any of them contains a
 * fixed marker string.
 */
package com.fenvalio.android.tile;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;

import com.fenvalio.android.maps.MapView;
import com.fenvalio.android.model.LayerId;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.xmlpull.v1.XmlPullParser;

public class LayerLoader {

	/**
	 * One MapType element: layers[i] holds the ids for level minLevel + i, so the array has
	 * maxLevel - minLevel + 1 rows.
	 */
	public static class LayerGroup { // <MapType></MapType>

		public String name = null;
		public ArrayList<String> names = new ArrayList<String>();
		public int type = 0;
		public int minLevel = 0;
		public int maxLevel = 0;
		public LayerId[][] layers = null;

	}

	public final static int MSG_LOAD_LAYERS = 1;

	private ArrayList<LayerGroup> groups = null;
	private ArrayList<LayerId> layerIds = null;
	private String dataDir = null;

	private final String layersFileName = "layers.xml";

	private boolean loaded = false;
	private Context context = null;
	private MapView mapView = null;

	private String[] placeNames = null;

	private int minZoom = 2;
	private int maxZoom = 18;

	public static final int MAX_LAYER_GROUPS = 5;
	public static final int MAX_PLACE_NAMES = 20;

	/**
	 * The data directory is built from the system data directory and the package name and ends
	 * with a separator, so file names are appended directly; refresh runs before the constructor
	 * returns.
	 */
	public LayerLoader(Context context, MapView mapView) {
		this.mapView = mapView;
		this.context = context;
		this.dataDir = Environment.getDataDirectory().toString();
		this.dataDir = this.dataDir + "/data/";
		this.dataDir = this.dataDir + context.getPackageName();
		this.dataDir = this.dataDir + "/files/tianditu/";
		this.groups = new ArrayList<LayerGroup>();
		this.layerIds = new ArrayList<LayerId>();
		refresh();
	}

	/**
	 * Returns a copy of the names of the first group with this type, or null when that group has
	 * none or no group matches.
	 */
	public String[] getLayerNames(int type) {
		if (this.groups == null)
			return null;

		for (int i = 0; i < this.groups.size(); i++) {
			LayerGroup lg = this.groups.get(i);
			if (lg.type == type && lg.names != null && lg.names.size() != 0) {
				String[] names = new String[lg.names.size()];
				for (int j = 0; j < names.length; j++) {
					names[j] = lg.names.get(j);
				}
				return names;
			}
		}
		return null;
	}

	public LayerId[] getLevelLayers(int type, int level) {
		if (this.groups == null)
			return null;

		for (int i = 0; i < this.groups.size(); i++) {
			LayerGroup lg = this.groups.get(i);
			if (lg.type == type) {
				// Levels are stored relative to the group minimum: with minLevel 2, level 5 reads
				// row 3, and levels outside the table give null.
				int idx = level - lg.minLevel;
				if (lg.layers == null || idx < 0 || idx >= lg.layers.length)
					return null;
				return lg.layers[idx];
			}
		}
		return null;
	}

	/**
	 * Searches the ids collected across all parsed groups and returns the index of the first one
	 * with this name.
	 */
	public int getLayerIndex(String name) {
		for (int i = 0; i < this.layerIds.size(); i++) {
			LayerId lid = this.layerIds.get(i);
			if (lid.getName().equals(name)) {
				return lid.getIndex();
			}
		}
		return -1;
	}

	public String[] getGroupNames() {
		// Null until a load has finished, even though groups starts out as an empty list.
		if (!loaded)
			return null;

		String[] names = new String[this.groups.size()];
		for (int i = 0; i < this.groups.size(); i++) {
			names[i] = this.groups.get(i).name;
		}
		return names;
	}

	public String getGroupName(int type) {
		if (this.groups == null || this.groups.size() == 0)
			return null;

		for (int i = 0; i < this.groups.size(); i++) {
			LayerGroup lg = this.groups.get(i);
			if (lg.type == type) {
				return lg.name;
			}
		}

		return null;
	}

	public int getGroupType(String name) {
		if (this.groups == null || this.groups.size() == 0)
			return 0;

		for (int i = 0; i < this.groups.size(); i++) {
			LayerGroup lg = this.groups.get(i);
			if (lg.name.equals(name)) {
				return lg.type;
			}
		}

		return -1;
	}

	public int getMinZoom(int type) {
		if (this.groups == null || this.groups.size() == 0)
			return this.minZoom;

		for (int i = 0; i < this.groups.size(); i++) {
			LayerGroup lg = this.groups.get(i);
			if (lg.type == type) {
				// Clamps to the tighter of the group range and the loader limits: a group spanning
				// 1 to 20 with limits 2 and 18 gives 2 here and 18 from getMaxZoom.
				return (lg.minLevel > this.minZoom ? lg.minLevel : this.minZoom);
			}
		}
		return this.minZoom;
	}

	public int getMaxZoom(int type) {
		if (this.groups == null || this.groups.size() == 0)
			return this.maxZoom;

		for (int i = 0; i < this.groups.size(); i++) {
			LayerGroup lg = this.groups.get(i);
			if (lg.type == type) {
				return (lg.maxLevel > this.maxZoom ? this.maxZoom : lg.maxLevel);
			}
		}
		return this.maxZoom;
	}

	public String getLayerLabel(int type, int index, int level, int zoom) {
		if (this.groups == null)
			return null;

		LayerGroup group = null;
		for (int i = 0; i < this.groups.size(); i++) {
			if (this.groups.get(i).type == type) {
				group = this.groups.get(i);
				break;
			}
		}

		if (group == null)
			return null;

		// zoom selects the level row, while level is matched together with index against each id's
		// own zoom.
		if (zoom > group.maxLevel || zoom < group.minLevel)
			return null;

		if (group.layers == null || zoom - group.minLevel >= group.layers.length
				|| group.layers[zoom - group.minLevel] == null)
			return null;

		for (int i = 0; i < group.layers[zoom - group.minLevel].length; i++) {
			LayerId lid = group.layers[zoom - group.minLevel][i];
			if (lid != null && lid.getIndex() == index && lid.getZoom() == level) {
				return group.layers[zoom - group.minLevel][i].getLabel();
			}
		}

		return null;
	}

	/**
	 * Created with the loader, so it is bound to the constructing thread's looper; errors are
	 * caught here, and since groups are replaced only after a whole file parses, a bad file leaves
	 * the previous catalogue in place.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOAD_LAYERS: {
				try {
					loadLayers((String) msg.obj);
				} catch (OutOfMemoryError t) {
					t.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			default:
				break;
			}
			;
		}
	};

	private void addLayer(LayerId layerId) {
		// Duplicates are judged by LayerId.equals, so the same zoom, index and name from another
		// group is kept once and the first label wins.
		for (int i = 0; i < this.layerIds.size(); i++) {
			if (this.layerIds.get(i).equals(layerId))
				return;
		}
		this.layerIds.add(layerId);
	}

	private static void storeLayer(LayerGroup group, int levelIndex, int layerIndex, LayerId lid) throws Exception {
		// Rejects a layer that comes before any Level element or past the length its Level
		// declared.
		if (levelIndex < 0 || levelIndex >= group.layers.length || group.layers[levelIndex] == null
				|| layerIndex < 0 || layerIndex >= group.layers[levelIndex].length)
			throw new Exception("layer index out of range");
		group.layers[levelIndex][layerIndex] = lid;
	}

	/**
	 * Called with the parser on a MapType start tag and returns at its end tag; attributes are
	 * read by position, not by name.
	 */
	private LayerGroup parseGroup(XmlPullParser xmlparser) throws Exception {
		LayerGroup group = new LayerGroup();

		group.name = String.copyValueOf(xmlparser.getAttributeValue(0).toCharArray());
		group.type = Integer.parseInt(xmlparser.getAttributeValue(1));
		group.minLevel = Integer.parseInt(xmlparser.getAttributeValue(2));
		group.maxLevel = Integer.parseInt(xmlparser.getAttributeValue(3));

		// fifth attribute is a comma separated list of names
		String names = xmlparser.getAttributeValue(4);
		if (names != null) {
			// For "a,,b," the loop adds a, an empty string and b, and the empty tail after the
			// last comma is skipped.
			while (names.contains(",")) {
				String name = names.substring(0, names.indexOf(","));
				group.names.add(name);
				names = names.substring(names.indexOf(",") + 1);
			}
			if (names.length() != 0)
				group.names.add(names);
		}

		LayerId lid = null;
		int levelIndex = 0;
		int layerIndex = 0;
		// Computed in long so extreme bounds cannot wrap: 2 to 18 gives 17 rows, while a span
		// beyond int range is rejected.
		long levelCount = (long) group.maxLevel - (long) group.minLevel + 1;
		if (levelCount <= 0 || levelCount > Integer.MAX_VALUE)
			throw new Exception("invalid level range");
		group.layers = new LayerId[(int) levelCount][];

		int event = xmlparser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			switch (event) {
			case XmlPullParser.START_TAG: {
				String tagName = xmlparser.getName();
				if (tagName.equals("Level")) {
					// The second attribute is the number of layers in this level; the row is
					// allocated here, before its Layer children are stored.
					int length = Integer.parseInt(xmlparser.getAttributeValue(1));
					if (length < 0 || levelIndex < 0 || levelIndex >= group.layers.length)
						throw new Exception("level index out of range");
					group.layers[levelIndex] = new LayerId[length];
					layerIndex = 0;
					if (xmlparser.getEventType() == XmlPullParser.END_TAG)
						levelIndex++;
				}
				else if (tagName.equals("Layer")) {
					lid = new LayerId();
					int zoom = Integer.parseInt(xmlparser.getAttributeValue(0));
					int index = Integer.parseInt(xmlparser.getAttributeValue(1));
					String layer = xmlparser.getAttributeValue(2);
					lid.setZoom(zoom);
					lid.setIndex(index);
					lid.setName(layer);

					// the label is the text up to the first comma
					String text = xmlparser.nextText().trim();
					if (text.contains(",")) {
						String label = text.substring(0, text.indexOf(","));
						lid.setLabel(label);
					} else{
						lid.setLabel(text);
					}
					this.addLayer(lid);
					if (xmlparser.getEventType() == XmlPullParser.END_TAG) {
						storeLayer(group, levelIndex, layerIndex, lid);
						layerIndex++;
					}
				}
				break;
			}
			case XmlPullParser.END_TAG: {
				String tagName = xmlparser.getName();
				if (tagName.equals("Level")) {
					levelIndex++;
				}
				else if (tagName.equals("Layer")) {
					storeLayer(group, levelIndex, layerIndex, lid);
					layerIndex++;
				}
				else if (tagName.equals("MapType")) {
					return group;
				}
				break;
			}
			default:
				break;
			}
			;
			event = xmlparser.next();
		}

		return group;
	}

	/**
	 * Parses the asset when filePath is null and the downloaded file otherwise; each MapType
	 * element becomes one group.
	 */
	private void loadLayers(String filePath) throws Exception {
		ArrayList<LayerGroup> loadedGroups = new ArrayList<LayerGroup>();
		AssetManager am = this.context.getAssets();
		InputStream is = null;
		if (filePath == null) {
			is = am.open(this.layersFileName);
		} else {
			is = new FileInputStream(filePath);
		}

		XmlPullParser xmlparser = Xml.newPullParser();
		xmlparser.setInput(is, "UTF-8");
		int event = xmlparser.getEventType();

		while (event != XmlPullParser.END_DOCUMENT) {
			switch (event) {
			case XmlPullParser.START_TAG: {
				String tagName = xmlparser.getName();
				if (tagName.equals("MapType")) {
					LayerGroup group = parseGroup(xmlparser);
					if (group != null)
						loadedGroups.add(group);
				}
				break;
			}
			default:
				break;
			}
			;
			event = xmlparser.next();
		}
		is.close();

		// Swapping contents into the existing list keeps the same list object; a parse with no
		// groups keeps the old ones yet still marks the loader as loaded.
		if (loadedGroups != null && loadedGroups.size() > 0) {
			this.groups.clear();
			this.groups.addAll(loadedGroups);
		}
		this.loaded = true;
	}

	private void refresh() {
		this.loaded = false;
		Message msg = handler.obtainMessage();
		msg.what = MSG_LOAD_LAYERS;
		// dispatchMessage runs handleMessage on this thread at once, so the asset is parsed before
		// the download thread starts.
		handler.dispatchMessage(msg);

		new Thread(new Runnable() {
			public void run() {
				BasicHttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, 0x4e20);
				HttpConnectionParams.setSoTimeout(httpParams, 0x4e20);

				HttpGet httpGet = new HttpGet();
				File dir = new File(dataDir);
				if (!dir.exists())
					dir.mkdirs();
				HttpClient httpClient = new DefaultHttpClient(httpParams);
				String uri = ServiceUrls.getLayerUrl();
				if (uri == null || uri.equals("")) {
					return;
				}
				httpGet.setURI(URI.create(uri));
				try {
					HttpResponse httpResponse = httpClient.execute(httpGet);
					// Both full and partial responses are written; any other status, or a response
					// without Content-Type, ends the thread with no reload.
					if (httpResponse.getStatusLine().getStatusCode() != 200 && httpResponse.getStatusLine().getStatusCode() != 206)
						return;

					InputStream is = httpResponse.getEntity().getContent();
					if (httpResponse.getEntity().getContentType() == null)
						return;

					RandomAccessFile raf = new RandomAccessFile(dataDir + layersFileName, "rw");
					// Truncating first ensures no bytes of an older, longer file survive after the
					// new content.
					raf.setLength(0);

					byte[] buffer = new byte[1024];
					int current = 0;
					while ((current = is.read(buffer)) != -1) {
						raf.write(buffer, 0, current);
					}
					is.close();

					if (raf != null) {
						raf.close();
					}
				} catch (IOException e) {
					return;
				} finally {
					// Runs on every exit from the try, including the early returns.
					httpClient.getConnectionManager().shutdown();
				}

				Message msg = handler.obtainMessage();
				msg.what = MSG_LOAD_LAYERS;
				msg.obj = dataDir + layersFileName;
				// sendMessage queues the reload on the handler's looper, so the parse happens
				// there rather than on this download thread.
				handler.sendMessage(msg);
				return;
			}

		}).start();
	}

	public void setPlaceNames(String[] placeNames) {
		// An array of MAX_PLACE_NAMES or more entries is ignored and the previous selection stays.
		if (placeNames != null && placeNames.length >= LayerLoader.MAX_PLACE_NAMES)
			return;
		if (placeNames == null || placeNames.length == 0 || placeNames == null) {
			this.placeNames = null;
			this.mapView.setPlaceName(false);
			return;
		}

		this.placeNames = new String[placeNames.length];
		int index = 0;

		boolean haveName = false;
		// Copying stops at the first null or empty entry and leaves later slots null; the flag
		// sent to the MapView is true only if a copied name contains the fixed marker string.
		for (int i = 0; i < this.placeNames.length && placeNames[i] != null && placeNames[i].length() != 0; i++) {
			this.placeNames[index] = new String(placeNames[i]);
			if (this.placeNames[index].contains("地名"))
				haveName = true;
			index++;
		}

		this.mapView.setPlaceName(haveName);
	}

	public String[] getPlaceNames() {
		return this.placeNames;
	}

	public boolean containsName(String name) {
		if (name == null || name.length() == 0)
			return false;

		// One fixed name always counts as contained, even when no place names are set.
		if (name.equals("背景"))
			return true;

		if (this.placeNames == null || this.placeNames.length == 0)
			return false;

		for (int i = 0; i < this.placeNames.length; i++) {
			if (name.equals(this.placeNames[i])) {
				return true;
			}
		}
		return false;
	}

	public void setMaxZoom(int maxZoom) {
		this.maxZoom = maxZoom;
	}

	public void setMinZoom(int minZoom) {
		this.minZoom = minZoom;
	}

}
