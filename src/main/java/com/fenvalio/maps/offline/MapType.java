package com.fenvalio.maps.offline;

/**
* 地图类型：
* MAP_TYPE_STRING_VEC:矢量+注记地图
* MAP_TYPE_STRING_IMG:影像+注记地图
*/
public class MapType 
{
	/**
	 * Display names for the two map types. getMapType converts between them and codes 1 and 2,
	 * which CityItem.getItem and addItem also use.
	 */
	public static String MAP_TYPE_STRING_VEC = "矢量";
	public static String MAP_TYPE_STRING_IMG = "影像";
	
	/**
	* 根据中文描述的地图类型获取地图类型常量
	* @param mapType 矢量 或 影像
	* @return	地图类型常量  1:影像+注记  2:矢量+注记  -1:未知
	*/
	public static int getMapType(String mapType)
	{
		// A null argument throws NullPointerException. Any other text maps to -1.
		if(mapType.equals(MAP_TYPE_STRING_IMG))
		{
			return 1;
		}
		else if(mapType.equals(MAP_TYPE_STRING_VEC))
		{
			return 2;
		}
		return -1;
	}
	
	/**
	* 根据地图类型常量获取字符串形式的地图类型
	* @param mapType  地图类型常量  1:影像+注记  2:矢量+注记
	* @return	影像 或 矢量，未知类型返回空字符串
	*/
	public static String getMapType(int mapType)
	{
		if(1 == mapType)
		{
			return MAP_TYPE_STRING_IMG;
		}
		else if(2 == mapType)
		{
			return MAP_TYPE_STRING_VEC;
		}
		// Any code other than 1 or 2 gives an empty string, not null.
		return "";
	}
}
