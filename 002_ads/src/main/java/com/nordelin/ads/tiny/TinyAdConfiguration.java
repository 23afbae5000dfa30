package com.nordelin.ads.tiny;

import com.nordelin.ads.PlacementInfo;

import java.io.Serializable;

/**
 * Pairs a VAST ad with its placement; Serializable so it can travel as an Intent extra to the
 * fullscreen activity.
 */
public class TinyAdConfiguration implements Serializable {

	private final TinyVastAd mVastAd;
	private final PlacementInfo mPlacementInfo;

	public TinyAdConfiguration(TinyVastAd vastAd, PlacementInfo placementInfo) {
		mVastAd = vastAd;
		mPlacementInfo = placementInfo;
	}

	public TinyVastAd getVastAd() {
		return mVastAd;
	}

	public PlacementInfo getPlacementInfo() {
		return mPlacementInfo;
	}

}
