/*
 * Wraps an API level so that callers compare versions with isBelow, as in
 * currentApiLevel().isBelow(ICE_CREAM_SANDWICH).
 */
package com.nordelin.common;

import android.os.Build;

/**
 * An Android API level, compared by number.
 */
public final class VersionCode {
    public static final VersionCode ICE_CREAM_SANDWICH = new VersionCode(Build.VERSION_CODES.ICE_CREAM_SANDWICH);

    private final int mApiLevel;

    private VersionCode(int apiLevel) {
        mApiLevel = apiLevel;
    }

    public static VersionCode currentApiLevel() {
        // Each call makes a new instance, so compare with isBelow, never with ==.
        return new VersionCode(Build.VERSION.SDK_INT);
    }

    public boolean isBelow(VersionCode other) {
        return mApiLevel < other.mApiLevel;
    }
}
