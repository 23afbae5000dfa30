/*
 * Wraps one static DiskLruCache, opened by initializeDiskCache in an app cache directory, through
 * which callers store byte arrays, streams or JPEG-compressed bitmaps and later test for or locate
 * them. Every other method returns false or null, or does nothing, while that cache is unset, so
 * initialization must come first. Each caller key goes through createValidDiskCacheKey, and
 * getFilePathDiskCache splits that derived key back into a file path. Each initialization also
 * triggers a cache cleanup, throttled to once an hour by a timestamp kept in shared preferences.
 */
package com.nordelin.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;

import com.nordelin.ads.ErrorCode;
import com.nordelin.common.util.DeviceUtils;
import com.nordelin.common.util.Streams;
import com.nordelin.common.util.Utils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CacheService 
{
  static final String UNIQUE_CACHE_NAME = "apvcache";
  private static final int APP_VERSION = 1;
  private static final int VALUE_COUNT = 1;
  private static final int DISK_CACHE_INDEX = 0;
  
  /**
   * Shared by every method; stays null if open fails, and a later initializeDiskCache call then
   * tries to open it again.
   */
  private static DiskLruCache sDiskLruCache;
  
  public static boolean initializeDiskCache(final Context context)
  {
    if (context == null)
    {
      return false;
    }
    boolean success = true;
    // Only the first successful call opens the cache; later calls skip straight to cleanup and
    // return true.
    if (sDiskLruCache == null) 
    {
      final File diskCacheDir = getDiskCacheDirectory(context);
      if(!diskCacheDir.exists())
      {
        diskCacheDir.mkdir();
      }
      
      final long diskCacheSize = DeviceUtils.diskCacheSizeBytes(diskCacheDir);
      try 
      {
        sDiskLruCache = DiskLruCache.open(diskCacheDir, APP_VERSION, VALUE_COUNT, diskCacheSize);
      } 
      catch (IOException e) 
      {
        success = false;
        Log.e(ErrorCode.CACHE_SERVICE_ERROR,e);
      }
    }
    // Runs even when opening failed, but cleanup does nothing while the cache is null.
    cleanup(context);
    return success;
  }
  
  public static void initialize(final Context context)
  {
    initializeDiskCache(context);
  }
  
  private static void cleanup(final Context context)
  {
    if (sDiskLruCache != null && context != null ) 
    {
      SharedPreferences sp = context.getSharedPreferences("apvSharedPreferences", Context.MODE_PRIVATE);
      long now_time =  System.currentTimeMillis();
      if (sp != null)
      {
        long old_time = sp.getLong("cleanup", -1);
        // The -1 default means cleanup has never run; otherwise it reruns once the stored time is
        // at least 3,600,000 ms before now.
        if(old_time == -1 || old_time <= (now_time - (1000 * 60 * 60))) // Call cleanup() every 1 hour
        {
          // Store the current time
          SharedPreferences.Editor editor = sp.edit();
          // The timestamp is saved before cleanup runs, so a cleanup that throws still waits a
          // full hour before the next try.
          editor.putLong("cleanup", now_time);
          editor.commit();
          
          // Call cleanup() 
          try
          {
            sDiskLruCache.cleanup();
          }
          catch (IOException e)
          {
          }
        }
      }
    }
  }
  
  /**
   * Example: key "photo.jpeg" with inv_id "42" gives "42-" + sha1("photo.jpeg") + "_jpeg"; the
   * extension is kept only when the last dot has at most four characters after it (10 - 5 = 5
   * passes), so "file.html5" would drop it.
   */
  private static String createValidDiskCacheKey(final String key, final String inv_id)
  {
    String inv_dir = "";
    if(inv_id != null && inv_id.length() > 0)
    {
      inv_dir = inv_id + "-";
    }
    
    String extension = "";
    if(key != null && key.length() > 0)
    {
      int pos = key.lastIndexOf(".");
      if(pos != -1 && (key.length() - pos) <= 5)
      {
        extension = "_" + key.substring(pos + 1);
      }
    }
    return inv_dir + Utils.sha1(key) + extension;
  }
  
  private static File getDiskCacheDirectory(final Context context)
  {
    File dir = null;
    // Falls back to internal cache storage both when external storage is not mounted and when
    // getExternalCacheDir returns null.
    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
    {
      dir =  context.getExternalCacheDir();
    }
    if(dir == null)
    {
      dir = context.getCacheDir();
    }
    
    final String cachePath = dir.getPath();
    return new File(cachePath + File.separator + UNIQUE_CACHE_NAME);
  }
  
  public static boolean containsKeyDiskCache(final String key, final String inv_id)
  {
    boolean contains = false;
    if (sDiskLruCache != null) 
    {
      try 
      {
        final DiskLruCache.Snapshot snapshot = sDiskLruCache.get(createValidDiskCacheKey(key, inv_id));
        contains = snapshot != null;
      }
      catch (Exception e) 
      {
      }
    }
    return contains;
  }
 
  /**
   * Rebuilds a path from the derived key: text before the first "-" becomes a subdirectory, text
   * after the last "_" becomes the extension. Example: "42-<hash>_jpeg" becomes <cache
   * dir>/42/<hash>.0.jpeg.
   */
  public static String getFilePathDiskCache(final String key, String inv_id) 
  {
    if (sDiskLruCache != null) 
    {
      String cache_key = createValidDiskCacheKey(key, inv_id);
      String inv_dir = "";
      String sub_key = cache_key;
      String extension = "";
      if (cache_key != null && cache_key.length() > 0)
      {
        int inv_id_pos = cache_key.indexOf("-");
        int startpos = 0;
        if(inv_id_pos != -1)
        {
          inv_dir = cache_key.substring(0, inv_id_pos) + File.separator;
          startpos = inv_id_pos + 1;
        }
        
        int ext_pos = cache_key.lastIndexOf("_");
        if (ext_pos != -1)
        {
          extension = "." + cache_key.substring(ext_pos + 1, cache_key.length());
        } 
        else 
        {
          // With no "_", the name part runs to the end of the key and no extension is added.
          ext_pos = cache_key.length();
        }
        sub_key = cache_key.substring(startpos, ext_pos);
      }
      return sDiskLruCache.getDirectory() + File.separator + inv_dir + sub_key + "." + DISK_CACHE_INDEX + extension;
    }
    return null;
  }
 
  public static boolean putToDiskCache(final String key, final String inv_id, final byte[] content)
  {
    return putToDiskCache(key, inv_id, new ByteArrayInputStream(content));
  }
  
  public static boolean putToDiskCache(final String key, final String inv_id, final InputStream content) 
  {
    if (sDiskLruCache == null) 
    {
      return false;
    }
    
    DiskLruCache.Editor editor = null;
    try 
    {
      editor = sDiskLruCache.edit(createValidDiskCacheKey(key, inv_id));
      if (editor == null) 
      {
        return false;
      }
      
      // An edit call that returns null, checked just above, makes the put fail without writing
      // anything.
      OutputStream outputStream = new BufferedOutputStream(editor.newOutputStream(DISK_CACHE_INDEX));
      Streams.copyContent(content, outputStream);
      outputStream.flush();
      outputStream.close();
      sDiskLruCache.flush();
      // Commit comes only after the stream is closed and the cache flushed, so the entry is
      // published with its full content.
      editor.commit();
      return true;
    }
    catch (final Exception e) 
    {
      Log.d("Unable to put to DiskLruCache", e);
      try 
      {
        if (editor!= null) 
        {
          // Aborting the edit discards any partly written data, leaving no half-written entry
          // under this key.
          editor.abort();
        }
      } 
      catch (final IOException ignored) 
      {
      }
      return false;
    }
  }

  /**
   * Put Bitmap only.
   */
  public static boolean putToDiskCache(final String key, final String inv_id, final Bitmap bitmap)
  {
    // The bitmap is always stored as JPEG at quality 82, whatever extension the key carries.
    if (sDiskLruCache == null || bitmap == null) 
    {
      return false;
    }
    
    DiskLruCache.Editor editor = null;
    try 
    {
      editor = sDiskLruCache.edit(createValidDiskCacheKey(key, inv_id));
      if (editor== null) 
      {
        return false;
      }
      
      OutputStream outputStream = new BufferedOutputStream(editor.newOutputStream(DISK_CACHE_INDEX));
      bitmap.compress( Bitmap.CompressFormat.JPEG, 82, outputStream );
      outputStream.flush();
      outputStream.close();
      sDiskLruCache.flush();
      editor.commit();
      return true;
    }
    catch (final Exception e) 
    {
      Log.d("Unable to put to DiskLruCache", e);
      try 
      {
        if (editor!= null) 
        {
          editor.abort();
        }
      } 
      catch (final IOException ignored) 
      {
      }
      return false;
    }
  }
}
