/*
 * Holds one VAST rewarded ad and fires its tracking URLs. It stores the ad's metadata, media file
 * URLs, per-event tracking lists and player options. Each tracking method starts one HttpGetTask
 * per URL through AsyncTasks.safeExecuteOnExecutor and does not wait for results. Progress is
 * recorded in mVastEventState: impressions, start, the quartiles and complete each advance it.
 * compareStateNext reports whether a given state lies after the current one, so a caller can fire
 * each milestone once and in order. Other events, such as mute, pause or skip, fire their URLs
 * without touching the state.
 */
package com.nordelin.ads.reward;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AndroidRuntimeException;

import com.nordelin.ads.ErrorCode;
import com.nordelin.ads.vast.MediaFile;
import com.nordelin.ads.vast.VastEventState;
import com.nordelin.ads.vast.VastParser;
import com.nordelin.ads.vast.VastTrackingEvent;
import com.nordelin.common.AsyncTasks;
import com.nordelin.common.HttpGetTask;
import com.nordelin.common.Log;
import com.nordelin.common.util.Strings;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

class RewardVastAd implements Serializable, VastParser.Target {
    private String vastVersion;

    private String adId;

    private String adSystem;

    private String adTitle;

    private String description;

    private String advertiser;

    private String creativeId;

    private String durationString;

    private String skipOffsetString;

    /**
     * Fired by impressions(). Getters return this live list and setters replace it whole, so
     * changes made through either are seen here.
     */
    private ArrayList<URL> impressions = new ArrayList<URL>();

    /**
     * Maps an event's toString() to its URLs; trackEvent looks events up by that same string, so
     * keys must match VastTrackingEvent.toString() exactly.
     */
    private HashMap<String, ArrayList<URL>> trackingEvents = new HashMap<String, ArrayList<URL>>();

    private String clickThrough;

    private ArrayList<URL> clickTrackings = new ArrayList<URL>();

    private ArrayList<URL> errors = new ArrayList<URL>();

    private ArrayList<MediaFile> mediaFiles = new ArrayList<MediaFile>();

    /**
     * Path of a locally stored copy of the chosen media file; getBestMediaFileUrl prefers it over
     * the network URL below.
     */
    private String bestMediaFileDiskUrl;

    private String bestMediaFileNetworkUrl;

    private HashMap<String, ArrayList<URL>> trackingEventExtensions = new HashMap<String, ArrayList<URL>>();

    /* Digest additions */
    private String endCreditImageUrl;

    private String digestMediaFileDiskUrl;

    private String digestMediaFileNetworkUrl;

    /* Player options */

    private boolean loopEnabled;

    private boolean fullscreenEnabled;

    private boolean autoRedirectEnabled;

    private boolean adTitleEnabled;

    private String linkText;

    /* Player current state */
    private float currentTime;

    /* Ad type information */
    private String publicationType;

    /**
     * A second way to make isRewardType true, independent of publicationType.
     */
    private boolean vastType;

    /* Tracking queue information */
    private VastEventState mVastEventState;

    /**
     * Set only through setWasThroughSkipOffset; within this class it is read only by its getter.
     */
    private boolean mWasThroughSkipOffset;

    /* InventoryID */
    private String invId;

    /*
     * Constructor
     */

    public RewardVastAd() {
        // A new ad starts at NONE, so compareStateNext returns true for every state declared after
        // NONE.
        mVastEventState = VastEventState.NONE;
        currentTime = 0;
        mWasThroughSkipOffset = false;
        vastType = false;
    }

    /*
     * Accessors
     */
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

    public ArrayList<URL> getImpressions() {
        return impressions;
    }

    public void setImpressions(ArrayList<URL> impressions) {
        this.impressions = impressions;
    }

    public HashMap<String, ArrayList<URL>> getTrackingEvents() {
        return trackingEvents;
    }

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
     * Prefers the stored copy: once a disk URL is set, the network URL is ignored, and when both
     * are null the result is null.
     */
    public String getBestMediaFileUrl() {
        if (bestMediaFileDiskUrl != null) {
            return bestMediaFileDiskUrl;
        } else {
            return bestMediaFileNetworkUrl;
        }
    }

    public HashMap<String, ArrayList<URL>> getTrackingEventExtensions() {
        return trackingEventExtensions;
    }

    public void setTrackingEventExtensions(
            HashMap<String, ArrayList<URL>> trackingEventExtensions) {
        this.trackingEventExtensions = trackingEventExtensions;
    }

    public String getEndCreditImageUrl() {
        return endCreditImageUrl;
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
     * Same disk-first rule as getBestMediaFileUrl, applied to the digest media file.
     */
    public String getDigestMediaFileUrl() {
        if (digestMediaFileDiskUrl != null) {
            return digestMediaFileDiskUrl;
        } else {
            return digestMediaFileNetworkUrl;
        }
    }

    /* Player options */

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

    /* Ad time status */

    public float getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(float currentTime) {
        this.currentTime = currentTime;
    }

    /* Ad type information */

    public String getPublicationType() {
        return publicationType;
    }

    public void setPublicationType(String publicationType) {
        this.publicationType = publicationType;
    }

    /**
     * Calling equals on the literal means a null publicationType gives false instead of throwing.
     * Either that fixed code or setVastType(true) marks the ad as a reward type.
     */
    public boolean isRewardType() {
        return "17".equals(publicationType) || vastType;
    }

    public void setVastType(boolean vastType) {
        this.vastType = vastType;
    }

    public String getInvId() {
        return invId;
    }

    public void setInvId(String invId) {
        this.invId = invId;
    }

    /* Tracking queue information */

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

    /*
     * Other methods
     */

    public int getDuration() {
        // Any parse failure becomes an unchecked AndroidRuntimeException that names the bad string
        // and propagates to the caller; getSkipOffset catches it.
        int duration;
        try {

            duration = Strings.parseAbsoluteOffset(durationString);

        } catch (Exception e) {
            throw new AndroidRuntimeException("Invalid VAST duration format:" + durationString);
        }
        return duration;
    }

    public int getSkipOffset() {
        // Starts at 0, and 0 is also the result when the offset is neither absolute nor a
        // percentage, or when any step throws; in those cases the error is only logged.
        int skipOffset = 0;
        try {
            if (Strings.isAbsoluteTracker(skipOffsetString)) {

                skipOffset = Strings.parseAbsoluteOffset(skipOffsetString);

            } else if (Strings.isPercentageTracker(skipOffsetString)) {

                // For example, "25%" with getDuration() returning 30 gives a percentage of 0.25,
                // and Math.round(7.5) gives 8. A duration parse failure here is caught below and
                // leaves the result at 0.
                float percentage = Float.parseFloat(skipOffsetString.replace("%", "")) / 100;
                skipOffset = Math.round(getDuration() * percentage);

            } else {
                throw new AndroidRuntimeException(String.format("Invalid VAST skipoffset format: %s",
                        skipOffsetString));
            }
        } catch (Exception e) {
            Log.e(ErrorCode.SERVER_ERROR, e);
        }
        return skipOffset;
    }

    /**
     * VAST 的fire tag要按照順序
     *
     * @param eventState 根據時間點去傳遞tag
     */
    public boolean compareStateNext(VastEventState eventState) {
        // Enum compareTo follows declaration order, so this is true only when the current state is
        // declared before eventState. The same state or an earlier one returns false, which lets a
        // caller avoid firing a milestone twice or out of order.
        if (mVastEventState.compareTo(eventState) < 0) {
            return true;
        } else {
            return false;
        }
    }

    /* Tracking Impressions */

    public void impressions() {
        // Each impression URL gets its own HttpGetTask, started without waiting; the loop does not
        // look at any result.
        Iterator<URL> iterator = impressions.iterator();
        while (iterator.hasNext()) {
            URL tracker = iterator.next();
            HttpGetTask request = new HttpGetTask(null);
            AsyncTasks.safeExecuteOnExecutor(request, tracker);
            Log.d("Tracking impressions: " + tracker);
        }
        // creativeView fires together with the impressions. The state then becomes IMPRESSION, so
        // compareStateNext rejects that state and every state declared before it.
        creativeView();
        mVastEventState = VastEventState.IMPRESSION;
    }

    /* Tracking Click */

    private void trackingClick() {
        Iterator<URL> iterator = clickTrackings.iterator();
        while (iterator.hasNext()) {
            URL tracker = iterator.next();
            HttpGetTask request = new HttpGetTask(null);
            AsyncTasks.safeExecuteOnExecutor(request, tracker);
            Log.d("Tracking click: " + tracker);
        }
    }

    /* ClickThrough */

    public boolean clickThrough(Context context) {
        // Click trackers are sent only when there is a target to open; a null or empty
        // clickThrough returns false and sends nothing.
        if (clickThrough != null && clickThrough.length() > 0) {
            // Trackers are queued before startActivity, so they are sent even if launching the
            // view intent throws.
            trackingClick();
            Uri uri = Uri.parse(clickThrough);
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(i);
            Log.d("Click redirect to: " + clickThrough);
            return true;
        } else {
            Log.d("redirect to: null");
            return false;
        }
    }

    /* Tracking other events */

    public void trackEvent(VastTrackingEvent event) {
        // Events with no entry in trackingEvents are skipped, and a key mapped to an empty list
        // sends nothing.
        if (trackingEvents.containsKey(event.toString())) {
            ArrayList<URL> urls = trackingEvents.get(event.toString());
            Iterator<URL> iterator = urls.iterator();
            while (iterator.hasNext()) {
                URL tracker = iterator.next();
                HttpGetTask request = new HttpGetTask(null);
                AsyncTasks.safeExecuteOnExecutor(request, tracker);
                Log.d("Tracking " + event.toString() + " : " + tracker);
            }
        }
    }

    private void creativeView() {
        // Called only from impressions(), so the creativeView URLs go out together with the
        // impression URLs.
        trackEvent(VastTrackingEvent.CREATIVE_VIEW);
    }

    public void start() {
        // The event fires first and the state is set after it. These milestone methods do not
        // check compareStateNext themselves, so calling one twice sends its URLs twice.
        trackEvent(VastTrackingEvent.START);
        mVastEventState = VastEventState.START;
    }

    public void firstQuartile() {
        trackEvent(VastTrackingEvent.FIRST_QUARTILE);
        mVastEventState = VastEventState.FIRST_QUARTILE;
    }

    public void midpoint() {
        trackEvent(VastTrackingEvent.MIDPOINT);
        mVastEventState = VastEventState.MIDPOINT;
    }

    public void thirdQuartile() {
        trackEvent(VastTrackingEvent.THIRD_QUARTILE);
        mVastEventState = VastEventState.THIRD_QUARTILE;
    }

    public void complete() {
        trackEvent(VastTrackingEvent.COMPLETE);
        mVastEventState = VastEventState.COMPLETE;
    }

    public void mute() {
        // Mute and the events below leave mVastEventState unchanged, so they can fire any number
        // of times in any order.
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

    // ------------
    // Extension--
    // ------------

    public void inView() {
        // Extension events use the same trackingEvents lookup, keyed by their toString().
        trackEvent(VastTrackingEvent.EXT_INVIEW);
    }

    public void outView() {
        trackEvent(VastTrackingEvent.EXT_OUTVIEW);
    }

}
