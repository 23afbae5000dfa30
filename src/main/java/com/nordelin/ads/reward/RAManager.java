/*
 * Keeps one process-wide registry of RewardAdInfo objects, keyed by broadcast id. requestManager
 * hands out a broadcast id for a pubId, reusing an existing entry when the pubId matches. Every
 * other instance method looks up that id and forwards the call, doing nothing when the id is
 * unknown.
 */
package com.nordelin.ads.reward;

import android.app.Activity;
import android.content.Context;
import android.support.v4.util.LongSparseArray;

import com.nordelin.ads.Env;
import com.nordelin.common.Log;

class RAManager {

	private static final Env RAM_ENV = Env.PRODUCTION;
	private static Env sEnv = null;
	private static RAManager sRAManager = null;
	private static boolean sDebugMode = false;
	
	/**
	 * sEnv is filled from RAM_ENV on the first call and never reassigned in this class, so the
	 * result is always RAM_ENV.
	 */
	public static Env getRamEnv() {
		if (sEnv == null) {
			sEnv = RAM_ENV;
		}
		return sEnv;
	}
	
	/**
	 * The log level is reinitialized on every call, using the environment resolved by getRamEnv.
	 */
	public static void setDebugMode(boolean debugMode) {
		sDebugMode = debugMode;
		Log.initLogLevel(getRamEnv(), sDebugMode);
	}
	
	public static boolean isDebugMode() {
		return sDebugMode;
	}
	
	/**
	 * Lazily creates the single instance; the context passed on later calls is ignored.
	 */
	public static RAManager getInstance(Context context) {
		if (sRAManager == null) {
			sRAManager = new RAManager(context);
		}
		return sRAManager;
	}

	private Context mContext;
	private LongSparseArray<RewardAdInfo> mManagerArray;

	private RAManager(Context context) {		
		// The application context is stored so that this long-lived singleton does not hold on to
		// an Activity.
		mContext = context.getApplicationContext();
		mManagerArray = new LongSparseArray<RewardAdInfo>();
	}
	
	/**
	 * A linear scan by pubId; on a match the listener is replaced and the existing id returned. A
	 * null pubId never matches, and its id comes from the same persisted per-pubId value, so put
	 * replaces any entry already stored under that id.
	 */
	public long requestManager(String pubId, RewardAdListener listener) {
		for (int i = 0; i < mManagerArray.size(); i++ ) {
			RewardAdInfo info = mManagerArray.valueAt(i);
			if (pubId != null && pubId.equals(info.getPubId())) {
				info.setRewardAdListener(listener);
				return info.getBroadcastId();
			}
		}
		
		RewardAdInfo info = new RewardAdInfo(mContext, pubId);
		info.setRewardAdListener(listener);
		long broadcastId = info.getBroadcastId();
		mManagerArray.put(broadcastId, info);
		return broadcastId;
	}

	public void setRewardAdExtraListener(long broadcastId, RewardAdExtraListener listener) {
		// This and the lookups below silently ignore ids that requestManager never returned.
		RewardAdInfo info = mManagerArray.get(broadcastId);
		if (info != null) {
			info.setRewardAdExtraListener(listener);
		}
	}
	
	public boolean isReady(long broadcastId) {
		RewardAdInfo info = mManagerArray.get(broadcastId);
		if (info != null) {
			return info.isReady();
		}
		return false;
	}
	
	public void preload(long broadcastId, String vast) {
		RewardAdInfo info = mManagerArray.get(broadcastId);
		if (info != null) {
			info.preload(vast);
		}
	}
	
	public void load(long broadcastId) {
		RewardAdInfo info = mManagerArray.get(broadcastId);
		if (info != null) {
			info.load();
		}
	}

	public void showReward(long broadcastId, Activity activity) {
		RewardAdInfo info = mManagerArray.get(broadcastId);
		if (info != null) {
			info.showReward(activity);
		}
	}
	
	public void destroy(long broadcastId) {
		RewardAdInfo info = mManagerArray.get(broadcastId);
		if (info != null) {
			info.destroy();
		}
	}
}
