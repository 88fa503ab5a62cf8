package com.fenvalio.android.maps;

import com.fenvalio.maps.Map.MapLayer;

/**
 * <strong>TMapLayerManager</strong><br>
 * 天地图图层管理，获取图层信息，增加和删除图层等。
 */
public class TMapLayerManager
{
	private MapView mMapView = null;
	private MapLayer mMapLayer = null;
	
	/**
	 * 构造天地图图层管理对象
	 */
	public TMapLayerManager(MapView mapView)
	{
		mMapView = mapView;
		// The layer is read once here. If it is null, every method below returns an empty or -1
		// fallback and does nothing.
		mMapLayer = mapView.getMapLayer();
	}
	
	/**
	 * 通过地图或者图层的类型，获取相应地图或者图层的名称。
	 * 如天地图的街道图名称为\天地图街道
	 * @param mapType 使用{@link MapView#TYPE_MAP}，{@link MapView#TYPE_SATELLITE}，根据指定的地图类型获取相应地图的图层信息。
	 * @return 图层名称
	 */
	public String[] getLayers(int mapType)
	{
		if(mMapLayer == null)
			return new String[0];
		
		return mMapLayer.getLayers(mapType);
	}
	/**
	 * 设置当前组合的显示图层
	 * @param layers
	 */
	public void setLayersShow(String[] layers)
	{
		if(mMapLayer == null)
			return;
		
		mMapLayer.setLayersShow(layers);
		// Redraws the view so the new layer set shows at once.
		mMapView.invalidate();
	}
	
	/**
	 * 获取当前组合的显示图层相关信息
	 * @return 当前组合的显示图层相关信息，如果无数据则返回null
	 */
	public String[] getLayersShow()
	{
		// Without a layer this gives an empty array, not null.
		if(mMapLayer == null)
			return new String[0];
		
		return mMapLayer.getLayersShow();
	}
	
	/**
	 * 获得所有地图名称
	 * @return 地图名称数组
	 */
	public String[] getMaps()
	{
		if(mMapLayer == null)
			return new String[0];
		
		return mMapLayer.getMaps();
	}
	
	/**
	 * 根据名称获取地图类型
	 * @param mapName 地图名称
	 * @return 相应地图名称对应的地图类型
	 */
	public int getMapType(String mapName)
	{
		// -1 means no layer is available.
		if(mMapLayer == null)
			return -1;
		
		return mMapLayer.getMapType(mapName);
	}
	
	/**
	 * 根据类型获取地图名称
	 * @param mapType
	 * @return 相应类型对应的地图名称
	 */
	public String getMapName(int mapType)
	{
		if(mMapLayer == null)
			return new String();
		
		return mMapLayer.getMapName(mapType);
	}	
}
