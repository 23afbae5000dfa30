/*
 * Receives the manager's outcome: either the ad is ready to play, or it failed with an ErrorCode.
 */
package com.nordelin.ads.tiny;

import com.nordelin.ads.ErrorCode;

public interface TinyAdListener {

	void onReadyToPlayAd();

	void onFailedToPlayAd(ErrorCode error);

}
