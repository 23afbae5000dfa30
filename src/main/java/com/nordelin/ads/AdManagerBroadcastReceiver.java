package com.nordelin.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.nordelin.common.Log;

/**
 * Receives AdManager event broadcasts and notifies the AdManager whose broadcast
 * identifier matches the one carried by the Intent.
 * See AdManagerBroadcastReceiver.register() for more information.
 */
public class AdManagerBroadcastReceiver extends BroadcastReceiver {

	private final AdManager mAdManager;
	private Context mContext;
	private final long mBroadcastIdentifier;
	/**
	 * AdManager event Intent filter actions.
	 */
	public static final String ACTION_READY_TO_PLAY = "com.nordelin.action.readytoplay";
	public static final String ACTION_PLAYING = "com.nordelin.action.playing";
	public static final String ACTION_START = "com.nordelin.action.start";
	public static final String ACTION_FIRST_QUARTILE = "com.nordelin.action.firstquartile";
	public static final String ACTION_MIDPOINT = "com.nordelin.action.midpoint";
	public static final String ACTION_THIRD_QUARTILE = "com.nordelin.action.thirdquartile";
	public static final String ACTION_COMPLETION = "com.nordelin.action.completion";
	public static final String ACTION_CLICK = "com.nordelin.action.click";
	public static final String ACTION_CLICK_THROUGH = "com.nordelin.action.clickthrough";
	public static final String ACTION_UNMUTE = "com.nordelin.action.unmute";
	public static final String ACTION_MUTE = "com.nordelin.action.mute";
	public static final String ACTION_CLOSE = "com.nordelin.action.close";
	public static final String ACTION_REPLAY = "com.nordelin.action.replay";
	public static final String ACTION_FAILED_TO_PLAY = "com.nordelin.action.failedtoplay";
	public static final String ACTION_FINISH = "com.nordelin.action.finish";
	
	private static IntentFilter sIntentFilter;

    /**
     * Broadcast an action tagged with `broadcastIdentifier`.
     * @param broadcastIdentifier Used to ensure that other AdManagers ignore the broadcast.
     * @param action Use one of the public AdManagerBroadcastReceiver static final action constants.
     */
    static void broadcastAction(Context context, long broadcastIdentifier, String action) {
        Intent intent = new Intent(action);
        // The receiver reads this extra under the same key in onReceive; both places must change
        // together or every broadcast is ignored.
        intent.putExtra("com.nordelin.ads.AdManagerBroadcastIdentifier", broadcastIdentifier);
        // The application context ties delivery to the process-wide LocalBroadcastManager rather
        // than to a short-lived Activity, so the broadcast reaches receivers registered from any
        // context.
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }

	/**
	 * Constructor for AdManagerBroadcastReceiver.
	 * @param adManager Reference of AdManager to which actions will be sent.
	 * @param broadcastIdentifier A unique identifier to ensure broadcast integrity.
	 */
	public AdManagerBroadcastReceiver(final AdManager adManager, final long broadcastIdentifier) {
		mAdManager = adManager;
		mBroadcastIdentifier = broadcastIdentifier;
		// register() passes the static filter directly, so the constructor builds it first;
		// otherwise a receiver registered before any getIntentFilter() call would have no filter.
		// All receivers share the same filter.
		sIntentFilter = getIntentFilter();
	}

	/**
	 * Returns an IntentFilter for each IntentAction this receiver is listening for.
	 * @return IntentFilter for AdManagerBroadcastReceiver.
	 */
	public static IntentFilter getIntentFilter() {
		// Built once and then reused; later calls return the same instance.
		if (sIntentFilter == null) {
			sIntentFilter = new IntentFilter();
			sIntentFilter.addAction(ACTION_READY_TO_PLAY);
			sIntentFilter.addAction(ACTION_PLAYING);
			sIntentFilter.addAction(ACTION_START);
			sIntentFilter.addAction(ACTION_FIRST_QUARTILE);
			sIntentFilter.addAction(ACTION_MIDPOINT);
			sIntentFilter.addAction(ACTION_THIRD_QUARTILE);
			sIntentFilter.addAction(ACTION_COMPLETION);
			sIntentFilter.addAction(ACTION_CLICK);
			sIntentFilter.addAction(ACTION_CLICK_THROUGH);
			sIntentFilter.addAction(ACTION_UNMUTE);
			sIntentFilter.addAction(ACTION_MUTE);
			sIntentFilter.addAction(ACTION_CLOSE);
			sIntentFilter.addAction(ACTION_REPLAY);
			sIntentFilter.addAction(ACTION_FAILED_TO_PLAY);
			sIntentFilter.addAction(ACTION_FINISH);
		}
		return sIntentFilter;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("[AdManagerBroadcastReceiver] onReceive");

		if (mAdManager == null) {
			return;
		}
		// Ignore other AdManagers.
		final long broadcastIdentifier = intent.getLongExtra("com.nordelin.ads.AdManagerBroadcastIdentifier", -1L);
		if (mBroadcastIdentifier != broadcastIdentifier) {
			return;
		}
		
		final String action = intent.getAction();
		if (ACTION_READY_TO_PLAY.equals(action)) {
			mAdManager.onReadyToPlayAd();
		} else if (ACTION_PLAYING.equals(action)) {
			// Every playback progress event marks the manager as full screen before its callback
			// runs.
			mAdManager.setIsFullScreen(true);
			mAdManager.onPlaying();
		} else if (ACTION_START.equals(action)) {
			mAdManager.setIsFullScreen(true);
			mAdManager.onStart();
		} else if (ACTION_FIRST_QUARTILE.equals(action)) {
			mAdManager.setIsFullScreen(true);
			mAdManager.onFirstQuartile();
		} else if (ACTION_MIDPOINT.equals(action)) {
			mAdManager.setIsFullScreen(true);
			mAdManager.onMidpoint();
		} else if (ACTION_THIRD_QUARTILE.equals(action)) {
			mAdManager.setIsFullScreen(true);
			mAdManager.onThirdQuartile();
		} else if (ACTION_COMPLETION.equals(action)) {
			mAdManager.setIsFullScreen(true);
			mAdManager.onCompletion();
		} else if (ACTION_CLICK.equals(action)) {
			mAdManager.onClick();
		} else if (ACTION_CLICK_THROUGH.equals(action)) {
			mAdManager.onClickThrough();
		} else if (ACTION_MUTE.equals(action)) {
			mAdManager.onMute();
		} else if (ACTION_UNMUTE.equals(action)) {
			mAdManager.onUnmute();
		} else if (ACTION_CLOSE.equals(action)) {
			mAdManager.onClose();
			// A closed ad gets no further events from this receiver. Because unregister() clears
			// mContext, a later register() is needed to receive events again, and a second
			// unregister() does nothing.
			unregister();
		} else if (ACTION_REPLAY.equals(action)) {
			mAdManager.onReplay();
		} else if (ACTION_FAILED_TO_PLAY.equals(action)) {
			// The broadcast carries no error detail, so failures are always reported as
			// UNSPECIFIED.
			mAdManager.onFailedToPlayAd(ErrorCode.UNSPECIFIED);
		}
	}

	/**
	 * This class must be registered in the context in order to receive intents.
	 */
	public void register(final Context context) {
		mContext = context;
		try {
			LocalBroadcastManager.getInstance(mContext.getApplicationContext()).registerReceiver(this, sIntentFilter);
		} catch (final Exception e) {
			// A failed registration is logged and not rethrown, so the caller gets no events and
			// no exception.
			Log.e(ErrorCode.UNSPECIFIED, e);
		}
	}

	/**
	 * Unregisters this receiver from the context it was registered with.
	 */
	public void unregister() {
		if (mContext != null) {
			try {
				LocalBroadcastManager.getInstance(mContext.getApplicationContext()).unregisterReceiver(this);
			} catch (final Exception e) {
				// Do nothing.
			}
			mContext = null;
		}
	}
}
