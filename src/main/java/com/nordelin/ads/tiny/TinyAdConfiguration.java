/*
 * Holds a loaded VastAd together with its PlacementInfo in one Serializable object, so the pair
 * can travel as an intent or broadcast extra.
 */
package com.nordelin.ads.tiny;

import com.nordelin.ads.PlacementInfo;
import com.nordelin.ads.vast.VastAd;

import java.io.Serializable;

public class TinyAdConfiguration implements Serializable {

	private final VastAd mVastAd;
	private final PlacementInfo mPlacementInfo;

	public TinyAdConfiguration(VastAd vastAd, PlacementInfo placementInfo) {
		mVastAd = vastAd;
		mPlacementInfo = placementInfo;
	}

	public VastAd getVastAd() {
		return mVastAd;
	}

	public PlacementInfo getPlacementInfo() {
		return mPlacementInfo;
	}

}
