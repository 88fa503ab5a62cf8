/*
 * Integer result codes for network requests: one success value and three negative failure values.
 */
package com.fenvalio.maps.Net;

public class NetCode {
	public static final int NET_CODE_OK = 1;
	public static final int NET_CODE_ERROR = -2;
	public static final int NET_CODE_NODATA = -3;
	public static final int NET_CODE_NOTFOUND = -10;
}
