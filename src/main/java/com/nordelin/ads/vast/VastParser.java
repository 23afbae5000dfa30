/*
 * Data flows one way. fetch turns a URL into a UTF-8 string, and parse turns that string into
 * calls on a Target. LoadTask chains the two on a worker thread, then hands the filled ad or an
 * ErrorCode to the main thread. The expected IO, XML and URL exceptions all become a Failure
 * carrying one ErrorCode. parse only adds to the Target's lists, so it expects a fresh Target each
 * time; the requests create one per load.
 */
package com.nordelin.ads.vast;

import android.os.AsyncTask;

import com.nordelin.ads.ErrorCode;
import com.nordelin.common.util.Streams;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The one VAST routine of RewardVastRequest and TinyVastRequest: fetch gets a VAST document,
 * parse fills an ad from it, and LoadTask does both off the main thread.
 */
public final class VastParser {
    /**
     * The read timeout applies to each wait for data, not to the whole download.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    /**
     * What parse fills: the members VastAd and RewardVastAd share.
     */
    public interface Target {
        void setVastVersion(String vastVersion);
        void setAdId(String adId);
        void setAdSystem(String adSystem);
        void setAdTitle(String adTitle);
        void setDescription(String description);
        void setAdvertiser(String advertiser);
        void setCreativeId(String creativeId);
        void setDurationString(String durationString);
        void setSkipOffsetString(String skipOffsetString);
        void setClickThrough(String clickThrough);
        void setLoopEnabled(boolean loopEnabled);
        void setFullscreenEnabled(boolean fullscreenEnabled);
        void setAutoRedirectEnabled(boolean autoRedirectEnabled);
        void setAdTitleEnabled(boolean adTitleEnabled);
        void setLinkText(String linkText);
        void setEndCreditImageUrl(String endCreditImageUrl);
        void setDigestMediaFileNetworkUrl(String digestMediaFileNetworkUrl);
        /**
         * These getters return the Target's own lists and map, which parse adds to in place.
         */
        ArrayList<URL> getErrors();
        ArrayList<URL> getImpressions();
        ArrayList<URL> getClickTrackings();
        HashMap<String, ArrayList<URL>> getTrackingEvents();
        ArrayList<MediaFile> getMediaFiles();
    }

    /**
     * A VAST that could not be had, with the ErrorCode the requests report.
     */
    public static class Failure extends Exception {
        private final ErrorCode mErrorCode;

        Failure(ErrorCode errorCode, Throwable cause) {
            // The ErrorCode's message becomes the exception message. The cause is null where the
            // failure comes from an HTTP status or an empty result.
            super(errorCode.toString(), cause);
            mErrorCode = errorCode;
        }

        public ErrorCode getErrorCode() {
            return mErrorCode;
        }
    }

    private VastParser() {
    }

    /**
     * GETs the VAST at url. 404 means the pub id is unknown; any other status but 200 is a server
     * error.
     */
    public static String fetch(URL url) throws Failure {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // getResponseCode opens the connection and reads the status line, so the connect and
            // read timeouts can already fire here.
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new Failure(ErrorCode.PUBID_NOT_FOUND, null);
            }
            if (status != HttpURLConnection.HTTP_OK) {
                throw new Failure(ErrorCode.SERVER_ERROR, null);
            }
            // The whole body is read into memory and decoded as UTF-8, whatever charset the server
            // declares.
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            try {
                Streams.copyContent(in, body);
            } finally {
                // Closing in its own finally keeps the stream from staying open when copying
                // fails.
                in.close();
            }
            return body.toString("UTF-8");
        } catch (SocketTimeoutException e) {
            throw new Failure(ErrorCode.HTTP_REQUEST_TIMEOUT, e);
        } catch (IOException e) {
            throw new Failure(ErrorCode.NETWORK_ERROR, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Fills ad from the first Ad of the VAST and returns its publication_type extension (null
     * when it has none). XML that cannot be read is a server error; a VAST without an Ad or
     * without a MediaFile has no ad.
     */
    public static String parse(String xml, Target ad) throws Failure {
        Element vast;
        try {
            // The default factory is not namespace-aware, so tags are matched by their literal
            // names.
            vast = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (Exception e) {
            throw new Failure(ErrorCode.SERVER_ERROR, e);
        }
        // getElementsByTagName searches all descendants in document order. This is therefore the
        // first Ad anywhere in the document, and every lookup below searches the whole Ad, nested
        // creatives included.
        Element adElement = first(vast, "Ad");
        if (adElement == null) {
            throw new Failure(ErrorCode.NO_AD, null);
        }
        ad.setVastVersion(attribute(vast, "version"));
        ad.setAdId(attribute(adElement, "id"));
        ad.setAdSystem(text(first(adElement, "AdSystem")));
        ad.setAdTitle(text(first(adElement, "AdTitle")));
        ad.setDescription(text(first(adElement, "Description")));
        ad.setAdvertiser(text(first(adElement, "Advertiser")));
        // attribute and text accept a null element, so a missing Creative or Linear just leaves
        // the value null.
        ad.setCreativeId(attribute(first(adElement, "Creative"), "id"));
        ad.setSkipOffsetString(attribute(first(adElement, "Linear"), "skipoffset"));
        ad.setDurationString(text(first(adElement, "Duration")));
        ad.setClickThrough(text(first(adElement, "ClickThrough")));
        // Any URL that does not parse, even in an Error or Impression element, fails the whole ad
        // with SERVER_ERROR. Empty elements are skipped instead.
        try {
            addUrls(ad.getErrors(), adElement, "Error");
            addUrls(ad.getImpressions(), adElement, "Impression");
            addUrls(ad.getClickTrackings(), adElement, "ClickTracking");
            for (Element tracking : all(adElement, "Tracking")) {
                String event = attribute(tracking, "event");
                if (event != null && text(tracking) != null) {
                    // A list is created for each event name the first time it appears, so two
                    // Tracking elements for start keep both URLs, in document order.
                    if (!ad.getTrackingEvents().containsKey(event)) {
                        ad.getTrackingEvents().put(event, new ArrayList<URL>());
                    }
                    ad.getTrackingEvents().get(event).add(new URL(text(tracking)));
                }
            }
            for (Element mediaFile : all(adElement, "MediaFile")) {
                if (text(mediaFile) != null) {
                    // Example: width="640" with no height gives 640 and 0, since number turns null
                    // into 0.
                    ad.getMediaFiles().add(new MediaFile(new URL(text(mediaFile)), attribute(mediaFile, "type"),
                            number(attribute(mediaFile, "width")), number(attribute(mediaFile, "height"))));
                }
            }
        } catch (MalformedURLException e) {
            throw new Failure(ErrorCode.SERVER_ERROR, e);
        }
        // Checked only after all URLs are read, so a bad URL is reported ahead of a missing media
        // file.
        if (ad.getMediaFiles().isEmpty()) {
            throw new Failure(ErrorCode.NO_AD, null);
        }
        String publicationType = null;
        // Extension types not listed are ignored, and when a type repeats, the last one wins. The
        // boolean flags are true only for the text true, in any case; a missing or other value
        // sets false.
        for (Element extension : all(adElement, "Extension")) {
            String type = attribute(extension, "type");
            String value = text(extension);
            if (VastAd.EXT_INTERACTION_LOOP_TYPE.equals(type)) {
                ad.setLoopEnabled("true".equalsIgnoreCase(value));
            } else if (VastAd.EXT_INTERACTION_FULLSCREEN_TYPE.equals(type)) {
                ad.setFullscreenEnabled("true".equalsIgnoreCase(value));
            } else if (VastAd.EXT_INTERACTION_AUTO_REDIRECT_TYPE.equals(type)) {
                ad.setAutoRedirectEnabled("true".equalsIgnoreCase(value));
            } else if (VastAd.EXT_INTERACTION_AD_TITLE_TYPE.equals(type)) {
                ad.setAdTitleEnabled("true".equalsIgnoreCase(value));
            } else if (VastAd.EXT_INTERACTION_LINK_TEXT_TYPE.equals(type)) {
                ad.setLinkText(value);
            } else if (VastAd.EXT_RESOURCE_END_CREDIT_IMAGE_TYPE.equals(type)) {
                ad.setEndCreditImageUrl(value);
            } else if (VastAd.EXT_RESOURCE_DIGEST_MEDIAFILE_TYPE.equals(type)) {
                ad.setDigestMediaFileNetworkUrl(value);
            } else if ("publication_type".equals(type)) {
                // Returned rather than stored, so each LoadTask's accept can decide on it.
                publicationType = value;
            }
        }
        return publicationType;
    }

    /**
     * Copies the NodeList into a List so that callers can use it in a for-each loop.
     */
    private static List<Element> all(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        List<Element> elements = new ArrayList<Element>(nodes.getLength());
        for (int i = 0; i < nodes.getLength(); i++) {
            elements.add((Element) nodes.item(i));
        }
        return elements;
    }

    private static Element first(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() > 0 ? (Element) nodes.item(0) : null;
    }

    /**
     * The element's trimmed text; null when the element is missing or empty.
     */
    private static String text(Element element) {
        // getTextContent joins the text of all descendants. Example: <AdTitle>  Sale </AdTitle>
        // gives Sale, while whitespace alone gives null.
        String text = element == null ? "" : element.getTextContent().trim();
        return text.length() > 0 ? text : null;
    }

    private static String attribute(Element element, String name) {
        // getAttribute returns an empty string for a missing attribute, so missing, empty and
        // blank values all become null.
        String value = element == null ? "" : element.getAttribute(name).trim();
        return value.length() > 0 ? value : null;
    }

    /**
     * Integer.parseInt throws NumberFormatException for null as well, so a missing attribute gives
     * 0, just like text such as 640px.
     */
    private static int number(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Uses text's trimming, so an empty element adds no URL.
     */
    private static void addUrls(List<URL> urls, Element parent, String tag) throws MalformedURLException {
        for (Element element : all(parent, tag)) {
            if (text(element) != null) {
                urls.add(new URL(text(element)));
            }
        }
    }

    /**
     * Fetches the VAST at url, or takes the given xml when url is null, and parses it into ad off
     * the main thread. accept may refuse the parsed ad; onLoaded or onFailed then runs on the main
     * thread.
     */
    public abstract static class LoadTask<T extends Target> extends AsyncTask<Void, Void, ErrorCode> {
        /**
         * Filled on the worker thread by parse and accept, then handed to onLoaded on the main
         * thread after doInBackground returns.
         */
        protected final T mAd;
        private final URL mUrl;
        private final String mXml;

        protected LoadTask(T ad, URL url, String xml) {
            mAd = ad;
            mUrl = url;
            mXml = xml;
        }

        @Override
        protected ErrorCode doInBackground(Void... params) {
            try {
                // With a URL, the given xml is ignored; without one, mXml goes straight to parse.
                // A null result from accept means success.
                return accept(parse(mUrl != null ? fetch(mUrl) : mXml, mAd));
            } catch (Failure failure) {
                return failure.getErrorCode();
            }
        }

        /**
         * Returns null to take the parsed ad, or the error that refuses it.
         */
        protected ErrorCode accept(String publicationType) {
            // The default takes every ad. The call happens on the worker thread with parse's
            // result, so an override may also set fields on mAd before onLoaded sees it.
            return null;
        }

        @Override
        protected void onPostExecute(ErrorCode error) {
            // null means success, so onLoaded and onFailed never both run. A cancelled task runs
            // neither, since AsyncTask skips onPostExecute after cancel.
            if (error == null) {
                onLoaded(mAd);
            } else {
                onFailed(error);
            }
        }

        protected abstract void onLoaded(T ad);

        protected abstract void onFailed(ErrorCode error);
    }
}
