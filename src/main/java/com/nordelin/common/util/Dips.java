/*
 * Converts dips to pixels by the display density; asIntPixels rounds, so 1.5 dips at density 1.5
 * gives 2.
 */
package com.nordelin.common.util;

import android.content.Context;

public class Dips {
    public static float dipsToFloatPixels(float dips, Context context) {
        return dips * context.getResources().getDisplayMetrics().density;
    }

    public static int asIntPixels(float dips, Context context) {
        return Math.round(dipsToFloatPixels(dips, context));
    }
}
