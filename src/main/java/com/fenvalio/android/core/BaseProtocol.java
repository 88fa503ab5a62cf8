/*
 * Base for network requests that run on a worker thread and report back to a listener. startSearch
 * checks connectivity, resets mError and mHttpStatus, and starts a BaseProtocolThread. That thread
 * calls onProtocolBegin on itself, then posts onProtocolEnd to the Handler's thread. The HTTP
 * helpers run synchronously on the calling thread; each builds a fresh client with the configured
 * timeouts and adds the response size to the traffic counter. On failure a helper returns null
 * after recording the cause in mError and the status in mHttpStatus. cancelSearch clears mRunning
 * so that the end callback is skipped.
 */
package com.fenvalio.android.core;

import android.os.Handler;

import com.fenvalio.android.Device.NetworkManager;
import com.fenvalio.engine.TiandituSoftParam;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;

public abstract class BaseProtocol {

	/**
	 * Values are in milliseconds. Every helper reads these fields when it builds its client,
	 * except getRequestByte, which uses a fixed 30 s.
	 */
	protected int TIME_OUT_CONNECTION = 10000;		// 连接超时10秒
	protected int TIME_OUT_LONG = 10000;			// 读取返回数据超时10秒

	/**
	 * Holds a BaseErrorCode value. startSearch sets it to ERROR_OK, and the last failing helper
	 * call overwrites it, so it is meaningful once onProtocolEnd has fired.
	 */
	protected int mError = 0;						// 错误码
	protected int mHttpStatus = 0;					// httpStatus
	/**
	 * new Handler() binds to the Looper of the thread that constructs this object, so
	 * onProtocolEnd is delivered on that thread; constructing on a thread without a Looper throws.
	 */
	private Handler mHandler = new Handler();
	private BaseProtocolThread mThread = null;
	private OnBaseProtocolListener mProtocolListener = null;

	/**设置回调接口
	 * @param listener
	 */
	protected void setListener( OnBaseProtocolListener listener ) {
		mProtocolListener = listener;
	}

	public boolean startSearch(){
		// Without a connection no thread starts and onProtocolBegin is never called. Only
		// onProtocolEnd arrives, with mError set to ERROR_CONNECTION; it is posted, so it comes
		// after this method has returned false.
		if(!NetworkManager.isNetConnect() ){
			mError = BaseErrorCode.ERROR_CONNECTION;
			mHandler.post( new Runnable() {
		    	public void run(){
		    		if( mProtocolListener!=null){
		    			mProtocolListener.onProtocolEnd();
		    		}
		    	}});
			return false;
		}
		mError = BaseErrorCode.ERROR_OK;
		mHttpStatus=0;
		// A new thread is made each time because a Thread can be started only once. A previous
		// thread that is still running is not stopped here.
		mThread = new BaseProtocolThread();
		mThread.startThread();
		return true;
	}

	/** 取消搜索*/
	public void cancelSearch(){
		mError = BaseErrorCode.ERROR_OK;
		mHttpStatus=0;
		// Stopping only clears mRunning; the worker is not interrupted. Its posted end callback
		// then sees the flag false and skips onProtocolEnd. Dropping mThread makes isRunning
		// return false at once.
		if( mThread!=null){
			mThread.stopThread();
		}
		mThread = null;
	}

	/** 线程是否在执行中
	 */
	public boolean isRunning(){
		// Stays true from startThread until the end callback has run on the Handler's thread, not
		// just until run() returns.
		if(mThread!=null){
			return mThread.mRunning;
		}
		return false;
	}

	public int getHttpStatus(){
		return mHttpStatus;
	}

	/** 线程
	 */
	class BaseProtocolThread extends BaseThread {
		/**
		 * Overrides BaseThread's sleep loop, so this thread makes a single pass: begin on the
		 * worker thread, then hand the end off to the Handler.
		 */
		public void run() {
			if( mProtocolListener!=null && mRunning ){
				mProtocolListener.onProtocolBegin();
			}

			// 切换到主线程执行
			mHandler.post( new Runnable() {
		    	public void run(){
		    		if( mProtocolListener!=null && mRunning ){
		    			mProtocolListener.onProtocolEnd();
		    		}
		    		// Cleared after the listener call, so isRunning still reports true while
		    		// onProtocolEnd is executing.
		    		mRunning = false;
		    	}});
		}
	}

	protected InputStream postRequest( String url, List<NameValuePair> params ) {
		if( url==null || url.length()==0 )
			return null;

		// Each call makes its own client; nothing is pooled between requests.
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, TIME_OUT_CONNECTION);// 连接超时
		HttpConnectionParams.setSoTimeout(httpParameters, 	TIME_OUT_LONG); // 请求超时

		HttpPost request = new HttpPost(url);
		HttpClient httpClient = new DefaultHttpClient(httpParameters);

		// A null list sends a POST with no body, which is what the single-argument overload uses.
		if( params != null ){
			UrlEncodedFormEntity entity;
			try {
				entity = new UrlEncodedFormEntity(params ,HTTP.UTF_8);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
				mError =  BaseErrorCode.ERROR_UNSUPPORTEDENCODING;
				return null;
			}
			request.setEntity( entity );
		}

		try {
			HttpResponse response=httpClient.execute( request );
			InputStream is = response.getEntity().getContent();	// 获取响应信息
			// 获取返回数据大小
			TiandituSoftParam.Add_NetFlowCounter( (int) response.getEntity().getContentLength()+500 );
			mHttpStatus = response.getStatusLine().getStatusCode();
			// Only 200 counts as success. Any other status returns null with ERROR_CONNECTION,
			// while mHttpStatus keeps the actual code.
			if( mHttpStatus != HttpStatus.SC_OK ){
				mError = BaseErrorCode.ERROR_CONNECTION;
				return null;
			}
			// The caller receives the open stream and must close it; getByteArrayBuffer does so.
			return is;
		} catch( SocketTimeoutException e ) {
			e.printStackTrace();
			mError = BaseErrorCode.ERROR_TIMEOUT;
		} catch( OutOfMemoryError e ) {
			mError = BaseErrorCode.ERROR_OUTOFMEMORY;
			e.printStackTrace();
		} catch( Exception e ){
			mError = BaseErrorCode.ERROR_REQUEST;
			e.printStackTrace();
		}
		return null;
	}

	/** 获取 post请求结果
	 * @param url
	 * @return
	 */
	protected InputStream postRequest( String url ) {
		return postRequest( url, null );
	}

	/** 获取 get请求结果
	 * @param url
	 * @return
	 */
	public InputStream getRequest( String url ) {
		if( url==null || url.length()==0 )
			return null;

		BasicHttpParams m_httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(m_httpParams,TIME_OUT_CONNECTION);// 连接超时
		HttpConnectionParams.setSoTimeout(m_httpParams, TIME_OUT_LONG); // 请求超时
		HttpGet httpGet = new HttpGet();
		HttpClient mHttpClient = new DefaultHttpClient(m_httpParams);
		// URI.create runs outside the try, so a malformed url throws IllegalArgumentException to
		// the caller instead of setting mError.
		URI uri = URI.create( url );
		httpGet.setURI( uri );
		try {
			HttpResponse response = mHttpClient.execute( httpGet ); // 执行GET方法
			InputStream is = response.getEntity().getContent();
			// 获取返回数据大小
			TiandituSoftParam.Add_NetFlowCounter( (int) response.getEntity().getContentLength()+500 );
			mHttpStatus = response.getStatusLine().getStatusCode();
			if( mHttpStatus != HttpStatus.SC_OK ){
				mError =	BaseErrorCode.ERROR_CONNECTION;
				return null;
			}
			return is;
		} catch( SocketTimeoutException e ) {
			e.printStackTrace();
			mError = BaseErrorCode.ERROR_TIMEOUT;
		} catch( OutOfMemoryError e ) {
			e.printStackTrace();
			mError = BaseErrorCode.ERROR_OUTOFMEMORY;
		}catch ( Exception e ) {
			e.printStackTrace();
			mError = BaseErrorCode.ERROR_REQUEST;
		}
		return null;
	}
	public byte[] getRequestByte( String url ){
		if( url==null || url.length()==0 )
			return null;
		BasicHttpParams m_httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout( m_httpParams, 30*1000 );// 连接超时
		HttpConnectionParams.setSoTimeout( m_httpParams, 30*1000 ); // 请求超时
		HttpGet httpGet = new HttpGet();
		HttpClient mHttpClient = new DefaultHttpClient( m_httpParams );
		URI uri = URI.create( url );
		httpGet.setURI( uri );
		try {
			HttpResponse response = mHttpClient.execute( httpGet ); // 执行GET方法
			// The status is checked before the body is read, so a non-200 body is neither
			// downloaded nor counted.
			mHttpStatus =response.getStatusLine().getStatusCode();
			if( mHttpStatus != HttpStatus.SC_OK ){
				mError =	BaseErrorCode.ERROR_CONNECTION;
				return null;
			}
			byte[] bufTemp=null;
			bufTemp = EntityUtils.toByteArray(response.getEntity());
			// Unlike the stream helpers, this counts the bytes actually read, plus 500.
			TiandituSoftParam.Add_NetFlowCounter( bufTemp.length+500 );
			return bufTemp;
		} catch( SocketTimeoutException e ) {
			e.printStackTrace();
			mError = BaseErrorCode.ERROR_TIMEOUT;
		} catch( OutOfMemoryError e ) {
			e.printStackTrace();
			mError = BaseErrorCode.ERROR_OUTOFMEMORY;
		}catch ( Exception e ) {
			e.printStackTrace();
			mError = BaseErrorCode.ERROR_REQUEST;
		}
		return null;
	}

	/** 把InputStream转成Buffer
	 * @param in InputStream
	 */
	protected ByteArrayBuffer getByteArrayBuffer( InputStream in ){
		if( in == null )
			return null;
		ByteArrayBuffer arrBuf = null;
		try {
			// Reads in 1 KB chunks into a buffer that grows as needed. A read error keeps the
			// bytes read so far, so the result may be partial rather than null.
			byte[] readBuf = new byte[1024];
			int iReadSize = 0;
			arrBuf = new ByteArrayBuffer( 1024 ); // 数组缓冲区对象
			while ((iReadSize= in.read( readBuf )) != -1) {
				arrBuf.append( readBuf, 0 , iReadSize );
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		try {
			// The stream is closed whatever happened while reading; null comes back only for a
			// null input.
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return arrBuf;
	}

}
