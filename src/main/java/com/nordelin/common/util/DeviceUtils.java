/*
 * Device figures: a disk cache budget taken from the free space, and the screen size in pixels.
 */
package com.nordelin.common.util;

import android.content.Context;
import android.graphics.Point;
import android.os.StatFs;
import android.util.DisplayMetrics;

import java.io.File;

public class DeviceUtils {
    private static final long MIN_DISK_CACHE_SIZE = 30 * 1024 * 1024;
    private static final long MAX_DISK_CACHE_SIZE = 100 * 1024 * 1024;

    /**
     * 2% of the space free at dir, kept between 30 MB and 100 MB.
     */
    public static long diskCacheSizeBytes(File dir) {
        long size = MIN_DISK_CACHE_SIZE;
        try {
            StatFs statFs = new StatFs(dir.getAbsolutePath());
            // The cast to long comes before the multiplication so large disks don't overflow int.
            // With 2 GiB free this gives 2147483648 / 50 = 42949672 bytes.
            size = (long) statFs.getAvailableBlocks() * statFs.getBlockSize() / 50;
        } catch (IllegalArgumentException e) {
            // The directory cannot be read: keep the minimum.
        }
        // With 1 GiB free the 21474836 bytes are raised to 31457280.
        return Math.max(MIN_DISK_CACHE_SIZE, Math.min(size, MAX_DISK_CACHE_SIZE));
    }

    /**
     * The screen's size in pixels, in its current orientation.
     */
    public static Point getDeviceDimensions(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }
}
