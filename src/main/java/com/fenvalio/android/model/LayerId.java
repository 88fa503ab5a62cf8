/*
 * A mutable identifier for a map layer, compared by zoom, index and name, with a display label
 * carried along that equality ignores.
 */
package com.fenvalio.android.model;

public class LayerId {

	private String name;
	private int index;
	private String label;
	private int zoom;

	/**
	 * Defaults keep name and label non-null and index at -1, which is also what
	 * LayerLoader.getLayerIndex returns when no name matches.
	 */
	public LayerId() {
		this.name = "";
		this.index = -1;
		this.label = "";
		this.zoom = 0;
	}

	public void setZoom(int zoom) {
		this.zoom = zoom;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getZoom() {
		return this.zoom;
	}

	public String getLabel() {
		return this.label;
	}

	public int getIndex() {
		return this.index;
	}

	public String getName() {
		return this.name;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof LayerId))
			return false;

		LayerId other = (LayerId) obj;
		// Label is left out, so two ids differing only in label are equal; name must stay non-null
		// because it is dereferenced here and in hashCode.
		if (other.zoom == this.zoom && other.index == this.index && other.name.equals(this.name)) {
			return true;
		} else {
			return false;
		}
	}

	/** Built from the same zoom, index and name as equals, so equal ids meet in a hash map or set. */
	@Override
	public int hashCode() {
		return (zoom * 31 + index) * 31 + name.hashCode();
	}

}
