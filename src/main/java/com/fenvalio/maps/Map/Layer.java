/*
 * Maps between public map-type codes and the native engine's map indices, and forwards layer
 * queries and visibility changes to AndroidJni. Every method that takes a map type converts it
 * with MapType2Index before the native call, and getMapType converts the native index back with
 * MapIndex2Type.
 */
package com.fenvalio.maps.Map;

import com.fenvalio.maps.AndroidJni;

public class Layer {
	public int GetMapTypeCnt(String arrName[]) {
		return AndroidJni.GetMapTypeCnt(arrName);
	}
	
	public int MapIndex2Type(int iIndex) {
		return AndroidJni.MapIndex2Type(iIndex);
	}
	
	public int MapType2Index(int iType) {
		// A linear search over the native index list; an unknown type falls back to index 0, so
		// the call then acts on the first map.
		int iIndex, iSize = GetMapTypeCnt(null);
		for (iIndex = 0; iIndex < iSize; iIndex++) {
			if (AndroidJni.MapIndex2Type(iIndex) == iType) {
				return iIndex;
			}
		}
		
		return 0;
	}
	
	public boolean setMapType(int iMapType, boolean bRefresh){
		iMapType = MapType2Index(iMapType);
		
		// The native layer reports success as 1, and any other value becomes false.
		if(AndroidJni.SetMapType(iMapType, bRefresh) == 1){
			return true;
		}else{
			return false;
		}
	}
	
	/** 获得地图类型 */
	public int getMapType(){
		int iMapType = 0;
		iMapType = AndroidJni.GetMapType();
		return MapIndex2Type(iMapType);
	}
	
	/** 获取图层个数 */
	public int GetLayersCnt(int iMapType, String arrName[]) {
		iMapType = MapType2Index(iMapType);
		return AndroidJni.GetLayersCnt(iMapType, arrName);
	}
	
	/** 设置图层可见 , true 打开，false 关闭 */
	public boolean SetLayersShow(int iMapType, int iLayerIndex, boolean bShow) {
		iMapType = MapType2Index(iMapType);
		int iShow = bShow ? 1 : 0;
		if(AndroidJni.SetLayersShow(iMapType, iLayerIndex, iShow) == 1){
			return true;
		}else{
			return false;
		}
	}
	
	/** 获取图层显示状态, true 打开，false 关闭 */
	public boolean GetLayersShow(int iMapType, int iLayerIndex) {
		iMapType = MapType2Index(iMapType);
		if(AndroidJni.GetLayersShow(iMapType, iLayerIndex) == 1){
			return true;
		}else{
			return false;
		}
	}
}
