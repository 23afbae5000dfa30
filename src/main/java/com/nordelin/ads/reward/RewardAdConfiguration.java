package com.nordelin.ads.reward;

import com.nordelin.ads.PlacementInfo;

import java.io.Serializable;

/**
 * RewardAdConfiguration holds the VAST ad and the placement info needed to display an ad.
 *
 */
class RewardAdConfiguration implements Serializable {
    /**
     * Both fields must be serializable too, because the whole object travels as an Intent extra in
     * RewardAdInfo.showReward.
     */
    private final RewardVastAd mVastAd;
    private final PlacementInfo mPlacementInfo;
    
    public RewardAdConfiguration(RewardVastAd vastAd, PlacementInfo placementInfo) {
    	mVastAd = vastAd;
    	mPlacementInfo = placementInfo;
    }
    
    public RewardVastAd getVastAd() {
    	return mVastAd;
    }
    
    public PlacementInfo getPlacementInfo() {
    	return mPlacementInfo;
    }
}
