/*
 * Holds the result of one lookup in two fields that start empty: getId() is null and
 * isLimitAdTrackingEnabled() is false until a successful request() finishes. Config reads both
 * when it builds VAST tag URLs.
 */
package com.nordelin.ads;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.nordelin.common.AsyncTasks;
import com.nordelin.common.Log;

/**
 * The device's advertising id. request() asks Google Play services off the main thread and
 * calls the listener on the main thread, also when that fails: then there is no id.
 */
public class AdvertisingIdInfo {
    public interface AdvertisingIdInfoListener {
        void advertisingIdInfoIsReady(AdvertisingIdInfo advertisingIdInfo);
    }

    private final Context mContext;
    private final AdvertisingIdInfoListener mListener;
    private String mId;
    private boolean mLimitAdTrackingEnabled;

    public AdvertisingIdInfo(Context context, AdvertisingIdInfoListener listener) {
        // Only the application context is kept, so a lookup running in the background holds no
        // reference to the caller's activity or service.
        mContext = context.getApplicationContext();
        mListener = listener;
    }

    public String getId() {
        return mId;
    }

    public boolean isLimitAdTrackingEnabled() {
        return mLimitAdTrackingEnabled;
    }

    /**
     * Each call starts a new lookup and notifies the listener again. When the lookup throws, the
     * fields keep their earlier values.
     */
    public void request() {
        AsyncTasks.safeExecuteOnExecutor(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
                    mId = info.getId();
                    mLimitAdTrackingEnabled = info.isLimitAdTrackingEnabled();
                } catch (Exception e) {
                    Log.w("Advertising id is not available", e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                mListener.advertisingIdInfoIsReady(AdvertisingIdInfo.this);
            }
        });
    }
}
