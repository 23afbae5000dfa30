/*
 * Front end for one rewarded ad. It checks the publisher id and API level, registers with the
 * shared RAManager to get a numeric handle, and forwards preload, load, isReady, showReward and
 * destroy to RAManager under that handle. Failures found here go straight to the listener's
 * onFailed as a RewardError: a bad id or old device, no network, or an ad not ready. The
 * constructor already starts a preload, and every later call is a no-op when the handle is -1.
 */
package com.nordelin.ads.reward;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nordelin.ads.ErrorCode;
import com.nordelin.common.CacheService;
import com.nordelin.common.Log;
import com.nordelin.common.VersionCode;
import com.nordelin.sdk.BuildConfig;

public class RewardAdManager {
    public static enum PreloadType {
        NONE, METADATA, ALL
    }

    private static enum ConnectType {
        MOBILE, WIFI, NONE
    }

    private Context mContext;
    private String mPubId;
    private RewardAdListener mRewardAdListener;
    private RewardAdExtraListener mRewardAdExtraListener;
    /**
     * Handle returned by RAManager.requestManager and passed to every later RAManager call; -1
     * marks a failed init and turns those calls into no-ops.
     */
    private long mBroadcastId;

    private RAManager mRAManager;

    public static String getVersion() {
        return BuildConfig.VERSION_NAME;
    }

    public static void setDebugMode(boolean on) {
        RAManager.setDebugMode(on);
    }

    public RewardAdManager(Context context, String pubid, RewardAdListener listener) {
        init(context, pubid, listener, null);
    }

    public RewardAdManager(Context context, String pubid, RewardAdListener listener, String vast) {
        init(context, pubid, listener, vast);
    }

    private void init(Context context, String pubid, RewardAdListener listener, String vast) {
        Log.initLogLevel(RAManager.getRamEnv(), RAManager.isDebugMode());
        this.mContext = context;
        // Trimming turns a blank id such as "  " into an empty string, so isInitErr rejects it
        // with error 1000 just like a null id.
        this.mPubId = pubid != null ? pubid.trim() : null;
        CacheService.initialize(mContext);

        mRAManager = RAManager.getInstance(mContext);

        // Assigned before isInitErr runs, because failed() reads this field to report init errors
        // to the caller.
        mRewardAdListener = listener;

        if (isInitErr()) {
            mBroadcastId = -1;
        } else {
            mBroadcastId = mRAManager.requestManager(mPubId, mRewardAdListener);
        }

        // Runs even after a failed init; preload returns at once when the handle is -1.
        preload(vast);
    }

    public void setRewardAdExtraListener(RewardAdExtraListener listener) {
        // The listener is stored even when init failed, but it is handed to RAManager only when a
        // valid handle exists.
        mRewardAdExtraListener = listener;

        if (mBroadcastId != -1) {
            mRAManager.setRewardAdExtraListener(mBroadcastId, mRewardAdExtraListener);
        }
    }

    public boolean isReady() {
        // isInitErr reports its failure each time it runs, so a manager with a bad id or old
        // device calls onFailed again on every isReady, load or showReward.
        if (isInitErr() || mBroadcastId == -1) {
            return false;
        }

        return mRAManager.isReady(mBroadcastId);
    }

    private void preload(String vast) {
        if (mBroadcastId == -1) {
            return;
        }

        // Any connected network is enough to preload; offline gives error 2000, the same number
        // load uses.
        if (getConnectedType(mContext) != ConnectType.NONE) {
            mRAManager.preload(mBroadcastId, vast);
        } else {
            failed(new RewardError(2000, ErrorCode.NETWORK_ERROR));
        }
    }

    public void load() {
        if (isInitErr() || mBroadcastId == -1) {
            return;
        }

        if (getConnectedType(mContext) != ConnectType.NONE) {
            mRAManager.load(mBroadcastId);
        } else {
            failed(new RewardError(2000, ErrorCode.NETWORK_ERROR));
        }
    }

    public void showReward(Activity activity) {
        if (isInitErr() || mBroadcastId == -1) {
            return;
        }

        if (getConnectedType(mContext) != ConnectType.NONE) {
            // Connectivity is checked before readiness, so an offline device gets 3000 even with a
            // ready ad; a connected device with nothing loaded gets 3001.
            if (mRAManager.isReady(mBroadcastId)) {
                mRAManager.showReward(mBroadcastId, activity);
            } else {
                failed(new RewardError(3001, ErrorCode.NOT_READY_SHOW_AD));
            }
        } else {
            failed(new RewardError(3000, ErrorCode.NETWORK_ERROR));
        }
    }

    public void destroy() {
        // When init failed there is no handle and so nothing to release.
        if (mBroadcastId != -1) {
            mRAManager.destroy(mBroadcastId);
        }
    }

    private boolean isInitErr() {
        // Checks run in order and stop at the first failure: a null or empty id gives 1000, then
        // an API level below Ice Cream Sandwich gives 1001.
        if (mPubId == null || mPubId.length() <= 0) {
            failed(new RewardError(1000, ErrorCode.PUBID_NOT_FOUND));
            return true;
        }

        if (VersionCode.currentApiLevel().isBelow(VersionCode.ICE_CREAM_SANDWICH)) {
            failed(new RewardError(1001, ErrorCode.DEVICE_NOT_SUPPORT));
            return true;
        }
        return false;
    }

    private void failed(RewardError err) {
        // Without a listener, failures are dropped with no other report.
        if (mRewardAdListener != null) {
            mRewardAdListener.onFailed(mPubId, err);
        }
    }

    private ConnectType getConnectedType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // Only TYPE_WIFI counts as WIFI and every other connected type is MOBILE; callers here
        // compare only against NONE, so the split has no effect on behavior.
        if (networkInfo != null && networkInfo.isConnected()) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return ConnectType.WIFI;
            } else {
                return ConnectType.MOBILE;
            }
        }
        return ConnectType.NONE;
    }
}
