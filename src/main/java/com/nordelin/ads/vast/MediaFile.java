/*
 * An immutable record of one media file's URL, type attribute and pixel size. VastParser creates
 * these, storing 0 for a width or height that is missing or not a number.
 */
package com.nordelin.ads.vast;

import java.io.Serializable;
import java.net.URL;

/**
 * One MediaFile of a VAST Linear creative.
 */
public class MediaFile implements Serializable {
    private final URL mUrl;
    private final String mType;
    private final int mWidth;
    private final int mHeight;

    public MediaFile(URL url, String type, int width, int height) {
        mUrl = url;
        mType = type;
        mWidth = width;
        mHeight = height;
    }

    public URL getUrl() {
        return mUrl;
    }

    public String getType() {
        return mType;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
