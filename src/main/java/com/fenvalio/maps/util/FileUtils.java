package com.fenvalio.maps.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * Static file helpers. Errors are printed and reported through return values rather than thrown.
 */
public class FileUtils {
  
  /**
   * Create a directory specified by name. If a directory with the same
   * name exists, just do nothing; otherwise, this or parent directories will
   * be created. Returns false if name is null or empty, name conflicts with a
   * file, or creation fails.
   * 
   * @param name
   *            Full path name of the directory to be created
   */
  public static boolean createDirectory(String name)
  {
    if (name == null || name.length() == 0) return false;

    File dir = new File(name);
    // A regular file with the same name is not a directory, so it falls through to mkdirs.
    if (dir.exists() && dir.isDirectory()) return true;
    if (dir.mkdirs()) return true;
    return false;
  }
  
  /**
   * Delete a file, or the contents of a directory including the files
   * of its direct subdirectories. The directory itself is kept.
   * @param dir the file or dir to be deleted
   */
  public static void deleteRecursive(String dir) {
    int i;
    File d = new File(dir);
    if (!d.exists()) return;
    if (d.isFile()) {
      d.delete();
      return;
    }
    
    File[] fs = d.listFiles();
    for (i = 0; i < fs.length; i++) {
      if (fs[i].isDirectory()) {
        // Files in a direct subdirectory are deleted first because File.delete does not remove a
        // non-empty directory. Deeper nesting keeps that subdirectory in place.
        File[] subFiles = fs[i].listFiles();
        for(int j=0; j<subFiles.length; j++) {
          subFiles[j].delete();
        }
      }
      fs[i].delete();
    }
    
  }
  
  /**
   * Read content from a GBK encoded text file
   * @param file path with file name of the file to be read
   * @return content of the file in a string, without line breaks. null if the
   * file doesn't exist or is a directory; the content read so far if an error occured.
   */
  public static String readText(String file) {
    
    File f = new File(file);
    if (!f.exists()) return null;
    if (f.isDirectory()) return null;
    FileInputStream inStream = null;
    BufferedReader buf = null;
    String line = "";
    // The result starts empty, so an empty file returns "" rather than null.
    String result = "";
    
    try {
      inStream = new FileInputStream(f);
      // The bytes are decoded as GBK whatever the platform default is.
      buf = new BufferedReader(new InputStreamReader(inStream,"GBK"));
      // readLine drops line terminators, so lines are joined with no separator. For example,
      // "ab\ncd" is returned as "abcd".
      while ((buf!= null) && (line = buf.readLine()) != null) {
        result += line;
      }
      buf.close();
      inStream.close();
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    return result;
  }
  
  /**
   * Write content into a text file.
   * @param file path with file name of the file to be written
   * @param content text content to be written into the file
   * @return true if write succeeded; false if failed
   */
  public static boolean writeText(String file, String content) {
    try {
      // prepareFile deletes any existing file first, so the old content is gone even if the write
      // then fails.
      File f = prepareFile(file);
      if (f == null) return false;
      
      FileOutputStream fos = new FileOutputStream(f);
      // Encoded as GBK, the charset readText decodes.
      fos.write(content.getBytes("GBK"));
      fos.close();
    }catch (IOException e) {
      e.printStackTrace();
      return false;
    }
    
    return true;
  }
  
  /**
   * Write stream into a file
   * @param file path with file name of the file to be written
   * @param input InputStream
   * @return true if writing succeeded; false if failed
   */
  public static boolean writeStream(String file, InputStream input) {
    try {
      File f = prepareFile(file);
      if (f == null) return false;
      
      FileOutputStream data = new FileOutputStream(f);
      // The stream is copied in 1 KB chunks until read returns -1. The input stream is not closed
      // here, so the caller still owns it.
      byte[] buffer = new byte[1024];
      int len = 0;
      while ((len = input.read(buffer)) != -1) {
        data.write(buffer, 0, len);
      }
      data.close();
    }catch (IOException e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }
  
  /**
   * Prepare a File instance from given path. Delete any exists file and create
   * a new one. Also create a new directory if parent not exists.
   * @param filepath
   *            path with file name of the file to be operated upon
   */
  public static File prepareFile(String filepath) {

    File f = null;
    boolean success = false;
    try {
      f = new File(filepath);
      // Any existing file is deleted first, so a returned file is always newly created and empty.
      if (f.exists()) f.delete();
      
      try {
        success = f.createNewFile();
      }catch (IOException e) {
        e.printStackTrace();
      }
      if (success) return f;
      
      // The first createNewFile fails when the parent directory is missing. Parents are then
      // created from the part before the last '/', and the create is retried. For example,
      // "/a/b/c.txt" creates "/a/b".
      String dirname = filepath;
      int pos = filepath.lastIndexOf('/');
      if (pos > 0) dirname = dirname.substring(0, pos);
      File dir = new File(dirname);
      dir.mkdirs();
      success = f.createNewFile();
      if (success) return f;
      else return null;
    }catch (IOException e) {
      e.printStackTrace();
      return null;
    }
  }

}
