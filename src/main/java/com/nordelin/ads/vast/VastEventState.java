/*
 * Adding or reordering constants changes the sequence that VastPlayer steps through.
 */
package com.nordelin.ads.vast;

/**
 * The tracking milestones in the order VAST fires them. VastAd.compareStateNext compares by this
 * declaration order.
 */
public enum VastEventState {
    NONE, IMPRESSION, START, FIRST_QUARTILE, MIDPOINT, THIRD_QUARTILE, COMPLETE
}
