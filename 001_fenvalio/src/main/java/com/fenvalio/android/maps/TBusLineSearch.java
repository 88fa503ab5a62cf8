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
 * Runs bus line searches on a worker thread and hands results to the listener through a Handler.
 * The callback therefore runs on the thread whose looper was current when this object was created.
 */
public class TBusLineSearch {
	public interface OnBusLineResultListener {
		public abstract void onBusLineResult(ArrayList<TBusLineInfo> results,int errorCode);
	}
	private OnBusLineResultListener listener = null;
	private ArrayList<TBusLineInfo> busLines = null;
	private Thread searchThread = null;
	private TBusLineInfo currentLine = null;
	private MapView mapView;
	private SearchClient requester =null;
	private int queryType = 0;
	private static final int BUS_LINE_TYPE = 8;
	private int resultType = 0;
	private static final int MESSAGE_RESULT = 1;
	private static int maxResults =300;
	

	public TBusLineSearch(OnBusLineResultListener result,MapView mapView) {
		super();
		this.listener = result;
		this.requester = new SearchClient(mapView);
		this.mapView = mapView;
	}

	/**
	 * A line uuid goes into extra. parseResponse treats a non-empty extra as a detail request, so
	 * the list holds at most one line. No map bound is filled for this path.
	 */
	public void search(int lineUuid) {
		MapInfo info = new MapInfo();
		info.extra=String.valueOf(lineUuid);
		info.width = queryType;
		info.height = maxResults;
		startSearchThread(info);
	}

	/**
	 * Extra is left unset, so parseResponse takes the keyword path. Subtitle carries BUS_LINE_TYPE
	 * (8), and the search area comes from the map view through fillMapBound.
	 */
	public void search(String keyWord) {
		MapInfo info = new MapInfo();
		info.title = keyWord;
		info.url = "";
		info.subtitle = String.valueOf(BUS_LINE_TYPE);
		info.width = queryType;
		info.height = maxResults;
		requester.fillMapBound(info);
		startSearchThread(info);
	}

	/**
	 * resultType holds whatever the last parse or failure wrote. A new search does not reset it
	 * before reporting.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_RESULT:
				if (busLines != null) {
					listener.onBusLineResult(busLines,resultType);
				} else {
					listener.onBusLineResult(null,resultType);
				}
				break;
			}
		}
	};

	/**
	 * Each call starts a new thread without stopping an earlier one. All threads write the shared
	 * busLines and resultType fields. Failures map to -12 for protocol errors, -51 for I/O errors
	 * and -11 for JSON errors. The return value is always 0.
	 */
	private int startSearchThread(final MapInfo info) {
		searchThread = new Thread() {
			public void run() {
				try {
					String response = requester.postSearch(info, 2);
					busLines = parseResponse(info, response);
				} catch (ClientProtocolException e) {
					busLines = null;
					resultType = -12;
					e.printStackTrace();
				} catch (IOException e) {
					busLines = null;
					resultType = -51;
					e.printStackTrace();
				} catch (JSONException e) {
					busLines = null;
					resultType = -11;
					e.printStackTrace();
				}
				// The message is sent after both success and a caught failure, so the listener
				// hears once per search.
				Message msg = handler.obtainMessage();
				msg.what = MESSAGE_RESULT;
				handler.sendMessage(msg);
			}
		};
		searchThread.start();
		return 0;
	}
	
	/**
	 * The helpers' return values are ignored. An empty reply or a zero count gives an empty list
	 * here, not null.
	 */
	private  ArrayList<TBusLineInfo> parseResponse(MapInfo info, String response)
	{
		ArrayList<TBusLineInfo> result = new ArrayList<TBusLineInfo>();
		// a line uuid asks for one line's details, otherwise a keyword search
		if (info.extra != null && !info.extra.equals(""))
		{
			parseLineDetail(response, result, info.extra);
		} else
		{
			parseBusLines(response,result);
		}
		return result;
	}
	
	/**
	 * A null, empty or literal "null" reply returns before parsing. A count of 0 or an unparseable
	 * count also returns early and leaves resultType unchanged.
	 */
	private ArrayList<TBusLineInfo> parseBusLines(String response,ArrayList<TBusLineInfo> result){
		if (response == null || response.equals("null")
				|| response.equals("")){
			return null;
		}
		JSONObject object=null;
		try
		{
			object = new JSONObject(response);	
		} catch (JSONException jsonExcept)
		{
			jsonExcept.printStackTrace();
		}
		int count=0;
		try
		{
			count = Integer.parseInt(object.getString("count"));
		} catch (NumberFormatException nExcept)
		{
			nExcept.printStackTrace();
		} catch (JSONException jsonExcept)
		{
			jsonExcept.printStackTrace();
		}
		if (count == 0)
		{
			return  null;
		}	
		// The current resultType is the default. A missing "resultType" key sets -51 instead.
		int type =resultType;
		try
		{
			type = Integer.parseInt(object.getString("resultType"));
			
		} catch (JSONException jsonExcept)
		{
			type = -51;
			jsonExcept.printStackTrace();
		}
		resultType = type;
		parseLineData(object, result);
		return result;
	}
	
	/**
	 * Every scalar key is optional. When a key is missing, its setter is skipped and the
	 * TBusLineInfo default stays. The uuid always comes from the request, not the reply. An empty
	 * reply returns before anything is added to result.
	 */
	private void parseLineDetail(String response, ArrayList<TBusLineInfo> result,String uuid){
		currentLine = new TBusLineInfo();
    	if (response == null || response.equals("null")
				|| response.equals("")){
			return;
		}
    	JSONObject object=null;
    	try
		{
    		object = new JSONObject(response);
		} catch (JSONException jsonExcept)
		{
			jsonExcept.printStackTrace();
		}
		String endtime = null;
		try
		{
			endtime= object.getString("endtime");
			currentLine.setEndTime(endtime);
		} catch (JSONException jsonExcept)
		{
			jsonExcept.printStackTrace();
		}
		int linetype= 0;
		try
		{
			linetype = object.getInt("linetype");
			currentLine.setLineType(linetype);
		} catch (JSONException jsonExcept)
		{
			jsonExcept.printStackTrace();
		}
		String starttime = null;
		try
		{
			starttime = object.getString("starttime");
			currentLine.setStartTime(starttime);
		} catch (JSONException jsonExcept)
		{
			jsonExcept.printStackTrace();
		}
		int interval = 0;
		try
		{
			interval = object.getInt("interval");
			currentLine.setInterval(interval);
		} catch (JSONException jsonExcept)
		{
			jsonExcept.printStackTrace();
		}	
		int totalprice = 0;
		try
		{
			totalprice = object.getInt("totalprice");
			currentLine.setTotalPrice(totalprice);
		} catch (NumberFormatException nExcept)
		{
			nExcept.printStackTrace();
		} catch (JSONException jsonExcept)
		{
			jsonExcept.printStackTrace();
		}
		int increasedprice = 0;
		try
		{
			increasedprice = object.getInt("increasedprice");
			currentLine.setIncreasedPrice(increasedprice);
		} catch (NumberFormatException nExcept)
		{
			
			nExcept.printStackTrace();
		} catch (JSONException jsonExcept)
		{
			
			jsonExcept.printStackTrace();
		}	
		int ismonticket= 0;
		try
		{
			ismonticket = object.getInt("ismonticket");
			currentLine.setIsmonTicket(ismonticket);
		} catch (JSONException jsonExcept)
		{
			
			jsonExcept.printStackTrace();
		}	
		int stationnum = 0;
		try
		{
			stationnum = object.getInt("stationnum");
			// stationnum is stored through setReserved, the same slot that parseLineData fills
			// from "stationNum".
			currentLine.setReserved(stationnum);
		} catch (JSONException jsonExcept)
		{
			
			jsonExcept.printStackTrace();
		}	
		int ticketcal = 0;
		try
		{
			ticketcal = object.getInt("ticketcal");
			currentLine.setTicketCal(ticketcal);
		} catch (JSONException jsonExcept)
		{
			
			jsonExcept.printStackTrace();
		}	
		currentLine.setUuid(uuid);
		String linename = null;
		try
		{
			linename = object.getString("linename");
			currentLine.setLineName(linename);
		} catch (JSONException jsonExcept)
		{
			
			jsonExcept.printStackTrace();
		}	
		int ismanu = 0;
		try
		{
			ismanu = object.getInt("ismanual");
			currentLine.setIsManual(ismanu);
		} catch (JSONException jsonExcept)
		{
			
			jsonExcept.printStackTrace();
		}	
		int increasedstep= 0;
		try
		{
			increasedstep = object.getInt("increasedstep");
			currentLine.setIncreasedStep(increasedstep);
		} catch (JSONException jsonExcept)
		{
			
			jsonExcept.printStackTrace();
		}
		String company = null;
		try
		{
			company = object.getString("company");
			currentLine.setCompany(company);
		} catch (JSONException jsonExcept)
		{
			
			jsonExcept.printStackTrace();
		}
		int isbidirectional = 0;
		try
		{
			isbidirectional = object.getInt("isbidirectional");
			currentLine.setIsBidirectional(isbidirectional);
		} catch (JSONException jsonExcept)
		{
			
			jsonExcept.printStackTrace();
		}	
		int length = 0;
		try
		{
			length = object.getInt("length");
			currentLine.setLength(length);
		} catch (JSONException jsonExcept)
		{			
			jsonExcept.printStackTrace();
		}	
		int totaltime = 0;
		try
		{
			totaltime = object.getInt("totaltime");
			currentLine.setTotalTime(totaltime);
		} catch (JSONException jsonExcept)
		{
			
			jsonExcept.printStackTrace();
		}	
		int startprice = 0;
		try
		{
			startprice = object.getInt("startprice");
			currentLine.setStartPrice(startprice);
		} catch (JSONException jsonExcept)
		{
			
			jsonExcept.printStackTrace();
		}	
		String PointString= null;
		try
		{
			PointString = object.getString("linepoint");
		} catch (JSONException jsonExcept)
		{
			
			jsonExcept.printStackTrace();
		}
		// A missing "linepoint" key leaves PointString null, so the shape points are null rather
		// than an empty list.
		ArrayList<GeoPoint> shapePoints = parsePoints(PointString);
		currentLine.setShapePoints(shapePoints);
		JSONArray stationArray =null;
		try
		{
			stationArray = object.getJSONArray("station");
		} catch (JSONException jsonExcept)
		{
			
			jsonExcept.printStackTrace();
		}
		// A station that fails parseStation is still added, as null, so list positions match the
		// array positions.
		int j = stationArray.length();
		for(int i = 0;i<j;i++){
			JSONObject station = null;
			try
			{
				station = stationArray.getJSONObject(i);
			} catch (JSONException jsonExcept)
			{
				
				jsonExcept.printStackTrace();
			}
			TBusStationInfo stationInfo=null;
			try
			{
				stationInfo = parseStation(station);
			} catch (JSONException jsonExcept)
			{
				
				jsonExcept.printStackTrace();
			}
			currentLine.getStations().add(stationInfo);
		}
		result.add(currentLine);
	}

    /**
     * A lonlat without a comma gives a null point. Name and uuid are required; if either is
     * missing, JSONException goes to the caller.
     */
    private TBusStationInfo parseStation(JSONObject station) throws JSONException{
    	int pos = -1;
    	String stationLonlat = station.getString("lonlat");
		pos = stationLonlat.indexOf(",");
		GeoPoint sp = null;
		// "lon,lat" in degrees, stored as microdegrees (lat, lon)
		if (pos != -1){
			double eGx = Double.parseDouble(stationLonlat.substring(0,pos));
		    double eGy = Double.parseDouble(stationLonlat.substring(pos+1));
			// Example: "116.5,39.5" becomes GeoPoint(39500000, 116500000). The int cast truncates
			// toward zero.
			sp = new GeoPoint((int)(eGy * 1E6), (int)(eGx * 1E6));
		}
		TBusStationInfo stationsInfo = new TBusStationInfo();
		stationsInfo.setName(station.getString("name"));
		stationsInfo.setUuid(station.getString("uuid"));
		stationsInfo.setPoint(sp);
		return stationsInfo;
    }

	// Parses "lon,lat;lon,lat;..." into points.
	private ArrayList<GeoPoint> parsePoints(String pointString) {
		if (pointString == null) {
			return null;
		}
		GeoPoint geoPoint = null;
		ArrayList<GeoPoint> geoPoints = new ArrayList<GeoPoint>();
		String code =pointString;
		while (code.length() != 0) {
			int tempendpos = code.indexOf(";");
			String currentPoint;
			if (tempendpos == -1) {
				currentPoint = code.substring(0);
			} else {
				currentPoint = code.substring(0, tempendpos);
			}
			tempendpos = currentPoint.indexOf(",");
			String tempFacPoint = currentPoint.substring(tempendpos + 1);
			double eGx = Double.parseDouble(currentPoint.substring(0,
					tempendpos));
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
	 * Only entries whose poiType is 103 become lines; all others are skipped. A missing "lineData"
	 * key leaves result unchanged. An unparseable poiType stays -1, so that entry is skipped.
	 */
	private void parseLineData(JSONObject object, ArrayList<TBusLineInfo> result) {
		JSONArray lineData = null;
		try
		{
			lineData = object.getJSONArray("lineData");
		} catch (JSONException jsonExcept)
		{
			return;
		}
		for (int i = 0, L = lineData.length(); i < L; i++) {
			JSONObject line = null;
			try
			{
				line = lineData.getJSONObject(i);
			} catch (JSONException jsonExcept)
			{
				jsonExcept.printStackTrace();
			}
			int poiType = -1;
			try
			{
				poiType = Integer.parseInt(line.getString("poiType"));
			} catch (NumberFormatException nExcept)
			{

				nExcept.printStackTrace();
			} catch (JSONException jsonExcept)
			{
				
				jsonExcept.printStackTrace();
			}
			if (poiType == 103) {
				TBusLineInfo tempBusLine = new TBusLineInfo();

				try
				{
					tempBusLine.setLineName(line.getString("name"));
				} catch (JSONException jsonExcept)
				{
					
					jsonExcept.printStackTrace();
				}
				try
				{
					tempBusLine.setUuid(line.getString("uuid"));
				} catch (JSONException jsonExcept)
				{
					jsonExcept.printStackTrace();
				}
				try
				{
					// A missing or non-numeric "stationNum" stores -1 in reserved.
					tempBusLine.setReserved(Integer.parseInt(line.getString("stationNum")));
				} catch (NumberFormatException nExcept)
				{
					tempBusLine.setReserved(-1);
					nExcept.printStackTrace();
				} catch (JSONException jsonExcept)
				{
					tempBusLine.setReserved(-1);
					jsonExcept.printStackTrace();
				}
				result.add(tempBusLine);
			}
		}
	}

}
