package com.fenvalio.maps.offline;

/**
 * 离线地图通知代码
 * TERROR_OFFLINE_WIFI_NOTCONNECTED:wifi网络连接断开
 * TERROR_OFFLINE_WIFI_CONNECTED:wifi网络连接情况下
 * TERROR_OFFLINE_SCCARD_NO_EXIST:sd卡不存在
 * TERROR_OFFLINE_SCCARD_EXIST:sd卡存在
 *
 */
public class OfflineNoticeCode 
{
	/**
	 * Codes passed to OfflineNoticeListener.onOfflineNotice by changeWifiState (1, 2) and
	 * changeSdCardState (3, 4).
	 */
	public static final int TERROR_OFFLINE_WIFI_NOTCONNECTED = 1;    //wifi network not connected
	public static final int TERROR_OFFLINE_WIFI_CONNECTED = 2;       //wifi network connected
	public static final int TERROR_OFFLINE_SCCARD_NO_EXIST = 3;	     //sd card no exist
	public static final int TERROR_OFFLINE_SCCARD_EXIST = 4;	     //sd card exist
}
