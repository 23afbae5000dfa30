/*
 * Builds and drives a view that plays a VAST video ad from a TinyAdManager, with a sound toggle in
 * the bottom-start corner and an end-credit overlay holding replay and detail buttons above the
 * player. The constructor that takes a manager builds the child views, loads the button images
 * from assets, and starts the ad at once if the manager is ready. startAd pulls the configuration
 * and hands its VAST ad to the player. Player callbacks come back through the
 * VastVideoEventListener methods: preparation applies the placement's sound setting, completion
 * shows the end credits, and an error resets the view and reports to the manager. Window
 * visibility and taps are passed to the manager, and the isPreparing flag keeps visible events
 * from reaching it while the ad loads.
 */
package com.nordelin.ads.tiny;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AndroidRuntimeException;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nordelin.ads.ErrorCode;
import com.nordelin.common.Log;
import com.nordelin.common.util.Dips;
import com.nordelin.common.util.Views;

import java.io.IOException;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class TinyAdView extends FrameLayout implements VastPlayer.VastVideoEventListener {
    private Context mContext;
    private TinyAdManager mAdManager;
    private TinyAdConfiguration mAdConfiguration;
    /**
     * Set by startAd and cleared by onPlaying; while it is true, becoming visible is not reported
     * to the manager.
     */
    private boolean isPreparing;

    private VastPlayer mVastPlayer;
    private LinearLayout mEndCreditLayout;
    private FrameLayout mSoundButtonLayout;

    private ImageView mLinkButton;
    private ImageView mReplayButton;
    private ImageView mSoundOnButton;
    private ImageView mSoundOffButton;

    /**
     * Only this constructor sets the manager, which init needs for asset failures, the readiness
     * check and starting the ad.
     */
    public TinyAdView(Context context, TinyAdManager adManager) {
        super(context);
        mContext = context;
        mAdManager = adManager;
        init();
    }

    /**
     * Always throws once the superclass is built, so the view has to be created with a
     * TinyAdManager.
     */
    public TinyAdView(Context context) {
        super(context);
        throw new AndroidRuntimeException("Default constructor cannot use.");
    }

    public TinyAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initWithAttrs(context, attrs);
    }

    public TinyAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initWithAttrs(context, attrs);
    }

    private void init() {
        isPreparing = false;

        setBackgroundColor(Color.TRANSPARENT);
        // With descendant focus blocked, the player and buttons cannot take focus, though this
        // view itself still can.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        frameLayoutParams.gravity = Gravity.CENTER;
        setLayoutParams(frameLayoutParams);

        // The player is added first, so the sound layout and end-credit overlay added after it
        // draw on top in the FrameLayout's stacking order.
        mVastPlayer = new VastPlayer(mContext);
        mVastPlayer.setVastVideoEventListener(this);
        mVastPlayer.setOnClickListener(new OnClickAdListener());
        mVastPlayer.setBackgroundColor(Color.TRANSPARENT);
        mVastPlayer.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        FrameLayout.LayoutParams vastPlayerParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        vastPlayerParams.gravity = Gravity.CENTER;
        mVastPlayer.setLayoutParams(vastPlayerParams);

        addView(mVastPlayer);

        // Sound Buttons
        mSoundButtonLayout = new FrameLayout(mContext);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.BOTTOM | Gravity.START;
        mSoundButtonLayout.setLayoutParams(layoutParams);
        mSoundButtonLayout.setBackgroundColor(Color.TRANSPARENT);

        addView(mSoundButtonLayout);

        // Both sound buttons sit in the same spot and start invisible. onPrepared makes exactly
        // one of them visible, and which one is visible shows whether sound is on.
        mSoundOffButton = new ImageView(mContext);
        mSoundOffButton.setOnClickListener(new OnSoundOffListener());
        mSoundOffButton.setBackgroundColor(Color.TRANSPARENT);
        mSoundOffButton.setVisibility(View.INVISIBLE);
        mSoundButtonLayout.addView(mSoundOffButton);

        mSoundOnButton = new ImageView(mContext);
        mSoundOnButton.setOnClickListener(new OnSoundOnListener());
        mSoundOnButton.setBackgroundColor(Color.TRANSPARENT);
        mSoundOnButton.setVisibility(View.INVISIBLE);
        mSoundButtonLayout.addView(mSoundOnButton);

        // Endcredit Layout
        mEndCreditLayout = new LinearLayout(mContext);
        // An alpha of 80 out of 255 gives a translucent black layer over the finished video.
        mEndCreditLayout.setBackgroundColor(Color.argb(80, 0, 0, 0));
        FrameLayout.LayoutParams endcreditLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mEndCreditLayout.setLayoutParams(endcreditLayoutParams);
        mEndCreditLayout.setOrientation(LinearLayout.HORIZONTAL);
        mEndCreditLayout.setGravity(Gravity.CENTER);

        addView(mEndCreditLayout);

        mReplayButton = new ImageView(mContext);
        mReplayButton.setOnClickListener(new OnReplayListener());
        mReplayButton.setBackgroundColor(Color.TRANSPARENT);
        mEndCreditLayout.addView(mReplayButton);

        mLinkButton = new ImageView(mContext);
        mLinkButton.setOnClickListener(new OnClickThroughAdListener());
        mLinkButton.setBackgroundColor(Color.TRANSPARENT);
        mEndCreditLayout.addView(mLinkButton);

        try {
            // The images run opposite to the field names: the sound-off button shows the volume-on
            // image while sound plays, and tapping it mutes.
            Views.setImageFromAssets(mContext, mSoundOffButton, "apv_volume-on@3x.png");
            Views.setImageFromAssets(mContext, mSoundOnButton, "apv_volume-off@3x.png");

            Views.setImageFromAssets(mContext, mReplayButton, "apv_btn_repeat.png");
            Views.setImageFromAssets(mContext, mLinkButton, "apv_btn_detail.png");
        } catch (IOException ex) {
            // A missing asset is reported to the manager, and the ad is not started.
            Log.e(ErrorCode.UNSPECIFIED, ex);
            mAdManager.onFailedToPlayAd(ErrorCode.UNSPECIFIED);
            return;
        }

        // If the manager is already ready, the ad plays at once; otherwise startAd has to be
        // called later.
        if (mAdManager.isReady()) {
            startAd();
        }
    }

    private void initWithAttrs(Context context, AttributeSet attrs) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sound buttons
        int soundButtonSize = (int) (MeasureSpec.getSize(widthMeasureSpec) * 0.128);
        // Sizes come from the width spec, so a width of 1000 px gives sound buttons 128 px square.
        mSoundOffButton.setLayoutParams(new FrameLayout.LayoutParams(soundButtonSize, soundButtonSize));
        mSoundOnButton.setLayoutParams(new FrameLayout.LayoutParams(soundButtonSize, soundButtonSize));

        // end credits
        int endcreditButtonWidth = (int) (MeasureSpec.getSize(widthMeasureSpec) * 0.2850);
        // A width of 1000 px gives end-credit buttons 285 px wide and (int)(285 / 1.3125) = 217 px
        // high.
        int endcreditButtonHeight = (int) (endcreditButtonWidth / 1.3125);

        LinearLayout.LayoutParams replayButtonLayoutParams = new LinearLayout.LayoutParams(endcreditButtonWidth, endcreditButtonHeight);
        // This 20 dp margin, converted to pixels, is the gap between the replay and detail
        // buttons.
        replayButtonLayoutParams.rightMargin = (int) Dips.dipsToFloatPixels(20.f, mContext);
        mReplayButton.setLayoutParams(replayButtonLayoutParams);

        LinearLayout.LayoutParams linkButtonLayoutParams = new LinearLayout.LayoutParams(endcreditButtonWidth, endcreditButtonHeight);
        mLinkButton.setLayoutParams(linkButtonLayoutParams);

        // The children's layout params are replaced before the superclass measures them, so the
        // new sizes take effect in the same pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Does nothing unless the manager is ready. Otherwise it hides the end credits, stores the
     * configuration that onPrepared later reads, loads the VAST ad into the player and marks the
     * view as preparing.
     */
    protected void startAd() {
        Log.d(this.toString() + ": startAd");
        if (mAdManager.isReady()) {
            hideEndCredits();
            mAdConfiguration = mAdManager.getAdConfiguration();
            mVastPlayer.setVastAd(mAdConfiguration.getVastAd());
            isPreparing = true;
        }
    }

    /**
     * Detaches this view from its parent and drops its children before reset releases the player.
     * Nothing in this class creates a new player afterwards.
     */
    public void release() {
        Views.removeFromParent(this);
        removeAllViews();
        reset();
    }

    /**
     * Leaves mVastPlayer null, so replay(), mute() and unmute() check for null before touching it.
     */
    public void reset() {
        if (null != mVastPlayer) {
            mVastPlayer.release();
        }
        mVastPlayer = null;
        mAdConfiguration = null;
        isPreparing = false;
    }

    /**
     * Swaps which sound button is visible, so the one shown does the opposite action, then turns
     * the player's sound on.
     */
    private void unmute() {
        if (null != mSoundOnButton) {
            mSoundOnButton.setVisibility(View.INVISIBLE);
        }
        if (null != mSoundOffButton) {
            mSoundOffButton.setVisibility(View.VISIBLE);
        }
        if (null != mVastPlayer) {
            mVastPlayer.unmute();
        }
    }

    /**
     * Mirror of unmute: the button that unmutes becomes visible and the player is silenced.
     */
    private void mute() {
        if (null != mSoundOnButton) {
            mSoundOnButton.setVisibility(View.VISIBLE);
        }
        if (null != mSoundOffButton) {
            mSoundOffButton.setVisibility(View.INVISIBLE);
        }
        if (null != mVastPlayer) {
            mVastPlayer.mute();
        }
    }

    private void replay() {
        // Replay only acts while the player reports a playback state; otherwise the tap is ignored
        // and the end credits stay up.
        if (null != mVastPlayer && mVastPlayer.isInPlaybackState()) {
            mVastPlayer.replay();
            hideEndCredits();
        }
    }

    /**
     * VastVideoEventListener
     */
    @Override
    public void onPrepared() {
        // Relies on startAd having stored mAdConfiguration. The placement's sound flag picks the
        // starting audio state and which sound button appears.
        if (mAdConfiguration.getPlacementInfo().isSoundEnabled()) {
            unmute();
        } else {
            mute();
        }
    }

    @Override
    public void onPlaying() {
        // Clearing the flag lets later visible-window events reach the manager.
        isPreparing = false;
    }

    @Override
    public void onCompletion() {
        showEndCredits();
    }

    @Override
    public void onError(ErrorCode errorCode) {
        // The player is released by reset before the manager learns of the failure.
        reset();
        mAdManager.onFailedToPlayAd(errorCode);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        Log.d(this.toString() + ": onWindowVisibilityChanged:" + visibility);
        super.onWindowVisibilityChanged(visibility);

        // Becoming visible is reported only when the ad is not preparing. Every other visibility
        // value is reported as invisible.
        if (visibility == VISIBLE) {
            if (!isPreparing) {
                mAdManager.onAdViewVisible();
            }
        } else {
            mAdManager.onAdViewInvisible();
        }
    }

    /**
     * EndCredits
     */
    private void showEndCredits() {
        // The overlay and the sound controls are never shown together: the end credits hide the
        // sound toggle, and hideEndCredits reverses both.
        mEndCreditLayout.setVisibility(View.VISIBLE);
        mSoundButtonLayout.setVisibility(View.INVISIBLE);
    }

    private void hideEndCredits() {
        mEndCreditLayout.setVisibility(View.INVISIBLE);
        mSoundButtonLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Listeners
     */
    private class OnCloseListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            release();
        }
    }

    private class OnSoundOnListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            unmute();
        }
    }

    private class OnSoundOffListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            mute();
        }
    }

    private class OnClickThroughAdListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            Log.d(this.toString() + ": onClick");
            // Taps reach the manager only while it is ready. The detail button asks for
            // click-through, while taps on the player itself go to onClick.
            if (mAdManager.isReady()) {
                mAdManager.onClickThrough();
            }
        }
    }

    private class OnClickAdListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            Log.d(this.toString() + ": onClick");
            if (mAdManager.isReady()) {
                mAdManager.onClick();
            }
        }
    }

    private class OnReplayListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            replay();
        }
    }
}
