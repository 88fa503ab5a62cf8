/*
 * Gathers the error codes and search-kind constants used across the maps package; getErrorCode
 * translates the numeric results of the lower layer into these public values.
 */
package com.fenvalio.android.maps;

/**
 * 
 * 错误码定义
 */
public class TErrorCode {
	/**
	 * 正常，无错误
	 */
	public static final int OK = 0;

	/**
	 * 出错。服务器定义的错误错误码。
	 */
	public static final int ERROR = -1;

	/**
	 * 网络连接出错，无法正常连接到服务器。
	 */
	public static final int NET_CONNECTION_ERROR = -11;

	/**
	 * 网络访问错误
	 */
	public static final int NET_REQUEST_ERROR = -12;

	/**
	 * 访问服务返回内容为空
	 */
	public static final int NET_CONTENT_NULL = -13;

	/**
	 * 网络连接超时
	 */
	public static final int NET_TIMEOUT_ERROR = -14;

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * 公交未找到起点
	 */
	public static final int BUS_RESULT_NOTFIND_START = -21;

	/**
	 * 公交未找到终点
	 */
	public static final int BUS_RESULT_NOTFIND_END = -22;

	/**
	 * 未找到公交换乘路线
	 */
	public static final int BUS_RESULT_NO_ROUTE = -23;

	/**
	 * 公交，起点终点距离太近
	 */
	public static final int BUS_RESULT_LESS_200 = -24;

	/**
	 * 公交，起点终点在同一城市，但距离小于500米
	 */
	public static final int BUS_RESULT_LESS_500 = -25;

	/**
	 * 访问服务参数错误
	 */
	public static final int BUS_RESULT_PARAM_ERROR = -26;
	
	/**
	 * 下载线程过多
	 */
	public static final int OFFLINEMAP_MAX_THRDS_REACHED = -27;

	/**
	 * 存储空间不足
	 */
	public static final int NOT_ENOUGH_STORAGESPACE = -28;

	/**
	 * 文件不存在
	 */
	public static final int FILE_NOTEXIST = -29;
	
	/**
	 * 编码不符合
	 */
	public static final int UNSUPPORTED_ENCODING = -30;

	/**
	 * 内存溢出
	 */
	public static final int OUTOFMEMORY = -31;

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * JSON解析错误
	 */
	public static final int JSON_EXCEPTION = -51;

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////
	// 检索类别
	public static final int POISEARCH_POI = 1;
	public static final int POISEARCH_STATISTICS = 2;
	public static final int POISEARCH_AREA = 3;

	/**
	 * Maps a lower-level result to a public code through a fixed table. Input and output numbers
	 * overlap without sharing meanings, so passing a result back in changes it. Any code not
	 * listed, such as -8 or 5, falls to the default branch and yields 0, the same value as OK.
	 */
	static int getErrorCode(int code) {
		int ret = 0;

		switch (code) {
			case 0:
				ret = OK;
				break;
			case -1:
				ret = ERROR;
				break;
			// -3 becomes NET_CONNECTION_ERROR, which is -11; an input of -11 means something else
			// below.
			case -3:
				ret = NET_CONNECTION_ERROR;
				break;
			case -4:
			// For example, -4 and -11 both give NET_REQUEST_ERROR (-12), while an input of -12
			// gives FILE_NOTEXIST (-29).
			case -11:
				ret = NET_REQUEST_ERROR;
				break;
			case -12:
				ret = FILE_NOTEXIST;
				break;
			case -5:
				ret = JSON_EXCEPTION;
				break;
			case -6:
				ret = NET_TIMEOUT_ERROR;
				break;
			case -7:
				ret = OUTOFMEMORY;
				break;
			case -9:
				ret = OFFLINEMAP_MAX_THRDS_REACHED;
				break;
			case -10:
				ret = NOT_ENOUGH_STORAGESPACE;
				break;
			case -2:
				ret = UNSUPPORTED_ENCODING;
				break;
			default:
				break;
		}

		return ret;
	}
}
