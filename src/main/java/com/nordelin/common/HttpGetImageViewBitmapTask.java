/*
 * Downloads an image from the URL passed as the first execute parameter on a background thread,
 * downsampling large images against the device screen size. The decoded bitmap is re-encoded into
 * the app's internal cache directory under the SHA-1 of the URL. On the main thread, onPostExecute
 * decodes that file into the ImageView and reports success to the listener. A file already in the
 * cache skips the download, and any exception in the background step yields null, which is
 * reported as failure.
 */
package com.nordelin.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import com.nordelin.ads.ErrorCode;
import com.nordelin.common.util.DeviceUtils;
import com.nordelin.common.util.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class HttpGetImageViewBitmapTask extends AsyncTask<String, Void, File> 
{
  private HttpGetImageViewBitmapTaskListener listener;
  private Context mContext;
  private ImageView mImageView;
  
  public HttpGetImageViewBitmapTask(final Context context, final ImageView imageView, final HttpGetImageViewBitmapTaskListener asyncCallback)
  {
    mContext = context;
    mImageView = imageView;
    listener = asyncCallback;
  }
  
  @Override
  protected File doInBackground(final String... params)
  {
    try
    {
      // Check if already cached
      final File cacheFile = new File(mContext.getCacheDir(), Utils.sha1(params[0]));
      if (cacheFile.exists()) 
      {
        return cacheFile;
      }
  
      URL url = new URL(params[0]);
      
      URLConnection connection = url.openConnection();
      connection.connect();
      
      InputStream is = new BufferedInputStream(url.openStream(), 8192);
      if (is != null)
      {
        Point p = DeviceUtils.getDeviceDimensions(mContext);
        
        BitmapFactory.Options meta = new BitmapFactory.Options();
        meta.inJustDecodeBounds = true;
        // Marking with Integer.MAX_VALUE lets reset rewind to the start after the bounds-only
        // decode, at the cost of buffering everything read in between.
        is.mark(Integer.MAX_VALUE);
        BitmapFactory.decodeStream(is, null, meta);
        is.reset();
        Bitmap bitmap;
        
        // Ratios of image size to screen size; outWidth and outHeight come from the bounds-only
        // decode above.
        float imageScaleWidth = (float) meta.outWidth / p.x;
        float imageScaleHeight = (float) meta.outHeight / p.y;
        Log.w(" " + imageScaleWidth + " " + imageScaleHeight);
        
        // Downsampling is applied only when both dimensions exceed twice the screen's.
        if(imageScaleWidth > 2 && imageScaleHeight > 2)
        {
          BitmapFactory.Options options=new BitmapFactory.Options();
          // Picks the largest power of two not above the smaller floored ratio. Example: 5000x8000
          // on a 1080x1920 screen gives ratios 4.63 and 4.17, floor 4, so the loop sets 2 then 4
          // and inSampleSize is 4.
          int imageScale = (int) Math.floor(((imageScaleWidth > imageScaleHeight) ? imageScaleHeight : imageScaleWidth));
          for (int i = 2; i <= imageScale; i *= 2) 
          {
            options.inSampleSize = i;
          }
          bitmap = BitmapFactory.decodeStream(is, null, options);
        }
        else
        {
          bitmap = BitmapFactory.decodeStream(is);
        }
        if (bitmap == null)
        {
          is.close();
          return null;
        }
        
        OutputStream output = new FileOutputStream(cacheFile);
        String extension = MimeTypeMap.getFileExtensionFromUrl(params[0]);
        if(extension != null)
        {
          String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
          // Only URLs whose extension maps to image/jpeg are re-encoded as JPEG at quality 82; any
          // other type is written as lossless PNG.
          if("image/jpeg".equals(mimeType))
          {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 82, output);
          }
          else
          {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
          }
        }
        output.close();
        is.close();
      }
      else
      {
        Log.d("Unable to create InputStream for url:" + params[0]);
        return null;
      }
      return cacheFile;
    }
    catch (Exception e)
    {
      Log.e(ErrorCode.NETWORK_ERROR, e);
    }
    return null;
  }

  @Override
  protected void onPostExecute(final File cache)
  {
    boolean success = false;
    if(cache != null && mImageView != null)
    {
      // Decodes the saved file again rather than reusing the background bitmap; a file that fails
      // to decode leaves the view unchanged and reports false.
      Bitmap bitmap = BitmapFactory.decodeFile(cache.getAbsolutePath());
      if(bitmap != null)
      {
        mImageView.setImageBitmap(bitmap);
        success = true;
      }
    }
    if (listener != null)
    {
      listener.onComplete(success);
    }
  }
  
  public interface HttpGetImageViewBitmapTaskListener
  {
    public void onComplete(boolean success);
  }
}
