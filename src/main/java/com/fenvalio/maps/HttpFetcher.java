/*
 * Performs blocking HTTP GETs with 20-second connect and read timeouts and returns the whole body
 * as bytes. One client and one request object are built once and reused; each fetch points the
 * request at a new URI. It returns null for a null or empty URL or a status outside 2xx, and lets
 * protocol and I/O errors propagate to the caller.
 */
package com.fenvalio.maps;

import android.content.Context;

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

public class HttpFetcher {
	HttpClient client;
	HttpGet request;
	HttpParams params = null;

	public HttpFetcher() {
		params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT_MS);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT_MS);
		request = new HttpGet();
		client = new DefaultHttpClient(params);
	}

	public byte[] fetch(Context context, String url)
			throws ClientProtocolException, IOException {
		if (url == null || url.equals("")) {
			return null;
		}
		request.setURI(URI.create(url));
		HttpResponse response = client.execute(request);
		InputStream inputStream = response.getEntity().getContent();
		// The content stream is opened before the status is checked; on a non-2xx status the body
		// is never read.
		int nStatusCode = response.getStatusLine().getStatusCode();// 响应状态码
		// For example, 200 and 204 continue, while 304 and 404 return null.
		if (nStatusCode >= 300 || nStatusCode < 200) {
			return null;
		}
		// 1024 is only the starting capacity; the buffer grows as chunks are appended.
		ByteArrayBuffer baf = new ByteArrayBuffer(1024);
		int current = 0;
		byte[] data = new byte[1024];
		// read returns -1 at end of stream; a zero-length read appends nothing and the loop goes
		// on.
		while ((current = inputStream.read(data)) > -1) {
			baf.append(data, 0, current);
		}
		return baf.toByteArray();
	}

	private static final int CONNECT_TIMEOUT_MS = 20 * 1000;
	private static final int SOCKET_TIMEOUT_MS = 20 * 1000;
}
