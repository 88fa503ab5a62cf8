package com.fenvalio.maps.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Path and space helpers for internal and external storage.
 */
public class StorageUtils {
  /**
   * This static path is shared by all callers and is set only by initDataPath.
   */
  public static String dataPath;
  
  /**
   * Get user data directory.
   * @return Path to user data directory
   */
  public static String getDataPath() {
    // Returns null until initDataPath has run with a non-null context.
    return dataPath;
  }

  /**
   * Initialize the data directory path under the application's internal
   * files directory and create the directory.
   * @param context Activity context
   * @return true if the directory exists or was created; false on failure or
   * context is null.
   */
  public static boolean initDataPath(Context context) {
    if (context == null) return false;
    // Builds the path by hand with a trailing slash. For example, package "x.y" under "/data"
    // gives "/data/data/x.y/files/".
    String storage_path = Environment.getDataDirectory().toString();
    storage_path = storage_path + "/data/";
    storage_path += context.getPackageName();
    storage_path += "/files/";
    
    // dataPath is set before the directory is created, so it holds the path even when creation
    // fails.
    dataPath = storage_path;
    return FileUtils.createDirectory(storage_path);
  }
  
  /**
   * Check whether external storage is mounted.
   */
  public static boolean isExternalMounted() {
    String status = Environment.getExternalStorageState();
    return status.equals(Environment.MEDIA_MOUNTED);
  }
  
  /**
   * External storage root if mounted; otherwise the application's
   * internal files directory.
   */
  public static String getStorageDir(Context context) {
    String path;
    
    if (isExternalMounted() == true) {
      path = Environment.getExternalStorageDirectory().toString();
    }else{
      // The same internal path as initDataPath, but without the trailing slash.
      String internal_path = Environment.getDataDirectory().toString();
      internal_path += "/data/";
      internal_path += context.getPackageName();
      internal_path += "/files";
      path = internal_path;
    }
    
    return path;
  }
  
  /**
   * Get the external storage directory.
   * @return Directory name; null if external storage is not mounted.
   */
  public static String getExternalStorageDir() {
    String path = null;
    if (isExternalMounted()) {
      path = Environment.getExternalStorageDirectory().toString();
    } else {
      path = null;
    }
    return path;
  }
  
  /**
   * Returns 0 when external storage is not mounted.
   */
  public static long getExternalFreeBytes() {

    long free_bytes = 0;
    if (isExternalMounted()) {
      File dir = Environment.getExternalStorageDirectory();
      StatFs freeSpaceStat = new StatFs(dir.getPath());
      int freeBlockCount = freeSpaceStat.getFreeBlocks();
      int blockSize = freeSpaceStat.getBlockSize();
      // Both values are widened to long before multiplying, so the product cannot overflow int.
      // For example, 1,000,000 free blocks of 4096 bytes give 4,096,000,000, which is above
      // Integer.MAX_VALUE.
      free_bytes = (long) freeBlockCount * (long) blockSize;
    }

    return free_bytes;
  }

  public static long getExternalTotalBytes() {

    long total_bytes = 0;
    if (isExternalMounted()) {
      File dir = Environment.getExternalStorageDirectory();
      StatFs totalSpaceStat = new StatFs(dir.getPath());
      int totalBlockCount = totalSpaceStat.getBlockCount();
      int blockSize = totalSpaceStat.getBlockSize();
      total_bytes = (long) blockSize * (long) totalBlockCount;
    }
    return total_bytes;
  }
  
  
  /**
   * List a directory's entries sorted with the given comparator.
   * @param dirname file path of the directory
   * @param comp String comparer
   * @return a list of file names. null if not a directory
   */
  public static List<String> listSorted(String dirname, Comparator<String> comp) {
    
    File dir = new File(dirname);
    // dir is never null after new File. The isDirectory check returns null both for missing paths
    // and for regular files.
    if (dir == null || (!dir.isDirectory())) return null;
    String[] names = dir.list();
    List<String> lst = new ArrayList<String>();
    for (String n : names) {
      lst.add(n);
    }
    Collections.sort(lst, comp);
    return lst;
  }
}
