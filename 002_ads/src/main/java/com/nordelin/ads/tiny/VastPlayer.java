package com.nordelin.ads.tiny;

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
import com.nordelin.ads.vast.VastAd;
import com.nordelin.ads.vast.VastEventState;
import com.nordelin.common.Log;

import java.io.IOException;

/**
 * Plays a VastAd's best media file on a TextureView, from the ad's current time. While it plays
 * it keeps the ad's current time and fires the ad's start, quartile and complete tracking, in
 * order and once each. The player prepares without waiting for the surface, which is attached
 * whenever it becomes available. Its height follows the video's aspect ratio (16:9 until known).
 * A player taken out of its window is released.
 */
public class VastPlayer extends FrameLayout implements TextureView.SurfaceTextureListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public interface VastVideoEventListener {
        void onPrepared();

        void onPlaying();

        void onCompletion();

        void onError(ErrorCode errorCode);
    }

    private static final int PROGRESS_INTERVAL_MILLIS = 100;

    private final TextureView mTextureView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mProgress = new Runnable() {
        @Override
        public void run() {
            if (isPlaying()) {
                trackProgress(mMediaPlayer.getCurrentPosition(), mMediaPlayer.getDuration());
            }
            mHandler.postDelayed(this, PROGRESS_INTERVAL_MILLIS);
        }
    };

    private VastVideoEventListener mListener;
    private VastAd mVastAd;
    private MediaPlayer mMediaPlayer;
    private Surface mSurface;
    private boolean mPrepared;
    private boolean mMuted;

    public VastPlayer(Context context) {
        super(context);
        mTextureView = new TextureView(context);
        mTextureView.setSurfaceTextureListener(this);
        addView(mTextureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void setVastVideoEventListener(VastVideoEventListener listener) {
        mListener = listener;
    }

    public void setVastAd(VastAd vastAd) {
        release();
        mVastAd = vastAd;
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        if (mSurface != null) {
            mMediaPlayer.setSurface(mSurface);
        }
        try {
            mMediaPlayer.setDataSource(vastAd.getBestMediaFileUrl());
            mMediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.e(ErrorCode.UNSPECIFIED, e);
            onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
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

    public void release() {
        mHandler.removeCallbacks(mProgress);
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mPrepared = false;
    }

    private boolean isPlaying() {
        return mPrepared && mMediaPlayer.isPlaying();
    }

    private void play() {
        mMediaPlayer.start();
        mHandler.removeCallbacks(mProgress);
        mHandler.post(mProgress);
        if (mListener != null) {
            mListener.onPlaying();
        }
    }

    /**
     * The mute and unmute tracking report the viewer's switches: a change made while the ad plays.
     */
    private void setMuted(boolean muted) {
        if (mMediaPlayer != null) {
            float volume = muted ? 0.0f : 1.0f;
            mMediaPlayer.setVolume(volume, volume);
        }
        if (muted != mMuted && isPlaying()) {
            if (muted) {
                mVastAd.mute();
            } else {
                mVastAd.unmute();
            }
        }
        mMuted = muted;
    }

    private void trackProgress(int position, int duration) {
        mVastAd.setCurrentTime(position);
        float ratio = duration > 0 ? (float) position / duration : 0;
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
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && width > 0) {
            boolean known = mPrepared && mMediaPlayer.getVideoWidth() > 0 && mMediaPlayer.getVideoHeight() > 0;
            int height = known ? width * mMediaPlayer.getVideoHeight() / mMediaPlayer.getVideoWidth() : width * 9 / 16;
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDetachedFromWindow() {
        release();
        super.onDetachedFromWindow();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mPrepared = true;
        requestLayout();
        if (mListener != null) {
            mListener.onPrepared();
        }
        mMediaPlayer.seekTo((int) mVastAd.getCurrentTime());
        play();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mHandler.removeCallbacks(mProgress);
        mVastAd.setCurrentTime(mp.getDuration());
        if (mVastAd.compareStateNext(VastEventState.COMPLETE)) {
            mVastAd.complete();
        }
        if (mListener != null) {
            mListener.onCompletion();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.w("MediaPlayer error " + what + ", " + extra);
        release();
        if (mListener != null) {
            mListener.onError(ErrorCode.UNSPECIFIED);
        }
        return true;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        mSurface = new Surface(surfaceTexture);
        if (mMediaPlayer != null) {
            mMediaPlayer.setSurface(mSurface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setSurface(null);
        }
        mSurface.release();
        mSurface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
