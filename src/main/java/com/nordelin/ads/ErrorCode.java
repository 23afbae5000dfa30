/*
 * Each constant carries a fixed message. VastParser.Failure uses it as its exception text, and the
 * requests hand the constant itself to their listeners.
 */
package com.nordelin.ads;

/**
 * Every failure the SDK reports. toString gives a readable message, which Log.e prints.
 */
public enum ErrorCode {
    /**
     * Covers failures without a closer code, such as a missing button image in AdView or any media
     * error in VastPlayer.
     */
    UNSPECIFIED("Unspecified error."),
    NETWORK_ERROR("No network connection, or the connection failed."),
    SERVER_ERROR("The server answered with an error or with content that cannot be read."),
    HTTP_REQUEST_TIMEOUT("The request timed out."),
    PUBID_NOT_FOUND("The publisher id is missing or unknown."),
    NO_AD("The server has no ad to show."),
    NO_ADSTOCK("No ad is in stock."),
    NOT_REWARD_TYPE("The ad is not a reward ad."),
    FILE_NOT_FOUND("The media file was not found."),
    EXCEED_FILE_SIZE("The media file is too large."),
    CACHE_SERVICE_ERROR("The disk cache is not available."),
    DEVICE_NOT_SUPPORT("This device is not supported."),
    HARDWARE_ACCELERATION_DISABLED("Hardware acceleration is disabled for this activity."),
    NOT_READY_LOAD_AD("load() was called before the ad was preloaded."),
    NOT_READY_SHOW_AD("The ad is not ready to show."),
    MOVIE_FORCED_CLOSED("The video was closed before it could play.");

    /**
     * This is what toString returns; name() still gives the constant's identifier, so code that
     * needs the identifier must call name().
     */
    private final String mMessage;

    ErrorCode(String message) {
        mMessage = message;
    }

    @Override
    public String toString() {
        return mMessage;
    }
}
