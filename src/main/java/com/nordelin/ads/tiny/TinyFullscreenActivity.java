/*
 * Shows a VAST video ad full screen from a TinyAdConfiguration carried in the starting intent.
 * onCreate builds the whole view tree in code: a black root whose onMeasure sizes every button
 * from the screen width, a centered video container with an end-credit overlay, and corner frames
 * for close, sound and detail buttons. Player events drive the sound buttons and the end credits,
 * and taps either click through on the ad, replay it or close. A screen-state receiver is
 * registered in onCreate and unregistered in onDestroy, which also tells the ad it has left full
 * screen and releases the player.
 */
package com.nordelin.ads.tiny;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nordelin.ads.ErrorCode;
import com.nordelin.ads.ScreenStateBroadcastReceiver;
import com.nordelin.common.Log;
import com.nordelin.common.util.Dips;
import com.nordelin.common.util.Views;

import java.io.IOException;

/**
 * Plays the ad full screen from a configuration passed in the intent. Every exit goes through
 * finish(), which broadcasts a close action.
 */
public class TinyFullscreenActivity extends Activity implements VastPlayer.VastVideoEventListener, ScreenStateBroadcastReceiver.ScreenStateBroadcastReceiverListener {
    public static final String AD_CONFIGURATION_KEY = "FULLSCREEN_CONFIGURATION";

    /**
     * Holds the activity itself, set in onCreate. The anonymous root layout reaches it through
     * TinyFullscreenActivity.this.
     */
    private Context mContext;
    // Configuration
    private TinyAdConfiguration mAdConfiguration;
    /**
     * Set to -1 when the intent carries no broadcast id.
     */
    private long mBroadcastId;
    /**
     * Null until registerScreenStateBroadcastReceiver runs. Unregistering does not clear this
     * field.
     */
    private ScreenStateBroadcastReceiver mScreenStateBroadcastReceiver;

    // Video
    private VastPlayer mVideoView;

    // Buttons
    private ImageView mCloseButton;
    /**
     * Shown while muted. Tapping it calls unmute().
     */
    private ImageView mSoundOnButton;
    /**
     * Shown while sound is on. Tapping it calls mute().
     */
    private ImageView mSoundOffButton;
    /**
     * Bottom-right detail button, separate from the end-credit link button. Both click through on
     * the ad.
     */
    private ImageView mLinkButton;

    // Replay screen
    private FrameLayout mEndcreditView;
    /**
     * Sized only in the root's onMeasure, which replaces the parameters set in onCreate.
     */
    private ImageView mEndcreditReplayButton;
    private ImageView mEndcreditLinkButton;


    @Override
    protected void onDestroy() {
        // super.onDestroy runs first. The receiver, the ad and the player are cleaned up after it,
        // in that order.
        Log.d("TinyFullscreenActivity on destroy.");

        super.onDestroy();
        unregisterScreenStateBroadcastReceiver();
        // Both this field and mVideoView are used without null checks, so this relies on onCreate
        // having set them.
        mAdConfiguration.getVastAd().exitFullscreen();
        mVideoView.release();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        Intent intent = getIntent();
        // The intent must carry this extra. The next line dereferences it without checking.
        mAdConfiguration = (TinyAdConfiguration) intent.getSerializableExtra(TinyAdManager.AD_CONFIGURATION_KEY);
        Log.d("TinyFullscreenActivity on create. current time = " + mAdConfiguration.getVastAd().getCurrentTime());

        // The same id goes back out in finish(). -1 is sent when the intent had none.
        mBroadcastId = intent.getLongExtra("com.nordelin.ads.AdManagerBroadcastIdentifier", -1L);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // Android only accepts window features before content is set, so this must stay ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Listens for screen-off, which ends the activity.
        registerScreenStateBroadcastReceiver();

        // Measurement runs only after onCreate returns, so all the button fields used here are
        // assigned by then.
        FrameLayout main = new FrameLayout(this) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Sound buttons
                int soundButtonSize = (int) (MeasureSpec.getSize(widthMeasureSpec) * 0.093750);
                // 9.375% of the width. For example, 1080 px gives 101 x 101 px (101.25 truncated).
                mSoundOffButton.setLayoutParams(new FrameLayout.LayoutParams(soundButtonSize, soundButtonSize));
                mSoundOnButton.setLayoutParams(new FrameLayout.LayoutParams(soundButtonSize, soundButtonSize));

                // Close button
                int closeButtonSize = (int) (MeasureSpec.getSize(widthMeasureSpec) * 0.093750);
                // Same fraction as the sound buttons, so the close button matches them in size.
                mCloseButton.setLayoutParams(new FrameLayout.LayoutParams(closeButtonSize, closeButtonSize));

                // Link Button
                int linkButtonWidth = (int) (MeasureSpec.getSize(widthMeasureSpec) * 0.3125);
                // The detail button is 31.25% wide and 9.375% high. For example, 1080 px gives 337
                // x 101 px.
                int linkButtonHeight = (int) (MeasureSpec.getSize(widthMeasureSpec) * 0.093750);

                mLinkButton.setLayoutParams(new FrameLayout.LayoutParams(linkButtonWidth, linkButtonHeight));

                // end credits
                int endcreditButtonWidth = (int) (MeasureSpec.getSize(widthMeasureSpec) * 0.2850);
                // Same 28.5% width and 1.3125 ratio as the inline view. For example, 1080 px gives
                // 307 x 233.
                int endcreditButtonHeight = (int) (endcreditButtonWidth / 1.3125);

                LinearLayout.LayoutParams replayButtonLayoutParams = new LinearLayout.LayoutParams(endcreditButtonWidth, endcreditButtonHeight);
                // The float pixel value is truncated to an int, giving a 20 dp gap between the
                // replay and link buttons.
                replayButtonLayoutParams.rightMargin = (int) Dips.dipsToFloatPixels(20.f, TinyFullscreenActivity.this.mContext);
                mEndcreditReplayButton.setLayoutParams(replayButtonLayoutParams);

                LinearLayout.LayoutParams linkButtonLayoutParams = new LinearLayout.LayoutParams(endcreditButtonWidth, endcreditButtonHeight);
                mEndcreditLinkButton.setLayoutParams(linkButtonLayoutParams);

                // Runs after every child has its new parameters, so this pass measures with sizes
                // taken from the current width.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        main.setLayoutParams(layoutParams);
        main.setBackgroundColor(Color.BLACK);
        // The root fills the window. Children added to it later draw in the order they were added.
        setContentView(main);

        // A 5 dp inset keeps the corner buttons off the screen edges.
        final int PADDING_FIVE = Dips.asIntPixels(5f, this);

        // Close Button
        FrameLayout closeButtonLayout = new FrameLayout(this);
        closeButtonLayout.setBackgroundColor(Color.TRANSPARENT);
        closeButtonLayout.setPadding(PADDING_FIVE, PADDING_FIVE, PADDING_FIVE, PADDING_FIVE);
        FrameLayout.LayoutParams closeButtonlayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        closeButtonlayoutParams.gravity = Gravity.TOP | Gravity.END;
        closeButtonLayout.setLayoutParams(closeButtonlayoutParams);
        main.addView(closeButtonLayout);

        // Created with mContext, which is this activity, as are the other views here.
        mCloseButton = new ImageView(mContext);
        mCloseButton.setOnClickListener(new OnCloseListener());
        mCloseButton.setBackgroundColor(Color.TRANSPARENT);
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mCloseButton.setLayoutParams(closeParams);
        closeButtonLayout.addView(mCloseButton);

        FrameLayout videoContainer = new FrameLayout(this);
        FrameLayout.LayoutParams videoContainerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        videoContainerParams.gravity = Gravity.CENTER;
        videoContainer.setLayoutParams(videoContainerParams);
        // Keeps focus on the container rather than on the player or overlay buttons.
        videoContainer.setDescendantFocusability(FrameLayout.FOCUS_BLOCK_DESCENDANTS);
        main.addView(videoContainer);

        // Video
        mVideoView = new VastPlayer(this);
        FrameLayout.LayoutParams videoParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        videoParams.gravity = Gravity.CENTER;
        videoContainer.setLayoutParams(videoParams);
        videoContainer.setDescendantFocusability(FrameLayout.FOCUS_BLOCK_DESCENDANTS);
        mVideoView.setVastVideoEventListener(this);
        // A tap on the video clicks through directly, with no end screen or manager in between.
        mVideoView.setOnClickListener(new OnClickThroughAdListener());
        videoContainer.addView(mVideoView);
        // Hands the configured ad to the player. Its progress comes back through onPrepared,
        // onPlaying, onCompletion and onError.
        mVideoView.setVastAd(mAdConfiguration.getVastAd());

        // Replay screen layout
        mEndcreditView = new FrameLayout(this);
        RelativeLayout.LayoutParams endcreditLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mEndcreditView.setLayoutParams(endcreditLayoutParams);
        mEndcreditView.setVisibility(View.INVISIBLE);
        mEndcreditView.setBackgroundColor(Color.argb(80, 0, 0, 0));
        // Added after the player in the same container, so the dimmed end credits draw over the
        // video.
        videoContainer.addView(mEndcreditView);

        // Centered row holding the end credit buttons
        LinearLayout endCreditLayoutInner = new LinearLayout(mContext);
        FrameLayout.LayoutParams endCreditLayoutInnerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        endCreditLayoutInnerParams.gravity = Gravity.CENTER;
        endCreditLayoutInner.setLayoutParams(endCreditLayoutInnerParams);
        endCreditLayoutInner.setOrientation(LinearLayout.HORIZONTAL);
        mEndcreditView.addView(endCreditLayoutInner);

        mEndcreditReplayButton = new ImageView(this);
        // These parameters are replaced by LinearLayout parameters on every measure pass.
        RelativeLayout.LayoutParams replayButtonLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        replayButtonLayoutParams.rightMargin = Dips.asIntPixels(20.f, mContext);
        mEndcreditReplayButton.setLayoutParams(replayButtonLayoutParams);
        mEndcreditReplayButton.setBackgroundColor(Color.TRANSPARENT);
        mEndcreditReplayButton.setOnClickListener(new OnReplayListener());
        endCreditLayoutInner.addView(mEndcreditReplayButton);

        mEndcreditLinkButton = new ImageView(this);
        RelativeLayout.LayoutParams linkButtonLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // onMeasure later replaces these without any right margin, so only the replay button keeps
        // its 20 dp gap.
        linkButtonLayoutParams.rightMargin = Dips.asIntPixels(20.f, mContext);
        mEndcreditLinkButton.setLayoutParams(linkButtonLayoutParams);
        mEndcreditLinkButton.setBackgroundColor(Color.TRANSPARENT);
        mEndcreditLinkButton.setOnClickListener(new OnClickThroughAdListener());
        endCreditLayoutInner.addView(mEndcreditLinkButton);

        // Sound button layout
        FrameLayout soundButtonLayout = new FrameLayout(this);
        soundButtonLayout.setBackgroundColor(Color.TRANSPARENT);
        soundButtonLayout.setPadding(PADDING_FIVE, PADDING_FIVE, PADDING_FIVE, PADDING_FIVE);
        FrameLayout.LayoutParams soundButtonlayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        soundButtonlayoutParams.gravity = Gravity.BOTTOM | Gravity.START;
        soundButtonLayout.setLayoutParams(soundButtonlayoutParams);
        // Bottom-left corner with the same 5 dp inset as the close button.
        main.addView(soundButtonLayout);

        // No initial visibility is set, so both sound buttons show until the first unmute() hides
        // one.
        mSoundOffButton = new ImageView(this);
        mSoundOffButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mSoundOffButton.setBackgroundColor(Color.TRANSPARENT);
        mSoundOffButton.setOnClickListener(new OnSoundOffListener());
        soundButtonLayout.addView(mSoundOffButton);

        mSoundOnButton = new ImageView(this);
        mSoundOnButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mSoundOnButton.setBackgroundColor(Color.TRANSPARENT);
        mSoundOnButton.setOnClickListener(new OnSoundOnListener());
        soundButtonLayout.addView(mSoundOnButton);

        FrameLayout detailButtonLayout = new FrameLayout(this);
        detailButtonLayout.setBackgroundColor(Color.TRANSPARENT);
        detailButtonLayout.setPadding(PADDING_FIVE, PADDING_FIVE, PADDING_FIVE, PADDING_FIVE);
        FrameLayout.LayoutParams detailButtonlayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        detailButtonlayoutParams.gravity = Gravity.BOTTOM | Gravity.END;
        detailButtonLayout.setLayoutParams(detailButtonlayoutParams);

        // Bottom-right corner, opposite the sound buttons.
        main.addView(detailButtonLayout);

        mLinkButton = new ImageView(this);
        mLinkButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mLinkButton.setBackgroundColor(Color.TRANSPARENT);
        mLinkButton.setOnClickListener(new OnClickThroughAdListener());
        detailButtonLayout.addView(mLinkButton);

        // Images
        try {
            // Every image loads from the app's assets. The first IOException skips the rest.
            Views.setImageFromAssets(mContext, mCloseButton, "apv_close-button@3x.png");
            Views.setImageFromAssets(mContext, mSoundOffButton, "apv_volume-on@3x.png");
            Views.setImageFromAssets(mContext, mSoundOnButton, "apv_volume-off@3x.png");
            Views.setImageFromAssets(mContext, mLinkButton, "apv_detail-button@3x.png");

            Views.setImageFromAssets(mContext, mEndcreditReplayButton, "apv_btn_repeat.png");
            Views.setImageFromAssets(mContext, mEndcreditLinkButton, "apv_btn_detail.png");
        } catch (IOException ex) {
            // A missing asset ends the activity through the normal error path.
            onError(ErrorCode.UNSPECIFIED);
        }
    }

    /**
     * Also runs from the error path, so a failed ad and a user close both send ACTION_CLOSE.
     */
    @Override
    public void finish() {
        // Runs for the close button, screen-off and errors alike, sending the broadcast id and
        // configuration with the close action.
        TinyAdManagerBroadcastReceiver.broadcastAction(mContext, mBroadcastId, TinyAdManagerBroadcastReceiver.ACTION_CLOSE, mAdConfiguration);
        // Called after the broadcast, so the close action goes out before the activity starts
        // finishing.
        super.finish();
    }

    /**
     * The buttons are null-checked but mVideoView is not, so this needs the player from onCreate.
     */
    private void unmute() {
        if (null != mSoundOnButton) {
            mSoundOnButton.setVisibility(View.INVISIBLE);
        }
        if (null != mSoundOffButton) {
            mSoundOffButton.setVisibility(View.VISIBLE);
        }
        // Sound on in the player, after the buttons show the mute option.
        mVideoView.unmute();
    }

    private void mute() {
        if (null != mSoundOnButton) {
            mSoundOnButton.setVisibility(View.VISIBLE);
        }
        if (null != mSoundOffButton) {
            mSoundOffButton.setVisibility(View.INVISIBLE);
        }

        // Mutes the player. mute() has no caller besides the sound-off button.
        mVideoView.mute();
    }

    /**
     * A replay tap is ignored unless the player reports a playback state. In that case the end
     * credits stay up.
     */
    private void replay() {
        if (null != mVideoView && mVideoView.isInPlaybackState()) {
            mVideoView.replay();
            hideEndCredits();
        }
    }

    /**
     * VideoListeners
     */
    @Override
    public void onPrepared() {
        // Full screen always starts with sound on, whatever the placement's sound setting.
        unmute();
    }

    @Override
    public void onPlaying() {
        // Each playing event turns sound back on, which overrides an earlier mute.
        unmute();
    }

    /**
     * The end-credit layer covers the video until replay() hides it again.
     */
    @Override
    public void onCompletion() {
        showEndCredits();
    }

    @Override
    public void onError(ErrorCode errorCode) {
        // The error code is only logged. finish() sends a plain close action without it.
        Log.e(errorCode);
        // Ends the activity through the same path as the close button.
        finish();
    }

    /**
     * Screen State Handling
     */
    private void registerScreenStateBroadcastReceiver() {
        // Runs once from onCreate, before the content view exists.
        Log.d("register");

        // Any previous receiver is unregistered first, so at most one is registered at a time.
        unregisterScreenStateBroadcastReceiver();
        // This activity is the listener, so screen changes arrive in onScreenOn and onScreenOff.
        mScreenStateBroadcastReceiver = new ScreenStateBroadcastReceiver(this);
        mScreenStateBroadcastReceiver.register(mContext);
    }

    private void unregisterScreenStateBroadcastReceiver() {
        Log.d("unregister");
        if (null != mScreenStateBroadcastReceiver) {
            // The receiver removes its own registration. Only the register(mContext) call above
            // adds one.
            mScreenStateBroadcastReceiver.unregister();
        }
    }

    @Override
    public void onScreenOn() {
        // Turning the screen back on needs no handling, because screen-off has already closed the
        // activity.
    }

    /**
     * The screen turning off ends the ad in the same way as the close button.
     */
    @Override
    public void onScreenOff() {
        // Broadcasts the close action through the overridden finish().
        finish();
    }

    /**
     * EndCredits
     */
    private void showEndCredits() {
        // Unlike the inline view, the sound buttons stay visible under the end credits.
        mEndcreditView.setVisibility(View.VISIBLE);
    }

    /**
     * Only replay() calls this, after the player has restarted.
     */
    private void hideEndCredits() {
        mEndcreditView.setVisibility(View.INVISIBLE);
    }

    /**
     * Listeners
     */
    private class OnClickThroughAdListener implements View.OnClickListener {
        /**
         * Uses the activity context for the click-through, not the application context.
         */
        @Override
        public void onClick(View v) {
            // Goes straight to the ad with the activity context. There is no manager readiness
            // check here.
            mAdConfiguration.getVastAd().clickThrough(mContext);
        }
    }

    /**
     * Attached only to the top-right close button.
     */
    private class OnCloseListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Goes through the overridden finish(), so the close broadcast is sent.
            finish();
        }
    }

    /**
     * Listener on mSoundOnButton, the button shown while muted.
     */
    private class OnSoundOnListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            unmute();
        }
    }

    /**
     * Listener on mSoundOffButton, the button shown while sound is on.
     */
    private class OnSoundOffListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            mute();
        }
    }

    /**
     * Attached to the replay button in the end-credit row.
     */
    private class OnReplayListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            replay();
        }
    }
}
