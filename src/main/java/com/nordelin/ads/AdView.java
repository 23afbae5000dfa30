/*
 * The constructor builds the children in a fixed order: the player first, then the close button
 * and the two sound buttons, so the buttons draw over the video. The listener both supplies the ad
 * and hears every event, so it must already be usable inside the constructor, which may call
 * isReady, getAdConfiguration, load and onFailedToPlayAd. The sound buttons stay hidden until the
 * player reports that it is prepared. From then on, mute() and unmute() swap which one shows.
 */
package com.nordelin.ads;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nordelin.ads.tiny.TinyAdConfiguration;
import com.nordelin.ads.tiny.VastPlayer;
import com.nordelin.common.Log;
import com.nordelin.common.util.Dips;
import com.nordelin.common.util.Views;

import java.io.IOException;

/**
 * A VastPlayer with close and sound buttons. It plays its listener's configuration when the
 * listener is ready, else asks it to load, and reports the player's events, the taps and its own
 * window visibility to the listener.
 */
public class AdView extends FrameLayout implements VastPlayer.VastVideoEventListener {
    private final AdViewListener mListener;
    private final VastPlayer mVastPlayer;
    private final ImageView mCloseButton;
    private final ImageView mSoundOffButton;
    private final ImageView mSoundOnButton;
    /**
     * Set only in the constructor when the listener is ready; in the load path it stays null, and
     * the click handler allows for that.
     */
    private TinyAdConfiguration mAdConfiguration;

    public AdView(AdViewListener listener, Context context) {
        super(context);
        mListener = listener;

        mVastPlayer = new VastPlayer(context);
        mVastPlayer.setVastVideoEventListener(this);
        mVastPlayer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no configuration, or with fullscreen disabled in the VAST, a tap on the
                // video counts as a plain click.
                if (mAdConfiguration != null && mAdConfiguration.getVastAd().isFullscreenEnabled()) {
                    mListener.onClickToFullscreen();
                } else {
                    mListener.onClick();
                }
            }
        });
        // The height is WRAP_CONTENT, so VastPlayer's own measuring sets it from the video's
        // aspect ratio.
        addView(mVastPlayer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        mCloseButton = addControl("apv_close-button@3x.png", Gravity.TOP | Gravity.END, new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onClose();
            }
        });
        // The "off" button shows the sound-on image: it is visible while sound plays and mutes.
        // Neither sound button shows until the player is prepared.
        mSoundOffButton = addControl("apv_volume-on@3x.png", Gravity.BOTTOM | Gravity.START, new OnClickListener() {
            @Override
            public void onClick(View v) {
                mute();
                mListener.onMute();
            }
        });
        mSoundOnButton = addControl("apv_volume-off@3x.png", Gravity.BOTTOM | Gravity.START, new OnClickListener() {
            @Override
            public void onClick(View v) {
                unmute();
                mListener.onUnmute();
            }
        });

        mSoundOffButton.setVisibility(View.INVISIBLE);
        mSoundOnButton.setVisibility(View.INVISIBLE);

        // Ready means an ad is at hand: the player opens its best media file now and reports back
        // through onPrepared. Otherwise the listener is asked to load.
        if (mListener.isReady()) {
            mAdConfiguration = mListener.getAdConfiguration();
            mVastPlayer.setVastAd(mAdConfiguration.getVastAd());
        } else {
            mListener.load();
        }
    }

    /**
     * A button of getBaseControlSize() dp on getBackgroundColor(). A missing image is reported as
     * a failure to play.
     */
    private ImageView addControl(String assetName, int gravity, OnClickListener onClickListener) {
        // The dp size is converted for this context's display, so the buttons keep one physical
        // size across densities.
        int size = Dips.asIntPixels(mListener.getBaseControlSize(), getContext());
        ImageView button = new ImageView(getContext());
        button.setBackgroundColor(mListener.getBackgroundColor());
        button.setOnClickListener(onClickListener);
        // When the asset is missing, the button is still added and returned without an image, so
        // the fields set in the constructor are never null.
        try {
            Views.setImageFromAssets(getContext(), button, assetName);
        } catch (IOException e) {
            Log.e(ErrorCode.UNSPECIFIED, e);
            mListener.onFailedToPlayAd(ErrorCode.UNSPECIFIED);
        }
        addView(button, new LayoutParams(size, size, gravity));
        return button;
    }

    /**
     * Shows the button that turns sound back on, then silences the player; VastPlayer tracks the
     * change only when it happens during playback.
     */
    private void mute() {
        mSoundOnButton.setVisibility(View.VISIBLE);
        mSoundOffButton.setVisibility(View.INVISIBLE);
        mVastPlayer.mute();
    }

    private void unmute() {
        mSoundOnButton.setVisibility(View.INVISIBLE);
        mSoundOffButton.setVisibility(View.VISIBLE);
        mVastPlayer.unmute();
    }

    @Override
    public void onPrepared() {
        // The placement decides the starting sound state. VastPlayer calls this before play()
        // starts the media, so the chosen volume is in place when playback begins.
        if (mAdConfiguration.getPlacementInfo().isSoundEnabled()) {
            unmute();
        } else {
            mute();
        }
    }

    @Override
    public void onPlaying() {
        mListener.onPlaying();
    }

    @Override
    public void onCompletion() {
        mListener.onCompletion();
    }

    @Override
    public void onError(ErrorCode errorCode) {
        mListener.onFailedToPlayAd(errorCode);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // GONE and INVISIBLE both count as invisible.
        if (visibility == VISIBLE) {
            mListener.onAdViewVisible();
        } else {
            mListener.onAdViewInvisible();
        }
    }
}
