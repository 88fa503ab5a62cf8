package com.fenvalio.maps.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Static helpers that read assets through the context's AssetManager and copy them to storage.
 * Failures are printed and never thrown to the caller.
 */
public class AssetUtils {
  
  /**
   * Open an asset
   * @param context activity context
   * @param name asset name
   * @return Opened InputStream; null on failure
   */
  public static InputStream openAsset(Context context, String name) {
    // Any open failure gives null instead of an exception, so callers must check the result.
    AssetManager am = context.getAssets();
    if(am == null) return null;
    
    InputStream is = null;
    
    try{
      is = am.open(name);
      if (is == null) return null;
    }catch(FileNotFoundException e){
      e.printStackTrace();
      return null;
    }catch(IOException e){
      e.printStackTrace();
      return null;
    }
    
    return is;
  }
  
  /**
   * Copy an asset to a file. Does nothing if context is null.
   * @param context activity context
   * @param name asset name
   * @param path target file path
   * @param force will delete destination if existed
   */
  public static void copyAsset(Context context, String name, String path, boolean force) {
    if(context == null) return;
    
    File dest = new File(path);
    // An existing destination is left untouched unless force is set. With force it is deleted
    // before the copy starts.
    if (dest.exists()) {
      if (force) dest.delete();
      else return;
    }
    
    // If the asset cannot be opened, no file is created. With force, an existing destination is
    // already deleted at this point.
    InputStream src = openAsset(context, name);
    if (src == null) return;

    try {
      dest.createNewFile();
      FileOutputStream dos = new FileOutputStream(dest);
      byte[] buffer = new byte[src.available()];
      src.read(buffer);
      src.close();
      
      dos.write(buffer);
      dos.close();
    }catch (IOException e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Get the list of files in the given asset directory.
   * @param context Activity context, needed by asset manager
   * @param path Directory name of in assets
   * @return List of file names; null on failure
   */
  public static List<String> listAssets(Context context, String path) {
    List<String> s = null;
    
    try {
      // Arrays.asList returns a fixed-size list, so adding or removing entries throws. The result
      // stays null on IOException.
      s = Arrays.asList(context.getAssets().list(path));
    } catch (IOException e) {
      e.printStackTrace();
    }
    
    return s;
  }
  
  /**
   * Copy the files of an asset directory to local storage
   * @param context Activity context. Required to access assets.
   * @param name Asset name of source
   * @param dest Name of destination, full path on storage
   * @param force Destination will be overwrited if exists
   */
  public static void copyAssetDir(Context context, String name, String dest, boolean force) {

    // Only the top level of the asset directory is copied, and each entry is treated as a file.
    // For example, name "maps" with entry "a.dat" copies "maps/a.dat" to dest + "/a.dat".
    File d = new File(dest);
    if (!d.exists()) {
      d.mkdirs();
    }
    
    List<String> names = listAssets(context, name);
    if (names == null) return;

    int size = names.size();
    
    for (int i = 0; i < size; i++) {
      copyAsset(context, name+"/" + names.get(i), dest+"/" + names.get(i), force);
    }
  }
}
