/*
 * Holds constant switches for draw, debug and memory logging, plus a non-final flag that disables
 * map downloading.
 */
package com.fenvalio.maps;

public final class GolbalMan {

	public static final boolean mDrawLog = true; //调用绘制日志的开关

	public static final boolean mDebugLog = false; //调试信息输出
	
	public static final boolean mDrawMemoryLog = false;

	/* 是否禁用地图下载 */
	public static boolean mDisableDownMap = false;
}
