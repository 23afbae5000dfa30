/*
 * View helpers: a hardware acceleration check, detaching a view from its parent, and loading an
 * asset image into an ImageView.
 */
package com.nordelin.common.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class Views {
    /**
     * Whether the activity's window is hardware accelerated, which video on a TextureView needs.
     */
    public static boolean hasHardwareAcceleration(Activity activity) {
        // Reads only the window flag, not whether a given view is accelerated.
        return (activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) != 0;
    }

    public static void removeFromParent(View view) {
        // A null view, or a parent that is not a ViewGroup, leaves things unchanged.
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * Shows the image of the given asset file in imageView.
     */
    public static void setImageFromAssets(Context context, ImageView imageView, String fileName) throws IOException {
        InputStream in = context.getAssets().open(fileName);
        try {
            // decodeStream gives null for data it cannot decode, which clears the ImageView; the
            // stream is closed either way.
            imageView.setImageBitmap(BitmapFactory.decodeStream(in));
        } finally {
            in.close();
        }
    }
}
