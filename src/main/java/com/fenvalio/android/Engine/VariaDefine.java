/*
 * Holds four public int constants, 0, 20, 50 and 100.
 */
package com.fenvalio.android.Engine;

public class VariaDefine {
	public static final int MASSAGE_BASE = 0;
	public static final int MASSAGE_TILEVIEW = 20;
	public static final int MASSAGE_TILE_BASE = 50;
	public static final int MASSAGE_NET_BASE = 100;
}
