/*
 * Checks that progress() on a VastAd and on a RewardVastAd requests only the progress tracking
 * URLs, never the closeLinear ones held in the same tracking map.
 */
package com.nordelin.ads.reward;

import static org.junit.Assert.assertEquals;

import com.nordelin.ads.vast.VastAd;
import com.nordelin.testing.HostTestCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** progress() of both ads, with the Tracking elements of a VAST that has progress and closeLinear. */
@RunWith(RobolectricTestRunner.class)
public class ProgressTrackingTest extends HostTestCase {
    /**
     * Each event gets one URL whose path ends in the event name, so hits can tell the two events
     * apart.
     */
    private static void addTrackers(HashMap<String, ArrayList<URL>> events) throws Exception {
        for (String event : new String[] {"progress", "closeLinear"}) {
            events.put(event, new ArrayList<>(List.of(new URL("http://track.videoads.example/" + event))));
        }
    }

    @Test
    public void progressSendsTheProgressTrackersOnly() throws Exception {
        VastAd tiny = new VastAd();
        addTrackers(tiny.getTrackingEvents());
        tiny.progress();
        RewardVastAd reward = new RewardVastAd();
        addTrackers(reward.getTrackingEvents());
        reward.progress();
        // One progress hit comes from each ad, two in all, while closeLinear must stay at zero.
        waitUntil(() -> hits("/progress") == 2);
        assertEquals(0, hits("/closeLinear"));
    }
}
