/*
 * STAND-IN for Google Play services' AdvertisingIdClient (an ad service that is not here).
 * It has only what AdvertisingIdInfo calls, and answers as a device whose Play services hold an
 * advertising id: one random UUID made once per process, with ad tracking not limited.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public final class AdvertisingIdClient {
    private static final Info DEVICE_INFO = new Info(UUID.randomUUID().toString(), false);

    private AdvertisingIdClient() {
    }

    /**
     * Ignores the context and returns at once, where the real client blocks and rejects the main
     * thread.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        return DEVICE_INFO;
    }

    public static final class Info {
        private final String mId;
        private final boolean mLimitAdTrackingEnabled;

        Info(String id, boolean limitAdTrackingEnabled) {
            mId = id;
            mLimitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return mId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return mLimitAdTrackingEnabled;
        }
    }
}
