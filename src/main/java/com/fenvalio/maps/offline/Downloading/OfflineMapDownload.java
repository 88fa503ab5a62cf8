package com.fenvalio.maps.offline.Downloading;

import com.fenvalio.engine.TiandituSoftParam;
import com.fenvalio.maps.Utils.NetworkUtil;
import com.fenvalio.maps.Utils.UtilsFolder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.SocketTimeoutException;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Downloads one URL into a local file on its own thread, resuming from the current file length
 * with a Range header. Callers poll GetState and getReceivedSize.
 */
public class OfflineMapDownload implements Runnable {
	
	protected static final int DOWNLOAD_FLAG_NEW				= 0;
	protected static final int DOWNLOAD_FLAG_CONTINUE			= 1;
	
	private static final int TIME_OUT_CONNECTION 			 	= 20000;
	private static final int TIME_OUT_LONG        			 	= 20000;
	
	protected static final int DOWNLOAD_NONE 					= 0;
	protected static final int DOWNLOAD_SUCCESS 				= 1;
	protected static final int DOWNLOAD_LOADING 				= 2;
	protected static final int DOWNLOAD_ERROR					= -1;
	protected static final int DOWNLOAD_ERROR_DISCON			= -2;
	protected static final int DOWNLOAD_ERROR_TIMEOUT 			= -3;
	protected static final int DOWNLOAD_ERROR_FULL				= -4;
	
	private String				mFileName 						= null;
	protected String			mUrl 							= null;
	private int 				mState							= DOWNLOAD_NONE;
	private long 				mReceivePos						= 0;
	private long 				mReceivedSize 					= 0;
	private RandomAccessFile 	mAccessFile 					= null;
	
	private HttpParams   		mHttpParams 					= null;
	private HttpGet		 		mHttpGet 						= null;	
	
	private Thread 				mThread 						= null;
	
	public OfflineMapDownload(String file, String url){
		mFileName = file;
		mUrl = url;
		
		mHttpParams = new BasicHttpParams();						
		HttpConnectionParams.setConnectionTimeout(mHttpParams, TIME_OUT_CONNECTION); 
     	HttpConnectionParams.setSoTimeout(mHttpParams, TIME_OUT_LONG); 
        mHttpGet = new HttpGet();
        mState = DOWNLOAD_NONE;
	}
	
	protected boolean StartDownload(int flag){
		File file = new File(mFileName);
		try{
			// A new download starts from an empty file. Continue keeps the existing bytes and
			// appends after them (run starts the file over if the server ignores the Range and
			// replies 200 with the whole file).
			if(flag == DOWNLOAD_FLAG_NEW)	file.delete();
			// Only spaces are percent-encoded, so URI.create accepts them; other characters pass
			// through unchanged.
			String url = mUrl.replaceAll(" ", "%20");
			// Blocks the caller until the length lookup finishes.
			long fLen = getURLFileLength(url);
			mReceivePos = file.length();
			mReceivedSize = 0;
			
			// If the local file already reaches the remote length, the download counts as done and
			// no thread starts. An unknown length (-1: no Content-Length, or the lookup failed) is
			// downloaded, so the reply's own end or error decides.
			if(fLen >= 0 && mReceivePos >= fLen){
				mState = DOWNLOAD_SUCCESS;
				return true;
			}
			
			mAccessFile = new RandomAccessFile(file, "rw");
			if(flag == DOWNLOAD_FLAG_CONTINUE) mAccessFile.seek(mReceivePos);
			
			mHttpGet.setURI(URI.create(url));
        	// "bytes=N-" requests everything from offset N; N = 0 requests the whole file.
        	mHttpGet.addHeader("Range", "bytes=" + mReceivePos + "-");
        	mState = DOWNLOAD_LOADING;
		}catch(Exception e){
			mState = DOWNLOAD_ERROR;
			e.printStackTrace();
			return false;
		}
		
		mThread = new Thread(this);
		mThread.start();
		
		return true;
	}
	
	/**
	 * interrupt does not break a blocking stream read. The read loop notices the cleared mThread
	 * only between chunks.
	 */
	protected void StopDownload(){
		if(mThread != null){
			mThread.interrupt();	
			mThread = null;		
		}
		if(mAccessFile != null){
			try{
				mAccessFile.close();
			}catch(IOException ioe){
				ioe.printStackTrace();
			}
		}
	}
	
	/**
	 * Runs the network lookup on its own thread and waits with join, keeping the call off the
	 * calling thread.
	 */
	private long getURLFileLength(String url) throws Exception {	  
	    class HttpThread extends Thread{
			public String m_url		= "";
			public long	m_length	= 0;
			public void run(){
				m_length = NetworkUtil.getFileLength(m_url);
			}
		}	
	
	    HttpThread	t = new HttpThread();
		t.m_url		= url;				
		t.start();
		t.join();		
		return t.m_length;
	     
	}
	
	public void run(){
		// run does work only after StartDownload has set mThread.
		if(mThread == null){
			mState = DOWNLOAD_ERROR;
			return;
		}
        try {
        	HttpClient httpClient = new DefaultHttpClient(mHttpParams);
        	HttpResponse httpResponse = httpClient.execute(mHttpGet);
        	int iCode = httpResponse.getStatusLine().getStatusCode();
	        // 206 is the partial reply to a Range request; 200 carries the whole body.
	        if(iCode != 200 && iCode != 206){
	        	mState = DOWNLOAD_ERROR_DISCON;
	        	return;  
	        }
	        // A 200 reply to "bytes=N-" holds the whole file, so it replaces the bytes already on disk.
	        if(iCode == 200 && mReceivePos > 0){
	        	mAccessFile.setLength(0);
	        	mReceivePos = 0;
	        }
	        InputStream inputStream = httpResponse.getEntity().getContent();
	        // An unknown content length (-1) still adds 499 to the counter.
	        TiandituSoftParam.Add_NetFlowCounter((int)httpResponse.getEntity().getContentLength() + 500);
			int iReadSize = 0;
			byte[] readBuf = new byte[1024];
			while ((iReadSize = inputStream.read(readBuf)) != -1) {
				// StopDownload clears mThread, which is checked once per 1024-byte chunk.
				if(mThread == null){
					mState = DOWNLOAD_ERROR;
					break;
				}
				mAccessFile.write(readBuf, 0, iReadSize);
				mReceivedSize += iReadSize;
	        }
			inputStream.close();
			// A download stopped by StopDownload keeps its error state.
			if(mState == DOWNLOAD_LOADING) mState = DOWNLOAD_SUCCESS;
	    } catch (SocketTimeoutException stoe) {
	    	stoe.printStackTrace();
	    	mState = DOWNLOAD_ERROR_TIMEOUT;
	    } catch (IOException ioe) {
	    	ioe.printStackTrace();
	    	// Treat an I/O failure with less than 1 MB free as a full storage
	    	if(UtilsFolder.getExtStorageFreeSize() <= 1048576){
	    		mState = DOWNLOAD_ERROR_FULL;
	    	}
	    	else mState = DOWNLOAD_ERROR;
	    } catch (Exception e){
	    	e.printStackTrace();
	    	mState = DOWNLOAD_ERROR;
	    }
		if(mAccessFile != null){
			try{
				mAccessFile.close();
			}catch(IOException ioe){
		    	ioe.printStackTrace();
		    }
		}
	}
	
	protected long getReceivedSize(){
		// Bytes on disk at start plus bytes written this run, e.g. 4096 + 1024 = 5120.
		return (mReceivedSize + mReceivePos);
	}
	
	protected int GetState(){
		return mState;
	}
}
