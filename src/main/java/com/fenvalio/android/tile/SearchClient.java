/*
 * Sends map search requests to a search service and returns the raw reply. fillMapBound copies the
 * MapView's visible bounds and zoom into a QueryParams. postSearch then picks one of three JSON
 * builders and posts the result as a UTF-8 form with "type" and "postStr" fields. The MapView is
 * the only shared state: fillMapBound and the keyword builder both read it. Without it, mapBound
 * and level stay as the caller set them and the position is sent as 0.0,0.0.
 */
package com.fenvalio.android.tile;

import com.fenvalio.android.maps.GeoPoint;
import com.fenvalio.android.maps.MapView;
import com.fenvalio.android.maps.MyLocationOverlay;
import com.fenvalio.android.maps.Overlay;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询引擎
 * 
 */
public class SearchClient {

	/**
	 * postSearch checks only TYPE_LINE (and TYPE_ROUTE, which equals it). TYPE_SEARCH, TYPE_DETAIL
	 * and TYPE_REGION all fall through to the uuid test, so they send the same request.
	 */
	public static final int TYPE_SEARCH = 1;
	public static final int TYPE_DETAIL = 2;
	public static final int TYPE_LINE = 3;
	/**
	 * Equal to TYPE_LINE, so postSearch sends route requests as line queries.
	 */
	public static final int TYPE_ROUTE = 3;
	public static final int TYPE_REGION = 4;

	/**
	 * Applied to each client postSearch builds: 20 seconds to connect and 20 seconds of waiting
	 * between reads.
	 */
	private final int CONNECT_TIMEOUT_MS = 20000;
	private final int SOCKET_TIMEOUT_MS = 20000;

	private MapView mapView;

	public SearchClient(MapView mapView) {
		this.mapView = mapView;
	}

	/**
	 * With this constructor mapView stays null, so fillMapBound does nothing and no location
	 * overlay is looked up.
	 */
	public SearchClient() {

	}

	/**
	 * 填充查询对象中的地理范围属性值
	 * 
	 * @param info
	 *            - 查询用地信息对象
	 */
	public void fillMapBound(QueryParams info) {
		// Without a MapView, info is left unchanged.
		if (mapView != null) {
			GeoPoint left, right;
			// Pixel (0,0) is the view's top-left corner and (width,height) its bottom-right, so
			// the two points span the visible area.
			left = mapView.getProjection().fromPixels(0, 0);
			right = mapView.getProjection().fromPixels(mapView.getWidth(),
					mapView.getHeight());

			double lx, ly, rx, ry;
			// E6 integers to degrees. 116400000 becomes 116.4.
			lx = 1.0 * left.getLongitudeE6() / 1000000;
			ly = 1.0 * left.getLatitudeE6() / 1000000;
			rx = 1.0 * right.getLongitudeE6() / 1000000;
			ry = 1.0 * right.getLatitudeE6() / 1000000;

			// Order is top-left lon, bottom-right lat, bottom-right lon, top-left lat, giving
			// west,south,east,north in info.mapBound.
			info.mapBound = new StringBuilder(String.valueOf(lx)).append(",")
					.append(ry).append(",").append(rx).append(",").append(ly)
					.toString();

			// Stored as a decimal string, for example zoom 12 gives "12".
			info.level = String.valueOf(mapView.getZoomLevel());
		}
	}

	/**
	 * A detail request carries only the uuid, as {"uuid":...}.
	 */
	private String buildDetailJson(QueryParams info) {
		JSONObject obj = new JSONObject();

		try {
			obj.put("uuid", info.uuid);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return obj.toString();

	}

	/**
	 * Copies the keyword, bounds, paging and terminal fields from info as they stand. mapBound and
	 * level come from an earlier fillMapBound call, if one was made.
	 */
	private String buildSearchJson(QueryParams info) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("keyWord", info.keyword);
			obj.put("mapBound", info.mapBound);
			obj.put("queryType", info.queryType);
			obj.put("level", info.level);
			obj.put("start", info.start);
			obj.put("count", info.count);

			// A non-numeric subtitle throws NumberFormatException, which this catch does not
			// handle. Type 3 adds radius and point.
			if (Integer.parseInt(info.queryType) == 3) {
				obj.put("queryRadius", info.radius);

				obj.put("pointLonlat", info.pointLonlat);
			}

			if (info.adminCode != null && !info.adminCode.equals("")) {
				obj.put("specifyAdminCode", info.adminCode);
			}

			// Stays 0,0 when there is no MyLocationOverlay or it has no fix. Only the first such
			// overlay is used.
			GeoPoint loc = new GeoPoint(0, 0);

			// Overlays are scanned in list order.
			if (mapView != null) {
				Overlay tmOverlay;
				List<Overlay> list = mapView.getOverlays();
				for (int i = 0; i < list.size(); i++) {
					tmOverlay = list.get(i);
					if (tmOverlay instanceof MyLocationOverlay) {
						loc = ((MyLocationOverlay) tmOverlay).getMyLocation();
						if (loc == null)
							loc = new GeoPoint(0, 0);
						break;
					}
				}
			}

			// Formats "lon,lat" in degrees. A fix at E6 (116400000, 39900000) gives "116.4,39.9",
			// and no fix gives "0.0,0.0".
			String posGeo = "";
			posGeo += 1.0 * loc.getLongitudeE6() / 1000000;
			posGeo += ",";
			posGeo += 1.0 * loc.getLatitudeE6() / 1000000;
			obj.put("positionLonlat", posGeo);

			obj.put("queryTerminal", info.queryTerminal);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return obj.toString();
	}

	private String buildLineJson(QueryParams info) {
		JSONObject obj = new JSONObject();

		try {
			// The start and end points use the same "lon,lat|" form. For example, E6 (116400000,
			// 39900000) becomes "116.4,39.9|".
			double startPointX = 1.0 * info.startPosition.getLongitudeE6() / 1000000;
			double startPointY = 1.0 * info.startPosition.getLatitudeE6() / 1000000;
			double endPointX = 1.0 * info.endPosition.getLongitudeE6() / 1000000;
			double endPointY = 1.0 * info.endPosition.getLatitudeE6() / 1000000;

			String startPosition = String.valueOf(startPointX);
			startPosition += ",";
			startPosition += String.valueOf(startPointY);
			// Each position ends with "|".
			startPosition += "|";

			String endPosition = String.valueOf(endPointX);
			endPosition += ",";
			endPosition += String.valueOf(endPointY);
			endPosition += "|";

			obj.put("startposition", startPosition);
			obj.put("endposition", endPosition);
			obj.put("linetype", info.lineType);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return obj.toString();
	}

	/**
	 * Returns null when no search URL is set or the status is not 200. Otherwise returns the raw
	 * body.
	 */
	public String postSearch(QueryParams info, int type)
			throws ClientProtocolException, IOException, JSONException {
		// The params and client are built fresh on each call, so no connection state carries over
		// between searches.
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams,
				CONNECT_TIMEOUT_MS);
		HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT_MS);

		// The URL is read on every call, so a change in ServiceUrls applies to the next search.
		String url = ServiceUrls.getSearchUrl();
		if (url == null || url.equals("")) {
			return null;
		}
		HttpPost httppost = new HttpPost(url);
		HttpClient client = new DefaultHttpClient(httpParams);
		HttpResponse response;
		HttpEntity entity = null;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String paramStr = "";

		// Line type wins first. Otherwise a non-empty extra makes a detail request, also sent as
		// "busline". Anything else becomes a keyword query.
		if (type == TYPE_LINE) {
			paramStr = buildLineJson(info);
			params.add(new BasicNameValuePair("type", "busline"));
		} else if (info.uuid != null && !info.uuid.equals("")) {
			paramStr = buildDetailJson(info);
			params.add(new BasicNameValuePair("type", "busline"));
		} else {
			paramStr = buildSearchJson(info);
			params.add(new BasicNameValuePair("type", "query"));
		}

		// Both fields are URL-encoded as UTF-8, so quotes and braces in the JSON travel
		// percent-escaped inside postStr.
		params.add(new BasicNameValuePair("postStr", paramStr));

		entity = new UrlEncodedFormEntity(params, "UTF-8");
		httppost.setEntity(entity);

		// Starts at 1024 bytes and grows as chunks are appended, so replies of any length are kept
		// whole.
		ByteArrayBuffer baf = new ByteArrayBuffer(1024);
		int current = 0;

		response = client.execute(httppost);
		InputStream is = response.getEntity().getContent();
		// A non-200 status returns null without reading the body stream obtained just above.
		if (response.getStatusLine().getStatusCode() != 200) {

			return null;
		}

		// 获取结果页面，转换为String
		byte[] buf = new byte[1024];
		// Each read appends up to 1024 bytes. The loop ends only when read returns -1 at end of
		// stream.
		while ((current = is.read(buf)) != -1) {
			baf.append(buf, 0, current);
		}

		// Decoded with the platform default charset.
		return new String(baf.toByteArray());
	}
}
