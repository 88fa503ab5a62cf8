/*
 * Static helpers over java.io.File: testing and creating paths, deleting files and folder
 * contents, reading and writing text as GBK, copying a stream into a file, and formatting byte
 * counts. Both writeToFile overloads go through createFile, which deletes any existing file and
 * creates missing parent folders. Failures are printed or logged and show up as false, null or
 * partial text; nothing is thrown to the caller.
 */
package com.fenvalio.maps.Utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class UtilsFile 
{
	/**
	 * Null or empty paths give false without touching the file system; otherwise it is true for
	 * any existing file or directory.
	 */
	public static boolean isExists( String strFile )                         //指定文件是否存在
	{
		if ( strFile == null  || strFile.length() == 0 )
		{
			return false;
		}
		File file = new File( strFile );
		if ( file.exists() )
		{
			return true;
		}
		return false;
	}
	
	public static boolean createFolder( String strFolder  )             //创建文件夹
	{ 
		if ( strFolder == null || strFolder.length() == 0 )
		{
			return false;
		}
		File file = new File( strFolder );
		// An existing directory returns true with no call. If a plain file sits at the path,
		// mkdirs fails and the method returns false.
		if ( !file.exists() || !file.isDirectory() )  //构建文件夹
		{
			if ( !file.mkdirs() )
			{
				Log.i( "UtilsFile", "mkdirs false strFolder = " + strFolder );
				return false;
			}
			Log.i( "UtilsFile", "mkdirs true strFolder = " + strFolder );
		}
		return true;
	}
	
	/**
	 * Empties a folder but keeps the folder itself. If the path names a file, only that file is
	 * deleted, and a missing path does nothing.
	 */
	static public void deleteFiles( String strFolder  )              //删除一个文件夹下的所有文件
	{

		Log.i( "UtilsFile", "deleteFiles strFolder = " + strFolder );
		File file = new File( strFolder );
		if ( !file.exists() )
		{
			return;
		}
		if ( file.isFile() ) 
		{
			file.delete();
			return;
		}
		File[] fileDirs = file.listFiles();  //取目录下的文件
		
        for ( int i = 0; i < fileDirs.length; i++)  //删除子文件
        {
        	// File.delete removes a directory only when it is empty, so each subdirectory's direct
        	// entries are deleted before the subdirectory itself.
        	if ( fileDirs[i].isDirectory() )
        	{
        		File[] files = fileDirs[i].listFiles();
        		
        		for ( int j = 0; j < files.length; j++ )
        		{
        			files[j].delete( ); 
        		}
        	}
        	fileDirs[i].delete( );     	
        }
	}
	
	static public void deleteFile( String strFile  )              //删除文件
	{
		Log.i( "UtilsFile", "deleteFile strFile = " + strFile );
		File file = new File( strFile );
		if ( file.exists() )
		{
			file.delete();
		}
	}
	
	/**
	 * Returns null when the path is missing or is a directory; otherwise it returns the contents
	 * decoded as GBK.
	 */
	static public String readFile( String strFile )     //读取文件内容
	{
    	File file = new File( strFile );
    	if ( !file.exists() )
    	{
    		return null;
    	}
        if ( file.isDirectory() )
        {
        	return null;
        }
        String   strBuffer = "";
        
        InputStream  in = null;
        BufferedReader brd = null;
        
    	try 
    	{     
	        in = new FileInputStream( file );  //读入二进制
	        brd = new BufferedReader( new InputStreamReader( in , "GBK" ) );  //读入字符，处理GBK
        
	        String line = null;
	        
            while ( brd != null )  //解析汉字
            {
            	line = brd.readLine();
            	if ( line == null )
            	{
            		break;
            	}
            	// Lines are joined with no separator, so a file holding "ab", a newline and then
            	// "cd" yields "abcd".
            	strBuffer += line;
            }  
            brd.close();
            in.close(); 
    	} 
    	catch (FileNotFoundException e) 
        {
            e.printStackTrace();
        } 
    	catch (UnsupportedEncodingException e) 
    	{
            e.printStackTrace();
        } 
    	catch (IOException e) 
    	{
            e.printStackTrace();
        }
    	catch ( Exception e )
    	{
    		e.printStackTrace();
    	}
	    // After an exception, the text read up to that point is returned, possibly empty.
	    return strBuffer;
	}   
	
	static public boolean writeToFile( String strFile, String strContent )    //写到文件内容
	{
		try 
        {
			// createFile deletes any existing file first, so a write replaces the old contents
			// rather than appending.
			File file = createFile( strFile );
			if ( file == null )
			{
				return false;
			}
            FileOutputStream outFile = new FileOutputStream( file );
            
            // Encoded as GBK, the charset readFile decodes with.
            outFile.write( strContent.getBytes( "GBK" ) );
            outFile.close();
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
            return false;
        }
        return true;
	}
	
	/**
	 * The caller keeps ownership of in and closes it, as onProtocolBegin in UtilsURLToFile does.
	 */
	static public boolean writeToFile( String strFile, InputStream in ) 
	{
		try 
        {
			File file = createFile( strFile );
			if ( file == null )
			{
				return false;
			}
            FileOutputStream outfile = new FileOutputStream( file );
            
            byte[] readBuf = new byte[1024];
            
            int  iReadSize = 0;
            
            while( ( iReadSize = in.read( readBuf ) ) != -1  )
            {
            	// Only iReadSize bytes are written, because the last chunk usually fills less than
            	// the 1024-byte buffer.
            	outfile.write( readBuf, 0, iReadSize );
            }
            outfile.close();
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
            return false;
        }
        return true;
	}

	/**
	 * Returns the new empty file, or null if it still cannot be created after making its parent
	 * folders.
	 */
	static  public File createFile( String strFile )   //创建文件，如果目录不在会创建目录
	{
		File jsonfile = null;
		try 
        {
            jsonfile = new File( strFile );
            if ( jsonfile.exists() )
            {
            	jsonfile.delete();
            }
            
            boolean bCreate = false;
            
            try {
            	// This first attempt fails when a parent folder is missing; the IOException is
            	// printed and the code goes on to create the folders.
            	bCreate = jsonfile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            } 
            if ( bCreate )  //文件目录存在，成功创建
            {
            	return  jsonfile;
            }
            
            // For "/sdcard/maps/a.json", the parent "/sdcard/maps" is created. When no '/' follows
            // the first character, the path is left whole.
            int ipos = strFile.lastIndexOf( '/' );

            if ( ipos > 0 )
            {
            	strFile = strFile.substring( 0, ipos );
            }
            
            File dirfile = new File( strFile );
				
            dirfile.mkdirs( ); 
            
            bCreate = jsonfile.createNewFile( );  
            
            if ( bCreate )
            {
            	return  jsonfile;
            }
            return null;
        }
        catch ( IOException e )
        {
            e.printStackTrace();
        }
		return null;
	}

	
    /**
     * Picks the largest unit the size reaches, in steps of 1024: 500 gives "500B", 1536 gives
     * "1.5KB" and 3,145,728 gives "3.0MB". The decimal separator follows the default locale.
     */
    public static String getFileSize( long lSize)    //自动识别的文件大小,KB MB G
    {
		String result = "";
	
		if ( lSize < 1024 )
		{
			result = String.format( Locale.getDefault(), "%1$d", lSize );
	
			result += "B";
		
		} 
		else if ( lSize < 1024 * 1024 )
		{
			result = String.format( Locale.getDefault(), "%1$.1f", ( (float)lSize ) /1024 );
	
			result += "KB";
		
		} 
		else if ( lSize < 1024 * 1024 * 1024 ) 
		{
			result =  String.format( Locale.getDefault(), "%1$.1f", ( (float)lSize ) /1024/1024 ) ;
	
			result += "MB";
		
		} 
		else
		{
			result =  String.format( Locale.getDefault(), "%1$.1f", ((float)lSize) /1024/1024/1024 ) ;
	
			result += "GB";
		}
		return result;
    }
}
