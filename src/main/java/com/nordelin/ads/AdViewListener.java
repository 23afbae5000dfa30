/*
 * Supplies the ad an AdView shows and hears all of its events. The view asks isReady once, while
 * it is being constructed, and then either reads getAdConfiguration or calls load, so both must
 * work at that point.
 */
package com.nordelin.ads;

import com.nordelin.ads.tiny.TinyAdConfiguration;

/**
 * What an AdView plays, and where it reports. VastPlayerManager implements it for
 * VastPlayerActivity.
 */
public interface AdViewListener {
    TinyAdConfiguration getAdConfiguration();

    /**
     * The size of the view's buttons, in dp.
     */
    int getBaseControlSize();

    /**
     * The colour behind the view's buttons.
     */
    int getBackgroundColor();

    boolean isReady();

    void load();

    void onPlaying();

    void onCompletion();

    void onClick();

    void onClickToFullscreen();

    void onUnmute();

    void onMute();

    void onClose();

    void onFailedToPlayAd(ErrorCode error);

    void onAdViewVisible();

    void onAdViewInvisible();
}
