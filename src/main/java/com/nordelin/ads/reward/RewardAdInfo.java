/*
 * Drives one reward ad placement through request, media choice, download and display. preload
 * fetches the advertising id if it is missing, then runs a RewardVastRequest from inline VAST or a
 * built URL. vastAdDidLoaded picks the best media file and marks stock OK. load then finds the
 * file in the disk cache or downloads it and marks the ad ready. showReward starts
 * RewardAdActivity, and events from that activity arrive through the broadcast receiver callbacks,
 * which repost them to the listeners via mHandler.
 */
package com.nordelin.ads.reward;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Handler;

import com.nordelin.ads.AdvertisingIdInfo;
import com.nordelin.ads.Config;
import com.nordelin.ads.ErrorCode;
import com.nordelin.ads.PlacementInfo;
import com.nordelin.ads.vast.MediaFile;
import com.nordelin.ads.vast.VastVideoDownloadTask;
import com.nordelin.common.AsyncTasks;
import com.nordelin.common.CacheService;
import com.nordelin.common.Log;
import com.nordelin.common.util.DeviceUtils;
import com.nordelin.sdk.BuildConfig;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

class RewardAdInfo
        implements RewardVastRequest.RewardVastRequestListener, RewardAdManagerBroadcastReceiver.RewardAdBroadcastListener {
    /**
     * Only media files with one of these MIME types are considered by selectBestMediaFile.
     */
    private static final List<String> VIDEO_MIME_TYPES = Arrays.asList("video/mp4", "video/3gpp");

    public static String getVersion() {
        return BuildConfig.VERSION_NAME;
    }

    private RewardAdListener mRewardAdListener;

    /**
     * Persisted per pubId by generateIdentifier; it is the key in RAManager and the id the
     * broadcast receiver and RewardAdActivity use to route events back here.
     */
    private Long mBroadcastId;

    private Context mContext;
    private Config mConfig;
    /**
     * Set to ALL in init and not changed in this class, so the ready() branches below always run.
     */
    private RewardAdManager.PreloadType mPreloadType;

    /**
     * Kept so that the advertising id callback can resume preload_sub with the same exId.
     */
    private String mExId;
    private String mPubId;

    private boolean mIsReady;
    private boolean mIsAdStockOk;
    /**
     * Blocks a second preload while one is running; it is cleared on the already-ready path, on
     * success, and inside posted failure runnables.
     */
    private boolean mIsLoading;

    /**
     * Non-null while a VAST request is in flight; reset cancels it.
     */
    private RewardVastRequest mRequesting;
    /**
     * Non-null while the advertising id lookup is pending, so a re-entrant preload_sub does not
     * start a second lookup.
     */
    private AdvertisingIdInfo mRequestingAdvertisingIdInfo;

    private RewardAdConfiguration mAdConfiguration;

    /**
     * Created in init, so it posts to the looper of the thread that constructed this object; every
     * listener callback goes through it.
     */
    private Handler mHandler;

    private RewardAdManagerBroadcastReceiver mAdManagerBroadcastReceiver;

    private RewardAdExtraListener mRewardAdExtraListener;

    // Everything in this section is used to calculate the "best" media file
    // to download and display.
    private final static double ASPECT_RATIO_WEIGHT = 30.0;
    private final static double AREA_WEIGHT = 70.0;
    /**
     * Screen metrics in dp, with the long side taken as the width; filled by
     * initializeScreenDimensions.
     */
    private double mScreenAspectRatio;
    private int mScreenArea;

    public RewardAdInfo(Context context, String pubId) {
        init(context, pubId);
    }

    public void setRewardAdListener(RewardAdListener adListener) {
        this.mRewardAdListener = adListener;
    }

    public String getPubId() {
        return mPubId;
    }

    public long getBroadcastId() {
        return mBroadcastId;
    }

    public void setRewardAdExtraListener(RewardAdExtraListener listener) {
        this.mRewardAdExtraListener = listener;
    }

    public boolean isReady() {
        return mIsReady;
    }

    @Override
    public URL buildVastAdTagUrl(URL baseAdUrl) {
        // Logs and returns null when the URL cannot be built.
        try {
            return mConfig.buildVastAdTagUrl(baseAdUrl);
        } catch (MalformedURLException e) {
            Log.e(ErrorCode.UNSPECIFIED, e);
            return null;
        }
    }

    @Override
    public void vastAdDidLoaded(PlacementInfo placementInfo, RewardVastAd vastAd) {
        Log.d(toString() + ": Ad request is running...");

        // reset drops any earlier configuration and ready state, so the new ad must go through
        // load again before it is ready.
        reset();

        mRequesting = null;

        // The pubId becomes the inventory id that, together with the media URL, keys the disk
        // cache.
        vastAd.setInvId(mPubId);
        mAdConfiguration = new RewardAdConfiguration(vastAd, placementInfo);

        // The network URL must be chosen first, because the disk lookup is keyed on it.
        updateBestMediaFileNetworkUrl(mAdConfiguration.getVastAd());
        updateBestMediaFileDiskUrl(mAdConfiguration.getVastAd());

        adStockOK();

        mIsLoading = false;
    }

    @Override
    public void failedToLoadVastAd(ErrorCode err) {
        mRequesting = null;
        // The error is normalized first so the table below sees it; for example NETWORK_ERROR
        // becomes SERVER_ERROR and then 2005. Any code not listed gets 9999.
        if (err == ErrorCode.NO_AD) {
            err = ErrorCode.NO_ADSTOCK;
        } else if (err == ErrorCode.NETWORK_ERROR) {
            err = ErrorCode.SERVER_ERROR;
        }

        int err_number = 9999;
        if (err == ErrorCode.HTTP_REQUEST_TIMEOUT) {
            err_number = 2001;
        } else if (err == ErrorCode.PUBID_NOT_FOUND) {
            err_number = 2002;
        } else if (err == ErrorCode.NOT_REWARD_TYPE) {
            err_number = 2003;
        } else if (err == ErrorCode.NO_ADSTOCK) {
            err_number = 2004;
        } else if (err == ErrorCode.SERVER_ERROR) {
            err_number = 2005;
        }

        failed(new RewardError(err_number, err), false);
    }

    @Override
    public void onPlay() {
        // Receiver callbacks can arrive on another thread, so the listener call is posted to
        // mHandler.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mRewardAdListener != null) {
                    mRewardAdListener.onPlay(mPubId);
                }
            }
        });
    }

    @Override
    public void onCompleted() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mRewardAdListener != null) {
                    mRewardAdListener.onCompleted(mPubId);
                }
            }
        });
    }

    @Override
    public void onClose(boolean userCancel) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mRewardAdListener != null) {
                    mRewardAdListener.onClose(mPubId, userCancel);
                }
            }
        });

        // After posting the close event, the receiver is dropped and the ad state cleared, so
        // another ad must be preloaded before it can be shown again.
        unregisterAdManagerBroadcastReceiver();
        reset();
    }

    @Override
    public void onFailed(RewardError err) {
        // Failures on the display side also report onClose with userCancel false.
        failed(err, true);
    }

    @Override
    public void onClick() {
        // Extra events go to mRewardAdExtraListener, which may be null; in that case they are
        // dropped.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mRewardAdExtraListener != null) {
                    mRewardAdExtraListener.onClick(mPubId);
                }
            }
        });
    }

    @Override
    public void onReplay() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mRewardAdExtraListener != null) {
                    mRewardAdExtraListener.onReplay(mPubId);
                }
            }
        });
    }

    @Override
    public void onUnmute() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mRewardAdExtraListener != null) {
                    mRewardAdExtraListener.onUnmute(mPubId);
                }
            }
        });
    }

    @Override
    public void onMute() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mRewardAdExtraListener != null) {
                    mRewardAdExtraListener.onMute(mPubId);
                }
            }
        });
    }

    public void preload(String vast) {
        // Same as preload with no exId.
        preload(null, vast);
    }

    public void preload(String exId, String vast) {
        if (mIsLoading) {
            Log.d("ad is loading...");
            return;
        }

        // The flag is set before preload_sub so that any preload made in the meantime returns
        // early until a result path clears it.
        mIsLoading = true;
        preload_sub(exId, vast);
    }

    /**
     * The steps run in order: already-ready check, advertising id fetch, in-flight request check,
     * then the request. When the id is missing, its callback re-enters this method with the saved
     * exId.
     */
    private void preload_sub(String exId, String vast) {
        mExId = exId;

        if (isReady()) {
            Log.d("ad is already loaded");
            mIsLoading = false;
            return;
        }

        if (mRequestingAdvertisingIdInfo != null) {
            Log.d(toString() + ": AdvertisingIdInfo request is running...");
            return;
        }

        if (mConfig.getAdvertisingIdInfo() == null) {
            mRequestingAdvertisingIdInfo = new AdvertisingIdInfo(mContext, new AdvertisingIdInfo.AdvertisingIdInfoListener() {
                @Override
                public void advertisingIdInfoIsReady(AdvertisingIdInfo advertisingIdInfo) {
                    mRequestingAdvertisingIdInfo = null;

                    mConfig.setAdvertisingIdInfo(advertisingIdInfo);

                    preload_sub(mExId, vast);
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
            mRequesting = new RewardVastRequest(this);
            // A non-empty VAST string is parsed directly; otherwise the URL is built from exId and
            // pubId.
            if (vast != null && vast.length() > 0) {
                mRequesting.load(vast);
            } else {
                URL url = mConfig.buildAdRequestURL(mExId, mPubId);
                mRequesting.load(url);

                Log.d(toString() + ": start ad requesting: " + url);
            }
        } catch (MalformedURLException e) {
            // A malformed request URL is reported as 9999 UNSPECIFIED without onClose.
            mRequesting = null;
            Log.e(ErrorCode.UNSPECIFIED, e);
            failed(new RewardError(9999, ErrorCode.UNSPECIFIED), false);
        }
    }

    public void load() {
        // Needs a successful vastAdDidLoaded. reset does not clear mIsAdStockOk, so after a reset
        // it is the null configuration that makes this fail with 2013.
        if (!mIsAdStockOk || mAdConfiguration == null) {
            failed(new RewardError(2013, ErrorCode.NOT_READY_LOAD_AD), false);
            return;
        }

        downloadMediaFile(mAdConfiguration.getVastAd());
    }

    public void destroy() {
    	// Drops the receiver and state; the object stays in RAManager's map and can be preloaded
    	// again.
    	unregisterAdManagerBroadcastReceiver();
    	reset();
    }

    private void failed(final RewardError err, final boolean close) {
        // mIsLoading is cleared inside the runnable, so it stays true until the handler runs. The
        // receiver is unregistered at once on the calling thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mRewardAdListener != null) {
                    mRewardAdListener.onFailed(mPubId, err);
                    if (close) {
                        mRewardAdListener.onClose(mPubId, false);
                    }
                }

                mIsLoading = false;
            }
        });

        unregisterAdManagerBroadcastReceiver();
    }


    private void init(Context context, String pubId) {
        mContext = context;
        mConfig = Config.getInstance(context, RAManager.getRamEnv());
        mPubId = pubId;
        mIsReady = false;
        mIsAdStockOk = false;
        mIsLoading = false;

        mPreloadType = RewardAdManager.PreloadType.ALL;
        mHandler = new Handler();

        // The id must exist before the receiver is registered below, since the receiver is created
        // with it.
        mBroadcastId = generateIdentifier(mPubId);

        initializeScreenDimensions();
        CacheService.initialize(mContext);
        // Registering here with the given context means broadcasts are received before showReward,
        // which registers again with the activity.
        registerAdManagerBroadcastReceiver(mContext);
    }

    private void adStockOK() {
        Log.d("Ad stock ok.");
        // Stock OK means the VAST ad is parsed and a media file chosen, but nothing has been
        // downloaded yet.
        mIsAdStockOk = true;

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mRewardAdListener != null) {
                    mRewardAdListener.onAdStockOK(mPubId);
                }
            }
        });
    }

    private void ready() {
        Log.d("Ad is ready.");
        mIsReady = true;

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mRewardAdListener != null) {
                    mRewardAdListener.onReady(mPubId);
                }
            }
        });
    }

    private void reset() {
        // mIsAdStockOk and mIsLoading are left unchanged here.
        mIsReady = false;
        mAdConfiguration = null;

        if (mRequesting != null) {
            mRequesting.cancel();
            mRequesting = null;
        }
    }

    // The following logic attempts to minimize the difference in aspect ratios
    // and total area between the display and VAST creative.
    private MediaFile selectBestMediaFile(List<MediaFile> mediaFiles) {
        // The lowest fitness wins, and ties keep the earlier file because the comparison is
        // strict. Files with an unlisted MIME type or non-positive dimensions are skipped. If none
        // qualify, the first media file of mAdConfiguration's ad is used, which is the same ad
        // when called from vastAdDidLoaded.
        MediaFile bestMediaFile = null;
        double bestMediaFitness = Double.POSITIVE_INFINITY;
        for (MediaFile m : mediaFiles) {
            String mediaType = m.getType();
            String mediaUrl = m.getUrl().toString();

            if (!VIDEO_MIME_TYPES.contains(mediaType)) {
                continue;
            }

            if (mediaUrl == null) {
                continue;
            }

            int mediaWidth = m.getWidth();
            int mediaHeight = m.getHeight();
            if (mediaWidth <= 0 || mediaHeight <= 0) {
                continue;
            }

            double mediaFitness = calculateFitness(mediaWidth, mediaHeight);
            if (mediaFitness < bestMediaFitness) {
                bestMediaFitness = mediaFitness;
                bestMediaFile = m;
            }
        }

        if (bestMediaFile == null && mAdConfiguration != null && mAdConfiguration.getVastAd() != null
                && mAdConfiguration.getVastAd().getMediaFiles() != null && !mAdConfiguration.getVastAd().getMediaFiles().isEmpty()) {
            bestMediaFile = mAdConfiguration.getVastAd().getMediaFiles().get(0);
        }

        return bestMediaFile;
    }

    private double calculateFitness(int width, int height) {
        // Worked example on a 640x360 dp screen: 640x360 media gives log(1)=0 for both terms, so
        // fitness is 0. 1280x720 media has the same aspect ratio but an area ratio of 4, giving
        // 70*(16*ln4) ≈ 1552.6. 320x180 media has an area ratio of 0.25, giving 70*(0.0625*ln4) ≈
        // 6.1. Squaring the area ratio penalizes oversize files far more than undersize ones.
        double mediaAspectRatio = (double) width / height;
        int mediaArea = width * height;

        double aspectRatioRatio = mediaAspectRatio / mScreenAspectRatio;
        double areaRatio = (double) mediaArea / mScreenArea;

        return ASPECT_RATIO_WEIGHT * Math.abs(Math.log(aspectRatioRatio))
                + AREA_WEIGHT * (Math.pow(areaRatio, 2) * Math.abs(Math.log(areaRatio)));
    }


    private void downloadMediaFile(final RewardVastAd vastAd) {
        // If the disk cache cannot be initialized, the request fails with 2012.
        if (!CacheService.initializeDiskCache(mContext)) {
            failed(new RewardError(2012, ErrorCode.CACHE_SERVICE_ERROR), false);
            return;
        }

        // A file already cached under this URL and inventory id makes the ad ready without
        // downloading.
        if (updateBestMediaFileDiskUrl(vastAd)) {
            if (mPreloadType == RewardAdManager.PreloadType.ALL) {
                ready();
                mIsLoading = false;
            }
            return;
        }

        VastVideoDownloadTask vastVideoDownloadTask = new VastVideoDownloadTask(vastAd.getInvId(), new VastVideoDownloadTask.VastVideoDownloadTaskListener() {
            @Override
            public void onComplete() {
                Log.d("Finished download: " + vastAd.getBestMediaFileNetworkUrl());

                // The cache is checked again after the download; a missing entry is reported as
                // the cache error 2012.
                if (updateBestMediaFileDiskUrl(vastAd)) {
                    if(mPreloadType == RewardAdManager.PreloadType.ALL) {
                        ready();
                    }
                } else {
                    failed(new RewardError(2012, ErrorCode.CACHE_SERVICE_ERROR), false);
                }

                mIsLoading = false;
            }

            @Override
            public void onError(ErrorCode err) {
                Log.d("Failed download: " + vastAd.getBestMediaFileNetworkUrl());

                // Download errors map to their own numbers; for example EXCEED_FILE_SIZE gives
                // 2008, and any code not listed gives 9999.
                int err_number = 9999;
                if (err == ErrorCode.HTTP_REQUEST_TIMEOUT) {
                    err_number = 2006;
                } else if (err == ErrorCode.FILE_NOT_FOUND) {
                    err_number = 2007;
                } else if (err == ErrorCode.EXCEED_FILE_SIZE) {
                    err_number = 2008;
                } else if (err == ErrorCode.CACHE_SERVICE_ERROR) {
                    err_number = 2009;
                } else if (err == ErrorCode.SERVER_ERROR) {
                    err_number = 2010;
                } else if (err == ErrorCode.NETWORK_ERROR) {
                    err_number = 2011;
                }
                failed(new RewardError(err_number, err), false);

                mIsLoading = false;
            }
        });

        try {
            Log.d("Start download: " + vastAd.getBestMediaFileNetworkUrl());
            // An exception while submitting the task is reported as 9999 UNSPECIFIED.
            AsyncTasks.safeExecuteOnExecutor(vastVideoDownloadTask, new String[]{vastAd.getBestMediaFileNetworkUrl()});
        } catch (Exception e) {
            Log.e(ErrorCode.UNSPECIFIED, e);
            failed(new RewardError(9999, ErrorCode.UNSPECIFIED), false);
        }
    }

    private boolean updateBestMediaFileDiskUrl(RewardVastAd vastAd) {
        // Returns true and stores the cached file path only when the disk cache holds an entry for
        // this network URL and inventory id.
        String networkMediaFileUrl = vastAd.getBestMediaFileNetworkUrl();
        if (CacheService.containsKeyDiskCache(networkMediaFileUrl, vastAd.getInvId())) {
            String filePathDiskCache = CacheService.getFilePathDiskCache(networkMediaFileUrl, vastAd.getInvId());
            vastAd.setBestMediaFileDiskUrl(filePathDiskCache);

            return true;
        } else {
            return false;
        }
    }

    private void updateBestMediaFileNetworkUrl(RewardVastAd vastAd) {
        MediaFile bestMediaFile = selectBestMediaFile(vastAd.getMediaFiles());
        vastAd.setBestMediaFileNetworkUrl(bestMediaFile.getUrl().toString());
    }

    private void initializeScreenDimensions() {
        Point screenDimensions = DeviceUtils.getDeviceDimensions(mContext);

        int x = screenDimensions.x;
        int y = screenDimensions.y;
        // The long side is always taken as the width, so the aspect ratio is at least 1 in either
        // orientation.
        int screenX = Math.max(x, y);
        int screenY = Math.min(x, y);

        float density = mContext.getResources().getDisplayMetrics().density;
        // For example, 1080x1920 px at density 3 gives ceil(1920/3)=640 and ceil(1080/3)=360 dp,
        // an aspect ratio of about 1.78 and an area of 230400.
        int dpX = (int) Math.ceil(screenX / density);
        int dpY = (int) Math.ceil(screenY / density);
        mScreenAspectRatio = (double) dpX / dpY;
        mScreenArea = dpX * dpY;
    }

    public void showReward(final Activity activity) {
        // The receiver is moved to the activity's context before launch so that the activity's
        // broadcasts reach this object.
        registerAdManagerBroadcastReceiver(activity);

        Intent intent = new Intent(activity, RewardAdActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        // The configuration is passed to the activity as a Serializable extra, together with the
        // broadcast id for routing events back.
        intent.putExtra("AD_CONFIGURATION", mAdConfiguration);
        intent.putExtra("com.nordelin.ads.AdManagerBroadcastIdentifier", mBroadcastId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        activity.startActivity(intent);
    }


    // Broadcasting
    private void registerAdManagerBroadcastReceiver(Context context) {
        // Unregistering first ensures at most one receiver is active.
        unregisterAdManagerBroadcastReceiver();
        mAdManagerBroadcastReceiver = new RewardAdManagerBroadcastReceiver(this, mBroadcastId);
        mAdManagerBroadcastReceiver.register(context);
    }

    private void unregisterAdManagerBroadcastReceiver() {
        if (mAdManagerBroadcastReceiver != null) {
            mAdManagerBroadcastReceiver.unregister();
            mAdManagerBroadcastReceiver = null;
        }
    }

    private Long generateIdentifier(String pubId) {
        // The id is persisted per pubId, so the same pubId gets the same id across restarts; -1
        // marks a missing value.
        SharedPreferences pref = mContext.getSharedPreferences("apvSharedPreferences", Context.MODE_PRIVATE);
        final String identifierKey = "com.nordelin.ads.AdManagerBroadcastIdentifier_" + pubId;
        Long broadcastId = pref.getLong(identifierKey, -1);
        if (broadcastId == -1) {
            Random rand = new Random();
            // Draws until the value is strictly positive, so a stored id is never -1 or 0.
            do {
                broadcastId = rand.nextLong();
            } while (broadcastId <= 0);

            SharedPreferences.Editor editor = pref.edit();
            editor.putLong(identifierKey, broadcastId);
            // apply writes asynchronously; the value is returned without waiting for the write.
            editor.apply();
        }

        return broadcastId;
    }
}
