/*
 * Carries rewarded-ad playback events through LocalBroadcastManager. The static broadcastAction
 * and broadcastFailed send an intent whose action names the event and whose extra carries a long
 * broadcast identifier. Each receiver instance is built for one identifier: it ignores intents
 * carrying another identifier and turns the rest into calls on its RewardAdInfo. An instance
 * receives nothing until register is called, and all instances register with one shared static
 * intent filter.
 */
package com.nordelin.ads.reward;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.nordelin.ads.ErrorCode;
import com.nordelin.common.Log;

class RewardAdManagerBroadcastReceiver extends BroadcastReceiver
{
    /**
     * Callback set that mirrors the broadcast actions; close and cancel share onClose and differ
     * only in the canceled flag.
     */
    public static interface RewardAdBroadcastListener
    {
        void onPlay();
        void onCompleted();
        void onClose(boolean canceled);
        void onFailed(RewardError err);
        void onClick();
        void onReplay();
        void onUnmute();
        void onMute();
    }

    public static final String ACTION_PLAY = "com.nordelin.action.reward.play";
    public static final String ACTION_COMPLETED = "com.nordelin.action.reward.completed";
    public static final String ACTION_CLOSE = "com.nordelin.action.reward.close";
    public static final String ACTION_CANCEL = "com.nordelin.action.reward.cancel";
    public static final String ACTION_FAILED = "com.nordelin.action.reward.failed";
    public static final String ACTION_CLICK = "com.nordelin.action.reward.click";
    public static final String ACTION_REPLAY = "com.nordelin.action.reward.replay";
    public static final String ACTION_UNMUTE = "com.nordelin.action.reward.unmute";
    public static final String ACTION_MUTE = "com.nordelin.action.reward.mute";
    public static final String ACTION_RESUME = "com.nordelin.action.reward.resume";

    /**
     * Extra key under which broadcastFailed stores the RewardError; onReceive reads it back with
     * getSerializableExtra, which is why RewardError is Serializable.
     */
    public static final String REWARDERR_KEY = "com.nordelin.ads.reward.err";

    /**
     * Sends through the application context's LocalBroadcastManager, so the intent stays inside
     * this app process; the result is true when at least one registered receiver matched it.
     */
    static boolean broadcastAction(Context context, long broadcastIdentifier, String action) {
        Intent intent = new Intent(action);
        intent.putExtra("com.nordelin.ads.AdManagerBroadcastIdentifier", broadcastIdentifier);
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context.getApplicationContext());
        return manager.sendBroadcast(intent);
    }

    static boolean broadcastFailed(Context context, long broadcastIdentifier, RewardError err) {
        Intent intent = new Intent(ACTION_FAILED);
        intent.putExtra("com.nordelin.ads.AdManagerBroadcastIdentifier", broadcastIdentifier);
        intent.putExtra(REWARDERR_KEY, err);
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context.getApplicationContext());
        return manager.sendBroadcast(intent);
    }

    private final RewardAdInfo mAdInfo;
    private final long mBroadcastIdentifier;
    private Context mContext;
    /**
     * Shared by every instance and built lazily by getIntentFilter; register passes this field
     * straight to LocalBroadcastManager.
     */
    private static IntentFilter sIntentFilter;

    public RewardAdManagerBroadcastReceiver(RewardAdInfo adInfo,
                                            long broadcastIdentifier)
    {
        mAdInfo = adInfo;
        mBroadcastIdentifier = broadcastIdentifier;
        // Makes sure the shared filter exists before register reads the static field directly.
        sIntentFilter = getIntentFilter();
    }

    /**
     * The filter lists all ten actions. An action left out here would never reach onReceive, even
     * if it were sent.
     */
    public static IntentFilter getIntentFilter()
    {
        if (sIntentFilter == null)
        {
            sIntentFilter = new IntentFilter();

            sIntentFilter.addAction(ACTION_PLAY);
            sIntentFilter.addAction(ACTION_COMPLETED);
            sIntentFilter.addAction(ACTION_CLOSE);
            sIntentFilter.addAction(ACTION_CANCEL);
            sIntentFilter.addAction(ACTION_FAILED);
            sIntentFilter.addAction(ACTION_CLICK);
            sIntentFilter.addAction(ACTION_REPLAY);
            sIntentFilter.addAction(ACTION_UNMUTE);
            sIntentFilter.addAction(ACTION_MUTE);
            sIntentFilter.addAction(ACTION_RESUME);
        }
        return sIntentFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // With no ad info there is nothing to notify, so every event is dropped.
        if (mAdInfo == null)
        {
            return;
        }

        // All receivers share one filter, so this check keeps each manager's receiver from
        // handling another manager's events. Intents without the extra read as -1 and match only a
        // receiver built with -1.
        long receivedIdentifier = intent.getLongExtra("com.nordelin.ads.AdManagerBroadcastIdentifier",
                                                      -1);
        if (mBroadcastIdentifier != receivedIdentifier)
        {
            return;
        }

        String action = intent.getAction();

        if (ACTION_PLAY.equals(action))
        {
            mAdInfo.onPlay();
        }
        else if (ACTION_COMPLETED.equals(action))
        {
            mAdInfo.onCompleted();
        }
        else if (ACTION_CLOSE.equals(action))
        {
            // A normal close and a cancel both end in onClose; only the flag tells them apart.
            mAdInfo.onClose(false);
        }
        else if (ACTION_CANCEL.equals(action))
        {
            mAdInfo.onClose(true);
        }
        else if (ACTION_FAILED.equals(action))
        {
            // The cast yields null when the extra is absent, and onFailed receives that null
            // unchanged.
            RewardError err = (RewardError) intent.getSerializableExtra(REWARDERR_KEY);
            mAdInfo.onFailed(err);
        }
        else if (ACTION_CLICK.equals(action))
        {
            mAdInfo.onClick();
        }
        else if (ACTION_REPLAY.equals(action))
        {
            mAdInfo.onReplay();
        }
        else if (ACTION_UNMUTE.equals(action))
        {
            mAdInfo.onUnmute();
        }
        else if (ACTION_MUTE.equals(action))
        {
            mAdInfo.onMute();
        }
        else if (ACTION_RESUME.equals(action))
        {
        }
    }

    public void register(Context context)
    {
        // Stores the application context rather than the caller's context; unregister uses this
        // same context, so both calls go to the same LocalBroadcastManager.
        mContext = context.getApplicationContext();
        try
        {
            LocalBroadcastManager.getInstance(mContext).registerReceiver(this,
                                                                         sIntentFilter);
        }
        catch (Exception e)
        {
            // A failed registration is only logged, and the receiver stays unregistered.
            Log.e(ErrorCode.UNSPECIFIED, e);
        }
    }

    public void unregister()
    {
        // mContext is null before register and after unregister, so unregistering twice, or
        // without registering first, does nothing.
        if (mContext != null)
        {
            try
            {
                LocalBroadcastManager.getInstance(mContext).unregisterReceiver(this);
            }
            catch (Exception e)
            {
            }
            mContext = null;
        }
    }
}
