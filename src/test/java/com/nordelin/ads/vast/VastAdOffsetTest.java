/*
 * Checks how VastAd turns duration and skip-offset strings into milliseconds.
 */
package com.nordelin.ads.vast;

import static org.junit.Assert.assertEquals;

import android.util.AndroidRuntimeException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The offset rules of Strings as VastAd's duration and skip offset use them. */
@RunWith(RobolectricTestRunner.class)
public class VastAdOffsetTest {
    @Test
    public void skipOffsetIsAbsolutePercentageOrZero() {
        VastAd ad = new VastAd();
        ad.setDurationString("00:00:40.500");
        assertEquals(40500, ad.getDuration());
        ad.setSkipOffsetString("00:01:05.250");
        // 00:01:05.250 is 65 s plus 250 ms: 65250.
        assertEquals(65250, ad.getSkipOffset());
        ad.setSkipOffsetString("25%");
        // 25% of the 40500 ms duration set above is 10125 ms, so a percentage depends on the
        // duration being set first.
        assertEquals(10125, ad.getSkipOffset());
        // Invalid text, even a well-formed time with 61 minutes, and null all give 0 instead of
        // throwing.
        for (String invalid : new String[] {"5 seconds", "00:61:00", "%", null}) {
            ad.setSkipOffsetString(invalid);
            assertEquals(invalid, 0, ad.getSkipOffset());
        }
    }

    @Test(expected = AndroidRuntimeException.class)
    public void durationMustBeAbsolute() {
        VastAd ad = new VastAd();
        // "40" has no hh:mm:ss form; the test passes whether setting or reading raises
        // AndroidRuntimeException.
        ad.setDurationString("40");
        ad.getDuration();
    }
}
