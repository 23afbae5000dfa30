/*
 * Lifecycle callbacks for one reward ad, each tagged with its pubId, posted by RewardAdInfo.
 */
package com.nordelin.ads.reward;

public interface RewardAdListener {
	void onAdStockOK(String pubId);
	void onReady(String pubId);
	void onPlay(String pubId);
	void onCompleted(String pubId);
	void onClose(String pubId, boolean userCancel);
    void onFailed(String pubId, RewardError err);
}
