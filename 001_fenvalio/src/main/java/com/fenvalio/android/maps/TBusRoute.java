package com.fenvalio.android.maps;

import android.os.Handler;
import android.os.Message;

import com.fenvalio.android.model.MapInfo;
import com.fenvalio.android.tile.SearchClient;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Searches transit routes between two points on a worker thread. The result is delivered through a
 * Handler on the thread that created this object.
 */
public class TBusRoute {
	
	/**
	 * The type values are distinct bits. startRoute passes the chosen value unchanged in
	 * info.zoom.
	 */
	public static final int BUS_TYPE_FASTEST = 1;
	public static final int BUS_TYPE_LESSCHANGE = 2;
	public static final int BUS_TYPE_LESSWALK = 4;
	public static final int BUS_TYPE_NOTSUBWAY = 8;
	
	
	public static final int BUS_SEGMENT_TYPE_WALK = 1;
	public static final int BUS_SEGMENT_TYPE_BUS = 2;
	public static final int BUS_SEGMENT_TYPE_SUBWAY = 3;
	public static final int BUS_SEGMENT_TYPE_SUBWAY_WALK = 4;
	
	public interface OnTransitResultListener {
		public abstract void onTransitResult(TTransitResult result, int errorCode);
	}
	
	private static final int RESULT_CODE_OFFSET = -20;
	private OnTransitResultListener listener = null;

	private static final int MESSAGE_RESULT = 1;

	private ArrayList<TTransitLine> transitLines = null;
	private SearchClient requester = null;
	private TTransitResult result = null;
	private Thread searchThread = null;
	private int errorCode = 0;

	public TBusRoute(OnTransitResultListener result) {
		super();
		this.transitLines = new ArrayList<TTransitLine>();
		this.listener = result;
		requester = new SearchClient();
	}

	/**
	 * The origin and end points and the route type are packed into MapInfo fields; the type
	 * travels in zoom.
	 */
	public void startRoute(GeoPoint point1, GeoPoint point2, int type) {
		MapInfo info = new MapInfo();
		info.origin = point1;
		info.end = point2;
		info.zoom = type;
		startRouteThread(info);
	}

	/**
	 * A nonzero errorCode at the check below makes this return null. That holds whether the code
	 * was set during this parse or left by an earlier search. An empty or literal "null" reply
	 * sets 3.
	 */
	final TTransitResult parseResult(String response) {
		if (response.equals("") || response.equals("null")) {
			errorCode = 3;
			return null;
		} else {
			TTransitResult result = new TTransitResult();
			result.setText(response);
			// transitLines is reused across calls, so it is emptied before each parse.
			if (transitLines != null) {
				transitLines.clear();
			}
			JSONObject object=null;
			try
			{
				object = new JSONObject(response);
			} catch (JSONException jsonExcept)
			{
				jsonExcept.printStackTrace();
			}
			int code = 0;
			try
			{
				code = Integer.parseInt(object.getString("resultCode"));
				// server result codes map to -20 - code
				if (code != 0) {
					// Example: resultCode 1 gives -21 and resultCode 5 gives -25. A resultCode of
					// 0 leaves errorCode untouched.
					errorCode = RESULT_CODE_OFFSET - code;
				}

			} catch (NumberFormatException nExcept)
			{
				// A non-numeric resultCode gives -51. A missing key leaves code at 0 and errorCode
				// unchanged.
				errorCode = -51;
				nExcept.printStackTrace();
			} catch (JSONException jsonExcept)
			{
				jsonExcept.printStackTrace();
			}
			
			if (errorCode != 0) {
				return null;
			}
			
			try
			{
				result.setSubWay(object.getBoolean("hasSubway"));
			} catch (JSONException jsonExcept)
			{
				result.setSubWay(false);
				jsonExcept.printStackTrace();
			}
			
			JSONArray lineArray = null;
			try
			{
				lineArray = object.getJSONArray("results");
			} catch (JSONException jsonExcept)
			{
				jsonExcept.printStackTrace();
			}
			for (int lineNum = 0; lineNum < lineArray.length(); lineNum++) {
				JSONObject lineLevel = null;
				try
				{
					lineLevel = lineArray.getJSONObject(lineNum);
				} catch (JSONException jsonExcept)
				{
					jsonExcept.printStackTrace();
				}
				try
				{
					// setType is overwritten for each entry in "results", so the last entry's
					// lineType is kept. A missing key gives -1.
					result.setType(lineLevel.getInt("lineType"));
				} catch (JSONException jsonExcept)
				{
					result.setType(-1);
					jsonExcept.printStackTrace();
				}

				JSONArray lines = null;
				try
				{
					lines = lineLevel.getJSONArray("lines");
				} catch (JSONException jsonExcept)
				{
					jsonExcept.printStackTrace();
				}
				int L = lines.length();
				for (int i = 0; i < L; i++) {
					TTransitLine tempLine = new TTransitLine();
					float allLength = 0;
					int tempCostTime = 0;
					int buschangeCount = 0;
					JSONObject line = null;
					try
					{
						line = lines.getJSONObject(i);
					} catch (JSONException jsonExcept)
					{
						jsonExcept.printStackTrace();
					}
					try
					{
						tempLine.setLineName(line.getString("lineName"));
					} catch (JSONException jsonExcept)
					{
						jsonExcept.printStackTrace();
					}

					JSONArray segmentInfos = null;
					try
					{
						segmentInfos = line.getJSONArray("segments");
					} catch (JSONException jsonExcept)
					{
						jsonExcept.printStackTrace();
					}
					int segmentNum = segmentInfos.length();
					for (int segmentNumber = 0; segmentNumber < segmentNum; segmentNumber++) {

						TTransitSegmentInfo transitSegmentInfo = new TTransitSegmentInfo();
						JSONObject segmentInfo = null;
						try
						{
							segmentInfo = segmentInfos.getJSONObject(segmentNumber);
						} catch (JSONException jsonExcept)
						{
							jsonExcept.printStackTrace();
						}
						
						try
						{
							transitSegmentInfo.setSegmentType(segmentInfo.getInt("segmentType"));
						} catch (JSONException jsonExcept)
						{
							jsonExcept.printStackTrace();
						}
						
						JSONObject busLineWS = null;
						try
						{
							busLineWS = segmentInfo.getJSONObject("stationStart");
						} catch (JSONException jsonExcept)
						{
							jsonExcept.printStackTrace();
						}
						
						try
						{
							transitSegmentInfo.setStartStation(parseStation(busLineWS));
						} catch (JSONException jsonExcept) {jsonExcept.printStackTrace();}
						
						JSONObject busLineWE = null;
						try
						{
							busLineWE = segmentInfo.getJSONObject("stationEnd");
						} catch (JSONException jsonExcept) {jsonExcept.printStackTrace();}
						
						try
						{
							transitSegmentInfo.setEndStation(parseStation(busLineWE));
						} catch (JSONException jsonExcept)
						{
							jsonExcept.printStackTrace();
						}
						
						JSONArray segmentLines = null;
						try
						{
							segmentLines = segmentInfo.getJSONArray("segmentLine");
						} catch (JSONException jsonExcept) {jsonExcept.printStackTrace();}
						
						int L2 = segmentLines.length();
						ArrayList<TTransitSegmentLine> transitSegmentLines = new ArrayList<TTransitSegmentLine>();
						
						for (int segmentLineNum = 0; segmentLineNum < L2; segmentLineNum++) {
							TTransitSegmentLine transitSegmentLine = new TTransitSegmentLine();
							JSONObject segmentLine = null;
							try
							{
								segmentLine = segmentLines.getJSONObject(segmentLineNum);
							} catch (JSONException jsonExcept) {jsonExcept.printStackTrace();}
							
							try
							{
								transitSegmentLine.setStationCount(segmentLine.getInt("segmentStationCount"));
							} catch (JSONException jsonExcept)
							{
								transitSegmentLine.setStationCount(0);
								jsonExcept.printStackTrace();
							}
							
							try
							{
								transitSegmentLine.setCostTime(segmentLine.getInt("segmentTime"));
							} catch (JSONException jsonExcept)
							{
								transitSegmentLine.setCostTime(0);
								jsonExcept.printStackTrace();
							}
							try
							{
								transitSegmentLine.setTransferTime(segmentLine
										.getInt("segmentTransferTime"));
							} catch (JSONException jsonExcept)
							{
								transitSegmentLine.setTransferTime(0);
								jsonExcept.printStackTrace();
							}
							try
							{
								transitSegmentLine.setLength(segmentLine.getInt("segmentDistance"));
								
							} catch (JSONException jsonExcept)
							{
								transitSegmentLine.setLength(0);
								jsonExcept.printStackTrace();
							}
							
							try
							{
								transitSegmentLine.setDirection(segmentLine.getString("direction"));
							} catch (JSONException jsonExcept)
							{
								jsonExcept.printStackTrace();
							}
							
							String tempPointString = null;
							try
							{
								tempPointString = segmentLine.getString("linePoint");
							} catch (JSONException jsonExcept)
							{
								jsonExcept.printStackTrace();
							}
							ArrayList<GeoPoint> points = parsePoints(tempPointString);
							transitSegmentLine.setShapePoints(points);
							
							try
							{
								transitSegmentLine.setName(segmentLine.getString("lineName"));
								
								
							} catch (JSONException jsonExcept) {jsonExcept.printStackTrace();}
							
							try
							{
								transitSegmentLine.setId(segmentLine.getString("byuuid"));
							} catch (JSONException jsonExcept)
							{
								jsonExcept.printStackTrace();
							}
							
							transitSegmentLines.add(transitSegmentLine);
							// The same list is set on every pass, so after the loop the segment
							// holds every parsed line.
							transitSegmentInfo.setSegmentLine(transitSegmentLines);
						
						}
						
						
						// totals are taken from the first line of each segment
						tempCostTime += transitSegmentInfo.getSegmentLine().get(0).getCostTime();
						// Example: segmentTime 12 and segmentTransferTime 3 add 15 to the line's
						// cost time.
						if (transitSegmentInfo.getSegmentLine().get(0).getTransferTime() != 0) {
							tempCostTime += transitSegmentInfo.getSegmentLine().get(0).getTransferTime();
						}
						allLength += transitSegmentInfo.getSegmentLine().get(0).getLength();
						// The line's station count is the sum of each segment's first-line
						// segmentStationCount. For example, 3 and 5 give 8.
						buschangeCount += transitSegmentInfo.getSegmentLine().get(0).getStationCount();
						tempLine.getSegmentInfo().add(transitSegmentInfo);
					}
					tempLine.setLength(allLength);
					tempLine.setCostTime(tempCostTime);
					tempLine.setStationCount(buschangeCount);
					
					transitLines.add(tempLine);
				}
				result.getTransitLines().addAll(transitLines);
			}
			return result;
		}
	}
	
	/**
	 * Reads the same "lon,lat" format as the line search. A missing comma gives a null point,
	 * while a missing name or uuid throws.
	 */
	private TBusStationInfo parseStation(JSONObject busLine) throws JSONException{
		int pos = -1;
		String stationString = busLine.getString("lonlat");
		pos = stationString.indexOf(",");
		GeoPoint stationPoint = null;
		// "lon,lat" in degrees, stored as microdegrees (lat, lon)
		if (pos != -1){
			double stationX = Double.parseDouble(stationString.substring(0,pos));
		    double stationY = Double.parseDouble(stationString.substring(pos+1));
		    stationPoint = new GeoPoint((int)(stationY * 1E6), (int)(stationX * 1E6));
		}
		TBusStationInfo busStationInfo = new TBusStationInfo();
		busStationInfo.setName(busLine.getString("name"));
		busStationInfo.setUuid(busLine.getString("uuid"));
		busStationInfo.setPoint(stationPoint);
		return busStationInfo;
    }
	
	// Parses "lon,lat;lon,lat;..." into points.
	private ArrayList<GeoPoint> parsePoints(String pointString) {
		if(pointString==null){
			return null;
		}
		
		GeoPoint geoPoint = null;
		ArrayList<GeoPoint> geoPoints = new ArrayList<GeoPoint>();
		String code = pointString;
		while (code.length() != 0) {
			int tempendpos = code.indexOf(";");
			String CurrentPoint;
			if (tempendpos == -1) {
				CurrentPoint = code.substring(0);
			} else {
				CurrentPoint = code.substring(0, tempendpos);
			}
			tempendpos = CurrentPoint.indexOf(",");
			String tempFacPoint = CurrentPoint.substring(tempendpos + 1);
			double eGx = Double.parseDouble(CurrentPoint.substring(0, tempendpos));
			double eGy = Double.parseDouble(tempFacPoint);

			geoPoint = new GeoPoint((int) (eGy * 1E6), (int) (eGx * 1E6));
			geoPoints.add(geoPoint);
			int nextPos = code.indexOf(";");
			if (nextPos == -1) {
				break;
			}
			code = code.substring(nextPos + 1);
		}
		return geoPoints;
	}
	
	
	/**
	 * A null result is always reported as -23, whatever errorCode was set by parsing or by a
	 * caught exception. A non-null result comes from parseResult only when errorCode was 0.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_RESULT:
				if (result != null) {
					listener.onTransitResult(result, errorCode);
				} else {
					listener.onTransitResult(null, -23);
				}
				break;
			}
		}
	};
	
	/**
	 * Failures set errorCode to -12, -51 or -11. The message also carries errorCode in arg2, but
	 * the handler reads the field instead.
	 */
	private void startRouteThread(final MapInfo info) {
		searchThread = new Thread() {
			public void run() {
				try {
					String response = requester.postSearch(info, 3);
					result = parseResult(response);
				} catch (ClientProtocolException e) {
					result = null;
					errorCode = -12;
					e.printStackTrace();
				} catch (IOException e) {
					result = null;
					errorCode = -51;
					e.printStackTrace();
				} catch (JSONException e) {
					result = null;
					errorCode = -11;
					e.printStackTrace();
				}

				// Nothing is posted if searchThread is null here. Each run clears the field after
				// posting.
				if(searchThread == null || handler == null)
				{
					return;
				}
				Message msg = handler.obtainMessage();
				msg.what = MESSAGE_RESULT;
				msg.arg2 = errorCode;
				handler.sendMessage(msg);
				searchThread = null;
			}
		};
		searchThread.start();
	}
}
