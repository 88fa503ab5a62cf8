/*
 * Downloads one map tile over HTTP into a local file and reports the outcome as an int. It returns
 * 0 when an image was saved or a "no data" marker was written, and negative codes when the URL is
 * empty, the response has no content type or is not an image, or the body is empty. Every call
 * builds a fresh client from the shared timeout settings and shuts that client's connection
 * manager down in finally.
 */
package com.fenvalio.android.tile;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class TileDownloader {
	private final static int CONNECT_TIMEOUT_MS = 20000;
	private final static int SOCKET_TIMEOUT_MS = 20000;

	HttpGet request;
	HttpParams params;
	HttpClient client;

	public TileDownloader() {
		params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT_MS);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT_MS);
		// The HttpGet is shared by all calls on this instance. Each call replaces its URI before
		// executing.
		request = new HttpGet();
	}


	/**
	 * 下载地图图块
	 * @param context
	 * @param url 图块地址
	 * @param path 本地文件地址
	 * @return
	 * @throws IOException
	 * @throws ClientProtocolException
	 */
	public int downloadTile(Context context, String url, String path)
			throws ClientProtocolException, IOException {
		// An empty or null URL returns -1 before any network access.
		if (url == null || url.equals("")) {
			return -1;
		}

		request.setURI(URI.create(url));
		// Each client uses the connect and socket timeouts of 20 seconds each.
		client = new DefaultHttpClient(params);
		// each download's connection is closed with its client, whichever way it ends
		HttpClient used = client;
		try {
			HttpResponse response = client.execute(request);

			InputStream is = response.getEntity().getContent();
			Header contentType = response.getEntity().getContentType();

			int type = TileManager.tileTypeOf(path);
			
			// 404错误，表示服务器上无此图块数据
			if (response.getStatusLine().getStatusCode() == 404 && type == 1) {
				// A 404 counts as no data only for tile type 1. Other types fall through to the
				// content-type checks.
				File file = new File(path);
				file.createNewFile();
				RandomAccessFile raf = new RandomAccessFile(path, "rw");
				// writeChars writes two bytes per character, so the marker is 14 bytes.
				raf.writeChars("no data");
				raf.close();

				client = null;

				return 0;
			}

			if (contentType == null) {
				client = null;
				// -13 is the only code for a response that has no Content-Type header.
				return -13;
			}
			
			// 返回的不是地图数据
			if (contentType.getValue().indexOf("image") < 0) {
				client = null;
				return -1;
			}
			
			byte[] buf = new byte[1024];
			int current;
			// The first chunk is read before the file is touched, so an empty body leaves any
			// existing file in place.
			current = is.read(buf);
			if (current < 0) {
				client = null;
				return -1;
			}

			File file = new File(path);
			// Only now is a previous file at the path deleted and recreated, so it is replaced
			// only once at least one byte has arrived.
			if (file.exists()) {
				file.delete();
			}

			file.createNewFile();

			// JPEG数据但不是JFIF格式时视为无数据
			if (type == 1 && buf[0] == -1 && buf[1] == -40) {
				// Only the first chunk is inspected. Bytes 6 to 9 of buf come from this first
				// read.
				if (buf[6] != 0x4a || buf[7] != 0x46 || buf[8] != 0x49
						|| buf[9] != 0x46) {
					RandomAccessFile raf = new RandomAccessFile(path, "rw");
					raf.writeChars("no data");
					raf.close();
					return 0;
				}
			}

			FileOutputStream fos = new FileOutputStream(file);
			if (current < 0) {
				fos.close();
				client = null;
				return -1;
			}

			fos.write(buf, 0, current);

			// Reads until read returns -1 and skips zero-length reads.
			while (current > -1) {
				current = is.read(buf);
				if (current > 0)
					fos.write(buf, 0, current);
			}

			fos.close();

			client = null;

			return 0;
		} finally {
			used.getConnectionManager().shutdown();
		}
	}
}
