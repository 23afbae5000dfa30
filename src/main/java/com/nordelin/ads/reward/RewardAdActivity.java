/*
 * Plays a reward video ad full screen and runs its whole lifecycle. onCreate takes the ad
 * configuration from saved state or the launching intent, checks it, reads optional cancel-dialog
 * settings from manifest metadata and string resources, then builds the view tree and starts the
 * ad. Callbacks from RewardVideoView (prepared, progress, completed, replay, error) advance
 * tracking on the ad object and switch between the playing screen and the end-credits screen. User
 * actions and outcomes are reported to the ad manager as broadcasts tagged with mBroadcastId. The
 * lock-screen, visibility, end-credits and dialog flags together decide what play() and pause()
 * actually do.
 */
package com.nordelin.ads.reward;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordelin.ads.ErrorCode;
import com.nordelin.ads.PlacementInfo;
import com.nordelin.ads.vast.VastEventState;
import com.nordelin.ads.vast.VastVideoDownloadTask;
import com.nordelin.common.AsyncTasks;
import com.nordelin.common.CacheService;
import com.nordelin.common.HttpGetImageViewBitmapTask;
import com.nordelin.common.Log;
import com.nordelin.common.util.Strings;

import java.io.File;

public class RewardAdActivity extends Activity implements RewardVideoView.VideoViewListener {
	private static final String ENDCREDITS_KEY = "com.nordelin.ads.reward.EndCredits";
	private static final String REWARD_DIALOG_KEY = "com.nordelin.ads.reward.RewardDialogKey";
	private static final String IMAGE_CLOSE_BUTTON_URL = "http://cdn.videoads.example/ui/uvat-2.x/close2.png";
	private static final String IMAGE_REPLAY_BUTTON_URL = "http://cdn.videoads.example/ui/uvat-2.x/repeat2.png";
	private static final int BUTTON_CONTROL_SIZE = 30;
	private static final int BUTTON_PADDING = 5;
	private static final int BUTTON_MARGIN = 5;
	private static final int COUNTDOWN_CONTROL_SIZE = 30;
	private static final int COUNTDOWN_PADDING = 0;
	private static final int COUNTDOWN_MARGIN = 5;
	private static final int LINKTEXT_PADDING = 5;
	private static final int LINKTEXT_MARGIN = 5;
	private static final int BUTTON_MARK_STROKE = 2;
	
	private RewardAdConfiguration mAdConfiguration;
	private RewardVastAd mVastAd;
	private PlacementInfo mPlacementInfo;
	/**
	 * Tags every broadcast so the manager can match it to its request; it is -1 when the launching
	 * intent carries no id.
	 */
	private long mBroadcastId;
	private AlertDialog mDlg;
	
	private RewardVideoView mVideoView;
	private FrameLayout mClickableArea;
	private ImageView mCloseButton;
	private ImageView mDrawnCloseButton;
	private ImageView mReplayButton;
	private FrameLayout mSoundButtonArea;
	private ImageView mSoundOnButton;
	private ImageView mSoundOffButton;
	private ImageView mEndCreditImage;
	private TextView mLinkText;
	private TextView mCountDownText;
	
	/**
	 * Set by the screen-off broadcast and cleared when the user unlocks; while it is set, onResume
	 * leaves the video stopped.
	 */
	private boolean mIsLockScreen;
	private boolean mIsVisible;
	/**
	 * Starts true, and the close-image load listener sets it to the inverse of its result, so the
	 * drawn cross is used until a remote image has loaded; showEndCredits picks the visible close
	 * button from it.
	 */
	private boolean mIsShowDrawnCloseButton;
	private boolean mIsShowLinkText;
	/**
	 * Saved across recreation; play(), pause() and the click-through listener all branch on it.
	 */
	private boolean mIsShowEndCredits;
	private boolean mIsShowDialog;
	/**
	 * Holds the last focus request result so stopAudioFocus abandons focus only when it was
	 * granted.
	 */
	private int mAudioFocusResult;
	/**
	 * Stays null until the end-credit bitmap has been decoded once; after that setEndCreditImage
	 * returns true without decoding again.
	 */
	private String mEndCreditImageUrl;
	private boolean mUserCancelEnable;
	private String mAlertDialogText;
	private String mAlertDialogOK;
	private String mAlertDialogCANCEL;
	
	@SuppressWarnings("deprecation")
	@SuppressLint("Wakelock")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Log level is set first, so messages from the failure paths below already use it.
        Log.initLogLevel(RAManager.getRamEnv(), RAManager.isDebugMode());
        
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		// The title feature must be requested before setContentView, which runs later in
		// initLayout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Registered before any early return; failed() finishes the activity and onDestroy then
		// unregisters, so the two calls stay paired.
		registerBroadcastReceiver();

		// Saved state takes precedence over the intent, so a recreated activity keeps its
		// end-credits and dialog flags instead of resetting them to false.
		if (savedInstanceState != null) {
			mAdConfiguration = (RewardAdConfiguration) savedInstanceState.getSerializable("AD_CONFIGURATION");
			mBroadcastId = savedInstanceState.getLong("com.nordelin.ads.AdManagerBroadcastIdentifier");
			mIsShowEndCredits = savedInstanceState.getBoolean(ENDCREDITS_KEY);
			mIsShowDialog = savedInstanceState.getBoolean(REWARD_DIALOG_KEY);
		} else {
			Intent intent = getIntent();
			if (intent != null) {
				mAdConfiguration = (RewardAdConfiguration) intent.getSerializableExtra("AD_CONFIGURATION");
				mBroadcastId = intent.getLongExtra("com.nordelin.ads.AdManagerBroadcastIdentifier", -1);
			}
			mIsShowEndCredits = false;
			mIsShowDialog = false;
		}
		// The disk cache holds the end-credit image and the captured last frame; without it the ad
		// is reported as failed with code 3002.
		if (!CacheService.initializeDiskCache(this)) {
			failed(new RewardError(3002, ErrorCode.CACHE_SERVICE_ERROR));
			return;
		}
		
		mAudioFocusResult = AudioManager.AUDIOFOCUS_REQUEST_FAILED;
		if (mAdConfiguration == null) {
			failed(new RewardError(9999, ErrorCode.UNSPECIFIED));
			return;
		}
		mVastAd = mAdConfiguration.getVastAd();
		// Only reward-type ads are shown; any other type is reported as failed with code 3999.
		if (!mVastAd.isRewardType()) {
			failed(new RewardError(3999, ErrorCode.NOT_REWARD_TYPE));
			return;
		}
		mPlacementInfo = mAdConfiguration.getPlacementInfo();
		// Sound is switched on at every creation, so onPrepared starts each session unmuted.
		mPlacementInfo.setSoundEnabled(true);
		
		mUserCancelEnable = false;
		mAlertDialogText = null;
		mAlertDialogOK = null;
		mAlertDialogCANCEL = null;
		PackageManager pm = getPackageManager();
		String pkg = getPackageName();
		ApplicationInfo appInfo = null;
		// A missing metadata entry, or any failure while reading it, leaves user cancel disabled.
		try {
			appInfo = pm.getApplicationInfo(pkg, PackageManager.GET_META_DATA);
			if (appInfo.metaData.containsKey("nordelin_cancel_enable")) {
				mUserCancelEnable = appInfo.metaData.getBoolean("nordelin_cancel_enable", false);
			}
		} catch (PackageManager.NameNotFoundException e) { 
		} catch (Exception e) {
		}
		// Dialog texts are looked up by resource name in the host app's package; an id of 0 means
		// the resource does not exist, and a missing or empty value falls back to the built-in
		// defaults below.
		if (mUserCancelEnable) {
			Resources res = getResources();
			int id1 = res.getIdentifier("nordelin_alert_text", "string", pkg);
			int id2 = res.getIdentifier("nordelin_alert_ok", "string", pkg);
			int id3 = res.getIdentifier("nordelin_alert_cancel", "string", pkg);
			if (id1 != 0) {
				try {
					mAlertDialogText = res.getString(id1);
				} catch (Exception e) { }
			}
			if (id2 != 0) {
				try {
					mAlertDialogOK = res.getString(id2);
				} catch (Exception e) { }
			}
			if (id3 != 0) {
				try {
					mAlertDialogCANCEL = res.getString(id3);
				} catch (Exception e) { }
			}
			if (Strings.isNullOrEmpty(mAlertDialogText)) {
				mAlertDialogText = "再生を中止するとインセンティブが受け取れません。よろしいですか？";
			}
			if (Strings.isNullOrEmpty(mAlertDialogOK)) {
				mAlertDialogOK = "OK";
			}
			if (Strings.isNullOrEmpty(mAlertDialogCANCEL)) {
				mAlertDialogCANCEL = "Cancel";
			}
		}
		
		initLayout();
		startAd();
	}
	
	@TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
	private void initLayout() {
		// Children stack in order: video, end-credit image over it, then a vertical column of top
		// bar, clickable middle area and bottom bar on top of both.
		FrameLayout rootLayout = new FrameLayout(this);
		// With splitting off, a touch goes to one child only, so two controls cannot be pressed at
		// once.
		rootLayout.setMotionEventSplittingEnabled(false);
		rootLayout.setBackgroundColor(Color.BLACK);
		rootLayout.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    	rootLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

		mVideoView = new RewardVideoView(this);
		mVideoView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		mVideoView.setVideoViewListener(this);
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		flp.gravity = Gravity.CENTER;
		rootLayout.addView(mVideoView, flp);

		mEndCreditImage = new ImageView(this);
		mEndCreditImage.setVisibility(View.INVISIBLE);
		mEndCreditImage.setBackgroundColor(Color.BLACK);
		rootLayout.addView(mEndCreditImage, flp);
		
		LinearLayout vl = new LinearLayout(this);
		vl.setOrientation(LinearLayout.VERTICAL);
		rootLayout.addView(vl, flp);

		FrameLayout top = new FrameLayout(this);
		top.setBackgroundColor(Color.TRANSPARENT);
		vl.addView(top, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		mClickableArea = new FrameLayout(this);
		mClickableArea.setBackgroundColor(Color.TRANSPARENT);
		mClickableArea.setVisibility(View.VISIBLE);
		mClickableArea.setOnClickListener(new OnClickThroughAdListener());
		mClickableArea.setOnLongClickListener(new OnLongClickDisableListener());
		// Zero height with weight 1 makes the clickable area fill all space left between the top
		// and bottom bars.
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
		llp.weight = 1.0f;
		vl.addView(mClickableArea, llp);

		FrameLayout bottom = new FrameLayout(this);
		bottom.setBackgroundColor(Color.TRANSPARENT);
		vl.addView(bottom, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		// Control sizes are in dp and are scaled by density; at density 2.0 the countdown circle
		// is 60 px wide with a 10 px margin.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		float density = dm.density;
		float countdownViewSize = COUNTDOWN_CONTROL_SIZE * density;
		int countdownViewPadding = (int) Math.floor(COUNTDOWN_PADDING * density);
		int countdownViewMargin = (int) Math.floor(COUNTDOWN_MARGIN * density);
		
		// The close image loads asynchronously; the listener flips the drawn-button flag, and a
		// failed load keeps the drawn cross.
		mCloseButton = createImageButton(Gravity.TOP | Gravity.END, IMAGE_CLOSE_BUTTON_URL, new HttpGetImageViewBitmapTask.HttpGetImageViewBitmapTaskListener() {
			@Override
			public void onComplete(boolean result) {
				mIsShowDrawnCloseButton = !result;
			}
		});
		mCloseButton.setVisibility(View.INVISIBLE);
		mCloseButton.setOnClickListener(new OnCloseListener());
		top.addView(mCloseButton);
		mIsShowDrawnCloseButton = true;
		mDrawnCloseButton = new ImageView(this);
		ControlDrawable closeButtonDrawable = new ControlDrawable();
		closeButtonDrawable.setShape(GradientDrawable.OVAL);
		closeButtonDrawable.setColor(Color.argb(128, 0, 0, 0));
		closeButtonDrawable.setStroke(BUTTON_MARK_STROKE, Color.WHITE);
		closeButtonDrawable.setMark(ControlDrawable.CROSS, Color.WHITE, BUTTON_MARK_STROKE);
		mDrawnCloseButton.setImageDrawable(closeButtonDrawable);
		mDrawnCloseButton.setVisibility(View.INVISIBLE);
		mDrawnCloseButton.setOnClickListener(new OnCloseListener());
		// The drawn button reuses the remote button's layout params, so both sit in the same
		// top-end corner.
		ViewGroup.LayoutParams closeButtonParam = mCloseButton.getLayoutParams();
		top.addView(mDrawnCloseButton, closeButtonParam);

		mReplayButton = createImageButton(Gravity.BOTTOM | Gravity.START, IMAGE_REPLAY_BUTTON_URL, null);
		mReplayButton.setVisibility(View.INVISIBLE);
		mReplayButton.setOnClickListener(new OnReplayListener());
		bottom.addView(mReplayButton);
		
		// Holds the two sound buttons stacked in one place; mute() and unmute() keep exactly one
		// of them visible.
		mSoundButtonArea = new FrameLayout(this);
		mSoundButtonArea.setBackgroundColor(Color.TRANSPARENT);
		mSoundButtonArea.setVisibility(View.INVISIBLE);
		FrameLayout.LayoutParams soundArealp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		soundArealp.gravity = Gravity.BOTTOM | Gravity.START;
		mSoundButtonArea.setLayoutParams(soundArealp);
		bottom.addView(mSoundButtonArea, soundArealp);
		
		mSoundOffButton = createImageButton(Gravity.CENTER, "http://cdn.videoads.example/ui/uvat-2.x/soundon.png", null);
		mSoundOffButton.setVisibility(View.INVISIBLE);
		mSoundOffButton.setOnClickListener(new OnSoundOffListener());
		mSoundButtonArea.addView(mSoundOffButton);
		
		mSoundOnButton = createImageButton(Gravity.CENTER, "http://cdn.videoads.example/ui/uvat-2.x/soundoff.png", null);
		mSoundOnButton.setVisibility(View.INVISIBLE);
		mSoundOnButton.setOnClickListener(new OnSoundOnListener());
		mSoundButtonArea.addView(mSoundOnButton);
		
		mIsShowLinkText = false;
		mLinkText = new TextView(this);
		mLinkText.setTextColor(Color.WHITE);
		// Link text scales with the shorter screen side relative to 480 px; a 720 px side gives
		// rate 1.5, a 22.5 px text size and an 11.25 px corner radius. Sides of 200 px or less
		// keep rate 1 and use 12 sp.
		float rate = 1.0f;
		float displaySize = Math.min(dm.widthPixels, dm.heightPixels);
		if (displaySize > 200) {
			rate = displaySize / 480.0f;
			mLinkText.setTextSize(TypedValue.COMPLEX_UNIT_PX, rate * 15.0f);
		} else {
			mLinkText.setTextSize(12.0f);
		}
		int linkTextPadding = (int) Math.floor(LINKTEXT_PADDING * density);
		mLinkText.setPadding(linkTextPadding * 2, linkTextPadding, linkTextPadding * 2, linkTextPadding);
		mLinkText.setGravity(Gravity.CENTER);
		mLinkText.setVisibility(View.INVISIBLE);
		GradientDrawable linkTextBackground = new GradientDrawable();
		linkTextBackground.setShape(GradientDrawable.RECTANGLE);
		linkTextBackground.setColor(Color.argb(128, 0, 0, 0));
		linkTextBackground.setStroke(1, Color.WHITE);
		linkTextBackground.setCornerRadius(7.5f * rate);
		mLinkText.setBackgroundDrawable(linkTextBackground);
		mLinkText.setOnClickListener(new OnClickThroughAdListener());
		mLinkText.setOnLongClickListener(new OnLongClickDisableListener());
		FrameLayout.LayoutParams linkTextlp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		linkTextlp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		// The margin also scales by rate: density 2.0 and rate 1.5 give floor(5 × 2 × 1.5) = 15
		// px.
		int linkTextMargin = (int) Math.floor(LINKTEXT_MARGIN * density * rate);
		linkTextlp.setMargins(linkTextMargin, linkTextMargin, linkTextMargin, linkTextMargin);
		bottom.addView(mLinkText, linkTextlp);
		
		mCountDownText = new TextView(this);
		mCountDownText.setTextColor(Color.WHITE);
		mCountDownText.setTextSize(14.0f);
		mCountDownText.setPadding(countdownViewPadding, countdownViewPadding, countdownViewPadding, countdownViewPadding);
		mCountDownText.setGravity(Gravity.CENTER);
		mCountDownText.setVisibility(View.INVISIBLE);
		GradientDrawable countdownBackground = new GradientDrawable();
		countdownBackground.setShape(GradientDrawable.OVAL);
		countdownBackground.setColor(Color.argb(128, 0, 0, 0));
		countdownBackground.setStroke(1, Color.WHITE);
		mCountDownText.setBackgroundDrawable(countdownBackground);
		// The countdown circle is a fixed square in px, so its oval background stays round.
		FrameLayout.LayoutParams countdownViewLp = new FrameLayout.LayoutParams((int)countdownViewSize, (int)countdownViewSize);
		countdownViewLp.gravity = Gravity.TOP | Gravity.LEFT;
		countdownViewLp.setMargins(countdownViewMargin, countdownViewMargin, countdownViewMargin, countdownViewMargin);
		top.addView(mCountDownText, countdownViewLp);
		
		setContentView(rootLayout, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
    protected void onDestroy() {
    	// Unregistering here pairs with the registration done at the start of onCreate.
    	unregisterBroadcastReceiver();
    	if (mVideoView != null) {
            mVideoView.stopPlayback();
    	}
    	// The dialog is dismissed before the window goes away, so it does not outlive the
    	// activity.
    	if (mDlg != null) {
    		mDlg.dismiss();
    		mDlg = null;
    	}
    	super.onDestroy();
    	
    	// Clearing these after super makes later play() and pause() calls return early on their
    	// null checks.
    	mVastAd = null;
    	mPlacementInfo = null;
    	mAdConfiguration = null;
	}
    
	@TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
	@Override
	public void onBackPressed() {
		// After completion, back closes the ad with a close broadcast. Before completion it does
		// nothing unless user cancel is enabled and no dialog is up; then playback pauses and the
		// confirmation dialog opens.
		if (mVastAd.getVastEventState() == VastEventState.COMPLETE) {
			RewardAdManagerBroadcastReceiver.broadcastAction(this, mBroadcastId, RewardAdManagerBroadcastReceiver.ACTION_CLOSE);
			closeActivity();
		} else if (mUserCancelEnable && !mIsShowDialog) {
			pause();
			showDialog();
		}
	}
	
	/**
	 * Builds the dialog only when none exists, so repeated calls while it is showing do nothing.
	 * OK broadcasts a cancel and closes; the negative button or dismissing with back resumes
	 * playback through play().
	 */
	private void showDialog() {
		if (mUserCancelEnable) {
			if (mDlg == null) {
				// The keep-screen-on flag is cleared while waiting for an answer, so the screen
				// may sleep during the dialog.
				stopScreenKeep();
				AlertDialog.Builder dlg = new AlertDialog.Builder(this);
				dlg.setMessage(mAlertDialogText);
				dlg.setPositiveButton(mAlertDialogOK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mIsShowDialog = false;
						mDlg = null;
						RewardAdManagerBroadcastReceiver.broadcastAction(RewardAdActivity.this, mBroadcastId, RewardAdManagerBroadcastReceiver.ACTION_CANCEL);
						closeActivity();
					}
				});
				dlg.setNegativeButton(mAlertDialogCANCEL, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mIsShowDialog = false;
						mDlg = null;
						play();
					}
				});
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						mIsShowDialog = false;
						mDlg = null;
						play();
					}
				});
				// The flag is set before showing and is saved with the instance, so after
				// recreation onPlayUpdate reopens the dialog.
				mIsShowDialog = true;
				mDlg = dlg.create();
				mDlg.show();
			}
		}
	}
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The same keys are read back in onCreate and onRestoreInstanceState.
        outState.putSerializable("AD_CONFIGURATION", mAdConfiguration);
        outState.putLong("com.nordelin.ads.AdManagerBroadcastIdentifier", mBroadcastId);
        outState.putBoolean(ENDCREDITS_KEY, mIsShowEndCredits);
        outState.putBoolean(REWARD_DIALOG_KEY, mIsShowDialog);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Besides restoring the flags, the ad and placement are derived again from the restored
        // configuration.
        mAdConfiguration = (RewardAdConfiguration) savedInstanceState.getSerializable("AD_CONFIGURATION");
        mBroadcastId = savedInstanceState.getLong("com.nordelin.ads.AdManagerBroadcastIdentifier");
        mIsShowEndCredits = savedInstanceState.getBoolean(ENDCREDITS_KEY);
        mIsShowDialog = savedInstanceState.getBoolean(REWARD_DIALOG_KEY);
        if (mAdConfiguration != null) {
        	mVastAd = mAdConfiguration.getVastAd();
        	mPlacementInfo = mAdConfiguration.getPlacementInfo();
        }
    }

    @Override
	protected void onPause() {
		super.onPause();
		// Marking the activity hidden first stops the user-present broadcast from restarting
		// playback while it is in the background.
		mIsVisible = false;
		pause();
		stopAudioFocus();
		stopScreenKeep();
	}
    
	@Override
	protected void onResume() {
		// Focus is requested before super so it is held before playback restarts below.
		startAudioFocus();
		super.onResume();
		// When broadcastAction returns false, a forced close is logged and the activity stays
		// visible-false with no playback.
		if (!RewardAdManagerBroadcastReceiver.broadcastAction(this, mBroadcastId, RewardAdManagerBroadcastReceiver.ACTION_RESUME)) {
			Log.e(ErrorCode.MOVIE_FORCED_CLOSED);
			return;
		}
		mIsVisible = true;
		// While the screen is locked, playback waits for the user-present broadcast instead.
		if (!mIsLockScreen) {
			play();
		}
	}
	
    private void closeActivity() {
    	// The video is paused before finish so no sound continues while the activity closes.
    	if (mVideoView != null && mVideoView.isPlaying()) {
    		mVideoView.pause();
    	}
    	finish();
    }

    private void startAudioFocus() {
    	AudioManager am  = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    	mAudioFocusResult = am.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    	if (mAudioFocusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
    	}
    }
    
    private void stopAudioFocus() {
    	if (mAudioFocusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
    		AudioManager am  = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        	am.abandonAudioFocus(afChangeListener);
    	}
    }
    
    /**
     * Focus changes are ignored, so losing focus does not pause the video.
     */
    private AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
    	// NOP
		public void onAudioFocusChange(int focusChange) {}
    };
    
	private void registerBroadcastReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_USER_PRESENT);
		filter.addAction(Intent.ACTION_SCREEN_OFF);

		registerReceiver(mScreenOffReceiver, filter);
	}
    
	private void unregisterBroadcastReceiver() {
		unregisterReceiver(mScreenOffReceiver);
	}

	/**
	 * Screen off only marks the lock; unlocking resumes playback when the activity is visible and
	 * had been locked, then clears the mark.
	 */
	BroadcastReceiver mScreenOffReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_USER_PRESENT.equals(action)) {
				if (mIsLockScreen && mIsVisible) {
					play();
				}
				mIsLockScreen = false;
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				mIsLockScreen = true;
			}
		}
	};
	
	private class OnReplayListener implements View.OnClickListener {
		public void onClick(View view) {
			replay();
		}
	}
	
	private class OnCloseListener implements View.OnClickListener {
		public void onClick(View view) {
			RewardAdManagerBroadcastReceiver.broadcastAction(RewardAdActivity.this, mBroadcastId, RewardAdManagerBroadcastReceiver.ACTION_CLOSE);
			closeActivity();
		}
	}
	
	private class OnSoundOffListener implements View.OnClickListener {
		public void onClick(View view) {
			RewardAdManagerBroadcastReceiver.broadcastAction(RewardAdActivity.this, mBroadcastId, RewardAdManagerBroadcastReceiver.ACTION_MUTE);
			mute();
		}
	}
	
	private class OnSoundOnListener implements View.OnClickListener {
		public void onClick(View view) {
			RewardAdManagerBroadcastReceiver.broadcastAction(RewardAdActivity.this, mBroadcastId, RewardAdManagerBroadcastReceiver.ACTION_UNMUTE);
			unmute();
		}
	}
	
	/**
	 * Consuming the long press keeps it from being handled further.
	 */
	private class OnLongClickDisableListener implements View.OnLongClickListener {
		public boolean onLongClick(View v) {
			return true;
		}
	}
	
	/**
	 * The link text always opens the click-through; the clickable area does so only on the
	 * end-credits screen and otherwise resumes playback. A click is broadcast only when
	 * clickThrough returns true.
	 */
	private class OnClickThroughAdListener implements View.OnClickListener {
		public void onClick(View view) {
			if (view instanceof TextView || mIsShowEndCredits) {
				if (mVastAd.clickThrough(RewardAdActivity.this)) {
					RewardAdManagerBroadcastReceiver.broadcastAction(RewardAdActivity.this, mBroadcastId, RewardAdManagerBroadcastReceiver.ACTION_CLICK);
				}
			} else {
				play();
			}
		}
	}
	
	/**
	 * The key is the cache path of the media file URL plus ".jpg", so each ad inventory has its
	 * own captured frame.
	 */
	private String getSeekEndImageKey() {
    	return CacheService.getFilePathDiskCache(mVastAd.getBestMediaFileNetworkUrl(), mVastAd.getInvId()) + ".jpg";
	}
	
	/**
	 * Returns false for a null or empty URL or when no ad is loaded, without touching the file
	 * system.
	 */
	private boolean isCacheFileExists(String url) {
		if (url != null && url.length() > 0 && mVastAd != null) {
			String path = CacheService.getFilePathDiskCache(url, mVastAd.getInvId());
			File file = new File(path);
			if (file.exists()) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void onCompleted() {
		// vast
		if (mVastAd.compareStateNext(VastEventState.COMPLETE)) {
			mVastAd.complete();
			RewardAdManagerBroadcastReceiver.broadcastAction(this, mBroadcastId, RewardAdManagerBroadcastReceiver.ACTION_COMPLETED);
		}
		// Setting the time to the duration marks playback as finished for later resume logic.
		mVastAd.setCurrentTime(mVideoView.getDuration());
		// seekend image
	    String image_url = mVastAd.getEndCreditImageUrl();
	    // When no end-credit image is cached, the last video frame is captured and stored once
	    // under its key, as the fallback end screen.
	    if (!isCacheFileExists(image_url)) {
	    	String key = getSeekEndImageKey();
	    	if (!CacheService.containsKeyDiskCache(key, mVastAd.getInvId())) {
		    	Bitmap bitmap = mVideoView.getCapture();
		    	if (!CacheService.putToDiskCache(key, mVastAd.getInvId(), bitmap)) {
					Log.e(ErrorCode.CACHE_SERVICE_ERROR);
		    	}
	    	}
	    }
	    showEndCredits();
	}

	@Override
	public void onPrepared() {
		// Applies the current sound setting before seeking, so a restored or resumed video keeps
		// its muted state.
		if (mPlacementInfo.isSoundEnabled()) {
			unmute();
		} else {
			mute();
		}
		// resume from the saved position
		mVideoView.seekTo((int) mVastAd.getCurrentTime());
	}

	@Override
	public void onAvailable() {
	}
	
	@Override
	public void onError() {
		// Any playback error is reported as an unspecified failure and closes the activity.
		failed(new RewardError(9999, ErrorCode.UNSPECIFIED));
	}
	
	@Override
	public void onProgress(int pos, int duration) {
		float ratio = (float) pos / duration;
		mVastAd.setCurrentTime(pos);
		if (duration > 0) {
			// Remaining seconds are truncated: duration 30000 and pos 12500 give (30000 - 12500) /
			// 1000 = 17.
			int countdownTime = (duration - pos) / 1000;
	        mCountDownText.setText(Integer.toString(countdownTime));
		}
		// VastEventState に準ずる
		VastEventState state = mVastAd.getVastEventState();
		// Impressions and start fire once the position passes 1000 ms while the state is still
		// before START.
		if ((state.compareTo(VastEventState.START) < 0) && (pos > 1000)) {
			mVastAd.impressions();
			mVastAd.start();
		} else {
			// Each call fires at most one quartile event, chosen by the current state and the
			// thresholds 0.25, 0.5 and 0.75.
			if (state == VastEventState.START && ratio > 0.25f) {
				mVastAd.firstQuartile();
			} else if (state == VastEventState.FIRST_QUARTILE && ratio > 0.5f) {
				mVastAd.midpoint();
			} else if (state == VastEventState.MIDPOINT && ratio > 0.75f) {
				mVastAd.thirdQuartile();
			}
		}
	}
	
	@Override
	public void onReplayStart() {
		// Rewinding the ad object resets its tracking before the playing screen returns and the
		// replay is broadcast.
		mVastAd.rewind();
		hideEndCredits();
		RewardAdManagerBroadcastReceiver.broadcastAction(RewardAdActivity.this, mBroadcastId, RewardAdManagerBroadcastReceiver.ACTION_REPLAY);
	}
	
	@Override
	public void onPlayUpdate() {
		// While the dialog flag is set, for example after recreation, playback is held paused and
		// the dialog is shown; showDialog skips building a second one.
		if (mIsShowDialog) {
			mVideoView.pause();
			showDialog();
		}
	}
	
	private void startAd() {
	    // Starts background download of the end-credit image when it is not cached yet; results
	    // are only logged, and showEndCredits later checks whether the file exists.
	    mVideoView.setVideoURL(mVastAd.getBestMediaFileUrl());
	    final String image_url = mVastAd.getEndCreditImageUrl();
	    if (!Strings.isNullOrEmpty(image_url) && !isCacheFileExists(image_url)) {
            AsyncTasks.safeExecuteOnExecutor(new VastVideoDownloadTask(mVastAd.getInvId(), new VastVideoDownloadTask.VastVideoDownloadTaskListener() {
                @Override
                public void onComplete() {
    				Log.d("Finished download: " + image_url);
                }

                @Override
                public void onError(ErrorCode errorCode) {
    				Log.d("Failed download: " + image_url);
                }
            }), new String[] { image_url });
	    }
	    // Link text is shown on the end screen only when the ad supplies a non-empty text.
	    if (!Strings.isNullOrEmpty(mVastAd.getLinkText())) {
	    	mLinkText.setText(mVastAd.getLinkText());
	    	mIsShowLinkText = true;
	    }
	}
	
	private void failed(RewardError err) {
		// The failure is broadcast before closing, so the manager learns the error code.
		RewardAdManagerBroadcastReceiver.broadcastFailed(this, mBroadcastId, err);
		closeActivity();
	}
	
	private void play() {
		// The null checks cover calls after onDestroy or after onCreate returned early.
		if (mVastAd == null || mVideoView == null) {
			return;
		}
		// On the end-credits screen play() redraws that screen and rewinds the video to 0 instead
		// of playing, so a later replay starts from the beginning.
		if (mIsShowEndCredits) {
			// すでに動画は終了している
			showEndCredits();
			// 0に戻す必要はある
			mVideoView.seekTo(0);
		} else if (!mVideoView.isPlaying()) {
			hideEndCredits();
			mVideoView.start();
			// With the dialog up, the video is started but screen keep and play/resume reporting
			// are skipped, and onPlayUpdate pauses it again.
			if (!mIsShowDialog) {
				// ダイアログ表示中は除外
				startScreenKeep();
				// A current time above 0 means playback is resuming, reported to tracking; at 0 it
				// is the first start, broadcast as play.
				if (mVastAd.getCurrentTime() > 0) {
					mVastAd.resume();
				} else {
					RewardAdManagerBroadcastReceiver.broadcastAction(this, mBroadcastId, RewardAdManagerBroadcastReceiver.ACTION_PLAY);
				}
			}
		}
	}

	private void replay() {
	    if (mVideoView != null) {
	    	startScreenKeep();
	    	mVideoView.replay();
	    }
	}

	private void pause() {
		if (mVastAd == null || mVideoView == null) {
			return;
		}
		// Tracking pause fires only if the video was really playing, so repeated pauses report
		// once.
		if (mVideoView.isPlaying()) {
			mVideoView.pause();
			mVastAd.pause();
		}
		// On the end screen the saved time is the duration, so onPrepared seeks to the end rather
		// than back into the video.
		if (mIsShowEndCredits) {
			mVastAd.setCurrentTime(mVideoView.getDuration());
		} else {
			mVastAd.setCurrentTime(mVideoView.getCurrentPosition());
		}
	}
	
    private void startScreenKeep() {
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void stopScreenKeep() {
    	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    
	/**
	 * The buttons and volume always change, but the flag and unmute tracking change only when
	 * sound was off, so onPrepared's call does not report a change.
	 */
	public void unmute() {
		mSoundOnButton.setVisibility(View.INVISIBLE);
		mSoundOffButton.setVisibility(View.VISIBLE);
		mVideoView.setVolume(1.0f, 1.0f);
		if (!mPlacementInfo.isSoundEnabled()) {
			mPlacementInfo.setSoundEnabled(true);
			mVastAd.unmute();
		}
	}

	/**
	 * Like unmute(): the mute tracking event fires only when sound was on before.
	 */
	public void mute() {
		mSoundOnButton.setVisibility(View.VISIBLE);
		mSoundOffButton.setVisibility(View.INVISIBLE);
		mVideoView.setVolume(0.0f, 0.0f);
		if (mPlacementInfo.isSoundEnabled()) {
			mPlacementInfo.setSoundEnabled(false);
			mVastAd.mute();
		}
	}
	
	private void showEndCredits() {
		// 表示
		stopScreenKeep();
		// The flag is set first so play(), pause() and clicks treat the video as finished from
		// here on.
		mIsShowEndCredits = true;
		mCountDownText.setVisibility(View.INVISIBLE);
		mSoundButtonArea.setVisibility(View.INVISIBLE);
		// Exactly one close button is revealed, chosen by whether the remote close image loaded.
		if (mIsShowDrawnCloseButton) {
			mCloseButton.setVisibility(View.INVISIBLE);
			mDrawnCloseButton.setVisibility(View.VISIBLE);
		} else {
			mCloseButton.setVisibility(View.VISIBLE);
			mDrawnCloseButton.setVisibility(View.INVISIBLE);
		}
		mReplayButton.setVisibility(View.VISIBLE);
		if (mIsShowLinkText) {
			mLinkText.setVisibility(View.VISIBLE);
		} else {
			mLinkText.setVisibility(View.INVISIBLE);
		}
		// A downloaded end-credit image takes priority; otherwise the captured last frame from the
		// disk cache is shown over the video.
		if (setEndCreditImage()) {
			// 先に優先度のあるエンドクレジットを表示
			mEndCreditImage.setVisibility(View.VISIBLE);
			mVideoView.setSeekEndCaptureVisibility(View.INVISIBLE);
		} else {
			// 次はシークエンドイメージ
			mEndCreditImage.setVisibility(View.INVISIBLE);
			String path = CacheService.getFilePathDiskCache(getSeekEndImageKey(), mVastAd.getInvId());
			mVideoView.setSeekEndCaptureURL(path);
			mVideoView.setSeekEndCaptureVisibility(View.VISIBLE);
		}
		// これを表示しているのは、もう再生が終わった状態
	}
	
	/**
	 * Returns false when the ad has no end-credit URL or its download has not finished, letting
	 * the caller fall back to the captured frame.
	 */
	private boolean setEndCreditImage() {
		String url = mVastAd.getEndCreditImageUrl();
		if (url != null && url.length() > 0) {
			if (mEndCreditImageUrl != null) {
				// すでに読み込んたものがあります
				return true;
			} else {
				String filepath = CacheService.getFilePathDiskCache(url, mVastAd.getInvId());
				File file = new File(filepath);
				if (file.exists()) {
					Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
					mEndCreditImage.setImageBitmap(bitmap);
					mEndCreditImageUrl = url;
					return true;
				}
			}
		}
		return false;
	}
	
	private void hideEndCredits() {
		// Restores the playing-screen controls and hides every end-screen layer, including the
		// captured frame.
		mIsShowEndCredits = false;
		mCountDownText.setVisibility(View.VISIBLE);
		mSoundButtonArea.setVisibility(View.VISIBLE);
		mCloseButton.setVisibility(View.INVISIBLE);
		mDrawnCloseButton.setVisibility(View.INVISIBLE);
		mReplayButton.setVisibility(View.INVISIBLE);
		mLinkText.setVisibility(View.INVISIBLE);
		mEndCreditImage.setVisibility(View.INVISIBLE);
		mVideoView.setSeekEndCaptureVisibility(View.INVISIBLE);
	}
	
	@TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
	private ImageView createImageButton(int gravity, String source, final HttpGetImageViewBitmapTask.HttpGetImageViewBitmapTaskListener listener) {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		float density = dm.density;
		float viewSize = (BUTTON_CONTROL_SIZE + 5) * density;
		int padding = (int) Math.floor(BUTTON_PADDING * density);
		int margin = (int) Math.floor(BUTTON_MARGIN * density);
		
		ImageView button = new ImageView(this);
		button.setAlpha(1.0f);
		button.setBackgroundColor(Color.TRANSPARENT);
		button.setPadding(padding, padding, padding, padding);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int)viewSize, (int)viewSize);
		lp.gravity = gravity;
		lp.setMargins(margin, margin, margin, margin);
		button.setLayoutParams(lp);
		AsyncTasks.safeExecuteOnExecutor(new HttpGetImageViewBitmapTask(this, button, listener), new String[] { source });
		return button;
	}

	/**
	 * A GradientDrawable background with an optional mark drawn on top; NONE draws only the
	 * background.
	 */
	private class ControlDrawable extends GradientDrawable {
		public final static int NONE = -1;
		public final static int CROSS = 0;
	    private int mMark = NONE;
	    private int mMarkColor;
	    private int mMarkStroke;

	    ControlDrawable() {
	    }
	    
	    public void setMark(int mark, int color, int stroke) {
	    	mMark = mark;
	    	mMarkColor = color;
	    	mMarkStroke = stroke;
	    }

	    @Override
		@TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
	    public void draw(Canvas canvas) {
	        super.draw(canvas);
	        if (mMark == CROSS) {
	            int w = canvas.getWidth(); 
	            int h = canvas.getHeight();
	            // The cross spans the middle third; w - w / 3 keeps it centred when w is not
	            // divisible by 3, so w = 100 gives 33 to 67, and a 90 px canvas gives lines from
	            // (30,30) to (60,60) and from (60,30) to (30,60).
	            int w33 = w / 3;
	            int h33 = h / 3;
	            int w66 = w - w33 ;
	            int h66 = h - h33;

	            Path path = new Path();
	            path.moveTo(w33, h33);
	            path.lineTo(w66, h66);
	            path.moveTo(w66, h33);
	            path.lineTo(w33, h66);
	            path.close();
	            
	            // Round caps and joins keep the stroke ends smooth at small sizes.
	            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	            paint.setColor(mMarkColor);
	            paint.setStrokeWidth(mMarkStroke);
	            paint.setStyle(Paint.Style.STROKE);
	            paint.setStrokeCap(Paint.Cap.ROUND);
	            paint.setStrokeJoin(Paint.Join.ROUND);
	            canvas.drawPath(path, paint);
	        }
	    }
	}
}
