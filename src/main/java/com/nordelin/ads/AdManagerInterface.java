/*
 * Contract between an ad view and its ad manager: the manager supplies the VAST ad and placement
 * details, loads, and receives playback and view lifecycle events.
 */
package com.nordelin.ads;

import com.nordelin.ads.vast.VastAd;

public interface AdManagerInterface {
    public VastAd getVastAd();
    public PlacementInfo getPlacementInfo();
    public int getBaseControlSize();
    public boolean isReady();
    public void setCurrentPlayer(AdView currentAdView);
    public void load();
    public void onPlayingAd();
    public void onCompletionAd();
    public void onClickAd();
    public void onUnmuteAd();
    public void onMuteAd();
    public void onCloseAd();
    public void onAttachedAdView();
    public void onDettatchedAdView();
    /**
     * The only event callback that carries data, an ErrorCode describing why playback failed.
     */
    public void onFailedToPlayAd(ErrorCode errorCode);
}
