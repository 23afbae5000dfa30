/*
 * Tests TinyAdManager and its inline TinyAdView inside a real activity window. setUp builds the
 * app's activity with a FrameLayout as container and marks its window visible. manager attaches a
 * listener that records ready and failed callbacks and, when mShowWhenReady is set, shows the ad
 * in the container. The tests drive the view's buttons, the media player, window visibility,
 * screen broadcasts and a full-screen activity, and check tracking hits and recorded events.
 */
package com.nordelin.ads.tiny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nordelin.ads.ErrorCode;
import com.nordelin.testing.HostTestCase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TinyAdManagerTest extends HostTestCase {
    /**
     * The controller is kept so tests can move the app's activity through pause, stop and restart.
     */
    private ActivityController<Activity> mApp;
    private Activity mActivity;
    private FrameLayout mContainer;
    private final List<String> mEvents = new ArrayList<>();
    /**
     * Read inside the listener when the callback fires, so setting it before load decides whether
     * ready leads straight to showAd.
     */
    private boolean mShowWhenReady;

    @Before
    public void setUp() {
        mApp = Robolectric.buildActivity(Activity.class).create();
        mActivity = mApp.get();
        mContainer = new FrameLayout(mActivity);
        // The container becomes the content view before the activity is started and resumed.
        mActivity.setContentView(mContainer);
        mApp.start().resume().visible();
        setVisible(mActivity, true);
    }

    /** What the window manager tells an activity's window when it shows or goes behind. */
    private static void setVisible(Activity activity, boolean visible) {
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(visible);
        // Runs, on the main looper, whatever the view hierarchy posted in response.
        idle();
    }

    static String vast() throws Exception {
        return new String(Files.readAllBytes(Paths.get("stubs/server/data/ad/tiny-pub.xml")), "UTF-8");
    }

    /** The app's manager; when mShowWhenReady, its listener shows the ad as soon as it is ready. */
    private TinyAdManager manager(String pubId) {
        final TinyAdManager manager = new TinyAdManager(mActivity, pubId);
        manager.setTinyAdListener(new TinyAdListener() {
            public void onReadyToPlayAd() {
                mEvents.add("ready");
                if (mShowWhenReady) {
                    manager.showAd(mContainer);
                }
            }

            public void onFailedToPlayAd(ErrorCode error) {
                mEvents.add("failed:" + error.name());
            }
        });
        return manager;
    }

    private TinyAdView showAd(TinyAdManager manager) throws Exception {
        mShowWhenReady = true;
        manager.load(vast());
        // One child means the view is attached; playing is awaited separately because the view can
        // be attached before its player plays.
        waitUntil(() -> mContainer.getChildCount() == 1);
        TinyAdView view = (TinyAdView) mContainer.getChildAt(0);
        waitUntil(() -> playerOf(view).isPlaying());
        return view;
    }

    private static MediaPlayer playerOf(TinyAdView view) {
        try {
            // mMediaPlayer sits inside the view's mVastPlayer. Reflection failures become
            // AssertionError so the method can be used inside waitUntil lambdas.
            return field(field(view, "mVastPlayer"), "mMediaPlayer");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void click(Object owner, String button) throws Exception {
        View view = field(owner, button);
        assertEquals(button, View.VISIBLE, view.getVisibility());
        view.performClick();
    }

    private static void idle() {
        // Runs every task posted to the main looper so far.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loadEndsInReadyOrFailed() throws Exception {
        // Three loads from fresh managers, from VAST text, from an ad URL and by pubId; each wait
        // makes sure one callback came from each.
        manager("tiny-pub").load(vast());
        waitUntil(() -> mEvents.size() == 1);
        manager("tiny-pub").load("http://ads.videoads.example/ad?pub_id=tiny-pub");
        waitUntil(() -> mEvents.size() == 2);
        manager("tiny-pub").load();
        waitUntil(() -> mEvents.size() == 3);
        assertEquals(List.of("ready", "ready", "ready"), mEvents);
        // VAST text needs no request, while the URL and pubId loads hit /ad once each: 2.
        assertEquals(2, hits("/ad"));
        // Impressions are sent on load, without showAd: one per ready ad, 3.
        waitUntil(() -> hits("/tiny/impression") == 3);

        // A truncated VAST reports SERVER_ERROR.
        manager("tiny-pub").load("<VAST version=\"3.0\"><Ad>");
        waitUntil(() -> mEvents.contains("failed:SERVER_ERROR"));
        manager("unknown-pub").load();
        waitUntil(() -> mEvents.contains("failed:PUBID_NOT_FOUND"));
    }

    @Test
    public void showAdPlaysMutedWithSoundButtonsTrackingAndEndCredits() throws Exception {
        TinyAdManager manager = manager("tiny-pub");
        manager.showAd(mContainer);
        // showAd before any load reports NO_AD instead of throwing.
        waitUntil(() -> mEvents.contains("failed:NO_AD"));

        TinyAdView view = showAd(manager);
        // The inline ad starts muted, at volume 0.
        assertEquals(0f, shadowOf(playerOf(view)).getLeftVolume(), 0f);
        play(500);
        click(view, "mSoundOnButton");
        // Sound-on sets the volume to 1 at once.
        assertEquals(1f, shadowOf(playerOf(view)).getLeftVolume(), 0f);
        click(view, "mSoundOffButton");
        play(VIDEO_MILLIS);
        waitUntil(() -> hits("/tiny/unmute") == 1 && hits("/tiny/mute") == 1 && hits("/tiny/start") == 1
                && hits("/tiny/firstQuartile") == 1 && hits("/tiny/midpoint") == 1
                && hits("/tiny/thirdQuartile") == 1 && hits("/tiny/complete") == 1);
        // End credits show once the video has played through.
        assertEquals(View.VISIBLE, ((View) field(view, "mEndCreditLayout")).getVisibility());

        click(view, "mReplayButton");
        assertTrue(playerOf(view).isPlaying());
        // Replay hides the end credits and restarts playback at once.
        assertEquals(View.INVISIBLE, ((View) field(view, "mEndCreditLayout")).getVisibility());
        waitUntil(() -> hits("/tiny/rewind") == 1);
        play(VIDEO_MILLIS);
        click(view, "mLinkButton");
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.advertiser.example/tiny", intent.getDataString());
        waitUntil(() -> hits("/tiny/click") == 1);
        // The second run to the end sends no second complete.
        assertEquals(1, hits("/tiny/complete"));
    }

    @Test
    public void aPlaybackErrorFailsTheAdAndItsSoundButtonStillAnswers() throws Exception {
        TinyAdView view = showAd(manager("tiny-pub"));
        // Fires the player's error listener through the shadow, as a failing server would.
        shadowOf(playerOf(view)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        waitUntil(() -> mEvents.contains("failed:UNSPECIFIED"));
        // After the error the sound-on button still toggles, and sound-off becomes visible.
        click(view, "mSoundOnButton");
        assertEquals(View.VISIBLE, ((View) field(view, "mSoundOffButton")).getVisibility());
    }

    @Test
    public void tapGoesFullscreenAndTheInlineViewResumesFromThere() throws Exception {
        TinyAdView inline = showAd(manager("tiny-pub"));
        play(1000);
        ((View) field(inline, "mVastPlayer")).performClick();
        // Tapping the inline video starts TinyFullscreenActivity.
        Intent intent = delivered(shadowOf(mActivity).getNextStartedActivity());
        assertEquals(TinyFullscreenActivity.class.getName(), intent.getComponent().getClassName());
        // Kept to show later that the inline view comes back with a new player.
        MediaPlayer inlinePlayer = playerOf(inline);
        // The app's activity goes behind the full screen one, as ActivityThread does it.
        mApp.pause().stop();
        setVisible(mActivity, false);
        ActivityController<TinyFullscreenActivity> fullscreen =
                Robolectric.buildActivity(TinyFullscreenActivity.class, intent).setup();
        TinyFullscreenActivity activity = fullscreen.get();
        // The full-screen window also has to be marked visible before it plays.
        setVisible(activity, true);
        MediaPlayer player = field(field(activity, "mVideoView"), "mMediaPlayer");
        waitUntil(player::isPlaying);
        // Full screen plays with sound although the inline ad was muted.
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0f);
        for (String button : new String[] {"mCloseButton", "mSoundOffButton", "mLinkButton", "mEndcreditReplayButton", "mEndcreditLinkButton"}) {
            // Each of these buttons must have an image set.
            assertTrue(button, ((ImageView) field(activity, button)).getDrawable() != null);
        }
        // Going full screen is tracked once.
        waitUntil(() -> hits("/tiny/fullscreen") == 1);
        play(3000);
        // The user leaves for another app and comes back: full screen stops meanwhile, then goes on.
        setVisible(activity, false);
        int position = player.getCurrentPosition();
        play(1000);
        // The position holds after 1000 ms while hidden, so playback paused and did not just keep
        // running unseen.
        assertEquals(position, player.getCurrentPosition());
        setVisible(activity, true);
        assertTrue(player.isPlaying());
        // The lower bound for where the inline view resumes.
        int fullscreenTime = player.getCurrentPosition();
        click(activity, "mCloseButton");
        assertTrue(activity.isFinishing());
        // Runs what the close posted before the full-screen activity is torn down.
        idle();
        fullscreen.pause().stop().destroy();

        mApp.restart().start().resume();
        setVisible(mActivity, true);
        // The inline view plays the configuration handed back, from where full screen stopped.
        assertSame(inline, mContainer.getChildAt(0));
        // A new MediaPlayer, not the one used before full screen.
        assertNotSame(inlinePlayer, playerOf(inline));
        waitUntil(() -> playerOf(inline).isPlaying());
        // The inline view resumes at or after the point where full screen stopped.
        assertTrue(playerOf(inline).getCurrentPosition() >= fullscreenTime);
        // The inline player, hidden behind full screen, tracked nothing meanwhile.
        play(VIDEO_MILLIS);
        String[] events = {"firstQuartile", "midpoint", "thirdQuartile", "complete"};
        // Waits until every event has arrived, then each must be counted exactly once across the
        // full-screen and inline players together.
        waitUntil(() -> Arrays.stream(events).allMatch(event -> hits("/tiny/" + event) > 0));
        for (String event : events) {
            assertEquals(event, 1, hits("/tiny/" + event));
        }
    }

    @Test
    public void screenOffRemovesTheViewAndScreenOnShowsItAgain() throws Exception {
        TinyAdView first = showAd(manager("tiny-pub"));
        mActivity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        // Screen-off removes the view as soon as the looper is idle.
        assertEquals(0, mContainer.getChildCount());
        mActivity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        waitUntil(() -> mContainer.getChildCount() == 1);
        // Screen-on shows a new view, and ready is reported a second time.
        assertNotSame(first, mContainer.getChildAt(0));
        assertEquals(List.of("ready", "ready"), mEvents);
    }

    @Test
    public void destroyRemovesTheViewAndTheReceivers() throws Exception {
        TinyAdManager manager = manager("tiny-pub");
        showAd(manager);
        manager.destroy();
        // destroy removes the view at once.
        assertEquals(0, mContainer.getChildCount());
        assertFalse(manager.isReady());
        mActivity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        play(VIDEO_MILLIS);
        Thread.sleep(300);
        idle();
        // After destroy, screen-on, playback and a wait produce no further ready and no midpoint
        // hit.
        assertEquals(List.of("ready"), mEvents);
        assertEquals(0, hits("/tiny/midpoint"));
    }
}
