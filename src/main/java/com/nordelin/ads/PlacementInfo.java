/*
 * One mutable flag, which AdView reads once its player is prepared to choose between mute() and
 * unmute().
 */
package com.nordelin.ads;

import java.io.Serializable;

/**
 * How an ad is placed. Sound is off until the player or the app turns it on.
 */
public class PlacementInfo implements Serializable {
    private boolean mSoundEnabled = false;

    public boolean isSoundEnabled() {
        return mSoundEnabled;
    }

    public void setSoundEnabled(boolean soundEnabled) {
        mSoundEnabled = soundEnabled;
    }
}
