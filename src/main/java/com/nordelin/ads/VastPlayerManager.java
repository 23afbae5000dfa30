/*
 * Serves as the AdView listener for a VastPlayerActivity, supplying the ad configuration and fixed
 * styling. It turns each player event into a local broadcast to the ad manager named by the
 * identifier from the launching intent. Construction registers a receiver keyed by an activity
 * identifier kept in shared preferences, so a finish broadcast carrying that identifier closes the
 * activity. Close and playback failure also finish the activity directly. destroy, called from the
 * activity's onDestroy, unregisters the receiver.
 */
package com.nordelin.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.AndroidRuntimeException;

import com.nordelin.ads.tiny.TinyAdConfiguration;
import com.nordelin.common.Log;

import java.util.Random;

public class VastPlayerManager implements AdViewListener {

    private VastPlayerActivity mActivity;
    private VastPlayerActivityBroadcastReceiver mVastPlayerActivityBroadcastReceiver;
    private long mAdManagerBroadcastIdentifier;
    private long mAdActivityBroadcastIdentifier;
    private TinyAdConfiguration mAdConfiguration;

    public VastPlayerManager(VastPlayerActivity activity, TinyAdConfiguration adConfiguration, long adManagerBroadcastIdentifier) {
        mActivity = activity;
        mAdConfiguration = adConfiguration;
        mAdManagerBroadcastIdentifier = adManagerBroadcastIdentifier;
        // Runs after the fields are set because it uses mActivity both for shared preferences and
        // as the registration context.
        registerBroadcastReceiver();
    }

    @Override
    public TinyAdConfiguration getAdConfiguration() {
        return mAdConfiguration;
    }

    @Override
    public int getBaseControlSize() {
        return 30;
    }

    @Override
    public int getBackgroundColor() {
        // Translucent black, with alpha 75 out of 255, about 29% opaque.
        return Color.argb(75, 0, 0, 0);
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void load() {
        // Calling this throws at runtime, and isReady reports the ad as ready without a load step.
        throw new AndroidRuntimeException("this method is deprecated.");
    }

    @Override
    public void onPlaying() {
        Log.d(toString() + ": onPlaying");
        AdManagerBroadcastReceiver.broadcastAction(mActivity, mAdManagerBroadcastIdentifier, AdManagerBroadcastReceiver.ACTION_PLAYING);
    }

    @Override
    public void onCompletion() {
        Log.d(toString() + ": onCompletion");
        AdManagerBroadcastReceiver.broadcastAction(mActivity, mAdManagerBroadcastIdentifier, AdManagerBroadcastReceiver.ACTION_COMPLETION);
    }

    @Override
    public void onClick() {
        Log.d(toString() + ": onClick");
        AdManagerBroadcastReceiver.broadcastAction(mActivity, mAdManagerBroadcastIdentifier, AdManagerBroadcastReceiver.ACTION_CLICK);
    }

    @Override
    public void onClickToFullscreen() {
        Log.d(toString() + ": onClick");
        // Sends the same click action as onClick, so the ad manager receives both events the same
        // way.
        AdManagerBroadcastReceiver.broadcastAction(mActivity, mAdManagerBroadcastIdentifier, AdManagerBroadcastReceiver.ACTION_CLICK);
    }

    @Override
    public void onUnmute() {
        Log.d(toString() + ": onUnmute");
        AdManagerBroadcastReceiver.broadcastAction(mActivity, mAdManagerBroadcastIdentifier, AdManagerBroadcastReceiver.ACTION_UNMUTE);
    }

    @Override
    public void onMute() {
        Log.d(toString() + ": onMute");
        AdManagerBroadcastReceiver.broadcastAction(mActivity, mAdManagerBroadcastIdentifier, AdManagerBroadcastReceiver.ACTION_MUTE);
    }

    @Override
    public void onClose() {
        Log.d(toString() + ": onClose");
        AdManagerBroadcastReceiver.broadcastAction(mActivity, mAdManagerBroadcastIdentifier, AdManagerBroadcastReceiver.ACTION_CLOSE);
        // The broadcast goes out before finishing, so the ad manager hears the close before the
        // activity tears down and unregisters the receiver in onDestroy.
        finish();
    }

    @Override
    public void onFailedToPlayAd(ErrorCode error) {
        Log.d(toString() + ": onFailedToPlayAd");
        AdManagerBroadcastReceiver.broadcastAction(mActivity, mAdManagerBroadcastIdentifier, AdManagerBroadcastReceiver.ACTION_FAILED_TO_PLAY);
        finish();
    }

    @Override
    public void onAdViewVisible() {
        Log.d(toString() + ": onAdViewVisible");
    }

    @Override
    public void onAdViewInvisible() {
        Log.d(toString() + ": onAdViewInvisible");
    }

    public void finish() {
        if (mActivity != null) {
            mActivity.finish();
        }
    }

    public void destroy() {
        unregisterBroadcastReceiver();
    }

    /**
     * Returns one identifier per key. The first call finds no stored value and gets -1, then draws
     * a positive random long and stores it. Later calls, including those from new
     * VastPlayerManager instances, read back the same value.
     */
    private Long generateIdentifier(String identifierKey) {
        SharedPreferences pref = mActivity.getSharedPreferences("apvSharedPreferences", Context.MODE_PRIVATE);
        Long broadcastId = pref.getLong(identifierKey, -1);

        if (broadcastId == -1) {
            Random rand = new Random();
            // keep drawing until the identifier is positive
            do {
                broadcastId = rand.nextLong();
            } while (broadcastId <= 0);
            SharedPreferences.Editor editor = pref.edit();
            editor.putLong(identifierKey, broadcastId);
            // apply writes to disk asynchronously, but the in-memory preferences already hold the
            // value for the next read.
            editor.apply();
        }
        return broadcastId;
    }

    private void registerBroadcastReceiver() {
        mAdActivityBroadcastIdentifier = generateIdentifier("com.nordelin.ads.AdActivityBroadcastIdentifier");
        mVastPlayerActivityBroadcastReceiver = new VastPlayerActivityBroadcastReceiver(this, mAdActivityBroadcastIdentifier);
        mVastPlayerActivityBroadcastReceiver.register(mActivity);
    }

    private void unregisterBroadcastReceiver() {
        if (mVastPlayerActivityBroadcastReceiver != null) {
            mVastPlayerActivityBroadcastReceiver.unregister();
        }
    }
}
