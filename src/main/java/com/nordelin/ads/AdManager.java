/*
 * Each method matches one player event, from being ready through playing, taps and sound switches
 * to close or replay. Extending AdPlayTimeListener means an implementation takes that listener's
 * callbacks too, and a failure comes with its ErrorCode.
 */
package com.nordelin.ads;

/**
 * An app's side of a full-screen player: what AdManagerBroadcastReceiver delivers to. The app
 * implements it and hands it to the receiver that it registers with the player's identifier.
 */
public interface AdManager extends AdPlayTimeListener {
    void onReadyToPlayAd();

    void setIsFullScreen(boolean isFullScreen);

    void onPlaying();

    void onCompletion();

    void onClick();

    void onClickThrough();

    void onMute();

    void onUnmute();

    void onClose();

    void onReplay();

    void onFailedToPlayAd(ErrorCode errorCode);
}
