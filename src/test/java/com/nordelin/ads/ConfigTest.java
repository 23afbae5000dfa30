/*
 * Host tests of Config's URL building: the ad request URL for each Env, and a VAST tag URL before
 * and after the ids are set.
 */
package com.nordelin.ads;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.nordelin.testing.HostTestCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest extends HostTestCase {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void adRequestUrlIsTheEnvsServerWithTheGivenIds() throws Exception {
        Config production = Config.createInstance(mContext, Env.PRODUCTION);
        // The pub id is URL-encoded and comes before ex_id whatever the argument order.
        assertEquals("http://ads.videoads.example/ad?pub_id=pub%201&ex_id=ex",
                production.buildAdRequestURL("ex", "pub 1").toString());
        // With both ids null, no query string is added.
        assertEquals("http://ads.videoads.example/ad", production.buildAdRequestURL(null, null).toString());
        assertEquals("http://test.ads.videoads.example/ad?pub_id=p",
                Config.createInstance(mContext, Env.TEST).buildAdRequestURL(null, "p").toString());
    }

    @Test
    public void vastAdTagUrlGetsThePubIdAndTheAdvertisingId() throws Exception {
        Config config = Config.createInstance(mContext, Env.PRODUCTION);
        URL tag = new URL("http://tag.example/vast?size=s");
        // Before setPubId and setAdvertisingIdInfo, the tag is returned unchanged.
        assertEquals(tag.toString(), config.buildVastAdTagUrl(tag).toString());

        final AdvertisingIdInfo[] ready = new AdvertisingIdInfo[1];
        // request reports through the callback asynchronously, so the test waits until the
        // callback has run.
        new AdvertisingIdInfo(mContext, info -> ready[0] = info).request();
        waitUntil(() -> ready[0] != null);
        config.setAdvertisingIdInfo(ready[0]);
        config.setPubId("p");
        // New parameters follow the tag's own query. The expected ad_id comes from the same info
        // object, so the device's id doesn't matter.
        assertEquals("http://tag.example/vast?size=s&pub_id=p&ad_id=" + ready[0].getId() + "&lat=0",
                config.buildVastAdTagUrl(tag).toString());
    }
}
