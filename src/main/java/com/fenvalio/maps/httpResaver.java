/*
 * Fetches a URL with a blocking HTTP GET and returns the response body as bytes, or null for an
 * empty URL or a non-2xx status. Each instance reuses one client and one HttpGet, and every call
 * sets a new URI on that request.
 */
package com.fenvalio.maps;

import android.content.Context;

import com.fenvalio.engine.TiandituSoftParam;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.ByteArrayBuffer;

public class httpResaver  {
	/**
	 * Both limits are 20 s, one for connecting and one for each socket read.
	 */
	private final static int TIME_OUT_LONG = 20000;
	private final static int TIME_OUT_CONNECTION = 20000;
	HttpClient m_client = null;
	HttpGet m_request;
	HttpParams httpParams = new BasicHttpParams();
	public httpResaver() {
		HttpConnectionParams.setConnectionTimeout(httpParams,
				TIME_OUT_CONNECTION);
		HttpConnectionParams.setSoTimeout(httpParams, TIME_OUT_LONG);
		m_request = new HttpGet();
		m_client = new DefaultHttpClient(httpParams);
	}

	public byte[] RequestData(Context context, String strUrl)
			throws ClientProtocolException, IOException {
		if (strUrl == null || strUrl.equals(""))
			return null;
		m_request.setURI(URI.create(strUrl));
		HttpResponse response = m_client.execute(m_request);

		InputStream inputStream = response.getEntity().getContent();
		// Counted before the status check. An unknown length reads as -1, so 499 is added.
		TiandituSoftParam.Add_NetFlowCounter((int) response.getEntity().getContentLength() + 500);

		int icode = response.getStatusLine().getStatusCode();
		// Any status outside 200 to 299 returns null without reading the body.
		if(icode >= 300 || icode < 200)
		{
			return null;
		}
				
		ByteArrayBuffer arrBuf = new ByteArrayBuffer(1024); 
		byte[] buffer = new byte[1024];
		int readCount = 0;
		// Reads 1024 bytes at a time until the stream reports end with -1.
		while((readCount = inputStream.read(buffer))>-1){
			arrBuf.append(buffer, 0, readCount);
		}
		return arrBuf.toByteArray();
	}
}
