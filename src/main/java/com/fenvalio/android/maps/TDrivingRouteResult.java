/*
 * Holds a driving route read from an XML reply: the shape points, the turn-by-turn segments, a
 * center point, the total length, the travel time, and a type code that only setType sets.
 * toObject creates an instance and runs parser, which walks the XML with a pull parser and stores
 * tag text through the package-private setters. It gathers one segment between each item start tag
 * and its end tag. The raw reply text is also kept and returned by toString. The public getters
 * only read what parsing stored, and the indexed getters look up one segment.
 */
package com.fenvalio.android.maps;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

/**
 * 描    述：驾车规划返回结果<br>
 */

public class TDrivingRouteResult 
{
	/**
	 * Stays null until a routelatlon tag is parsed, so getShapePoints returns null for a reply
	 * that has none.
	 */
	private ArrayList<GeoPoint> mPoints = null;
	private ArrayList<com.fenvalio.android.Engine.TDrivingSegment> mSegs = null;
	private GeoPoint mCenter = null;
	private int mDistance = 0;
	private int mDuration = 0;
	private int mType = 0;
	
	private String mResult = null;
	
	TDrivingRouteResult()
	{
		// Starts empty, so getSegmentCount gives 0 before parsing; parser later swaps in its own
		// list.
		mSegs = new ArrayList<com.fenvalio.android.Engine.TDrivingSegment>();
	}
	
	/**
	 * 返回线路坐标点
	 * @return
	 */
	public ArrayList<GeoPoint> getShapePoints()
	{
		return mPoints;
	}
	
	/**
	 * 返回线路的总距离
	 * @return
	 */
	public int getLength()
	{
		return mDistance;
	}
	
	/**
	 * 返回行车时间（单位：秒）
	 * @return
	 */
	public int getCostTime()
	{
		return mDuration;
	}
	
	/**
	 * 返回行车段数量
	 * @return
	 */
	public int getSegmentCount()
	{
		return mSegs.size();
	}
	
	/**
	 * 返回LBS计算的中心点
	 * @return
	 */
	public GeoPoint getCenterPoint()
	{
		return mCenter;
	}
	
	/**
	 * 返回指定段的描述
	 * @param loc
	 * @return
	 */
	public String getSegDescription(int loc)
	{
		// loc must lie between 0 and getSegmentCount()-1, since ArrayList.get throws otherwise;
		// the same holds for getStartPoint and getStreetName.
		return mSegs.get(loc).getDescription();
	}
	
	/**
	 * 返回指定段的起始点坐标
	 * @param loc
	 * @return
	 */
	public GeoPoint getStartPoint(int loc)
	{
		return mSegs.get(loc).getStartPoint();
	}
		
	/**
	 * @return the street
	 */
	public String getStreetName(int loc) 
	{
		return mSegs.get(loc).getStreet();
	}
	
	void setPoints(ArrayList<GeoPoint> points)
	{
		mPoints = points;
	}
	
	void setSegments(ArrayList<com.fenvalio.android.Engine.TDrivingSegment> segs)
	{
		mSegs = segs;
	}
	
	void setLength(int l)
	{
		mDistance = l;
	}
	
	void setDuration(int dur)
	{
		mDuration = dur;
	}
	
	void setCenterPoint(GeoPoint point)
	{
		mCenter = point;
	}
	
	/**
	 * @param type the mType to set
	 */
	void setType(int type) {
		this.mType = type;
	}
	
	/**
	 * @return the mType
	 */
	public int getType() {
		return mType;
	}

	/**
	 * 存放服务端返回的结果
	 * @param result
	 */
	final void setResult(String result)
	{
		mResult = result;
	}
	
	/**
	 * 返回服务端返回的结果
	 */
	public String toString()
	{
		return mResult;
	}
	
	/**
	 * 将服务端返回的结果解析为TDrivingRouteResult对象
	 * @param result
	 */
	public static final TDrivingRouteResult toObject(String result) throws Exception
	{
		// A null or empty reply gives null rather than an empty result object.
		if(result == null || result.length() == 0)
			return null;

		TDrivingRouteResult ret = new TDrivingRouteResult();	
		ret.parser(result);
		
		return ret;
	}
	
	int parser(String result) throws Exception
	{
		// The raw text is stored before parsing begins, so toString returns it whatever the XML
		// contains.
		setResult(result);
		
		InputStream input = new ByteArrayInputStream(result.getBytes());
		
		XmlPullParser parser = Xml.newPullParser();
			
		com.fenvalio.android.Engine.TDrivingSegment mSeg = null;
		ArrayList<com.fenvalio.android.Engine.TDrivingSegment> segAll = new ArrayList<com.fenvalio.android.Engine.TDrivingSegment>();
		
		String node = null;
		
		parser.setInput(input, "UTF-8"); // 为Pull解释器设置要解析的XML数据
		
		ArrayList<GeoPoint> tmp = null;
		ArrayList<GeoPoint> PointAll = new ArrayList<GeoPoint>();
			
		int eventType = parser.getEventType();
		// One pass over the events. Tag text is read with nextText, which also moves the parser
		// onto that tag's end tag, so the END_TAG branch only ever sees tags whose text was not
		// read, such as item.
		while (eventType != XmlPullParser.END_DOCUMENT)
		{
			switch (eventType)
			{
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				node = parser.getName();
																
				if(node.equals("routelatlon") )
				{
					// Points from every routelatlon tag go into one list, and that same list is
					// set again each time. Empty tag text makes ParseRouteLatlons return null, and
					// parsing then ends with -1 before any segments are stored.
					tmp = ParseRouteLatlons(parser.nextText());
					if(tmp==null)return -1;
					
					PointAll.addAll(tmp);	
					setPoints(PointAll);
				}
				
				//latlon
				if(node.equals("center") )
				{
					// The text puts longitude first: "116.5,40.25" gives lon 116.5 and lat 40.25.
					// After scaling by 1E6 and truncating to int, this is stored as
					// GeoPoint(40250000, 116500000).
					String latlon = parser.nextText();
					String lat = latlon.substring(latlon.indexOf(',')+1);
					String lon = latlon.substring(0, latlon.indexOf(','));

					double dlon = Double.parseDouble(lon);
					double dlat = Double.parseDouble(lat);

					setCenterPoint( new GeoPoint((int) (dlat * 1E6), (int) (dlon * 1E6)));			
				}
				
				//distance
				if(node.equals("distance") )
				{
					String dis = parser.nextText();
					if(dis == null)
						dis = "0.0";
					
					double value = Double.parseDouble(dis);					
					// The number is multiplied by 1000 and truncated, so "12.5" is stored as a
					// length of 12500.
					setLength((int) (value * 1000));
				}

				//duration
				if(node.equals("duration") )
				{
					String dur = parser.nextText();
					if(dur == null)
						dur = "0";
					
					double value = Double.parseDouble(dur);					
					// Any fraction is dropped, so "95.7" becomes 95.
					setDuration((int) value);
				}
				
				//item
				if(node.equals("item") )
				{
					// An item start tag opens a new segment. The strguide, turnlatlon, streetName
					// and nextStreetName tags that follow write into it until the item end tag.
					mSeg = new com.fenvalio.android.Engine.TDrivingSegment();
				}
				
				//strguide
				if(node.equals("strguide") )
				{
					mSeg.setGuide(parser.nextText());
				}
		
				//turnlatlon
				if(node.equals("turnlatlon") )
				{
					String latlon = parser.nextText();
					if(latlon == null)
						break;
					
					String lat = latlon.substring(latlon.indexOf(",")+1);
					String lon = latlon.substring(0, latlon.indexOf(","));

					int ilon = (int) (Double.parseDouble(lon) * 1E6);
					int ilat = (int) (Double.parseDouble(lat) * 1E6);
					
					mSeg.setStart(new GeoPoint(ilat, ilon));
				}
				
				//streetName
				if(node.equals("streetName") )
				{
					mSeg.setStreet(parser.nextText());
				}
				
				//nextStreetName
				if(node.equals("nextStreetName") )
				{
					mSeg.setNextStreet(parser.nextText());
				}
				
				break;
			case XmlPullParser.END_TAG:
				node = parser.getName();
				// Only the item end tag matters here: it adds the finished segment to the list and
				// clears mSeg.
				if( node.equals("item") )
				{
					if(mSeg != null)
					{
						segAll.add(mSeg);
					}
					mSeg = null;
				}								
				break;
				default:					
					break;
			}
			
			eventType = parser.next();
		}
		
		// The collected list replaces the one made in the constructor, even when no item tags were
		// found.
		setSegments(segAll);
	
		input.close();
		
		return 0;
	}
	
	/**
	 * Expects "lon,lat" pairs that each end in ';'; for example, "116.5,40.25;116.75,40.5;" yields
	 * two points. Each pass of the loop cuts one pair off the front until the text is used up.
	 * Null or empty input returns null.
	 */
	static ArrayList<GeoPoint> ParseRouteLatlons(String lonlats)
	{
		if(lonlats == null || lonlats.length() == 0)
			return null;
		
		ArrayList<GeoPoint> ret = new ArrayList<GeoPoint>();
		
		String latlon = null;
		String strTmp = lonlats;
		
		while(strTmp.length() != 0)
		{
			latlon = strTmp.substring(0, strTmp.indexOf(';'));
			String lat = latlon.substring(latlon.indexOf(',')+1);
			String lon = latlon.substring(0, latlon.indexOf(','));

			double dlon = Double.parseDouble(lon);
			double dlat = Double.parseDouble(lat);

			ret.add(new GeoPoint((int) (dlat * 1E6), (int) (dlon * 1E6)));
			
			strTmp = strTmp.substring(strTmp.indexOf(';')+1);
		}
		
		if( ret.size() == 0 )
			ret = null;
		
		return ret;
	}

}
