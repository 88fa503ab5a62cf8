package com.fenvalio.android.maps;

/**
 * <strong>TMapLayerInfo类</strong><br>
 * 提供地图层的相关信息
 */
public class TMapLayerInfo
{
	/**
	 * 主要供内部使用，不再输出
	 */
	private String mName = "";
	/**
	 * Type is -1 until setType runs.
	 */
	private int mType = -1;
	private String mSubURL = "";
	private int mIndex = 0;
	
	/**
	 * 设置地图或图层的组合中编号
	 * @hide
	 */
	public void setIndex(int index)
	{
		mIndex = index;
	}
	
	/**
	 * 设置地图或图层名称
	 * @hide
	 */
	public void setName(String name)
	{
		mName = name;
	}
	
	/**
	 * 设置地图或图层类型
	 * @hide
	 */
	public void setType(int type)
	{
		mType = type;
	}
	
	/**
	 * 设置地图或图层URL
	 * @hide
	 */
	public void setUrl(String url)
	{
		mSubURL = url;
	}
	
	/**
	 * 获取地图或图层在组合中的编号
	 * @return 地图或图层在组合中的编号
	 */
	public int getIndex()
	{
		return mIndex;
	}

	/**
	 * 获取地图或图层URL
	 * @return 地图或图层URL
	 * @hide
	 */
	public String getUrl()
	{
		return mSubURL;
	}
	
	/**
	 * 获取地图或图层类型
	 * @return 地图或图层类型
	 */
	public int getType()
	{
		return mType;
	}
	
	/**
	 * 获取地图或图层名称
	 * @return 地图或图层名称
	 */
	public String getName()
	{
		return mName;		
	}
	
	/* (非 Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o) {
		// Equality compares index, type and name only. The URL plays no part.
		if(o == null || !(o instanceof TMapLayerInfo)) {
			return false;
		}
		
		TMapLayerInfo info = (TMapLayerInfo)o;
		return (info.mIndex == mIndex) && (info.mType == mType) && info.mName.equals(mName);
	}
}
