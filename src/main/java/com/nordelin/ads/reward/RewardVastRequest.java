/*
 * Each load builds a fresh RewardVastAd and a new VastParser.LoadTask. Only the latest task is
 * kept, so cancel() stops that one alone. A URL goes through the listener's buildVastAdTagUrl on
 * the calling thread before the task starts.
 */
package com.nordelin.ads.reward;

import com.nordelin.ads.ErrorCode;
import com.nordelin.ads.PlacementInfo;
import com.nordelin.ads.vast.VastParser;
import com.nordelin.common.AsyncTasks;

import java.net.URL;

/**
 * Loads one reward ad's VAST off the main thread; the listener hears on the main thread. An ad
 * fetched from a URL must be a reward ad; a VAST given as a string is taken as one.
 */
class RewardVastRequest {
    interface RewardVastRequestListener {
        URL buildVastAdTagUrl(URL url);

        void vastAdDidLoaded(PlacementInfo placementInfo, RewardVastAd vastAd);

        void failedToLoadVastAd(ErrorCode err);
    }

    private final RewardVastRequestListener mListener;
    private VastParser.LoadTask<RewardVastAd> mTask;

    RewardVastRequest(RewardVastRequestListener listener) {
        mListener = listener;
    }

    public void load(String vast) {
        start(null, vast);
    }

    public void load(URL url) {
        start(mListener.buildVastAdTagUrl(url), null);
    }

    /**
     * A cancelled AsyncTask skips onPostExecute, so the listener hears neither success nor failure
     * for that load.
     */
    public void cancel() {
        if (mTask != null) {
            mTask.cancel(true);
        }
    }

    private void start(final URL url, String vast) {
        mTask = new VastParser.LoadTask<RewardVastAd>(new RewardVastAd(), url, vast) {
            @Override
            protected ErrorCode accept(String publicationType) {
                // Runs on the background thread, after parse and before onPostExecute; a null url
                // marks a VAST that was passed in directly.
                mAd.setPublicationType(publicationType);
                mAd.setVastType(url == null);
                return mAd.isRewardType() ? null : ErrorCode.NOT_REWARD_TYPE;
            }

            @Override
            protected void onLoaded(RewardVastAd ad) {
                // Every loaded ad gets a new PlacementInfo, so its sound starts off.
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
