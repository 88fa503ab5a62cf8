/*
 * Builds storage paths and storage sizes from android.os.Environment, checking through
 * isExernalSDCardExist whether external storage is mounted. When it is not, getSDCardPath falls
 * back to the app's files folder under the data directory, getExernalSDCardPath returns null and
 * both size methods return 0. getListFile lists and sorts the names in one folder.
 */
package com.fenvalio.maps.Utils;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UtilsFolder 
{
	/**
	 * Builds "<data dir>/data/<package>/files/" with a trailing slash, unlike the fallback path in
	 * getSDCardPath.
	 */
	static public  String getCachePath( Context eContext ) //缓冲文件存放的路径
	{
		File sdDir = Environment.getDataDirectory();  //获取数据目录
		
		String path = sdDir.toString();   
		
		path += "/data/";						
		
		path += eContext.getPackageName();    //得到应用package name的目录,一般是com.xxxxx.yyyy
	
		path += "/files/";					
		
		Log.i( "Utils", "getCachePath = " + path );
		
		return path;
	}

	static public boolean isExernalSDCardExist() //判断外部SD卡是否存在
	{
		boolean bExist = false;
		String sExternalStorageState = Environment.getExternalStorageState();       //判断SD卡类型使用 MEDIA_MOUNTED
		
		// Only the plain mounted state counts; a read-only mount reports a different state and
		// gives false.
		if( sExternalStorageState.equals(Environment.MEDIA_MOUNTED) )
			
			bExist = true;
		
		return bExist;
	}
	
	static public  String getSDCardPath( Context eContext )
	{
		String path = null;
		
		if ( isExernalSDCardExist() )
		{
			File sdDir = Environment.getExternalStorageDirectory();  //获取SD卡的目录
			
			path = sdDir.toString();  						
		
		} 
		else
		{
			File sdDir = Environment.getDataDirectory();  //获取数据目录
			
			path = sdDir.toString();  						
			
			path += "/data/";						
			
			path += eContext.getPackageName();    //得到应用package name的目录,一般是com.xxxxx.yyyy
		
			path += "/files";						
		}
		Log.i( "Utils", "getSDCardPath = " + path );
		
		return path;
	}
	
	static public String getExernalSDCardPath() //取得应用外部SD卡的路径
	{
		String path = null;
		
		if ( isExernalSDCardExist() )
		{
			File sdDir = Environment.getExternalStorageDirectory();  //获取SD卡的目录
			
			path = sdDir.toString();   
		}
		Log.i( "Utils", "getExernalSDCardPath = " + path );
		
		return path;
	}
	
	
	static public long getExtStorageFreeSize() //取得外部SD卡的空闲大小
	{
		long iFreesize = 0;
		if ( isExernalSDCardExist() )
		{
		
			File path = Environment.getExternalStorageDirectory();
			
			StatFs statfs = new StatFs( path.getPath() );
			
			long blockSize = statfs.getBlockSize();
			
			long availaBlock = statfs.getFreeBlocks();			
			
			// Free bytes are free blocks times block size: 1000 blocks of 4096 bytes give
			// 4,096,000. Both values are long, so the product has the full long range.
			iFreesize = availaBlock*blockSize;      	
		}
		return iFreesize;
	}
	
	static public long getExtStorageTotalSize() //取得SD卡的总大小
	{
		long iTotalsize = 0;
		if ( isExernalSDCardExist() )
		{
			File path = Environment.getExternalStorageDirectory();
			
			StatFs statfs = new StatFs( path.getPath() );
			
			long blockSize = statfs.getBlockSize();
			
			long totalBlock = statfs.getBlockCount();           //取得SD卡的大小
			
			iTotalsize = totalBlock * blockSize;      	
		}
		return iTotalsize;
	}
	
	static public List<String> getListFile( String strPath, Comparator<String> sort ) //取得一个目录下的文件 并且排序
	{
		File file = new File( strPath );
		
		// Returns null for a missing path or a plain file. The list holds bare names, not full
		// paths.
		if ( file == null || file.isDirectory() == false )
		{
			return null;
		}
		String[] flist = file.list();  //当前目录下的文件集合
	
		List<String> arrList = new ArrayList<String>();
	
		for( String name : flist )
		{
			arrList.add( name );
		}
		// The sort argument sets the order; a null comparator sorts the names in their natural
		// string order.
		Collections.sort( arrList, sort );                  //排序
		
		return arrList;
	}	
}
