/*
 * The VastAd is both the source and the record. The player opens its media and reads its current
 * time on prepare. It writes the time back on every progress tick and on completion, and calls the
 * ad's tracking methods. The listener hears of preparation, playback, completion and errors.
 * mHidden and mPausedWhileHidden together decide whether finishing preparation or showing the
 * window starts playback.
 */
package com.nordelin.ads.tiny;

import android.content.Context;
import android.media.MediaPlayer;

import com.nordelin.ads.ErrorCode;
import com.nordelin.ads.vast.VastAd;
import com.nordelin.ads.vast.VastEventState;
import com.nordelin.common.TextureVideoView;

/**
 * Plays a VastAd's best media file from the ad's current time. While it plays it keeps the ad's
 * current time and fires the ad's start, quartile and complete tracking, in order and once each.
 * Its height follows the video's aspect ratio (16:9 until known). While its window is hidden it
 * neither plays nor tracks; when the window shows again, it goes on from where it stopped.
 */
public class VastPlayer extends TextureVideoView {

    public interface VastVideoEventListener {
        void onPrepared();

        void onPlaying();

        void onCompletion();

        void onError(ErrorCode errorCode);
    }

    private VastVideoEventListener mListener;
    private VastAd mVastAd;
    /**
     * The last state asked for; setMuted compares against it to decide whether a switch is
     * tracked.
     */
    private boolean mMuted;
    private boolean mHidden;
    /**
     * Set when playback is paused for a hidden window, or when preparation finishes while hidden.
     * Showing the window starts playback only when it is set.
     */
    private boolean mPausedWhileHidden;

    public VastPlayer(Context context) {
        super(context);
    }

    public void setVastVideoEventListener(VastVideoEventListener listener) {
        mListener = listener;
    }

    public void setVastAd(VastAd vastAd) {
        mVastAd = vastAd;
        open(vastAd.getBestMediaFileUrl());
    }

    public void mute() {
        setMuted(true);
    }

    public void unmute() {
        setMuted(false);
    }

    /**
     * Plays the ad again from its start; its milestones are not tracked again.
     */
    public void replay() {
        mVastAd.rewind();
        mVastAd.setCurrentTime(0);
        mMediaPlayer.seekTo(0);
        play();
    }

    public boolean isInPlaybackState() {
        return mPrepared;
    }

    private void play() {
        startMedia();
        mListener.onPlaying();
    }

    /**
     * The mute and unmute tracking report the viewer's switches: a change made while the ad plays.
     */
    private void setMuted(boolean muted) {
        if (mMediaPlayer != null) {
            float volume = muted ? 0.0f : 1.0f;
            mMediaPlayer.setVolume(volume, volume);
        }
        // Example: mute() while paused only sets the volume and mMuted. A later unmute() during
        // playback differs from mMuted, so it is tracked.
        if (muted != mMuted && isMediaPlaying()) {
            if (muted) {
                mVastAd.mute();
            } else {
                mVastAd.unmute();
            }
        }
        mMuted = muted;
    }

    @Override
    protected void onProgress(int position, int duration) {
        mVastAd.setCurrentTime(position);
        // Float division: 3000 of 12000 ms gives 0.25, where int division would give 0. An unknown
        // duration of 0 keeps the ratio at 0, so only START can fire.
        float ratio = duration > 0 ? (float) position / duration : 0;
        // Because of the else-if chain, at most one milestone fires per progress tick.
        if (mVastAd.compareStateNext(VastEventState.START)) {
            mVastAd.start();
        } else if (ratio >= 0.25f && mVastAd.compareStateNext(VastEventState.FIRST_QUARTILE)) {
            mVastAd.firstQuartile();
        } else if (ratio >= 0.5f && mVastAd.compareStateNext(VastEventState.MIDPOINT)) {
            mVastAd.midpoint();
        } else if (ratio >= 0.75f && mVastAd.compareStateNext(VastEventState.THIRD_QUARTILE)) {
            mVastAd.thirdQuartile();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Example: a width of 1080 with a 640x360 video gives 1080*360/640 = 607. Before the video
        // size is known, 1080*9/16 also gives 607. Under AT_MOST 500, the result is 500.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && width > 0) {
            boolean known = mPrepared && mMediaPlayer.getVideoWidth() > 0 && mMediaPlayer.getVideoHeight() > 0;
            int height = known ? width * mMediaPlayer.getVideoHeight() / mMediaPlayer.getVideoWidth() : width * 9 / 16;
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            // Passing EXACTLY makes the superclass use the derived height as it is.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mPrepared = true;
        // The video size is known only now, so layout runs again to apply its aspect ratio.
        requestLayout();
        mListener.onPrepared();
        // Starts from the ad's stored time, which onProgress keeps up to date, so an ad opened
        // again continues where it stopped.
        mMediaPlayer.seekTo((int) mVastAd.getCurrentTime());
        mPausedWhileHidden = mHidden;
        if (!mHidden) {
            play();
        }
    }

    /**
     * A player whose view has started a new ad since it was hidden is not prepared yet, and plays
     * that ad once it is.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        mHidden = visibility != VISIBLE;
        // Stopping progress while hidden means neither the stored time nor the milestones move
        // until the window shows again.
        if (mHidden && isMediaPlaying()) {
            mMediaPlayer.pause();
            stopProgress();
            mPausedWhileHidden = true;
        } else if (!mHidden && mPausedWhileHidden && mPrepared) {
            mPausedWhileHidden = false;
            play();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stopProgress();
        // The full duration is stored, so the ad's time reads as finished even when the last
        // progress tick came earlier.
        mVastAd.setCurrentTime(mp.getDuration());
        if (mVastAd.compareStateNext(VastEventState.COMPLETE)) {
            mVastAd.complete();
        }
        mListener.onCompletion();
    }

    @Override
    protected void onMediaError() {
        mListener.onError(ErrorCode.UNSPECIFIED);
    }
}
