/*
 * Adds start bookkeeping on top of TextureVideoView. mStartPending records a start asked for too
 * early; setVideoURL, pause, stopPlayback and a media error all clear it, so none of them is
 * followed by a late auto-start. Queries that need the media player return 0 or do nothing until
 * mPrepared is set.
 */
package com.nordelin.ads.reward;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;

import com.nordelin.common.TextureVideoView;

/**
 * The reward video, with an ImageView over it for the capture shown after the video ends. A start
 * asked for before the player is prepared happens once it is.
 */
public class RewardVideoView extends TextureVideoView {

    public interface VideoViewListener {
        void onAvailable();

        void onPrepared();

        void onPlayUpdate();

        void onProgress(int pos, int duration);

        void onCompleted();

        void onError();

        void onReplayStart();
    }

    private final ImageView mSeekEndCapture;
    private VideoViewListener mListener;
    /**
     * True only between an early start() and onPrepared, unless something clears it first.
     */
    private boolean mStartPending;

    public RewardVideoView(Context context) {
        super(context);
        mSeekEndCapture = new ImageView(context);
        mSeekEndCapture.setVisibility(View.INVISIBLE);
        addView(mSeekEndCapture, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setVideoViewListener(VideoViewListener listener) {
        mListener = listener;
    }

    public void setVideoURL(String url) {
        mStartPending = false;
        open(url);
    }

    public void start() {
        if (!mPrepared) {
            // A start is remembered only when a media player exists; with none, it is dropped.
            mStartPending = mMediaPlayer != null;
            return;
        }
        mStartPending = false;
        startMedia();
        // The listener hears only when playback really starts, not when the start is deferred.
        mListener.onPlayUpdate();
    }

    public void pause() {
        mStartPending = false;
        stopProgress();
        if (isMediaPlaying()) {
            mMediaPlayer.pause();
        }
    }

    /**
     * True while the video plays, or while a start waits for the player to be prepared.
     */
    public boolean isPlaying() {
        // A caller that has just asked to start sees true even before preparation ends.
        return mStartPending || isMediaPlaying();
    }

    public void seekTo(int msec) {
        if (mPrepared) {
            mMediaPlayer.seekTo(msec);
        }
    }

    public int getDuration() {
        return mPrepared ? mMediaPlayer.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return mPrepared ? mMediaPlayer.getCurrentPosition() : 0;
    }

    /**
     * Needs only a media player, not preparation, so the volume can be set early.
     */
    public void setVolume(float leftVolume, float rightVolume) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(leftVolume, rightVolume);
        }
    }

    /**
     * Plays the video again from its start.
     */
    public void replay() {
        // If the player is not yet prepared, the seek is skipped, while onReplayStart still fires
        // and start() waits for preparation.
        seekTo(0);
        mListener.onReplayStart();
        start();
    }

    public void stopPlayback() {
        mStartPending = false;
        release();
    }

    /**
     * The frame on the surface now; null while no surface is available.
     */
    public Bitmap getCapture() {
        return mTextureView.getBitmap();
    }

    public void setSeekEndCaptureURL(String path) {
        // Decoded on the calling thread. A null path, or a file that cannot be decoded, leaves the
        // capture empty.
        mSeekEndCapture.setImageBitmap(path == null ? null : BitmapFactory.decodeFile(path));
    }

    public void setSeekEndCaptureVisibility(int visibility) {
        mSeekEndCapture.setVisibility(visibility);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Set before the pending start() runs, so that call reaches startMedia instead of being
        // deferred again.
        mPrepared = true;
        mListener.onPrepared();
        if (mStartPending) {
            start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Progress reporting is stopped before the listener hears of the completion.
        stopProgress();
        mListener.onCompleted();
    }

    @Override
    protected void onProgress(int position, int duration) {
        mListener.onProgress(position, duration);
    }

    @Override
    protected void onMediaError() {
        mStartPending = false;
        mListener.onError();
    }

    @Override
    protected void onSurfaceAvailable() {
        mListener.onAvailable();
    }
}
