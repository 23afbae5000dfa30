/*
 * Sends a GET in the background and reports only whether the status was below 400. The listener,
 * when not null, hears the result on the main thread.
 */
package com.nordelin.common;

import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One GET of a URL; only the status is read. Tracking calls it with a null listener.
 */
public class HttpGetTask extends AsyncTask<URL, Void, Boolean> {
    public interface HttpGetTaskListener {
        void onComplete(boolean success);
    }

    private static final int TIMEOUT_MILLIS = 10000;

    private final HttpGetTaskListener mListener;

    public HttpGetTask(HttpGetTaskListener listener) {
        mListener = listener;
    }

    @Override
    protected Boolean doInBackground(URL... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) urls[0].openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Any status under 400 counts as success, so 3xx responses that are not followed count
            // as success too.
            return connection.getResponseCode() < 400;
        } catch (Exception e) {
            // Every exception, not only I/O failures, is logged and reported as false.
            Log.d("GET failed: " + urls[0], e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (mListener != null) {
            mListener.onComplete(success);
        }
    }
}
