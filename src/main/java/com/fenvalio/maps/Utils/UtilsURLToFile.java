/*
 * Downloads one URL into a file through the BaseProtocol request cycle and reports the result
 * through DownLoadToFileinterface. StartDownLoadThread stores the URL, file name and listener and
 * registers this object as the protocol listener before startSearch. onProtocolBegin writes the
 * fetched stream with UtilsFile.writeToFile and sets mError if the write fails. onProtocolEnd then
 * passes mError and the file name to the listener.
 */
package com.fenvalio.maps.Utils;

import android.net.Uri;

import com.fenvalio.android.core.BaseErrorCode;
import com.fenvalio.android.core.BaseProtocol;
import com.fenvalio.android.core.OnBaseProtocolListener;

import java.io.File;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

public class UtilsURLToFile  extends BaseProtocol implements OnBaseProtocolListener
{
	private String mUrl;
	private String mFileName;
	private DownLoadToFileinterface mListener;
	
	private static final String TAG = "UtilsURLToFile";

	public interface DownLoadToFileinterface  
	{
		public void DownLoadOver( int iError, String strFileName ) ;
	}
	
	public UtilsURLToFile(  ) 
	{
		
	}
	
	public boolean StartDownLoadThread( String url, String FileName, DownLoadToFileinterface listener)     //下载到文件
	{ 
		TIME_OUT_CONNECTION = 20000;
		TIME_OUT_LONG = 20000;
    	super.setListener(this);	
		
		mUrl = url;
		mFileName = FileName;
		mListener = listener;
	
		return super.startSearch();
	}

	@Override
	public void cancelSearch( )
	{
		super.cancelSearch();  //退出上次的请求
		// Resetting the inherited mError to ERROR_OK keeps an earlier error from being reported
		// for the next request.
		mError = BaseErrorCode.ERROR_OK;
	}
	
    @Override
    public void onProtocolBegin( )
    { 	
	    String url = mUrl;
	    url = Uri.encode( url, "/=&:?" );
	    
		InputStream in= super.getRequest( mUrl ); 
		
		// A null stream returns here without setting mError.
		if ( in == null )
		{
			return;
		}
		boolean iret = UtilsFile.writeToFile( mFileName, in );
		
		if ( iret == false )
		{
			mError = BaseErrorCode.ERROR_FILE_WRITEFAILED;  //写文件失败
		}
			
		try {
			in.close();
		} 
		catch ( Exception e ) 
		{
			e.printStackTrace();
		}	
	}
			
	@Override
	public void onProtocolEnd( )  
	{
		if ( mListener == null )
			return;
		
		if ( mError == BaseErrorCode.ERROR_OK )          //成功				
		{
			mListener.DownLoadOver( mError, mFileName );
		}
		else 
		{
			mListener.DownLoadOver( mError, mFileName );  
		}
	}
	
	
	public static boolean isNeedsUpdateFile( String strFile, int iDays )   //是否需要更新该文件
	{
    	File jsonFile = new File( strFile );
    	
		if ( !jsonFile.exists( ) )  //不存在，需要下载
		{
			return true;
		}
		if ( iDays <= 0 )
		{
			return true;
		}
		Calendar calendar = Calendar.getInstance();          //当前日历
    	Date nowDate = calendar.getTime();                   //当前日期
    	long now = nowDate.getTime();						 //当前时间
    	long time = jsonFile.lastModified();                 //文件最后修改日期
    	
    	// This uses integer division by iDays. With iDays 3, a file 4 days old (345,600,000 ms)
    	// gives 115,200,000, which is over one day's 86,400,000, so the result is true. A file 2
    	// days old gives 57,600,000, so the result is false.
    	if ( ( now - time ) / iDays > 86400000 )           	//超过了指定天数
    	{
    		return true;
    	} 
    	
    	return false;
	}

	
}
