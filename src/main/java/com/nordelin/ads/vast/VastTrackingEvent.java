/*
 * Lists the VAST Tracking event names. Each constant holds the attribute string that its toString
 * returns, so code that builds or reads tracking URLs looks events up by that string and not by
 * the constant's name().
 */
package com.nordelin.ads.vast;

/**
 * VAST Tracking events. toString gives the name of the Tracking element's event attribute, which
 * keys VastAd's tracking URLs.
 */
public enum VastTrackingEvent {
    CREATIVE_VIEW("creativeView"),
    START("start"),
    FIRST_QUARTILE("firstQuartile"),
    MIDPOINT("midpoint"),
    THIRD_QUARTILE("thirdQuartile"),
    COMPLETE("complete"),
    MUTE("mute"),
    UNMUTE("unmute"),
    PAUSE("pause"),
    REWIND("rewind"),
    RESUME("resume"),
    FULLSCREEN("fullscreen"),
    EXIT_FULLSCREEN("exitFullscreen"),
    EXPAND("expand"),
    COLLAPSE("collapse"),
    ACCEPT_INVITATION_LINEAR("acceptInvitationLinear"),
    CLOSE_LINEAR("closeLinear"),
    SKIP("skip"),
    PROGRESS("progress"),
    /**
     * These two take their strings from VastTrackingExtensionEvent, so their names are set there.
     */
    EXT_INVIEW(VastTrackingExtensionEvent.INVIEW.toString()),
    EXT_OUTVIEW(VastTrackingExtensionEvent.OUTVIEW.toString());

    private final String mName;

    VastTrackingEvent(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
