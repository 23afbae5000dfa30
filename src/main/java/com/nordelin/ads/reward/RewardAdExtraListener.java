/*
 * Optional playback callbacks for click, replay and mute changes, each given the pubId.
 */
package com.nordelin.ads.reward;

public interface RewardAdExtraListener {
	void onClick(String pubId);
	void onReplay(String pubId);
	void onUnmute(String pubId);
	void onMute(String pubId);
}
