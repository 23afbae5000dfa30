/*
 * Wraps VastParser.LoadTask without overriding accept, so any VAST that parses with a media file
 * is taken, whatever its publication_type. Each load replaces the kept task with a new one and a
 * fresh VastAd.
 */
package com.nordelin.ads.tiny;

import com.nordelin.ads.ErrorCode;
import com.nordelin.ads.PlacementInfo;
import com.nordelin.ads.vast.VastAd;
import com.nordelin.ads.vast.VastParser;
import com.nordelin.common.AsyncTasks;

import java.net.URL;

/**
 * Loads one tiny ad's VAST, from a VAST tag URL or given as XML, off the main thread; the
 * listener hears on the main thread.
 */
public class TinyVastRequest {
    public interface VastRequestListener {
        URL buildVastAdTagUrl(URL url);

        void vastAdDidLoaded(PlacementInfo placementInfo, VastAd vastAd);

        void failedToLoadVastAd(ErrorCode error);
    }

    private final VastRequestListener mListener;
    private VastParser.LoadTask<VastAd> mTask;

    public TinyVastRequest(VastRequestListener listener) {
        mListener = listener;
    }

    public void load(URL url) {
        // The listener adds its query parameters on the calling thread, before the task starts.
        start(mListener.buildVastAdTagUrl(url), null);
    }

    public void loadXML(String xml) {
        start(null, xml);
    }

    /**
     * A cancelled task skips onPostExecute, so neither listener callback runs for it.
     */
    public void cancel() {
        if (mTask != null) {
            mTask.cancel(true);
        }
    }

    private void start(URL url, String xml) {
        mTask = new VastParser.LoadTask<VastAd>(new VastAd(), url, xml) {
            @Override
            protected void onLoaded(VastAd ad) {
                // Each ad comes with a new PlacementInfo, so its sound starts off.
                mListener.vastAdDidLoaded(new PlacementInfo(), ad);
            }

            @Override
            protected void onFailed(ErrorCode error) {
                mListener.failedToLoadVastAd(error);
            }
        };
        AsyncTasks.safeExecuteOnExecutor(mTask);
    }
}
