/*
 * Two VAST tracking extension events, in view and out of view, each carrying a beacon message
 * string.
 */
package com.nordelin.ads.vast;

public enum VastTrackingExtensionEvent {
    INVIEW("apv_beacon_inview"),
    OUTVIEW("apv_beacon_outview");

    private final String message;

    VastTrackingExtensionEvent(String message) {
        this.message = message;
    }

    /**
     * Yields the beacon message, not the constant name.
     */
    public String toString() {
        return message;
    }
}
