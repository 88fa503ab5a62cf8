/*
 * Integer result codes for the protocol classes. Zero means success, and each kind of failure has
 * its own negative value, from -1 for an unknown failure down to -13 for a failed file write.
 * BaseProtocol stores one of these in mError and resets it to ERROR_OK before each new request.
 */
package com.fenvalio.android.core;

public class BaseErrorCode {

	/** 没有错误*/
	static public final int ERROR_OK 				= 0;
	/** 未知错误*/
	static public final int ERROR_FAILED			= -1;
	/** 不支持的编码*/
	static public final int ERROR_UNSUPPORTEDENCODING = -2;
	/** 网络连接错误*/
	static public final int ERROR_CONNECTION     	= -3;
	/** 网络请求错误*/
	static public final int ERROR_REQUEST			= -4;
	/** 解析数据错误*/
	static public final int ERROR_PARSE			= -5;
	/** 搜索超时*/
	static public final int ERROR_TIMEOUT			= -6;
	/** 内存不足*/
	static public final int ERROR_OUTOFMEMORY		= -7;
	/** 参数无效*/
	static public final int ERROR_PARAMETER		= -8;
	/** 下载地图数量大于最大值*/
	static public final int ERROR_MAX_DOWNLOAD  	= -9;
	/** 可用磁盘空间不足*/
	static public final int ERROR_LACK_OF_STORAGE_SPACE = -10;
	/** 地图下载只运行在WIFI环境*/
	static public final int ERROR_NOWIFI   	= -11;
	/** 文件不存在*/
	static public final int ERROR_FILE_NOTEXIST	= -12;
	/** 写文件失败*/
	static public final int ERROR_FILE_WRITEFAILED	= -13;
}
