package com.nordelin.ads.tiny;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.nordelin.ads.ErrorCode;
import com.nordelin.common.Log;

/**
 * The Class TinyAdManagerBroadcastReceiver is used to listen events from
 * TinyFullscreenActivity while playing video ad in the fullscreen.
 */
public class TinyAdManagerBroadcastReceiver extends BroadcastReceiver {

	/** The Constant ACTION_READY_TO_PLAY. */
	public static final String ACTION_READY_TO_PLAY = "com.nordelin.action.readytoplay";

	/** The Constant ACTION_PLAYING. */
	public static final String ACTION_PLAYING = "com.nordelin.action.playing";

	/** The Constant ACTION_START. */
	public static final String ACTION_START = "com.nordelin.action.start";

	/** The Constant ACTION_FIRST_QUARTILE. */
	public static final String ACTION_FIRST_QUARTILE = "com.nordelin.action.firstquartile";

	/** The Constant ACTION_MIDPOINT. */
	public static final String ACTION_MIDPOINT = "com.nordelin.action.midpoint";

	/** The Constant ACTION_THIRD_QUARTILE. */
	public static final String ACTION_THIRD_QUARTILE = "com.nordelin.action.thirdquartile";

	/** The Constant ACTION_COMPLETION. */
	public static final String ACTION_COMPLETION = "com.nordelin.action.completion";

	/** The Constant ACTION_CLICK. */
	public static final String ACTION_CLICK = "com.nordelin.action.click";

	/** The Constant ACTION_CLICK_THROUGH. */
	public static final String ACTION_CLICK_THROUGH = "com.nordelin.action.clickthrough";

	/** The Constant ACTION_UNMUTE. */
	public static final String ACTION_UNMUTE = "com.nordelin.action.unmute";

	/** The Constant ACTION_MUTE. */
	public static final String ACTION_MUTE = "com.nordelin.action.mute";

	/** The Constant ACTION_CLOSE. */
	public static final String ACTION_CLOSE = "com.nordelin.action.close";

	/** The Constant ACTION_REPLAY. */
	public static final String ACTION_REPLAY = "com.nordelin.action.replay";

	/** The Constant ACTION_FAILED_TO_PLAY. */
	public static final String ACTION_FAILED_TO_PLAY = "com.nordelin.action.failedtoplay";

	/**
	 * Listed in the filter, but onReceive ignores it like every action except close.
	 */
	public static final String ACTION_FINISH = "com.nordelin.action.finish";

	/**
	 * Shared by all instances and built once; register passes it to LocalBroadcastManager.
	 */
	private static IntentFilter sIntentFilter = null;

	private final TinyAdManager mAdManager;

	private final long mBroadcastIdentifier;

	private Context mContext;

	/**
	 * Broadcast action to the AdManager
	 *
	 * @param context
	 *            the context
	 * @param identifier
	 *            the identifier
	 * @param action
	 *            the action
	 */
	static void broadcastAction(Context context, long identifier, String action) {
		// The extra key must match the one TinyAdManager puts on the fullscreen intent and the one
		// onReceive reads. Local broadcasts stay within the app process.
		Intent intent = new Intent(action);
		intent.putExtra("com.nordelin.ads.AdManagerBroadcastIdentifier", identifier);
		LocalBroadcastManager.getInstance(context.getApplicationContext())
				.sendBroadcast(intent);
	}

	/**
	 * Broadcast action to the AdManager.
	 *
	 * @param context
	 *            the context
	 * @param identifier
	 *            the identifier
	 * @param action
	 *            the action
	 * @param saveAdConfiguration
	 *            the save ad configuration
	 */
	static void broadcastAction(Context context, long identifier,
			String action, TinyAdConfiguration saveAdConfiguration) {
		Intent intent = new Intent(action);
		intent.putExtra("com.nordelin.ads.AdManagerBroadcastIdentifier", identifier);
		// onReceive reads this key back only for ACTION_CLOSE and hands the value to
		// onExitFullscreen.
		intent.putExtra(TinyFullscreenActivity.AD_CONFIGURATION_KEY, saveAdConfiguration);
		LocalBroadcastManager.getInstance(context.getApplicationContext())
				.sendBroadcast(intent);
	}

	/**
	 * Instantiates a new ad manager broadcast receiver.
	 *
	 */
	public TinyAdManagerBroadcastReceiver(TinyAdManager adManager,
			long broadcastIdentifier) {
		mAdManager = adManager;
		mBroadcastIdentifier = broadcastIdentifier;
		// Makes sure the static filter exists before register uses it.
		sIntentFilter = getIntentFilter();
	}

	public static IntentFilter getIntentFilter() {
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

	/*
	 * (non-Javadoc)
	 *
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
	 * android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("[AdManagerBroadcastReceiver] onReceive");
		if (mAdManager == null) {
			return;
		}

		// A missing identifier reads as -1. Generated identifiers are always positive, so such an
		// intent never matches.
		long receivedIdentifier = intent.getLongExtra(
				"com.nordelin.ads.AdManagerBroadcastIdentifier", -1);
		if (mBroadcastIdentifier != receivedIdentifier) {
			return;
		}

		String action = intent.getAction();
		// Close is the only action acted on; all other registered actions are received and
		// ignored.
		if (ACTION_CLOSE.equals(action)) {
			TinyAdConfiguration adConfiguration = (TinyAdConfiguration) intent
					.getSerializableExtra(TinyFullscreenActivity.AD_CONFIGURATION_KEY);
			mAdManager.onExitFullscreen(adConfiguration);
		}

	}


	/**
	 * Registers the TinyAdManagerBroadcastReceiver with a given Context.
	 *
	 * @param context
	 *            the context
	 */
	public void register(Context context) {
		mContext = context;
		// Registration failures are logged, not thrown.
		try {
			LocalBroadcastManager.getInstance(mContext.getApplicationContext())
					.registerReceiver(this, sIntentFilter);
		} catch (Exception e) {
			Log.e(ErrorCode.UNSPECIFIED, e);
		}
	}

	/**
	 * Unregisters the BroadcastReceiver from the Context.
	 */
	public void unregister() {
		// Does nothing unless registered. mContext is cleared, so repeated calls are no-ops, and
		// exceptions from unregistering are swallowed.
		if (mContext != null) {
			try {
				LocalBroadcastManager.getInstance(mContext.getApplicationContext())
						.unregisterReceiver(this);
			} catch (Exception e) {

			}
			mContext = null;
		}
	}

}
