package com.nordelin.ads.reward;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nordelin.ads.ErrorCode;
import com.nordelin.common.Log;

import java.io.IOException;

/**
 * The reward video: a MediaPlayer drawn on a TextureView, and an ImageView over it for the
 * capture shown after the video ends. The player prepares as soon as it has a URL, without
 * waiting for the surface, which is attached whenever it becomes available. A start asked for
 * before the player is prepared happens once it is.
 */
public class RewardVideoView extends FrameLayout implements TextureView.SurfaceTextureListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public interface VideoViewListener {
        void onAvailable();

        void onPrepared();

        void onPlayUpdate();

        void onProgress(int pos, int duration);

        void onCompleted();

        void onError();

        void onReplayStart();
    }

    private static final int PROGRESS_INTERVAL_MILLIS = 100;

    private final TextureView mTextureView;
    private final ImageView mSeekEndCapture;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mProgress = new Runnable() {
        @Override
        public void run() {
            if (isPlaying() && mListener != null) {
                mListener.onProgress(mMediaPlayer.getCurrentPosition(), mMediaPlayer.getDuration());
            }
            mHandler.postDelayed(this, PROGRESS_INTERVAL_MILLIS);
        }
    };

    private VideoViewListener mListener;
    private MediaPlayer mMediaPlayer;
    private Surface mSurface;
    private boolean mPrepared;
    private boolean mStartPending;

    public RewardVideoView(Context context) {
        super(context);
        mTextureView = new TextureView(context);
        mTextureView.setSurfaceTextureListener(this);
        addView(mTextureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        mSeekEndCapture = new ImageView(context);
        mSeekEndCapture.setVisibility(View.INVISIBLE);
        addView(mSeekEndCapture, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void setVideoViewListener(VideoViewListener listener) {
        mListener = listener;
    }

    public void setVideoURL(String url) {
        stopPlayback();
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        if (mSurface != null) {
            mMediaPlayer.setSurface(mSurface);
        }
        try {
            mMediaPlayer.setDataSource(url);
            mMediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.e(ErrorCode.UNSPECIFIED, e);
            if (mListener != null) {
                mListener.onError();
            }
        }
    }

    public void start() {
        if (!mPrepared) {
            mStartPending = mMediaPlayer != null;
            return;
        }
        mStartPending = false;
        mMediaPlayer.start();
        mHandler.removeCallbacks(mProgress);
        mHandler.post(mProgress);
        if (mListener != null) {
            mListener.onPlayUpdate();
        }
    }

    public void pause() {
        mStartPending = false;
        mHandler.removeCallbacks(mProgress);
        if (isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    /**
     * True while the video plays, or while a start waits for the player to be prepared.
     */
    public boolean isPlaying() {
        return mStartPending || (mPrepared && mMediaPlayer.isPlaying());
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

    public void setVolume(float leftVolume, float rightVolume) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(leftVolume, rightVolume);
        }
    }

    /**
     * Plays the video again from its start.
     */
    public void replay() {
        seekTo(0);
        if (mListener != null) {
            mListener.onReplayStart();
        }
        start();
    }

    public void stopPlayback() {
        mHandler.removeCallbacks(mProgress);
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mPrepared = false;
        mStartPending = false;
    }

    /**
     * The frame on the surface now; null while no surface is available.
     */
    public Bitmap getCapture() {
        return mTextureView.getBitmap();
    }

    public void setSeekEndCaptureURL(String path) {
        mSeekEndCapture.setImageBitmap(path == null ? null : BitmapFactory.decodeFile(path));
    }

    public void setSeekEndCaptureVisibility(int visibility) {
        mSeekEndCapture.setVisibility(visibility);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mPrepared = true;
        if (mListener != null) {
            mListener.onPrepared();
        }
        if (mStartPending) {
            start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mHandler.removeCallbacks(mProgress);
        if (mListener != null) {
            mListener.onCompleted();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.w("MediaPlayer error " + what + ", " + extra);
        stopPlayback();
        if (mListener != null) {
            mListener.onError();
        }
        return true;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        mSurface = new Surface(surfaceTexture);
        if (mMediaPlayer != null) {
            mMediaPlayer.setSurface(mSurface);
        }
        if (mListener != null) {
            mListener.onAvailable();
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
