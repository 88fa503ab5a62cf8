/*
 * Carries one reverse-geocoding answer: the nearby POI, road and address with their directions and
 * distances, plus the city and the full address text. Instances are created and filled only inside
 * the package, through the package-private constructor and setters, and read through the public
 * getters.
 */
package com.fenvalio.android.maps;

/**
 * 逆地理编码返回结果<br>
 */
public class TGeoAddress 
{
	private String mPoiName = null;			//附近的poi点
	private String mPoiPosition = null;		//poi方位/对地址点的方向
	/**
	 * The three distance fields start at -1, and the getters return that value when no reply has
	 * filled them, as when TGeoDecode reports an error.
	 */
	private int mPoiDistance = -1;				//poi与地址点的距离
	private String mCity = null;				//城市名
	private String mFullName = null;			//地址描述
	private String mAddress = null;			//地址详细描述
	private String mAddrPosition = null;		//地址位置
	private int mAddrDistance = -1;				//地址与中心点的距离
	private String mRoadName = null;			//道路服务名
	private int mRoadDistance = -1;				//道路与中心点的距离
	
	TGeoAddress()
	{
	}	
	 
	/**
	   * 返回地址点附近poi
	   * @return 地址点附近的poi
	   */
	public  String  getPoiName()
	{
		return mPoiName;
	}
	
	/**
	 * 返回poi方向
	 * @return poi方向
	 */
	public String getPoiDirection()
	{
		return mPoiPosition;
	}
	
	public int getPoiDistance()
	{
		return mPoiDistance;
	}
	
	/**
	 * 返回地址所在城市
	 * @return 地址所在城市
	 */
	public  String  getCity()
	{
		return mCity;
	}
	
	/**
	 * 返回地址描述
	 * @return 地址描述
	 */
	public  String  getFullName()
	{
		return mFullName;
	}
	
	/**
	 * 返回地址
	 * @return 地址
	 */
	public  String  getAddress()
	{
		return mAddress;
	}
	
	/**
	 * 返回地址位置
	 * @return 地址位置
	 */
	public  String  getAddrDirection()
	{
		return mAddrPosition;
	}
	
	/**
	 * 返回地址与中心点的距离
	 * @return 地址与中心点的距离
	 */
	public  int getAddrDistance()
	{
		return mAddrDistance;
	}
	
	/**
	 * 返回道路服务名
	 * @return 道路服务名
	 */
	public  String  getRoadName()
	{
		return mRoadName;
	}
	
	/**
	 * 返回道路与中心点的距离
	 * @return 道路与中心点的距离
	 */
	public  int getRoadDistance()
	{
		return mRoadDistance;
	}
	 
	/**
	 * TGeoDecode uses these setters both to fill a parsed object and to copy its fields into the
	 * object handed to its listener.
	 */
	void setPoiName(String name)
	{
		 mPoiName = name;
	}
	
	void setPoiDirection(String pos)
	{
		mPoiPosition = pos;
	}
	
	void setPoiDistance(int dis)
	{
		mPoiDistance = dis;
	}
	
	void setCity(String city)
	{
		mCity = city;
	}
	
	void setFullName(String name)
	{
		mFullName = name;
	}
	
	void setAddress(String name)
	{
		mAddress = name;
	}
	
	void setAddrDirection(String name)
	{
		mAddrPosition = name;
	}
	
	void setAddrDistance(int dis)
	{
		mAddrDistance = dis;
	}
	
	void setRoadName(String name)
	{
		mRoadName = name;
	}
	
	void setRoadDistance(int dis)
	{
		mRoadDistance = dis;
	}
}
