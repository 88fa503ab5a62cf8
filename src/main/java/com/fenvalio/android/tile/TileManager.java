/*
 * Maps tile coordinates to local cache files, pulls missing tiles out of loaded map packages, and
 * downloads the rest on background threads. getTile builds the cache path, asks
 * TileFileStore.findTile to fill it from the packages loaded by loadMapFiles, and otherwise hands
 * a task to enqueueDownload. enqueueDownload builds the URL, now and then prunes the zoom
 * directory, starts the download threads on first use and puts the task in a fixed-size queue.
 * Each thread takes queued tasks, downloads them with TileDownloader and posts the local path to
 * the handler. cacheDir and mapView are static, so the path and URL builders use the most recently
 * constructed manager's MapView.
 */
package com.fenvalio.android.tile;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.fenvalio.android.maps.MapView;
import com.fenvalio.maps.GolbalMan;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.client.ClientProtocolException;

public class TileManager {

	public static final int MAX_ATTEMPTS = 5;
	public static final int TYPE_ALT_IMAGE = 4;
	public static final int MSG_TILE_READY = 51;
	public static final int DEFAULT_HTTP_PORT = 80; 
	public static final int MAX_CACHE_ENTRIES = 30;
	public static final int DOWNLOAD_THREADS = 3;
	public static final int TIMEOUT_MS = 30 * 1000;
    /**
     * Host digit placed in generated URLs; it only advances when no layer label is found and wraps
     * from 7 back to 0.
     */
    private int serverIndex = 0;
    
	protected Handler handler;
	protected TileQueue queue;
	protected TileDownloadThread[] downloaders;
	/**
	 * Time of the last directory prune; enqueueDownload allows a new prune only when more than
	 * TIMEOUT_MS has passed since this time.
	 */
	protected Date lastCleanup;
	protected Date lastScan;
	private  Context context = null;
	/**
	 * Shared by all instances; the constructor fills the default only while this is empty, so a
	 * successful setCacheDir before construction is kept.
	 */
	private static String cacheDir = "";

	private static MapView mapView = null;
	private TileFileStore store = null;
	private ArrayList<MapFile> mapFiles = null;
	
	/**
	 * A queued download keyed by its local path; status moves from QUEUED to RUNNING when a thread
	 * takes it and to DONE when it finishes or is dropped.
	 */
	class TileTask
	{
		static final int STATUS_INVALID = -1;
		static final int STATUS_QUEUED = 0;
		static final int STATUS_RUNNING = 1;
		static final int STATUS_DONE = 2;

		String localPath = "";
        String url = "";
        int attempts;
        int status;
        int col;
        int row;
		
        public TileTask()
        {
			localPath = "";
			attempts = 0;
			status = STATUS_INVALID;
			col = -1;
			row = -1;
		}
	}

	
	/**
	 * A null slot is free; every read and write of slots happens while holding the lock on the
	 * array, so the download threads and the caller can share it.
	 */
	private class TileQueue {
		protected TileTask[] slots = null;

		public TileQueue() {
			slots = new TileTask[MAX_CACHE_ENTRIES];
		}

		/**
		 * Matches the local path ignoring case and returns null when no slot holds it.
		 */
		TileTask findByPath(String path)
		{
			TileTask task = null;

			synchronized (slots) {
				for (int i = 0; i < MAX_CACHE_ENTRIES; i++) {
					if (slots[i] != null && slots[i].localPath.equalsIgnoreCase(path)) {
						task = slots[i];
						break;
					}
				}
			}
			return task;
		}
		
		/**
		 * The status changes to RUNNING inside the lock, so two download threads cannot both take
		 * the same task.
		 */
		TileTask nextQueued() {
			TileTask task = null;

			synchronized (slots) {
				for (int i = 0; i < MAX_CACHE_ENTRIES; i++) {
					if (slots[i] != null && slots[i].status == TileTask.STATUS_QUEUED) {
						slots[i].status = TileTask.STATUS_RUNNING;
						task = slots[i];
						break;
					}
				}
			}
			return task;
		}

		boolean remove(TileTask task) {
			boolean bReturn = false;

			synchronized (slots) {
				for (int i = 0; i < MAX_CACHE_ENTRIES; i++) {
					if (slots[i] == task) {
						slots[i] = null;
						bReturn = true;
						break;
					}
				}
			}
			return bReturn;
		}

		/**
		 * Returns false when the same URL is already in any slot or when all 30 slots are full;
		 * otherwise the task goes into the lowest free slot.
		 */
		boolean add(TileTask task) {
			boolean bReturn = false;
			int slot = -1;

			synchronized (slots) {
				for (int i = 0; i < MAX_CACHE_ENTRIES; i++) {
					if (slots[i] != null) {
						// The same URL is already queued
						if (slots[i].url.equals(task.url))
							return false;
					} else {
						if (slot == -1)
							slot = i;
					}
				}

				if (slot != -1) {
					task.status = TileTask.STATUS_QUEUED;
					slots[slot] = task;
					bReturn = true;
				}
			}

			return bReturn;
		}
	}

	private class TileDownloadThread extends Thread {
		private Handler handler;
		private TileTask current;

		public TileDownloadThread(Handler handler) {
			this.handler = handler;
		}

		/**
		 * Polls the queue every 100 ms until interrupted. A non-negative result from downloadTile counts as
		 * success and posts MSG_TILE_READY in arg1 with the local path in obj. getTile starts
		 * attempts at 1, so a queued tile gets at most four tries. After success or the last
		 * failure the task leaves the queue.
		 */
		@Override
		public void run() {
			TileDownloader downloader = new TileDownloader();

			while (!isInterrupted()) {
				current = queue.nextQueued();
				if (current == null) {
					// Nothing queued; wait and poll again
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						return;
					}
					continue;
				}

				while (current.attempts < MAX_ATTEMPTS) {
					try {
						int ret = downloader.downloadTile(context, current.url,
								current.localPath);
						if (ret >= 0 ) {
							Message msg = handler.obtainMessage();
							msg.arg1 = MSG_TILE_READY;
							msg.obj = current.localPath;

							current.status = TileTask.STATUS_DONE;
							current.attempts = 0;
							queue.remove(current);
							current = null;
							handler.sendMessage(msg);
							break;
						}
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					current.attempts++;
				}

				// Still set here only when every attempt failed; the task is dropped and no
				// message is sent.
				if (current != null) {
					current.status = TileTask.STATUS_DONE;
					current.attempts = 0;
					queue.remove(current);
					current = null;
				}
			}
		}
	}

	
	public TileManager(Context context, MapView mapView, Handler handler) {
		this.context = context;
		TileManager.mapView = mapView;
		this.handler = handler;
		
		// Default path is the platform data directory followed by "/data/", the package name and
		// "/files/map/".
		if(cacheDir == null || cacheDir.length() == 0)
		{
			cacheDir = Environment.getDataDirectory().toString();
			cacheDir += "/data/";
			cacheDir += context.getPackageName();
			cacheDir += "/files";
			cacheDir += "/map/";
		}
		
		queue = new TileQueue();
		store = new TileFileStore();
	}

	/**
	 * Replaces any earlier list; mapPath is joined to each name with no separator, so it must end
	 * with one, and only files whose header checks pass are kept.
	 */
	public void loadMapFiles(String mapPath, ArrayList<String> mapNames) {
		mapFiles = new ArrayList<MapFile>();
		
		for (String name : mapNames) {
			MapFile file = new MapFile();
			if (file.readHeader(mapPath + name)) {
				mapFiles.add(file);
			}
		}
	}

	/**
	 * Creates the zoom directory as a side effect. Example: cache dir "/c/", zoom 12, label "L1",
	 * col 5, row 7 gives "/c/12/L1&x=5&y=7&z=12.map"; with no label, layerType 2 and layerCode 3
	 * give "/c/12/203x=5&y=7&z=12.map".
	 */
	public static String buildTilePath(int col, int row, int zoom, int layerType, int layerCode) {
		String path = cacheDir;
		String tail = ".map";

		path += zoom;
		path += '/';

		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}

		String tileCode = mapView.getZoomManager().getLayerLabel(layerType, layerCode, 0, zoom);
		if (tileCode != null)
			path += tileCode + "&";
		else {
			int code = layerType * 100 + layerCode;
			path += code;
		}

		path += "x="+ col + "&y=" + row + "&z=" + zoom;
		
		return path + tail;
	}

	private boolean fileExists(String path) {
		File file = new File(path);
		if (!file.exists())
			return false;
		else
			return true;
	}

	
	/**
	 * Returns null only when the file is still missing and downloads are disabled. A missing file
	 * yields a new QUEUED task even if enqueueDownload could not queue it; an existing file yields
	 * the queued task with the same path if there is one, otherwise a DONE task.
	 */
	public final TileTask getTile(int layerCode, int layerType, int col, int row, int zoom)
	{
		TileTask task = null;
		
		String path = buildTilePath(col, row, zoom, layerType, layerCode);
		task = new TileTask();
		task.col = col;
		task.row = row;
		task.localPath = path;

		// findTile is expected to write the tile to path, so existence is tested again afterwards.
		if(!fileExists(path))
			TileFileStore.findTile(mapFiles, zoom, col, row, layerType, layerCode, path);
		
		if (!fileExists(path)) {
			if(GolbalMan.mDisableDownMap)
				return null;
						
			task.status = TileTask.STATUS_QUEUED;
			task.attempts = 1;
			enqueueDownload(layerCode, layerType, zoom, task);
		} else {
			TileTask found = queue.findByPath(path);
			if(found != null)
				task = found;
			else
				task.status = TileTask.STATUS_DONE;
		}
		
		return task;
	}
	
	
	/**
	 * Returns false only when no URL can be built; the result of queue.add is not passed back.
	 */
	private boolean enqueueDownload(int layerCode, int layerType, int zoom, TileTask task) {
		String url = null;

		url = buildTileUrl(task.col, task.row, zoom, layerType, layerCode);
		if (url == null || url.length() == 0)
			return false;

		Date now = Calendar.getInstance().getTime();
		// Starts above the limit, so the first call prunes at once.
		long elapsed = TIMEOUT_MS + 1;

		if (lastCleanup != null) {
			elapsed = now.getTime() - lastCleanup.getTime();
		}

		if (elapsed > TIMEOUT_MS) {

			// The directory part of the local path, which is the zoom directory made by
			// buildTilePath.
			String dir = task.localPath.substring(0, task.localPath.lastIndexOf('/'));
			File[] exists = new File(dir).listFiles();

			if (exists != null) {
				int count = 0;
				int max = tileLimitForZoom(zoom);

				count = exists.length;
				if (max < count) {
					trimOldestFiles(exists, max);
				}
			}
			lastCleanup = now;
		}

		task.url = url;
		if (downloaders == null) {
			downloaders = new TileDownloadThread[DOWNLOAD_THREADS];

			for (int i = 0; i < DOWNLOAD_THREADS; i++) {
				downloaders[i] = new TileDownloadThread(handler);
				downloaders[i].start();
			}
			lastCleanup = now;
		}

		queue.add(task);

		return true;
	}

	/**
	 * Because of integer division, this deletes all but count/2 files in listFiles order; example:
	 * 50 files with a limit of 40 deletes the first 30.
	 */
	private void trimOldestFiles(File[] exists, int count) {
		int length = exists.length - count / 2;

		for (int i = 0; i < length; i++) {
			File del = new File(exists[i].getAbsolutePath());
			del.delete();
		}
	}

	/**
	 * Zooms 1 to 10 allow 10 files per directory, zoom 11 allows 40, and every other zoom allows
	 * 100.
	 */
	private int tileLimitForZoom(int zoom) {
		int result;

		switch (zoom) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
			result = 10;
			break;
		case 11:
			result = 40;
			break;
		default:
			result = 100;
			break;
		}

		return result;
	}

	
	protected String buildTileUrl(int col, int row, int zoom, int layerType, int layerCode) {
		String url = null;
		String tileCode = "";
		
		if(serverIndex>=7){
			serverIndex=0;
		}
		
		
		tileCode = mapView.getZoomManager().getLayerLabel(layerType, layerCode, 0, zoom);
		if (tileCode != null) {

			String s = ServiceUrls.getTileUrl();
			if( s.contains("http") ) {
				url = String.valueOf(s);
				url += "T=";
			} else {
				url = "http://t";
				url += serverIndex;			
				url += s;
			}
			url += tileCode;
			url += "&";
			

			url += "x=" + col + "&y=" + row + "&l=" + zoom;
		}else
		{
			serverIndex++;
		}
		return url;
	}

	/**
	 * Looks only at the part from the last '/' on; "ia" is tested before "i" and "va" before "v",
	 * so "/ia3" gives 4. Returns -1 when the only '/' is at index 0, there is none, or no letter
	 * matches.
	 */
	public static int tileTypeOf(String path) {
		int type = -1;
		int start = path.lastIndexOf("/");
		String target = "";

		if (start > 0) {
			target = path.substring(start);

			if (target.contains("ia"))
				type = TYPE_ALT_IMAGE;
			else if (target.contains("i"))
				type = 1;
			else if (target.contains("va"))
				type = 2;
			else if (target.contains("v"))
				type = 5;
		}
		return type;
	}

	public static String getCacheDir() {
		return cacheDir;
	}

	/**
	 * Accepts an existing directory or one that mkdirs creates, and adds a trailing '/' when
	 * needed, so "/tmp/tiles" is stored as "/tmp/tiles/".
	 */
	public static boolean setCacheDir(String dir) {
		boolean ret = true;

		if (dir == null || dir.length() == 0) {
			ret = false;
		} else {
			File file = new File(dir);
			if ((file.exists() && file.isDirectory()) || file.mkdirs()) {
				cacheDir = new String(dir);
				if (!(dir.endsWith("/") || dir.endsWith("\\")))
					cacheDir += "/";

				ret = true;
			} else
				ret = false;
		}

		return ret;
	}
}
