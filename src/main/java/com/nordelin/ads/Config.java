/*
 * Holds an environment fixed at construction, plus a pub id and an advertising id that are set
 * later. The build methods read those fields at call time, so setPubId and setAdvertisingIdInfo
 * must come before buildVastAdTagUrl to take effect. buildAdRequestURL takes its pub id as an
 * argument and never reads the stored one.
 */
package com.nordelin.ads;

import android.content.Context;
import android.net.Uri;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Builds the SDK's request URLs. Reward ads share the one Config of getInstance; each
 * TinyAdManager makes its own with createInstance, so that it keeps its own pub id.
 */
public class Config {
    private static Config sInstance;

    private final Env mEnv;
    private String mPubId;
    private AdvertisingIdInfo mAdvertisingIdInfo;

    /**
     * The env of the first call fixes the shared instance; later envs are ignored.
     */
    public static synchronized Config getInstance(Context context, Env env) {
        // The method is synchronized, so two threads making the first call still end up sharing
        // one instance.
        if (sInstance == null) {
            sInstance = createInstance(context, env);
        }
        return sInstance;
    }

    public static Config createInstance(Context context, Env env) {
        return new Config(env);
    }

    private Config(Env env) {
        mEnv = env;
    }

    public void setPubId(String pubId) {
        mPubId = pubId;
    }

    public AdvertisingIdInfo getAdvertisingIdInfo() {
        return mAdvertisingIdInfo;
    }

    public void setAdvertisingIdInfo(AdvertisingIdInfo advertisingIdInfo) {
        mAdvertisingIdInfo = advertisingIdInfo;
    }

    /**
     * The ad server's request for the env, with pub_id and ex_id when they are given.
     */
    public URL buildAdRequestURL(String exId, String pubId) throws MalformedURLException {
        StringBuilder url = new StringBuilder(getAdServerUrl());
        appendParameter(url, "pub_id", pubId);
        appendParameter(url, "ex_id", exId);
        return new URL(url.toString());
    }

    /**
     * The given VAST tag URL plus this Config's pub_id when it is set, the advertising id when
     * there is one, and the limit-ad-tracking flag (lat, 1 or 0).
     */
    public URL buildVastAdTagUrl(URL url) throws MalformedURLException {
        StringBuilder tagUrl = new StringBuilder(url.toString());
        appendParameter(tagUrl, "pub_id", mPubId);
        // Without an AdvertisingIdInfo, neither ad_id nor lat is sent. With one whose lookup
        // failed, ad_id is skipped as null but lat=0 is still sent.
        if (mAdvertisingIdInfo != null) {
            appendParameter(tagUrl, "ad_id", mAdvertisingIdInfo.getId());
            appendParameter(tagUrl, "lat", mAdvertisingIdInfo.isLimitAdTrackingEnabled() ? "1" : "0");
        }
        return new URL(tagUrl.toString());
    }

    private String getAdServerUrl() {
        // PRODUCTION, like any value not listed, uses the production server.
        switch (mEnv) {
            case DEVELOPMENT:
                return "http://dev.ads.videoads.example/ad";
            case TEST:
                return "http://test.ads.videoads.example/ad";
            default:
                return "http://ads.videoads.example/ad";
        }
    }

    private static void appendParameter(StringBuilder url, String name, String value) {
        if (value == null || value.length() == 0) {
            return;
        }
        // Example: on a base ending in /ad, pub_id "p 1" and then ex_id "x" give
        // /ad?pub_id=p%201&ex_id=x. A null or empty value adds nothing, not even a separator.
        url.append(url.indexOf("?") < 0 ? '?' : '&').append(name).append('=').append(Uri.encode(value));
    }
}
