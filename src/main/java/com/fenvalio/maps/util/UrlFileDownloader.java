package com.fenvalio.maps.util;

import android.net.Uri;

import com.fenvalio.android.core.OnBaseProtocolListener;
import com.fenvalio.android.tile.HttpTask;
import com.fenvalio.maps.MapError;

import java.io.File;
import java.io.InputStream;
import java.util.Calendar;

/**
 * HttpTask that saves a URL's response to a file and reports through DownloadCallback. It
 * registers itself as its own listener.
 */
public class UrlFileDownloader extends HttpTask implements OnBaseProtocolListener {
  
  private DownloadCallback callback;
  private String url;
  private String targetPath;
  
  private static final String TAG = "UtilsURLToFile";
  
  public interface DownloadCallback {
    public void onComplete(MapError error, String filePath);
  }
  
  public UrlFileDownloader(DownloadCallback cb) {
    super();
    // Connect and read timeouts are both 20 seconds, given in milliseconds.
    connectTimeout = 20000;
    readTimeout = 20000;
    setListener(this);
    callback = cb;
  }
  
  public boolean downloadAsync(String src, String target) {
    url = src;
    targetPath = target;
    start();
    return true;
  }
  
  public boolean download(String src, String target) {
    url = src;
    targetPath = target;
    finish();
    return true;
  }
  
  @Override
  public void onProtocolBegin() {
    Uri.encode(url, "/=&:?");
    InputStream in = super.getStream(url);
    
    // A null stream means nothing was received. No file is written, and onProtocolEnd still reports
    // errorCode.
    if (in == null) return;
    // A file that could not be written in full is reported as FAILED.
    if (!FileUtils.writeStream(targetPath, in)) errorCode = MapError.TERROR_OFFLINE_FAILED;
    try {
      in.close();
    }catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  @Override
  public void onProtocolEnd() {
    // The callback gets HttpTask's errorCode and the target path, also when the download failed.
    if (callback != null) callback.onComplete(errorCode, targetPath);
  }
  
  /**
   * True if the file is missing, interval is not positive, or the file's age
   * divided by interval exceeds one day in milliseconds.
   */
  public static boolean isExpired(String filepath, int interval) {
    File file = new File(filepath);
    if (!file.exists()) return true;
    // A non-positive interval counts as expired, which also keeps the division below from dividing
    // by zero.
    if (interval <= 0) return true;
    
    long now = Calendar.getInstance().getTime().getTime();
    long passed = now - file.lastModified();
    long days = passed / interval;
    if (days > (long) 24 * 3600 * 1000) return true;
    else return false;
  }
}
