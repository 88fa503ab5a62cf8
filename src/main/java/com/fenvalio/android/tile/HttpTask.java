/*
 * Base for network-backed tasks: it runs a poll task that reports protocol begin and end to a
 * listener, and offers blocking GET and form POST helpers plus a reader that drains a stream into
 * a byte buffer. errorCode is shared state: start, finish and cancel reset it to the OK value, and
 * the helpers overwrite it when a request or read fails, so callers read getErrorCode after a
 * helper returns null. Each helper builds a new client with the timeouts held in the fields.
 */
package com.fenvalio.android.tile;

import android.os.Handler;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.ByteArrayBuffer;

import com.fenvalio.android.core.OnBaseProtocolListener;
import com.fenvalio.maps.MapError;

public class HttpTask {

	/**
	 * Timeouts in milliseconds, applied to every client that postStream and getStream create; a
	 * subclass may change them before a request.
	 */
	protected int connectTimeout = 10000;
	protected int readTimeout = 10000;

	protected MapError errorCode = MapError.TERROR_OFFLINE_OK;

	private Handler handler = null;
	private PollTask pollTask = null;

	private OnBaseProtocolListener listener = null;

	protected void setListener(OnBaseProtocolListener listener) {
		this.listener = listener;
	}

	/**
	 * The handler is created on the first start, so it is bound to the looper of the thread that
	 * calls start; later starts reuse it.
	 */
	public boolean start() {
		if (this.handler == null)
			this.handler = new Handler();
		this.errorCode = MapError.TERROR_OFFLINE_OK;
		this.pollTask = new PollTask();
		this.pollTask.begin();
		return false;
	}

	/**
	 * Calls onProtocolBegin and then onProtocolEnd synchronously on the caller's thread, with no
	 * poll task involved.
	 */
	public boolean finish() {
		this.errorCode = MapError.TERROR_OFFLINE_OK;
		if (listener != null) {
			this.listener.onProtocolBegin();
		}
		if (listener != null) {
			this.listener.onProtocolEnd();
		}
		return false;
	}

	public void cancel() {
		this.errorCode = MapError.TERROR_OFFLINE_OK;
		if (this.pollTask != null)
			this.pollTask.end();
		this.pollTask = null;
	}

	public boolean isActive() {
		if (this.pollTask != null)
			return this.pollTask.running;
		return false;
	}

	public MapError getErrorCode() {
		return this.errorCode;
	}

	class PollTask extends BaseTask {
		@Override
		public void run() {
			// onProtocolBegin runs on whatever thread runs this task, while onProtocolEnd is
			// posted to the handler's thread; clearing running there is what makes isActive drop
			// to false.
			if (listener != null && this.running)
				listener.onProtocolBegin();
			if (handler == null)
				return;
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null && PollTask.this.running)
						listener.onProtocolEnd();
					PollTask.this.running = false;
				}
			});
		}
	}

	protected InputStream postStream(String url, List<NameValuePair> params) {
		if (url == null || url.length() == 0 || params == null)
			return null;

		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, this.connectTimeout);
		HttpConnectionParams.setSoTimeout(httpParams, this.readTimeout);

		UrlEncodedFormEntity formEntity = null;
		HttpPost httpPost = new HttpPost(url);

		HttpClient httpClient = new DefaultHttpClient(httpParams);

		try {
			formEntity = new UrlEncodedFormEntity(params, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			this.errorCode = MapError.TERROR_OFFLINE_UNSUPPORTEDENCODING;
			return null;
		}

		httpPost.setEntity(formEntity);
		try {
			HttpResponse httpResponse = httpClient.execute(httpPost);
			InputStream is = httpResponse.getEntity().getContent();
			// Only status 200 hands the body stream back; the caller then owns it and must close
			// it, for example through readToBuffer.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				return is;
			} else {
				this.errorCode = MapError.TERROR_OFFLINE_NET_CONNECTION_ERROR;
			}
		} catch (OutOfMemoryError t) {
			t.printStackTrace();
			this.errorCode = MapError.TERROR_OFFLINE_OUTOFMEMORY;
		} catch (Exception e) {
			e.printStackTrace();
			this.errorCode = MapError.TERROR_OFFLINE_FAILED;
		}

		return null;
	}

	public InputStream getStream(String url) {
		if (url == null || url.length() == 0)
			return null;

		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, connectTimeout);
		HttpConnectionParams.setSoTimeout(httpParams, readTimeout);

		HttpGet httpGet = new HttpGet();
		HttpClient httpClient = new DefaultHttpClient(httpParams);
		httpGet.setURI(URI.create(url));
		try {
			HttpResponse httpResponse = httpClient.execute(httpGet);
			InputStream is = httpResponse.getEntity().getContent();
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// GET also needs a Content-Type header, and a 200 without one counts as a
				// connection error; thrown exceptions map to the request error, not the generic
				// failure that postStream uses.
				if (httpResponse.getEntity().getContentType() != null)
					return is;
				this.errorCode = MapError.TERROR_OFFLINE_NET_CONNECTION_ERROR;
			} else {
				this.errorCode = MapError.TERROR_OFFLINE_NET_CONNECTION_ERROR;
			}
		} catch (OutOfMemoryError t) {
			t.printStackTrace();
			this.errorCode = MapError.TERROR_OFFLINE_OUTOFMEMORY;
		} catch (Exception e) {
			e.printStackTrace();
			this.errorCode = MapError.TERROR_OFFLINE_NET_REQUEST_ERROR;
		}
		return null;

	}

	/**
	 * Appends 1024-byte chunks until end of stream; a read failure returns null and sets the
	 * request error, and the stream is closed either way.
	 */
	protected ByteArrayBuffer readToBuffer(InputStream is) {
		if (is == null)
			return null;

		ByteArrayBuffer baf = null;
		try {
			byte[] buffer = new byte[1024];
			int current = 0;
			baf = new ByteArrayBuffer(1024);
			while ((current = is.read(buffer)) != -1) {
				baf.append(buffer, 0, current);
			}

		} catch (Exception e) {
			e.printStackTrace();
			this.errorCode = MapError.TERROR_OFFLINE_NET_REQUEST_ERROR;
			baf = null;
		}

		try {
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return baf;
	}

}
