/*
 * Carries finish requests to a running VAST player over LocalBroadcastManager. broadcastAction
 * sends an action tagged with an activity identifier. An instance registered through register
 * compares that tag with its own identifier and, for the finish action, calls finish on its
 * VastPlayerManager. unregister stops delivery after register.
 */
package com.nordelin.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public class VastPlayerActivityBroadcastReceiver extends BroadcastReceiver {

    public final static String ACTION_FINISH = "com.nordelin.action.activity.finish";
    private final VastPlayerManager mAdManager;
    private final long mBroadcastIdentifier;
    private Context mContext;
    /**
     * Shared by all instances and built once, and it matches only ACTION_FINISH.
     */
    private static IntentFilter sIntentFilter;

    public VastPlayerActivityBroadcastReceiver(VastPlayerManager vastPlayerManager, long broadcastIdentifier) {
        mAdManager = vastPlayerManager;
        mBroadcastIdentifier = broadcastIdentifier;
        // Makes sure the static filter exists before register passes it to LocalBroadcastManager.
        sIntentFilter = getIntentFilter();
    }

    static void broadcastAction(final Context context, final long broadcastIdentifier, final String action) {
        Intent intent = new Intent(action);
        intent.putExtra("com.nordelin.ads.AdActivityBroadcastIdentifier", broadcastIdentifier);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }

    public static IntentFilter getIntentFilter() {
        if (sIntentFilter == null) {
            sIntentFilter = new IntentFilter();
            sIntentFilter.addAction(ACTION_FINISH);
        }
        return sIntentFilter;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (mAdManager == null) {
            return;
        }

        // An intent without the identifier extra reads as -1, which a freshly drawn positive
        // identifier from VastPlayerManager cannot equal, so such an intent is ignored.
        long receivedIdentifier = intent.getLongExtra("com.nordelin.ads.AdActivityBroadcastIdentifier", -1);
        if (mBroadcastIdentifier != receivedIdentifier) {
            return;
        }

        String action = intent.getAction();
        if (ACTION_FINISH.equals(action)) {
            mAdManager.finish();
        }
    }

    public void register(Context context) {
        mContext = context;
        // broadcastAction sends through LocalBroadcastManager, so listen there too
        LocalBroadcastManager.getInstance(mContext).registerReceiver(this, sIntentFilter);
    }

    public void unregister() {
        // Clearing mContext makes a second unregister call do nothing.
        if (mContext != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(this);
            mContext = null;
        }
    }
}
