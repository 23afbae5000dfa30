/*
 * Tests RewardAdManager's preload, load, readiness and destroy through the listener calls recorded
 * by RewardEvents and the number of /ad requests. Constructing a manager starts the preload. load
 * may follow only after onAdStockOK, and onReady comes once the media file is in the disk cache.
 * Each error case is checked by the number its onFailed carries.
 */
package com.nordelin.ads.reward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.nordelin.common.CacheService;
import com.nordelin.testing.HostTestCase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RewardAdManagerTest extends HostTestCase {
    /**
     * Media URL of the reward-pub VAST; load must cache it under this URL and the pubId.
     */
    static final String MEDIA_URL = "http://cdn.videoads.example/media/video.mp4";

    private Activity mActivity;
    private final RewardEvents mListener = new RewardEvents();
    /**
     * The same list object as mListener.events, so reading one sees everything added to the other.
     */
    private final List<String> mEvents = mListener.events;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Also used by RewardAdActivityTest to hand a VAST to a manager directly.
     */
    static String vast(String pubId) throws Exception {
        return new String(Files.readAllBytes(Paths.get("stubs/server/data/ad/" + pubId + ".xml")), "UTF-8");
    }

    private void waitFor(String event) throws InterruptedException {
        mListener.waitFor(event);
    }

    @Test
    public void blankOrNullPubIdFailsOnEveryCall() throws Exception {
        RewardAdManager blank = new RewardAdManager(mActivity, "  ", mListener);
        // Taken after construction, so the count covers only load, showReward and isReady.
        int reported = mEvents.size();
        blank.load();
        blank.showReward(mActivity);
        assertFalse(blank.isReady());
        // Each of the three calls, isReady included, reports one failure: reported plus 3.
        assertEquals(reported + 3, mEvents.size());
        new RewardAdManager(mActivity, null, mListener);
        assertTrue(mEvents.contains("onFailed:null:1000"));
        for (String event : mEvents) {
            // The blank pubId "  " must appear as an empty pubId ("onFailed::1000") and null as
            // "onFailed:null:1000"; any other event fails the loop.
            assertTrue(event, event.matches("onFailed:(null)?:1000"));
        }
        // An invalid pubId never leads to an /ad request.
        assertEquals(0, hits("/ad"));
    }

    @Test
    public void givenVastGivesAdStock() throws Exception {
        // A VAST given by the app counts as a reward ad, whatever its publication type.
        new RewardAdManager(mActivity, "app-pub", mListener, vast("tiny-pub"));
        waitFor("onAdStockOK:app-pub");
        // The given VAST replaces the request, so /ad is never hit.
        assertEquals(0, hits("/ad"));
    }

    @Test
    public void adServerGivesAdStock() throws Exception {
        new RewardAdManager(mActivity, "reward-pub", mListener);
        waitFor("onAdStockOK:reward-pub");
        // Exactly one /ad request per preload.
        assertEquals(1, hits("/ad"));
    }

    @Test
    public void preloadErrorsReachOnFailedWithTheirNumbers() throws Exception {
        // Each publication's VAST leads to its own error number, compared as text.
        String[][] cases = {{"unknown-pub", "2002"}, {"tiny-pub", "2003"}, {"empty-pub", "2004"}, {"broken-pub", "2005"}};
        for (String[] c : cases) {
            new RewardAdManager(mActivity, c[0], mListener);
            waitFor("onFailed:" + c[0] + ":" + c[1]);
        }
        ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the failure is reported during construction itself, which is why
        // the check on the next lines needs no wait.
        shadowOf(cm).setActiveNetworkInfo(null);
        new RewardAdManager(mActivity, "reward-pub", mListener);
        assertTrue(mEvents.contains("onFailed:reward-pub:2000"));
    }

    @Test
    public void loadDownloadsTheMediaFileThenIsReady() throws Exception {
        RewardAdManager manager = new RewardAdManager(mActivity, "reward-pub", mListener);
        waitFor("onAdStockOK:reward-pub");
        manager.load();
        waitFor("onReady:reward-pub");
        assertTrue(manager.isReady());
        // The cache path is derived from both the media URL and the pubId.
        assertTrue(new File(CacheService.getFilePathDiskCache(MEDIA_URL, "reward-pub")).isFile());
    }

    @Test
    public void loadBeforePreloadGives2013() throws Exception {
        RewardAdManager manager = new RewardAdManager(mActivity, "reward-pub", mListener);
        // load comes straight after construction, before onAdStockOK, and fails with 2013.
        manager.load();
        waitFor("onFailed:reward-pub:2013");
    }

    @Test
    public void missingMediaFileGives2007() throws Exception {
        RewardAdManager manager = new RewardAdManager(mActivity, "app-pub", mListener,
                vast("reward-pub").replace("media/video.mp4", "media/missing.mp4"));
        waitFor("onAdStockOK:app-pub");
        manager.load();
        waitFor("onFailed:app-pub:2007");
        assertFalse(manager.isReady());
    }

    @Test
    public void destroyMakesTheAdNotReady() throws Exception {
        RewardAdManager manager = new RewardAdManager(mActivity, "reward-pub", mListener);
        waitFor("onAdStockOK:reward-pub");
        manager.load();
        waitFor("onReady:reward-pub");
        manager.destroy();
        assertFalse(manager.isReady());
        // Its receiver is gone too: a player's event reaches no one.
        long id = field(manager, "mBroadcastId");
        // broadcastAction must return false once destroy has unregistered the receiver for this
        // id.
        assertFalse(RewardAdManagerBroadcastReceiver.broadcastAction(mActivity, id, RewardAdManagerBroadcastReceiver.ACTION_PLAY));
    }
}
