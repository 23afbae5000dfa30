/*
 * VastAd holds one VAST ad's parsed data in plain fields with getters and setters, along with the
 * playback state of that ad. It works as a VastParser.Target. Time values are kept as raw strings
 * and parsed on demand by getDuration and getSkipOffset through Strings. The playback methods
 * (impressions, start, the quartiles, complete and the plain event methods) each look up tracking
 * URLs and send one HttpGetTask GET per URL. Only impressions, start, the quartiles and complete
 * move mVastEventState forward. reset returns that state to NONE, and compareStateNext compares
 * the current state against another one.
 */
package com.nordelin.ads.vast;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AndroidRuntimeException;

import com.nordelin.ads.ErrorCode;
import com.nordelin.common.AsyncTasks;
import com.nordelin.common.HttpGetTask;
import com.nordelin.common.Log;
import com.nordelin.common.util.Strings;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Internal representation of a VAST ad.
 */
public class VastAd implements Serializable, VastParser.Target {
    // Interaction type extensions
    public static final String EXT_INTERACTION_LOOP_TYPE = "loop";
    public static final String EXT_INTERACTION_FULLSCREEN_TYPE = "fullscreen";
    public static final String EXT_INTERACTION_AUTO_REDIRECT_TYPE = "autoredirect";
    public static final String EXT_INTERACTION_AD_TITLE_TYPE = "adtitle";
    public static final String EXT_INTERACTION_LINK_TEXT_TYPE = "linktext";

    // Resource type extensions
    public static final String EXT_RESOURCE_END_CREDIT_IMAGE_TYPE = "end_credit_image";
    public static final String EXT_RESOURCE_DIGEST_MEDIAFILE_TYPE = "digest";

    private String vastVersion;
    private String adId;
    private String adSystem;
    private String adTitle;
    private String description;
    private String advertiser;
    private String creativeId;
    /**
     * Kept unparsed; getDuration parses it on every call, so a bad value only fails when the
     * duration is read.
     */
    private String durationString;
    /**
     * Either an absolute offset or a percentage string ending in "%"; getSkipOffset tells the two
     * apart and converts them.
     */
    private String skipOffsetString;
    private ArrayList<URL> impressions = new ArrayList<URL>();
    /**
     * Keyed by the toString() of VastTrackingEvent values, because trackEvent looks URLs up by
     * that string; keys in any other spelling are never pinged.
     */
    private HashMap<String, ArrayList<URL>> trackingEvents = new HashMap<String, ArrayList<URL>>();
    private String clickThrough;
    private ArrayList<URL> clickTrackings = new ArrayList<URL>();
    private ArrayList<URL> errors = new ArrayList<URL>();
    private ArrayList<MediaFile> mediaFiles = new ArrayList<MediaFile>();
    /**
     * getBestMediaFileUrl returns this value whenever it is non-null, in preference to the network
     * URL.
     */
    private String bestMediaFileDiskUrl;
    private String bestMediaFileNetworkUrl;

    // Tracking event type extensions
    private HashMap<String, ArrayList<URL>> trackingEventExtensions = new HashMap<String, ArrayList<URL>>();

    private String endCreditImageUrl;
    /**
     * Preferred over digestMediaFileNetworkUrl by getDigestMediaFileUrl whenever it is non-null.
     */
    private String digestMediaFileDiskUrl;
    private String digestMediaFileNetworkUrl;

    // Interaction type extensions
    private boolean loopEnabled;
    private boolean fullscreenEnabled;
    private boolean autoRedirectEnabled;
    private boolean adTitleEnabled;
    private String linkText;

    // Internal State
    private float currentTime;
    /**
     * Not read by any method in this class; set and read only through its accessors.
     */
    private String invId;
    /**
     * Advanced only by impressions, start, the quartile methods and complete; reset puts it back
     * to NONE.
     */
    private VastEventState mVastEventState;
    /**
     * Changed only by its setter and by reset, which clears it to false.
     */
    private boolean mWasThroughSkipOffset;

    /**
     * reset must run here because mVastEventState has no initializer; without it compareStateNext
     * would call compareTo on null.
     */
    public VastAd() {
        reset();
    }

    public String getVastVersion() {
        return vastVersion;
    }

    public void setVastVersion(String vastVersion) {
        this.vastVersion = vastVersion;
    }

    public String getAdId() {
        return adId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public String getAdSystem() {
        return adSystem;
    }

    public void setAdSystem(String adSystem) {
        this.adSystem = adSystem;
    }

    public String getAdTitle() {
        return adTitle;
    }

    public void setAdTitle(String adTitle) {
        this.adTitle = adTitle;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAdvertiser() {
        return advertiser;
    }

    public void setAdvertiser(String advertiser) {
        this.advertiser = advertiser;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public void setCreativeId(String creativeId) {
        this.creativeId = creativeId;
    }

    public String getDurationString() {
        return durationString;
    }

    public void setDurationString(String durationString) {
        this.durationString = durationString;
    }

    public String getSkipOffsetString() {
        return skipOffsetString;
    }

    public void setSkipOffsetString(String skipOffsetString) {
        this.skipOffsetString = skipOffsetString;
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller affect which URLs
     * impressions() pings.
     */
    public ArrayList<URL> getImpressions() {
        return impressions;
    }

    /**
     * The list is stored by reference and must be non-null, because impressions() iterates it
     * directly.
     */
    public void setImpressions(ArrayList<URL> impressions) {
        this.impressions = impressions;
    }

    public HashMap<String, ArrayList<URL>> getTrackingEvents() {
        return trackingEvents;
    }

    /**
     * trackEvent calls containsKey on this map, so a null map makes every tracking call throw.
     */
    public void setTrackingEvents(HashMap<String, ArrayList<URL>> trackingEvents) {
        this.trackingEvents = trackingEvents;
    }

    public String getClickThrough() {
        return clickThrough;
    }

    public void setClickThrough(String clickThrough) {
        this.clickThrough = clickThrough;
    }

    public ArrayList<URL> getClickTrackings() {
        return clickTrackings;
    }

    public void setClickTrackings(ArrayList<URL> clickTrackings) {
        this.clickTrackings = clickTrackings;
    }

    public ArrayList<URL> getErrors() {
        return errors;
    }

    public void setErrors(ArrayList<URL> errors) {
        this.errors = errors;
    }

    public ArrayList<MediaFile> getMediaFiles() {
        return mediaFiles;
    }

    public void setMediaFiles(ArrayList<MediaFile> mediaFiles) {
        this.mediaFiles = mediaFiles;
    }

    public String getBestMediaFileDiskUrl() {
        return bestMediaFileDiskUrl;
    }

    public void setBestMediaFileDiskUrl(String bestMediaFileDiskUrl) {
        this.bestMediaFileDiskUrl = bestMediaFileDiskUrl;
    }

    public String getBestMediaFileNetworkUrl() {
        return bestMediaFileNetworkUrl;
    }

    public void setBestMediaFileNetworkUrl(String bestMediaFileNetworkUrl) {
        this.bestMediaFileNetworkUrl = bestMediaFileNetworkUrl;
    }

    /**
     * Disk first, then network; returns null when neither has been set.
     */
    public String getBestMediaFileUrl() {
        if (bestMediaFileDiskUrl != null) {
            return bestMediaFileDiskUrl;
        }
        return bestMediaFileNetworkUrl;
    }

    public HashMap<String, ArrayList<URL>> getTrackingEventExtensions() {
        return trackingEventExtensions;
    }

    public void setTrackingEventExtensions(HashMap<String, ArrayList<URL>> trackingEventExtensions) {
        this.trackingEventExtensions = trackingEventExtensions;
    }

    public void setEndCreditImageUrl(String endCreditImageUrl) {
        this.endCreditImageUrl = endCreditImageUrl;
    }

    public String getDigestMediaFileDiskUrl() {
        return digestMediaFileDiskUrl;
    }

    public void setDigestMediaFileDiskUrl(String digestMediaFileDiskUrl) {
        this.digestMediaFileDiskUrl = digestMediaFileDiskUrl;
    }

    public String getDigestMediaFileNetworkUrl() {
        return digestMediaFileNetworkUrl;
    }

    public void setDigestMediaFileNetworkUrl(String digestMediaFileNetworkUrl) {
        this.digestMediaFileNetworkUrl = digestMediaFileNetworkUrl;
    }

    /**
     * Same precedence as getBestMediaFileUrl: disk copy first, then network URL, otherwise null.
     */
    public String getDigestMediaFileUrl() {
        if (digestMediaFileDiskUrl != null) {
            return digestMediaFileDiskUrl;
        }
        return digestMediaFileNetworkUrl;
    }

    public boolean isLoopEnabled() {
        return loopEnabled;
    }

    public void setLoopEnabled(boolean loopEnabled) {
        this.loopEnabled = loopEnabled;
    }

    public boolean isFullscreenEnabled() {
        return fullscreenEnabled;
    }

    public void setFullscreenEnabled(boolean fullscreenEnabled) {
        this.fullscreenEnabled = fullscreenEnabled;
    }

    public boolean isAutoRedirectEnabled() {
        return autoRedirectEnabled;
    }

    public void setAutoRedirectEnabled(boolean autoRedirectEnabled) {
        this.autoRedirectEnabled = autoRedirectEnabled;
    }

    public boolean isAdTitleEnabled() {
        return adTitleEnabled;
    }

    public void setAdTitleEnabled(boolean adTitleEnabled) {
        this.adTitleEnabled = adTitleEnabled;
    }

    public String getLinkText() {
        return linkText;
    }

    public void setLinkText(String linkText) {
        this.linkText = linkText;
    }

    public float getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(float currentTime) {
        this.currentTime = currentTime;
    }

    public String getInvId() {
        return invId;
    }

    public void setInvId(String invId) {
        this.invId = invId;
    }

    public VastEventState getVastEventState() {
        return mVastEventState;
    }

    public void setVastEventState(VastEventState vastEventState) {
        mVastEventState = vastEventState;
    }

    public boolean wasThroughSkipOffset() {
        return mWasThroughSkipOffset;
    }

    public void setWasThroughSkipOffset(boolean wasThroughSkipOffset) {
        mWasThroughSkipOffset = wasThroughSkipOffset;
    }

    /**
     * Any exception from parseAbsoluteOffset is rethrown unchecked, with the raw string in the
     * message; callers such as getSkipOffset must be ready for it.
     */
    public int getDuration() {
        try {
            return Strings.parseAbsoluteOffset(durationString);
        } catch (Exception ex) {
            throw new AndroidRuntimeException("Invalid VAST duration format:" + durationString);
        }
    }

    /**
     * Parse given skipOffset String value in order to provide an Integer number
     * out of it.
     * 
     * @return the Integer value of the parsed skipOffset string. 0 if
     *         skipOffsetString is null or incorrectly formatted.
     */
    public int getSkipOffset() {
        // Stays 0 unless one of the branches below parses successfully, so every failure path
        // yields 0.
        int skipOffset = 0;
        try {
            // The absolute format is tested first; a string that matches neither format falls
            // through to the throw below.
            if (Strings.isAbsoluteTracker(skipOffsetString)) {
                skipOffset = Strings.parseAbsoluteOffset(skipOffsetString);
            } else if (Strings.isPercentageTracker(skipOffsetString)) {
                // Example: "25%" becomes 25.0 here and 0.25 after the division; with getDuration()
                // returning 30, Math.round(7.5f) gives 8.
                float videoDurationPercentage = Float.parseFloat(skipOffsetString.replace("%", ""));
                // It is needed to divide by 100 in order to emulate percentage
                videoDurationPercentage /= 100;
                // getDuration can throw here; the catch below absorbs that too, and the method
                // returns 0.
                skipOffset = Math.round(getDuration() * videoDurationPercentage);
            } else {
                // Thrown only so the catch below logs the bad value; the method still returns 0
                // instead of propagating it.
                throw new AndroidRuntimeException(String.format("Invalid VAST skipoffset format: %s", skipOffsetString));
            }
        } catch (Exception e) {
            // General catch all to ensure needed attributes were correctly
            // populated and parsed.
            Log.e(ErrorCode.SERVER_ERROR, e);
        }

        return skipOffset;
    }

    public String getEndCreditImageUrl() {
        return endCreditImageUrl;
    }

    /**
     * Clears only playback progress; the parsed ad data and tracking lists are kept, so the same
     * ad can be replayed.
     */
    public void reset() {
        this.mVastEventState = VastEventState.NONE;

        currentTime = 0.0f;

        mWasThroughSkipOffset = false;
    }

    /**
     * Uses the enum's declaration order: the result is true only when the current state is
     * declared strictly before the given one. Passing the current state itself gives false.
     */
    public boolean compareStateNext(VastEventState state) {
        return this.mVastEventState.compareTo(state) < 0;
    }

    /**
     * Sends one GET per impression URL, then fires creativeView, and only then marks the state
     * IMPRESSION. Nothing checks the state first, so a second call pings everything again.
     */
    public void impressions() {
        for (URL imUrl : impressions) {
            HttpGetTask request = new HttpGetTask(null);
            AsyncTasks.safeExecuteOnExecutor(request, imUrl);
            Log.d("Tracking impressions: " + imUrl);
        }

        creativeView();

        this.mVastEventState = VastEventState.IMPRESSION;
    }

    /**
     * Pings click-tracking URLs only; it does not navigate anywhere.
     */
    public void click() {
        for (URL clUrl : clickTrackings) {
            HttpGetTask request = new HttpGetTask(null);
            AsyncTasks.safeExecuteOnExecutor(request, clUrl);
            Log.d("Tracking click: " + clUrl);
        }
    }

    /**
     * Tracking pings go out before navigation, even when no clickThrough URL is set. If one is
     * set, context must be able to start an ACTION_VIEW activity for it.
     */
    public void clickThrough(Context context) {
        click();

        if (clickThrough != null) {
            Uri uri = Uri.parse(clickThrough);
            Intent i = new Intent(Intent.ACTION_VIEW, uri);

            context.startActivity(i);

            Log.d("Click redirect to: " + clickThrough);
        }
    }

    /**
     * A missing key makes this a silent no-op. The event's toString() must match the keys stored
     * in trackingEvents. This method never changes mVastEventState.
     */
    public void trackEvent(VastTrackingEvent event) {
        if (trackingEvents.containsKey(event.toString())) {
            ArrayList<URL> ulist = trackingEvents.get(event.toString());
            for (URL url : ulist) {
                HttpGetTask request = new HttpGetTask(null);
                AsyncTasks.safeExecuteOnExecutor(request, url);
                Log.d("Tracking " + event.toString() + " : " + url);
            }
        }
    }

    /**
     * Called only from impressions, so the creativeView pings go out together with the impression
     * pings.
     */
    private void creativeView() {
        trackEvent(VastTrackingEvent.CREATIVE_VIEW);
    }

    /**
     * Like the quartile methods and complete below, this pings its URLs and then records the
     * matching state; the order of these calls is left to the caller.
     */
    public void start() {
        trackEvent(VastTrackingEvent.START);

        this.mVastEventState = VastEventState.START;
    }

    public void firstQuartile() {
        trackEvent(VastTrackingEvent.FIRST_QUARTILE);

        this.mVastEventState = VastEventState.FIRST_QUARTILE;
    }

    public void midpoint() {
        trackEvent(VastTrackingEvent.MIDPOINT);

        this.mVastEventState = VastEventState.MIDPOINT;
    }

    public void thirdQuartile() {
        trackEvent(VastTrackingEvent.THIRD_QUARTILE);

        this.mVastEventState = VastEventState.THIRD_QUARTILE;
    }

    public void complete() {
        trackEvent(VastTrackingEvent.COMPLETE);

        this.mVastEventState = VastEventState.COMPLETE;
    }

    /**
     * This method and the ones after it only send tracking pings and leave mVastEventState
     * untouched.
     */
    public void mute() {
        trackEvent(VastTrackingEvent.MUTE);
    }

    public void unmute() {
        trackEvent(VastTrackingEvent.UNMUTE);
    }

    public void pause() {
        trackEvent(VastTrackingEvent.PAUSE);
    }

    public void rewind() {
        trackEvent(VastTrackingEvent.REWIND);
    }

    public void resume() {
        trackEvent(VastTrackingEvent.RESUME);
    }

    public void fullscreen() {
        trackEvent(VastTrackingEvent.FULLSCREEN);
    }

    public void exitFullscreen() {
        trackEvent(VastTrackingEvent.EXIT_FULLSCREEN);
    }

    public void expand() {
        trackEvent(VastTrackingEvent.EXPAND);
    }

    public void collapse() {
        trackEvent(VastTrackingEvent.COLLAPSE);
    }

    public void acceptInvitationLinear() {
        trackEvent(VastTrackingEvent.ACCEPT_INVITATION_LINEAR);
    }

    public void closeLinear() {
        trackEvent(VastTrackingEvent.CLOSE_LINEAR);
    }

    public void skip() {
        trackEvent(VastTrackingEvent.SKIP);
    }

    public void progress() {
        trackEvent(VastTrackingEvent.PROGRESS);
    }

    /**
     * EXT_INVIEW and EXT_OUTVIEW are looked up in trackingEvents, not in trackingEventExtensions,
     * so their URLs must be stored under those keys there.
     */
    public void inView() {
        trackEvent(VastTrackingEvent.EXT_INVIEW);
    }

    public void outView() {
        trackEvent(VastTrackingEvent.EXT_OUTVIEW);
    }

}
