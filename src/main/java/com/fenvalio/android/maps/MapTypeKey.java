/*
 * A map-type lookup key made of a type code, level, name and display label. Two keys are equal
 * when their type, level and name match, and the label plays no part in that test. Unset fields
 * default to level −1 and type 0.
 */
package com.fenvalio.android.maps;

public class MapTypeKey {

	private String name = "";
	private int level = -1;
	private String label = "";
	private int type = 0;

	public MapTypeKey() {

	}

	public void setType(int nMapType) {
		this.type = nMapType;
	}

	public void setName(String strName) {
		this.name = strName;
	}

	public void setLevel(int nLevel) {
		this.level = nLevel;
	}

	public void setLabel(String lable) {
		this.label = lable;
	}

	public int getType() {
		return this.type;
	}

	public String getLabel() {
		return this.label;
	}

	public int getLevel() {
		return this.level;
	}

	public String getName() {
		return this.name;
	}

	@Override
	public boolean equals(Object other) {
		// The instanceof test already fails for null, so the null check only short-circuits early.
		if (other == null || !(other instanceof MapTypeKey)) {
			return false;
		}
		MapTypeKey mtk = (MapTypeKey) other;
		// 比较类型、级别和名称
		if (mtk.type == type && mtk.level == level
				&& mtk.name.equals(this.name)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Built from the same type, level and name as equals, so equal keys meet in a hash map or set.
	 */
	@Override
	public int hashCode() {
		// With type 1, level 2 and a name whose hash is h, this gives (31+2)·31 + h = 1023 + h.
		return (type * 31 + level) * 31 + name.hashCode();
	}
}
