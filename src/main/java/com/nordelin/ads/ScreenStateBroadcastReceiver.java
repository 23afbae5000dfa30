/*
 * register() and unregister() pair up on the context given to register, which is kept until
 * unregister clears it. Between the two calls, the system delivers screen broadcasts to onReceive,
 * which calls the listener.
 */
package com.nordelin.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells its listener when the screen turns on or off.
 */
public class ScreenStateBroadcastReceiver extends BroadcastReceiver {
    public interface ScreenStateBroadcastReceiverListener {
        void onScreenOn();

        void onScreenOff();
    }

    private final ScreenStateBroadcastReceiverListener mListener;
    private Context mContext;

    public ScreenStateBroadcastReceiver(ScreenStateBroadcastReceiverListener listener) {
        mListener = listener;
    }

    public void register(Context context) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Stored before registering, so unregister() uses the same context the receiver was
        // registered with.
        mContext = context;
        mContext.registerReceiver(this, filter);
    }

    /**
     * Does nothing unless registered, so it may be called more than once.
     */
    public void unregister() {
        if (mContext != null) {
            mContext.unregisterReceiver(this);
            mContext = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the two registered actions are expected; any other action is ignored.
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            mListener.onScreenOn();
        } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            mListener.onScreenOff();
        }
    }
}
