/*
 * Keeps one MediaPlayer per opened URL. open replaces any earlier player, the surface callbacks
 * attach or detach the texture's Surface whatever the player's state, and a self-reposting
 * Runnable on the main looper feeds onProgress. Subclasses supply onPrepared, where they must set
 * mPrepared and may call startMedia, and they react to onProgress, onMediaError and
 * onSurfaceAvailable. release is the single teardown used by open, by errors and on detaching.
 */
package com.nordelin.common;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.nordelin.ads.ErrorCode;

import java.io.IOException;

/**
 * A MediaPlayer drawn on a TextureView: what RewardVideoView and VastPlayer share. The player
 * prepares as soon as it has a URL, without waiting for the surface, which is attached whenever it
 * becomes available. While the media plays, onProgress is called every 100 ms. A view taken out
 * of its window releases its player.
 */
public abstract class TextureVideoView extends FrameLayout implements TextureView.SurfaceTextureListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final int PROGRESS_INTERVAL_MILLIS = 100;

    protected final TextureView mTextureView;
    protected MediaPlayer mMediaPlayer;
    /**
     * Set by the subclass's onPrepared and cleared by release; isMediaPlaying needs it before
     * touching the player.
     */
    protected boolean mPrepared;
    private Surface mSurface;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 100 ms even while paused, until stopProgress or release removes it, but
     * reports progress only while playing.
     */
    private final Runnable mProgress = new Runnable() {
        @Override
        public void run() {
            if (isMediaPlaying()) {
                onProgress(mMediaPlayer.getCurrentPosition(), mMediaPlayer.getDuration());
            }
            mHandler.postDelayed(this, PROGRESS_INTERVAL_MILLIS);
        }
    };

    protected TextureVideoView(Context context) {
        super(context);
        mTextureView = new TextureView(context);
        mTextureView.setSurfaceTextureListener(this);
        addView(mTextureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    /**
     * Starts preparing the media at url in a new player; a source that cannot be opened is
     * reported as a media error.
     */
    protected void open(String url) {
        // Drops the previous player so at most one exists.
        release();
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        // When the surface already exists it is attached now; otherwise onSurfaceTextureAvailable
        // attaches it later.
        if (mSurface != null) {
            mMediaPlayer.setSurface(mSurface);
        }
        try {
            mMediaPlayer.setDataSource(url);
            mMediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.e(ErrorCode.UNSPECIFIED, e);
            // Goes through onError, so a bad source ends like an asynchronous media error: the
            // player is released and onMediaError is called.
            onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    protected void startMedia() {
        mMediaPlayer.start();
        // Removing first keeps repeated startMedia calls from running two progress loops.
        mHandler.removeCallbacks(mProgress);
        mHandler.post(mProgress);
    }

    protected void stopProgress() {
        mHandler.removeCallbacks(mProgress);
    }

    protected boolean isMediaPlaying() {
        // mPrepared is false after release, so the null player is never reached.
        return mPrepared && mMediaPlayer.isPlaying();
    }

    public void release() {
        stopProgress();
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mPrepared = false;
    }

    protected abstract void onProgress(int position, int duration);

    /**
     * The media failed; the player is already released.
     */
    protected abstract void onMediaError();

    protected void onSurfaceAvailable() {
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.w("MediaPlayer error " + what + ", " + extra);
        release();
        onMediaError();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        release();
        super.onDetachedFromWindow();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        mSurface = new Surface(surfaceTexture);
        if (mMediaPlayer != null) {
            mMediaPlayer.setSurface(mSurface);
        }
        onSurfaceAvailable();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // The player lets go of the surface before the surface is released.
        if (mMediaPlayer != null) {
            mMediaPlayer.setSurface(null);
        }
        mSurface.release();
        mSurface = null;
        // true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
