/*
 * Controls layer visibility by layer name across every map type and keeps the selected names
 * through MapSettingsShareData. setLayersShow walks each map type and each of its layers, turning
 * a layer on when its name is in the given list and off otherwise, and then saves that list.
 * getLayersShow rebuilds the list as the union, without duplicates, of the names of visible
 * layers. The constructor applies the saved selection, and the name-based toggles read the current
 * list, change it, and apply it again.
 */
package com.fenvalio.maps.Map;

import com.fenvalio.android.core.MapSettingsShareData;

import java.util.ArrayList;

public class MapLayer extends Layer {
	
	public MapLayer() {
		initLayersShow();
	}
	
	/** 获取地名图层可见 */
	public boolean getNameTypeShow() {
		return getLayersVisibility("地名");
	}
	
	/** 设置地名图层可见, true 打开，false 关闭 */
	public void setNameType(boolean bShow) {
		setLayersVisibility("地名", bShow);
	}
	
	public String[] getLayers(int type) {
		// Uses a two-call pattern: a null array asks only for the count, and a second call fills
		// an array of that size.
		int iLayersCnt = GetLayersCnt(type, null);
		String[] arrName = new String[iLayersCnt];
		GetLayersCnt(type, arrName);
		return arrName;
	}
	
	public void setLayersShow(String[] layers) {
		String[] arrName;
		int iMapCount;
		int[] iMapIndex = {0};
		int iLayerIndex = 0;
		for (iMapIndex[0] = 0, iMapCount = GetMapTypeCnt(null); iMapIndex[0] < iMapCount; iMapIndex[0]++) {
			iLayerIndex = 0;
			int type = MapIndex2Type(iMapIndex[0]);
			
			arrName = getLayers(type);
			for (String item : arrName) {
				// Matching is by name only, so a layer name shared by several map types is
				// switched on or off in all of them.
				if ((isExistInLayers(layers, item)) != -1) {
					SetLayersShow(type, iLayerIndex, true);
				} else {
					SetLayersShow(type, iLayerIndex, false);
				}
				iLayerIndex++;
			}
		}
		
		// The list is saved exactly as passed, including any null entries left by
		// setLayersVisibility.
		saveLayersShow(layers);
	}
	
	public String[] getLayersShow() {
		int iMapCount;
		int[] iMapIndex = {0};
		int iLayerIndex = 0;
		ArrayList<String> arrList = new ArrayList<String>();
		String[] arrName;
		for (iMapIndex[0] = 0, iMapCount = GetMapTypeCnt(null); iMapIndex[0] < iMapCount; iMapIndex[0]++) {
			iLayerIndex = 0;
			int type = MapIndex2Type(iMapIndex[0]);
			
			arrName = getLayers(type);
			for (String item : arrName) {
				if (GetLayersShow(type, iLayerIndex)) {
					if (!arrList.contains(item)) {
						arrList.add(item);
					}
				}
				iLayerIndex++;
			}
		}
		
		String[] layers = new String[arrList.size()];
		iLayerIndex = 0;
		for (String item : arrList) {
			layers[iLayerIndex] = item;
			iLayerIndex++;
		}
		return layers;
	}
	
	public String[] getMaps() {
		String[] arrName;
		int iMapCount = GetMapTypeCnt(null);
		arrName = new String[iMapCount];
		iMapCount = GetMapTypeCnt(arrName);
		return arrName;
	}
	
	public int getMapType(String name) {
		String[] arrName = getMaps();
		int iMapIndex = 0;
		for (String item : arrName) {
			if (item.equals(name)) {
				return MapIndex2Type(iMapIndex);
			}
			iMapIndex++;
		}
		// Returns -1 when no map has that name.
		return -1;
	}
	
	public String getMapName(int type) {
		// MapType2Index returns 0 for an unknown type, so an unknown type yields the first map's
		// name, not null.
		int iMapIndex = MapType2Index(type);
		String[] arrName = getMaps();
		if (iMapIndex < 0 || iMapIndex >= arrName.length) {
			return null;
		} else {
			return arrName[iMapIndex];
		}
	}
	
	private boolean getLayersVisibility(String strLayer) {
		String layers[] = getLayersShow();
		int iPos = isExistInLayers(layers, strLayer);
		if (iPos != -1) {
			return true;
		} else {
			return false;
		}
	}
	
	private void setLayersVisibility(String strLayer, boolean bVisibility) {
		String layers[] = getLayersShow();
		int iPos = isExistInLayers(layers, strLayer);
		// Showing an absent name appends it, and hiding a present name nulls its entry, which
		// isExistInLayers then skips; the other two cases change nothing.
		if (iPos == -1) {
			if (!bVisibility) {
				return;
			}
			String[] newLayers = new String[layers.length + 1];
			for (iPos = 0; iPos < layers.length; iPos++) {
				newLayers[iPos] = layers[iPos];
			}
			newLayers[layers.length] = strLayer;
			setLayersShow(newLayers);
		} else {
			if (bVisibility) {
				return;
			}
			layers[iPos] = null;
			setLayersShow(layers);
		}
	}
	
	private int isExistInLayers(String[] arrLayers, String strLayer) {
		if (arrLayers == null) {
			return -1;
		}
		int iPos = 0;
		for (String item : arrLayers) {
			if (item != null && item.equals(strLayer)) {
				return iPos;
			}
			iPos++;
		}
		return -1;
	}
	
	private void initLayersShow() {
		// A null saved list makes isExistInLayers return -1 for every layer, so all layers are
		// hidden.
		String[] layers = MapSettingsShareData.GetLayersSelected();
		setLayersShow(layers);
	}
	
	private void saveLayersShow(String[] layers) {
		MapSettingsShareData.SetLayersSelected(layers);
	}
}
