/*
 * An immutable point, title and snippet, plus an optional marker that can be replaced. getMarker
 * applies the requested state to the item's own Drawable before returning it. The state is
 * therefore set on that shared object and stays until the next call. setState turns the mask bits
 * into Android drawable state attributes.
 */
package com.fenvalio.android.maps;

import android.graphics.drawable.Drawable;

/**
 * One marker of an ItemizedOverlay: its point, title and snippet, and its own marker (null means
 * the overlay's default marker).
 */
public class OverlayItem {

	/**
	 * Distinct bits that combine with |, so 3 means pressed and selected.
	 */
	public static final int ITEM_STATE_PRESSED_MASK = 1;
	public static final int ITEM_STATE_SELECTED_MASK = 2;
	public static final int ITEM_STATE_FOCUSED_MASK = 4;

	Drawable marker = null;
	private final GeoPoint point;
	private final String title;
	private final String snippet;

	public OverlayItem(GeoPoint point, String title, String snippet)
	{
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public GeoPoint getPoint()
	{
		return point;
	}

	public String getTitle()
	{
		return title;
	}

	public String getSnippet()
	{
		return snippet;
	}

	public void setMarker(Drawable marker)
	{
		this.marker = marker;
	}

	/** Returns the item's own marker in the given state (a bitset of the masks), or null. */
	public Drawable getMarker(int stateBitset)
	{
		if (marker != null)
		{
			setState(marker, stateBitset);
		}
		return marker;
	}

	/** Sets the drawable's state from a bitset of ITEM_STATE_*_MASK values. */
	public static void setState(Drawable drawable, int stateBitset)
	{
		// At most three states, one per mask. The array is trimmed to n, so a bitset of 0 sets an
		// empty state and a bitset of 5 sets pressed and focused.
		int[] states = new int[3];
		int n = 0;
		if ((stateBitset & ITEM_STATE_PRESSED_MASK) != 0)
			states[n++] = android.R.attr.state_pressed;
		if ((stateBitset & ITEM_STATE_SELECTED_MASK) != 0)
			states[n++] = android.R.attr.state_selected;
		if ((stateBitset & ITEM_STATE_FOCUSED_MASK) != 0)
			states[n++] = android.R.attr.state_focused;
		drawable.setState(java.util.Arrays.copyOf(states, n));
	}
}
