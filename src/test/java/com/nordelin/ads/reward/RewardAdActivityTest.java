/*
 * Tests RewardAdActivity end to end through RewardAdManager, as an app uses it. show runs the
 * app's order: create the manager, wait for ad stock, load, wait for ready, call showReward, build
 * the activity from the intent it started and wait for onPlay. mEvents records every listener call
 * with its pubId. The tests combine these events with tracking hits and the activity's private
 * views to check the countdown, tracking, end credits, replay, sound, click-through, close, the
 * back dialog and failures.
 */
package com.nordelin.ads.reward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.nordelin.common.CacheService;
import com.nordelin.testing.HostTestCase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RewardAdActivityTest extends HostTestCase {
    /**
     * The end-credit image named in the VAST; tests wait until it is in reward-pub's disk cache
     * before they play to the end.
     */
    private static final String END_CREDIT_URL = "http://cdn.videoads.example/media/endcredit.png";

    private Activity mActivity;
    private final RewardEvents mEvents = new RewardEvents();
    /**
     * Kept from show so a test can check the manager's state after the activity has closed.
     */
    private RewardAdManager mManager;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The app preloads, loads and shows; Android starts the activity from the app's intent. */
    private RewardAdActivity show(String pubId, String vast) throws Exception {
        mManager = new RewardAdManager(mActivity, pubId, mEvents, vast);
        mManager.setRewardAdExtraListener(mEvents);
        // Each step waits for its callback: load is called only after stock is reported, and
        // showReward only after onReady.
        mEvents.waitFor("onAdStockOK:" + pubId);
        mManager.load();
        mEvents.waitFor("onReady:" + pubId);
        mManager.showReward(mActivity);
        // Nothing starts activities here, so the activity is built by hand from the intent
        // showReward started.
        Intent intent = delivered(shadowOf(mActivity).getNextStartedActivity());
        RewardAdActivity activity = Robolectric.buildActivity(RewardAdActivity.class, intent).setup().get();
        mEvents.waitFor("onPlay:" + pubId);
        return activity;
    }

    private RewardAdActivity showToTheEnd() throws Exception {
        RewardAdActivity activity = show("reward-pub", null);
        // Waiting for the cached image first means the end credits can show it when playback ends.
        waitUntil(() -> new File(CacheService.getFilePathDiskCache(END_CREDIT_URL, "reward-pub")).isFile());
        // Plays 500 ms past the video's length so playback surely passes the end.
        play(VIDEO_MILLIS + 500);
        mEvents.waitFor("onCompleted:reward-pub");
        return activity;
    }

    private static void click(RewardAdActivity activity, String button) throws Exception {
        View view = field(activity, button);
        assertEquals(button, View.VISIBLE, view.getVisibility());
        view.performClick();
    }

    @Test
    public void playsTracksCountsDownAndEndsWithTheEndCredits() throws Exception {
        RewardAdActivity activity = show("reward-pub", null);
        play(4500);
        // The countdown is read straight from its private TextView after 4500 ms of playback.
        assertEquals("5", ((TextView) field(activity, "mCountDownText")).getText().toString());
        // By now impression, start and firstQuartile must each have been sent exactly once.
        waitUntil(() -> hits("/reward/impression") == 1 && hits("/reward/start") == 1 && hits("/reward/firstQuartile") == 1);
        waitUntil(() -> new File(CacheService.getFilePathDiskCache(END_CREDIT_URL, "reward-pub")).isFile());
        // 4500 ms earlier plus 6000 ms here runs the video to completion.
        play(6000);
        mEvents.waitFor("onCompleted:reward-pub");
        waitUntil(() -> hits("/reward/midpoint") == 1 && hits("/reward/thirdQuartile") == 1 && hits("/reward/complete") == 1);
        assertEquals(View.VISIBLE, ((View) field(activity, "mEndCreditImage")).getVisibility());
        assertEquals(View.VISIBLE, ((View) field(activity, "mReplayButton")).getVisibility());
        TextView linkText = field(activity, "mLinkText");
        assertEquals(View.VISIBLE, linkText.getVisibility());
        assertEquals("Learn more", linkText.getText().toString());
        View close = field(activity, "mCloseButton");
        View drawnClose = field(activity, "mDrawnCloseButton");
        // Either close button passes, since this test does not fix which one is shown.
        assertTrue(close.getVisibility() == View.VISIBLE || drawnClose.getVisibility() == View.VISIBLE);
    }

    @Test
    public void replayPlaysAgain() throws Exception {
        RewardAdActivity activity = showToTheEnd();
        click(activity, "mReplayButton");
        mEvents.waitFor("onReplay:reward-pub");
        RewardVideoView video = field(activity, "mVideoView");
        // Replay restarts playback at once and hides the replay button.
        assertTrue(video.isPlaying());
        assertEquals(View.INVISIBLE, ((View) field(activity, "mReplayButton")).getVisibility());
        // Replay is tracked under the rewind path.
        waitUntil(() -> hits("/reward/rewind") == 1);
    }

    @Test
    public void soundButtonsMuteAndUnmute() throws Exception {
        RewardAdActivity activity = show("reward-pub", null);
        // Playback runs briefly before the buttons are used; sound-off is the visible button
        // first, so the reward ad starts with sound.
        play(500);
        click(activity, "mSoundOffButton");
        mEvents.waitFor("onMute:reward-pub");
        click(activity, "mSoundOnButton");
        mEvents.waitFor("onUnmute:reward-pub");
        waitUntil(() -> hits("/reward/mute") == 1 && hits("/reward/unmute") == 1);
    }

    @Test
    public void linkTextOpensTheClickThrough() throws Exception {
        RewardAdActivity activity = showToTheEnd();
        click(activity, "mLinkText");
        mEvents.waitFor("onClick:reward-pub");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The VAST's click-through URL opens as an ACTION_VIEW intent.
        assertEquals("http://www.advertiser.example/reward", view.getDataString());
        waitUntil(() -> hits("/reward/click") == 1);
    }

    @Test
    public void closeFinishesAndNeedsANewLoad() throws Exception {
        // Without the end-credit image, the end credits show the captured last frame.
        RewardAdActivity activity = show("app-pub", RewardAdManagerTest.vast("reward-pub")
                .replace("media/endcredit.png", "media/missing.png"));
        // The app-pub publication plays the reward-pub VAST, with its end-credit image pointing to
        // a file that does not exist.
        play(VIDEO_MILLIS + 500);
        mEvents.waitFor("onCompleted:app-pub");
        assertEquals(View.INVISIBLE, ((View) field(activity, "mEndCreditImage")).getVisibility());
        // mSeekEndCapture inside the video view is what shows in place of the image.
        assertEquals(View.VISIBLE, ((View) field(field(activity, "mVideoView"), "mSeekEndCapture")).getVisibility());
        View close = field(activity, "mCloseButton");
        (close.getVisibility() == View.VISIBLE ? close : (View) field(activity, "mDrawnCloseButton")).performClick();
        // Closing after completion passes userCancel as false.
        mEvents.waitFor("onClose:app-pub:false");
        assertTrue(activity.isFinishing());
        // A shown ad is used up: isReady stays false until load runs again.
        assertFalse(mManager.isReady());
    }

    @Test
    public void backWithCancelEnabledAsksAndCancelsOrResumes() throws Exception {
        Bundle metaData = new Bundle();
        metaData.putBoolean("nordelin_cancel_enable", true);
        // The flag goes into the app's own package meta-data, which must be set before show starts
        // the activity.
        shadowOf(mActivity.getPackageManager()).getInternalMutablePackageInfo(mActivity.getPackageName())
                .applicationInfo.metaData = metaData;
        RewardAdActivity activity = show("reward-pub", null);
        RewardVideoView video = field(activity, "mVideoView");
        play(2000);
        // Back pauses the video and opens a confirmation dialog.
        activity.onBackPressed();
        assertFalse(video.isPlaying());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The negative button dismisses the dialog and resumes playback.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil(video::isPlaying);
        activity.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button ends the ad as a user cancel, so onClose carries true.
        mEvents.waitFor("onClose:reward-pub:true");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notReadyOrNoConfigurationFails() throws Exception {
        RewardAdManager manager = new RewardAdManager(mActivity, "reward-pub", mEvents);
        // The manager never loaded, so showReward fails at once with 3001.
        manager.showReward(mActivity);
        mEvents.waitFor("onFailed:reward-pub:3001");

        // The manager keeps a broadcast identifier per pubId under this key; the activity gets it
        // but no ad configuration.
        long broadcastId = mActivity.getSharedPreferences("apvSharedPreferences", 0)
                .getLong("com.nordelin.ads.AdManagerBroadcastIdentifier_reward-pub", -1);
        Intent intent = new Intent(mActivity, RewardAdActivity.class)
                .putExtra("com.nordelin.ads.AdManagerBroadcastIdentifier", broadcastId);
        RewardAdActivity activity = Robolectric.buildActivity(RewardAdActivity.class, intent).setup().get();
        mEvents.waitFor("onClose:reward-pub:false");
        assertTrue(activity.isFinishing());
        // onFailed with 9999 must come directly before onClose, with no event between them.
        assertEquals(mEvents.events.indexOf("onFailed:reward-pub:9999") + 1, mEvents.events.indexOf("onClose:reward-pub:false"));
    }
}
