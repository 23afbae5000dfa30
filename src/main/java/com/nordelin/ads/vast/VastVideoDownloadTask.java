/*
 * Downloads one video on a background thread and stores it in the disk cache. doInBackground turns
 * every outcome into an ErrorCode, with null for success, and onPostExecute passes it to the
 * listener on the main thread. Execute the task with the URL as its only parameter.
 */
package com.nordelin.ads.vast;

import android.os.AsyncTask;

import com.nordelin.ads.ErrorCode;
import com.nordelin.common.CacheService;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Downloads the file at params[0] into CacheService, keyed by that URL and the inv id, then calls
 * onComplete, or onError with why it failed.
 */
public class VastVideoDownloadTask extends AsyncTask<String, Void, ErrorCode> {
    public interface VastVideoDownloadTaskListener {
        void onComplete();

        void onError(ErrorCode errorCode);
    }

    /**
     * Applies to connecting and to each read separately, not to the whole download.
     */
    private static final int TIMEOUT_MILLIS = 30000;
    private static final int MAX_FILE_SIZE = 50 * 1024 * 1024;

    private final String mInvId;
    private final VastVideoDownloadTaskListener mListener;

    public VastVideoDownloadTask(String invId, VastVideoDownloadTaskListener listener) {
        mInvId = invId;
        mListener = listener;
    }

    @Override
    protected ErrorCode doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                return ErrorCode.FILE_NOT_FOUND;
            }
            if (status != HttpURLConnection.HTTP_OK) {
                return ErrorCode.SERVER_ERROR;
            }
            // getContentLength gives -1 when the server sends no length, so such a body is never
            // rejected here.
            if (connection.getContentLength() > MAX_FILE_SIZE) {
                return ErrorCode.EXCEED_FILE_SIZE;
            }
            InputStream body = connection.getInputStream();
            try {
                // The body is closed whether or not the cache write succeeds, and the outer
                // finally then disconnects.
                return CacheService.putToDiskCache(params[0], mInvId, body) ? null : ErrorCode.CACHE_SERVICE_ERROR;
            } finally {
                body.close();
            }
        } catch (SocketTimeoutException e) {
            // SocketTimeoutException is an IOException, so this catch has to come first to keep
            // its own code.
            return ErrorCode.HTTP_REQUEST_TIMEOUT;
        } catch (IOException e) {
            return ErrorCode.NETWORK_ERROR;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ErrorCode error) {
        if (error == null) {
            mListener.onComplete();
        } else {
            mListener.onError(error);
        }
    }
}
