/*
 * Downloads one URL into a local file on its own thread, resuming with an HTTP Range request from
 * the file's current length. start opens the file and prepares the request on the caller's thread,
 * and run then streams the body. The manager polls getState and getDownloadedBytes on its tick
 * instead of receiving callbacks. state moves from STATE_INIT to STATE_RUNNING, or straight to
 * STATE_DONE, and ends as STATE_DONE or one of the negative error codes.
 */
package com.fenvalio.maps.offline.download;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.SocketTimeoutException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import com.fenvalio.maps.util.StorageUtils;

/**
 * 单个下载线程
 */
public class DownloadThread implements Runnable {
	
	/**
	 * 开始模式
	 */
	protected static final int MODE_FRESH=0;
	
	protected static final int MODE_RESUME=1;
		
	/**
	 * 连接超时时间
	 */
	private static final int CONNECT_TIMEOUT = 20 * 1000;
	/**
	 * 读取数据超时时间
	 */
	private static final int SO_TIMEOUT = 20 * 1000;

	/**
	 * 下载状态
	 */
	protected static final int STATE_INIT=0;
	/**
	 * Zero and positive values are progress states; the negative ERROR_ codes below are final.
	 */
	protected static final int STATE_DONE = 1;
	protected static final int STATE_RUNNING = 2;
	
	/**
	 * 错误状态
	 */
	protected static final int ERROR_REQUEST = -1;
	protected static final int ERROR_RESPONSE = -2;
	protected static final int ERROR_TIMEOUT = -3;
	protected static final int ERROR_NO_SPACE = -4;
	
	private String filePath=null;
	protected String url=null;
	private int state=0;
	/**
	 * Bytes already in the file when the request started; getDownloadedBytes adds this to
	 * bytesDownloaded.
	 */
	private long offset=0;
	private long bytesDownloaded=0;
	private RandomAccessFile outputFile=null;
	
	private HttpParams httpParams=null;
	private HttpGet httpGet=null;
	/**
	 * Cleared by stop; run checks it after each read to know whether it should quit.
	 */
	private Thread thread=null;
	
	/**
	 * 创建下载线程
	 * @param filePath 下载到本地的文件路径/名称
	 * @param url URL
	 */
	public DownloadThread(String filePath,String url){
		this.filePath=filePath;
		this.url=url;
		
		httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECT_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);
		httpGet = new HttpGet();
		
		state=STATE_INIT;
	}
	
	/**
	 * 开始下载线程
	 * @param mode 开始模式
	 * @return 是否启动成功
	 */
	protected boolean start(int mode) {
		File localFile=new File(filePath);
		try{
			if(mode==MODE_FRESH){
				// Fresh mode discards any earlier partial file, so the offset read below is 0.
				localFile.delete();
			}
			
			// Only spaces are escaped; other characters go to URI.create as they are.
			String sUrl=url.replaceAll(" ", "%20");
			// A separate full request is made just to learn the total length. An unknown length
			// comes back negative, and then no file counts as complete.
			long contentLength= getContentLength(sUrl);
			offset=localFile.length();
			bytesDownloaded=0;
			
			// 本地文件已完整
			if(contentLength >= 0 && offset >= contentLength)
			{
				state=STATE_DONE;
				return true;
			}

			outputFile=new RandomAccessFile(localFile, "rw");
			if (mode==MODE_RESUME) {
				outputFile.seek(offset);
			}
			httpGet.setURI(URI.create(sUrl));
			// Asks for the rest of the file: a partial file of 5,000 bytes sends "bytes=5000-".
			httpGet.addHeader("Range", "bytes=" + offset + "-");

			state=STATE_RUNNING;
		}catch(Exception e) {
			// Any failure here, including the length request, sets state to ERROR_REQUEST, and no
			// thread is started.
			state=ERROR_REQUEST;
			e.printStackTrace();
			return false;
		}
	    thread = new Thread(this);
	    thread.start();
	    
	    return true;
	}
	
	/**
	 * 停止线程
	 */
	protected void stop() {
		if (thread != null) {
			thread.interrupt();
			thread = null;
		}
	    if ( outputFile != null) {
	    	try{
	    		outputFile.close();
	    	}catch(IOException e){
	    		e.printStackTrace();
            }
	    }
	}

	/**
	 * 获取下载的内容总长度
	 * @param srcUrl
	 * @throws Exception
	 */
	private long getContentLength( String srcUrl )throws Exception
	{
		HttpClient client = null;
		HttpResponse response = null;
		client = new DefaultHttpClient();
      		
		HttpGet method = new HttpGet(srcUrl);

        response = client.execute(method);
        
       	// Uses a client without the timeouts set in the constructor and reads only the declared
       	// length of the response.
       	return response.getEntity().getContentLength();
	}
	
	/**
	 * 线程调用函数，完成具体下载操作
	 */
	@Override
	public void run() {
		// run only works after start has created the thread; a direct call fails with
		// ERROR_REQUEST.
		if (thread == null) {
			state=ERROR_REQUEST;
			return;
		}
		int statusCode=0;
		
		try {
			HttpClient httpClient=new DefaultHttpClient(httpParams);
			HttpResponse httpResponse=httpClient.execute(httpGet);
			
			statusCode=httpResponse.getStatusLine().getStatusCode();
			// Any other status, such as 416 for a range past the end, ends with ERROR_RESPONSE.
			if(statusCode != 200 && statusCode != 206) 	// OK、Partial Content
			{
				state=ERROR_RESPONSE;
				return;
			}
			// A 200 reply ignored the Range header and carries the whole file, so it replaces
			// the bytes already on disk.
			if(statusCode == 200) {
				outputFile.setLength(0);
				offset=0;
			}
			
			HttpEntity httpEntity=httpResponse.getEntity();
			InputStream is=httpEntity.getContent();
			byte[] data=new byte[1024];
			int receivedBytes=0;
			
			while((receivedBytes=is.read(data)) != -1) {
				// stop() sets thread to null, so the loop quits after the current chunk and marks
				// the download as not finished.
				if(thread==null){
					state=ERROR_REQUEST;
					break;
				}
				outputFile.write(data,0,receivedBytes);
				bytesDownloaded += receivedBytes;
			}
			is.close();
			// A stopped download keeps its error state: its file is not complete.
			if(state==STATE_RUNNING) state=STATE_DONE;
		}catch(SocketTimeoutException e){
			e.printStackTrace();
			state=ERROR_TIMEOUT;
		}catch(IOException e){
			e.printStackTrace();
			// An I/O error with 1 MiB or less free on external storage is taken as a full disk;
			// otherwise it is taken as a request error.
			if(StorageUtils.getExternalFreeBytes() <= (1024*1024*1))
			{
				state=ERROR_NO_SPACE;
			}
			else
				state=ERROR_REQUEST;
		}catch(Exception e) {
			e.printStackTrace();
			state=ERROR_REQUEST;
		}
		// The file is closed on every exit path, whether the body was read fully or an error
		// occurred.
		if(outputFile != null){
			try{
				outputFile.close();
			}catch(IOException e){
				e.printStackTrace();
			}
		}		
	}

	/**
	 * 返回已下载数据量
	 * @return
	 */
	protected long getDownloadedBytes() {
		// After a 200 reply offset is 0, so this counts only the bytes received; after a 206 it
		// also counts the earlier partial file.
		return bytesDownloaded+offset;
	}
	
	/**
	 * 返回运行状态
	 * @return
	 */
	protected int getState() {
		return state;
	}
	
}
