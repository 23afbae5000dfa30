/*
 * Drives VastPlayerActivity the way an app would and checks what reaches the app's AdManager.
 * start parses a VAST file, registers an AdManagerBroadcastReceiver under IDENTIFIER, and launches
 * the player with the configuration, the identifier and the play-more flag. Every recorded
 * AdManager callback appends its name to mEvents, which the tests poll with waitFor. The tests
 * press the player's buttons, advance playback, send the finish broadcast or make the media source
 * throw, and then check the events and whether the activity finishes.
 */
package com.nordelin.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.nordelin.ads.tiny.TinyAdConfiguration;
import com.nordelin.ads.vast.VastAd;
import com.nordelin.ads.vast.VastParser;
import com.nordelin.testing.HostTestCase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VastPlayerActivityTest extends HostTestCase {
    /**
     * The receiver and the intent extra both carry this value, and the player's broadcasts reach
     * mAdManager only when the two match.
     */
    private static final long IDENTIFIER = 42;

    private Activity mApp;
    /**
     * Callbacks append in the order they arrive, but waitFor only tests membership, so neither
     * order nor repeats are asserted.
     */
    private final List<String> mEvents = new ArrayList<>();

    /** The app's AdManager: each call noted by name. */
    private final AdManager mAdManager = new AdManager() {
        public void onReadyToPlayAd() { mEvents.add("onReadyToPlayAd"); }
        // setIsFullScreen records nothing, so no test can wait for it.
        public void setIsFullScreen(boolean isFullScreen) { }
        public void onPlaying() { mEvents.add("onPlaying"); }
        public void onCompletion() { mEvents.add("onCompletion"); }
        public void onClick() { mEvents.add("onClick"); }
        public void onClickThrough() { mEvents.add("onClickThrough"); }
        public void onMute() { mEvents.add("onMute"); }
        public void onUnmute() { mEvents.add("onUnmute"); }
        public void onClose() { mEvents.add("onClose"); }
        public void onReplay() { mEvents.add("onReplay"); }
        public void onFailedToPlayAd(ErrorCode errorCode) { mEvents.add("onFailedToPlayAd"); }
        public void onStart() { mEvents.add("onStart"); }
        public void onFirstQuartile() { mEvents.add("onFirstQuartile"); }
        public void onMidpoint() { mEvents.add("onMidpoint"); }
        public void onThirdQuartile() { mEvents.add("onThirdQuartile"); }
    };

    @Before
    public void setUp() {
        mApp = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The app builds the configuration from a VAST, listens, and starts the player. */
    private VastPlayerActivity start(boolean playMore) throws Exception {
        VastAd ad = new VastAd();
        // Reads the file as UTF-8 text, relative to the working directory, and lets VastParser
        // fill ad.
        VastParser.parse(new String(Files.readAllBytes(Paths.get("stubs/server/data/ad/tiny-pub.xml")), "UTF-8"), ad);
        // The first parsed media file becomes the URL to play; no choice among several files is
        // made here.
        ad.setBestMediaFileNetworkUrl(ad.getMediaFiles().get(0).getUrl().toString());
        // The receiver is registered before the player starts, so events sent as soon as it starts
        // already have a listener.
        new AdManagerBroadcastReceiver(mAdManager, IDENTIFIER).register(mApp);
        mApp.startActivity(new Intent(mApp, VastPlayerActivity.class)
                .putExtra("AD_CONFIGURATION", new TinyAdConfiguration(ad, new PlacementInfo()))
                .putExtra("com.nordelin.ads.AdManagerBroadcastIdentifier", IDENTIFIER)
                .putExtra("PLAY_MORE", playMore));
        // Robolectric only records the started intent, so the next line builds the activity from
        // it by hand.
        Intent intent = delivered(shadowOf(mApp).getNextStartedActivity());
        return Robolectric.buildActivity(VastPlayerActivity.class, intent).setup().get();
    }

    private static void click(Object owner, String button) throws Exception {
        View view = field(owner, button);
        // The button must be visible, and a failure names it, so a hidden button fails the test
        // rather than taking a silent performClick.
        assertEquals(button, View.VISIBLE, view.getVisibility());
        view.performClick();
    }

    private void waitFor(String event) throws InterruptedException {
        waitUntil(() -> mEvents.contains(event));
    }

    @Test
    public void playsAndReportsToTheAppsAdManager() throws Exception {
        VastPlayerActivity activity = start(false);
        AdView view = field(activity, "mPlayer");
        waitFor("onPlaying");
        // The sound-on button must be visible here, so the player starts muted; pressing it gives
        // onUnmute and brings back the sound-off button.
        click(view, "mSoundOnButton");
        waitFor("onUnmute");
        click(view, "mSoundOffButton");
        waitFor("onMute");
        ((View) field(view, "mVastPlayer")).performClick();
        waitFor("onClick");
        // Advances playback by the video's full length so the player reaches completion.
        play(VIDEO_MILLIS);
        waitFor("onCompletion");
        click(view, "mCloseButton");
        waitFor("onClose");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void finishBroadcastOrMediaErrorEndsIt() throws Exception {
        VastPlayerActivity playing = start(false);
        // The finish broadcast must carry the identifier the player stored in shared preferences;
        // -1 comes back only if nothing was stored.
        long playerId = mApp.getSharedPreferences("apvSharedPreferences", 0)
                .getLong("com.nordelin.ads.AdActivityBroadcastIdentifier", -1);
        // A local broadcast, so only receivers registered with this LocalBroadcastManager get it.
        LocalBroadcastManager.getInstance(mApp).sendBroadcast(new Intent(VastPlayerActivityBroadcastReceiver.ACTION_FINISH)
                .putExtra("com.nordelin.ads.AdActivityBroadcastIdentifier", playerId));
        waitUntil(playing::isFinishing);

        // From here on the shadow MediaPlayer throws IOException for this URL, so only the second
        // start fails when it sets its data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://cdn.videoads.example/media/video.mp4"), new IOException());
        VastPlayerActivity failed = start(false);
        // The media failure reaches the app as onFailedToPlayAd, and the player finishes.
        waitFor("onFailedToPlayAd");
        assertTrue(failed.isFinishing());
    }

    @Test
    public void playMorePlaysWithSoundFromTheStart() throws Exception {
        VastPlayerActivity activity = start(true);
        AdView view = field(activity, "mPlayer");
        waitFor("onPlaying");
        // The MediaPlayer sits two fields deep: AdView's mVastPlayer holds mMediaPlayer.
        MediaPlayer player = field(field(view, "mVastPlayer"), "mMediaPlayer");
        // With PLAY_MORE the left volume is already full (1) once playing begins, unlike the muted
        // start in the first test.
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0f);
        // Sound-off, the button that mutes, is the visible one, which confirms the sound-on state.
        assertEquals(View.VISIBLE, ((View) field(view, "mSoundOffButton")).getVisibility());
    }
}
