/*
 * Loads one VAST video ad, shows it inline and hands it to a fullscreen activity. load() first
 * obtains advertising-id info, then starts a TinyVastRequest. The request callbacks build
 * mAdConfiguration, pick the media file that best fits the screen and look up a disk-cached copy.
 * The ad then either starts in an attached TinyAdView or is reported to the TinyAdListener.
 * showAd() attaches the view and watches the screen state: screen off drops the view and
 * configuration, and the next visible event reloads. Fullscreen receives the configuration by
 * intent and returns it through a local broadcast tagged with a persisted random identifier.
 */
package com.nordelin.ads.tiny;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Handler;
import android.view.ViewGroup;

import com.nordelin.ads.AdvertisingIdInfo;
import com.nordelin.ads.Config;
import com.nordelin.ads.Env;
import com.nordelin.ads.ErrorCode;
import com.nordelin.ads.PlacementInfo;
import com.nordelin.ads.ScreenStateBroadcastReceiver;
import com.nordelin.ads.vast.MediaFile;
import com.nordelin.ads.vast.VastAd;
import com.nordelin.common.CacheService;
import com.nordelin.common.Log;
import com.nordelin.common.util.DeviceUtils;
import com.nordelin.common.util.Views;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class TinyAdManager implements TinyVastRequest.VastRequestListener,
		ScreenStateBroadcastReceiver.ScreenStateBroadcastReceiverListener {

	/**
	 * The Constant AD_CONFIGURATION_KEY.
	 */
	public static final String AD_CONFIGURATION_KEY = "AD_MANAGER_CONFIGURATION";

	/**
	 * Only media files with one of these MIME types are scored; other types can be picked only
	 * through the first-file fallback.
	 */
	private static final List<String> VIDEO_MIME_TYPES = Arrays.asList("video/mp4", "video/3gpp");
	/**
	 * Weights used by calculateFitness: aspect-ratio mismatch counts 30 and area mismatch counts
	 * 70. A lower total is a better fit.
	 */
	private static final double ASPECT_RATIO_WEIGHT = 30;
	private static final double AREA_WEIGHT = 70;

	private Context mContext;
	private Handler mHandler;

	private Config mConfig;

	private TinyAdView mAdView;
	/**
	 * Non-null while a VAST request is in flight, which makes load() return early; both request
	 * callbacks set it back to null.
	 */
	private TinyVastRequest mRequesting;
	/**
	 * Non-null while the advertising-id lookup runs; its callback clears it and re-enters load().
	 */
	private AdvertisingIdInfo mRequestingAdvertisingIdInfo;

	private TinyAdListener mTinyAdListener;
	private TinyAdConfiguration mAdConfiguration;
	/**
	 * Configuration returned by the fullscreen activity's close broadcast; onAdViewVisible resumes
	 * from it instead of reloading.
	 */
	private TinyAdConfiguration mFullscreenAdConfiguration;

	private ScreenStateBroadcastReceiver mScreenStateBroadcastReceiver;

	private TinyAdManagerBroadcastReceiver mAdManagerBroadcastReceiver;

	private ViewGroup mContentView;

	/**
	 * Persisted positive id sent to the fullscreen activity and matched by the receiver, so
	 * broadcasts carrying another id are ignored.
	 */
	private Long mAdManagerBroadcastIdentifier;

	/**
	 * Screen ratio and area in dp with the long side first; set once in init and read by
	 * calculateFitness.
	 */
	private double mScreenAspectRatio;

	private int mScreenArea;

	/**
	 * Source of the last load, reused when load is re-entered after the id lookup or on a reload.
	 */
	private String mVastString;

	public TinyAdManager(Context context, String pubId) {
		init(context, pubId, Env.PRODUCTION);
	}

	/**
	 * DEVELOPMENT lowers the log level to DEBUG and TEST raises it to WARNING; other environments
	 * leave the level unchanged.
	 */
	public TinyAdManager(Context context, String pubId, Env env) {
		if (env.equals(Env.DEVELOPMENT)) {
			Log.setLevel(Log.Level.DEBUG);
		} else if (env.equals(Env.TEST)) {
			Log.setLevel(Log.Level.WARNING);
		}
		init(context, pubId, env);
	}

	public void setTinyAdListener(TinyAdListener adListener) {
		mTinyAdListener = adListener;
	}

	/**
	 * True from a successful VAST load until reset() clears the configuration.
	 */
	public boolean isReady() {
		return mAdConfiguration != null;
	}

	protected TinyAdConfiguration getAdConfiguration() {
		return mAdConfiguration;
	}

	@Override
	public URL buildVastAdTagUrl(URL url) {
		try {
			return mConfig.buildVastAdTagUrl(url);
		} catch (MalformedURLException e) {
			Log.e(ErrorCode.UNSPECIFIED, e);
			return null;
		}
	}

	@Override
	public void vastAdDidLoaded(final PlacementInfo placementInfo,
			final VastAd vastAd) {
		Log.d(toString() + ": Ad request is running...");
		// Drops any earlier configuration and fullscreen copy before the new configuration
		// replaces them.
		reset();

		mRequesting = null;
		mAdConfiguration = new TinyAdConfiguration(vastAd, placementInfo);

		// Must run before the disk lookup, which keys the cache on the network URL chosen here.
		updateBestMediaFileNetworkUrl(mAdConfiguration.getVastAd());
		updateBestMediaFileDiskUrl(mAdConfiguration.getVastAd());
		ready();
	}

	@Override
	public void failedToLoadVastAd(ErrorCode error) {
		// Clearing the request lets a later load() start over.
		mRequesting = null;
		onFailedToPlayAd(error);
	}

	public void load() {
		load(null);
	}

	public void load(String vastString) {
		mVastString = vastString;
		// mContext must be an Activity here; the cast throws otherwise.
		Activity activity = (Activity) mContext;
		if (!Views.hasHardwareAcceleration(activity)) {
			onFailedToPlayAd(ErrorCode.HARDWARE_ACCELERATION_DISABLED);
			return;
		}

		// An ad that is already loaded is not requested again; reset() has to run first.
		if (isReady()) {
			Log.d("ad is already loaded");
			// is already loaded
			return;
		}

		if (mRequestingAdvertisingIdInfo != null) {
			Log.d(toString() + ": AdvertisingIdInfo request is running...");
			return;
		}

		// No request starts without advertising-id info. The lookup runs once, and its callback
		// stores the info and calls load again with the saved string, which then passes this
		// check.
		if (mConfig.getAdvertisingIdInfo() == null) {
			mRequestingAdvertisingIdInfo = new AdvertisingIdInfo(mContext, new AdvertisingIdInfo.AdvertisingIdInfoListener() {

				@Override
				public void advertisingIdInfoIsReady(AdvertisingIdInfo advertisingIdInfo) {
					mRequestingAdvertisingIdInfo = null;
					mConfig.setAdvertisingIdInfo(advertisingIdInfo);
					load(mVastString);
				}

			});
			mRequestingAdvertisingIdInfo.request();
			return;
		}

		if (mRequesting != null) {
			Log.d(toString() + ": Ad request is running...");
			return;
		}

		try {

			mRequesting = new TinyVastRequest(this);

			// Without a VAST string the pub id's ad comes from the ad server (buildVastAdTagUrl adds
			// the pub id). A string starting with "http" is fetched as a URL. Anything else is parsed
			// as inline VAST XML on the Handler.
			if (mVastString == null) {
				mRequesting.load(mConfig.buildAdRequestURL(null, null));
			} else if (mVastString.startsWith("http")) {
				mRequesting.load(new URL(mVastString));
			} else {
				// Inline XML is parsed in a task posted to the Handler rather than inside this
				// call.
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						mRequesting.loadXML(mVastString);
					}

				});
			}

			Log.d(toString() + ": start ad requesting: " + vastString);
		} catch (MalformedURLException e) {
			// A malformed http string ends here and is reported as UNSPECIFIED.
			mRequesting = null;
			Log.e(ErrorCode.UNSPECIFIED, e);
			onFailedToPlayAd(ErrorCode.UNSPECIFIED);
		}
	}

	public void showAd(final ViewGroup contentView) {
		// Runs on the Handler. Any existing view is removed first, so only one TinyAdView fills
		// contentView.
		mHandler.post(new Runnable() {

			@Override
			public void run() {

				if (isReady()) {

					if (mAdView != null) {
						Views.removeFromParent(mAdView);
						mAdView = null;
					}

					mAdView = new TinyAdView(mContext, TinyAdManager.this);
					mContentView = contentView;
					mContentView.addView(mAdView, new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));

					registerScreenStateBroadcastReceiver();
				} else {
					// Calling this before the load finishes reports NO_AD rather than waiting.
					onFailedToPlayAd(ErrorCode.NO_AD);
				}
			}

		});
	}

	/**
	 * Cancels any request, stops both receivers and detaches the view.
	 */
	public void destroy() {
		reset();
		unregisterScreenStateBroadcastReceiver();
		unregisterAdManagerBroadcastReceiver();
		if (mAdView != null) {
			Views.removeFromParent(mAdView);
		}
	}

	/**
	 * Fires the ad's impression tracking before notifying the listener.
	 */
	public void onReadyToPlayAd() {
		mAdConfiguration.getVastAd().impressions();
		mTinyAdListener.onReadyToPlayAd();
	}

	/**
	 * A click on the inline view opens fullscreen; clicks before the ad is ready do nothing.
	 */
	protected void onClick() {
		if (isReady()) {
			enterFullscreen();
		}
	}

	protected void onClickThrough() {
		if (isReady()) {
			mAdConfiguration.getVastAd().clickThrough(mContext);
		}
	}

	protected void enterFullscreen() {
		if (isReady()) {

			mAdConfiguration.getVastAd().fullscreen();
			Log.d("enter fullscreen. current time = "
					+ mAdConfiguration.getVastAd().getCurrentTime());

			// The receiver is registered before the activity starts, so the close broadcast
			// carrying this identifier is caught.
			registerAdManagerBroadcastReceiver(mContext);

			Intent intent = new Intent(mContext, TinyFullscreenActivity.class);
			intent.setAction(Intent.ACTION_VIEW);
			// The configuration travels as a Serializable extra, which needs TinyAdConfiguration
			// to be Serializable.
			intent.putExtra(AD_CONFIGURATION_KEY, mAdConfiguration);
			intent.putExtra(
					"com.nordelin.ads.AdManagerBroadcastIdentifier",
					mAdManagerBroadcastIdentifier);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			mContext.startActivity(intent);
		}
	}

	/**
	 * Called by the receiver on ACTION_CLOSE. The returned configuration is kept for
	 * onAdViewVisible, and the receiver is unregistered because fullscreen is over.
	 */
	protected void onExitFullscreen(TinyAdConfiguration adConfiguration) {
		Log.d("on exit fullscreen: " + adConfiguration);
		mFullscreenAdConfiguration = adConfiguration;
		unregisterAdManagerBroadcastReceiver();
	}

	/**
	 * Logs at once but posts the listener call to the Handler, so the listener runs on the thread
	 * that built this manager; a null listener is skipped.
	 */
	public void onFailedToPlayAd(final ErrorCode error) {
		Log.e(error);
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (mTinyAdListener != null) {
					mTinyAdListener.onFailedToPlayAd(error);
				}
			}

		});
	}

	/**
	 * If the ad was reset or no fullscreen copy came back, everything is dropped and the ad is
	 * reloaded from mVastString. Otherwise the returned configuration replaces the current one and
	 * the view resumes. The copy is consumed, so the next visible event reloads.
	 */
	protected void onAdViewVisible() {
		Log.d("onAdViewVisible " + mAdView);
		if (!isReady() || mFullscreenAdConfiguration == null) {
			reset();
			if (mAdView != null) {
				mAdView.release();
				mAdView = null;
			}
			load(mVastString);
		} else {
			mAdConfiguration = mFullscreenAdConfiguration;
			mAdView.startAd();
			mFullscreenAdConfiguration = null;
		}
	}

	protected void onAdViewInvisible() {
		Log.d("onAdViewInvisible " + mAdView);
	}

	/**
	 * After onScreenOff has cleared the configuration and view, this takes the reload branch.
	 */
	@Override
	public void onScreenOn() {
		onAdViewVisible();
	}

	@Override
	public void onScreenOff() {
		// Screen off discards the loaded ad and the view, so the ad is reloaded rather than
		// resumed when the screen comes back.
		reset();
		if (mAdView != null) {
			mAdView.reset();
			Views.removeFromParent(mAdView);
			mAdView = null;
		}
	}

	/**
	 * Config, the Handler, screen metrics and the cache service are set up before any load; the
	 * no-argument Handler binds to the calling thread's Looper.
	 */
	private void init(final Context context, String pubId, final Env env) {
		mContext = context;

		mConfig = Config.createInstance(context, env);
		mConfig.setPubId(pubId);

		mAdConfiguration = null;

		mHandler = new Handler();

		initializeScreenDimensions();

		CacheService.initialize(mContext);
	}

	/**
	 * If a TinyAdView is attached, the ad starts in it directly; otherwise the listener is told it
	 * is ready.
	 */
	private void ready() {
		Log.d("Ad is ready.");
		if (mAdView != null) {
			mAdView.startAd();
		} else {
			onReadyToPlayAd();
		}
	}

	/**
	 * Clears both configurations and the content view and cancels an in-flight request; the ad
	 * view is left to the caller.
	 */
	private void reset() {
		mAdConfiguration = null;
		mFullscreenAdConfiguration = null;
		mContentView = null;
		if (mRequesting != null) {
			mRequesting.cancel();
			mRequesting = null;
		}
	}

	/**
	 * Picks the lowest calculateFitness among files with a listed video type and positive width
	 * and height. The strict less-than keeps the earlier file on ties. If none qualifies, the
	 * first media file of the current ad is used.
	 */
	private MediaFile selectBestMediaFile(List<MediaFile> mediaFiles) {
		double bestMediaFitness = Double.POSITIVE_INFINITY;
		MediaFile bestMediaFile = null;
		for (MediaFile m : mediaFiles) {
			String mediaType = m.getType();
			String mediaUrl = m.getUrl().toString();
			if (VIDEO_MIME_TYPES.contains(mediaType) && mediaUrl != null) {
				int mediaWidth = m.getWidth();
				int mediaHeight = m.getHeight();

				if (mediaWidth > 0 && mediaHeight > 0) {
					double mediaFitness = calculateFitness(mediaWidth,
							mediaHeight);

					if (mediaFitness < bestMediaFitness) {
						bestMediaFitness = mediaFitness;
						bestMediaFile = m;
					}
				}
			}
		}

		if (bestMediaFile == null
				&& !mAdConfiguration.getVastAd().getMediaFiles().isEmpty()) {
			bestMediaFile = mAdConfiguration.getVastAd().getMediaFiles().get(0);
		}

		return bestMediaFile;
	}

	/**
	 * Scores zero for an exact match and grows with both mismatches. With a 640x360 dp screen, a
	 * 640x360 file scores 0. A 320x180 file keeps the same ratio, but its area ratio is 0.25, so
	 * it scores 70 * 0.0625 * ln 4, about 6.06.
	 */
	private double calculateFitness(int width, int height) {
		double mediaAspectRatio = (double) width / height;
		int mediaArea = width * height;
		double aspectRatioRatio = mediaAspectRatio / mScreenAspectRatio;
		double areaRatio = (double) mediaArea / mScreenArea;
		return ASPECT_RATIO_WEIGHT * Math.abs(Math.log(aspectRatioRatio))
				+ AREA_WEIGHT
				* (Math.pow(areaRatio, 2) * Math.abs(Math.log(areaRatio)));
	}

	/**
	 * Points the ad at the cached file when the disk cache holds this network URL for the ad's
	 * inventory id, and returns whether it did.
	 */
	private boolean updateBestMediaFileDiskUrl(VastAd vastAd) {
		String networkMediaFileUrl = vastAd.getBestMediaFileNetworkUrl();
		if (CacheService.containsKeyDiskCache(networkMediaFileUrl, vastAd.getInvId())) {
			String filePathDiskCache = CacheService
					.getFilePathDiskCache(networkMediaFileUrl, vastAd.getInvId());
			vastAd.setBestMediaFileDiskUrl(filePathDiskCache);
			return true;
		}

		return false;
	}

	private void updateBestMediaFileNetworkUrl(VastAd vastAd) {
		MediaFile bestMediaFile = selectBestMediaFile(vastAd.getMediaFiles());
		vastAd.setBestMediaFileNetworkUrl(bestMediaFile.getUrl().toString());
	}

	/**
	 * Takes the long side as width, so the screen counts as landscape in either orientation, then
	 * converts to dp rounding up. For example, 1080x1920 px at density 3 gives 640x360 dp, a ratio
	 * of about 1.78 and an area of 230400.
	 */
	private void initializeScreenDimensions() {
		/* Get pixel dimensions. */
		Point screenDimensions = DeviceUtils.getDeviceDimensions(mContext);
		final int x = screenDimensions.x;
		final int y = screenDimensions.y;
		final int screenX = Math.max(x, y);
		final int screenY = Math.min(x, y);

		/* Determine dimensions in dp. */
		float density = mContext.getResources().getDisplayMetrics().density;
		int dpX = (int) Math.ceil(screenX / density);
		int dpY = (int) Math.ceil(screenY / density);

		/* Set screen properties. */
		mScreenAspectRatio = (double) dpX / dpY;
		mScreenArea = dpX * dpY;
	}

	/**
	 * Reuses the id stored under identifierKey. If none is stored (-1), it draws random longs
	 * until one is positive and saves it, so the id never equals -1, the receiver's default for a
	 * missing extra.
	 */
	private Long generateIdentifier(String identifierKey) {
		SharedPreferences pref = mContext.getSharedPreferences(
				"apvSharedPreferences", Context.MODE_PRIVATE);
		Long broadcastId = pref.getLong(identifierKey, -1L);
		if (broadcastId == -1L) {
			Random rand = new Random();
			while (true) {
				broadcastId = rand.nextLong();
				if (broadcastId > 0) {
					break;
				}
			}

			SharedPreferences.Editor editor = pref.edit();
			editor.putLong(identifierKey, broadcastId);
			editor.apply();
		}

		return broadcastId;
	}

	private void registerScreenStateBroadcastReceiver() {
		Log.d("register");
		// Unregistering first keeps at most one screen-state receiver active for this manager.
		unregisterScreenStateBroadcastReceiver();

		mScreenStateBroadcastReceiver = new ScreenStateBroadcastReceiver(this);
		mScreenStateBroadcastReceiver.register(mContext);
	}

	private void unregisterScreenStateBroadcastReceiver() {
		Log.d("unregister");
		if (mScreenStateBroadcastReceiver != null) {
			mScreenStateBroadcastReceiver.unregister();
		}
	}

	private void registerAdManagerBroadcastReceiver(Context context) {
		// Replaces any earlier receiver; the persisted id stays the same across calls.
		unregisterAdManagerBroadcastReceiver();

		mAdManagerBroadcastIdentifier = generateIdentifier("com.nordelin.ads.AdManagerBroadcastIdentifier");
		mAdManagerBroadcastReceiver = new TinyAdManagerBroadcastReceiver(this,
				mAdManagerBroadcastIdentifier);
		mAdManagerBroadcastReceiver.register(context);
	}

	private void unregisterAdManagerBroadcastReceiver() {
		if (mAdManagerBroadcastReceiver != null) {
			mAdManagerBroadcastReceiver.unregister();
		}
	}
}
