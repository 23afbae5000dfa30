package com.nordelin.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;

import com.nordelin.ads.Config;
import com.nordelin.common.CacheService;

import org.junit.Before;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import adserver.AdServer;

/**
 * The host that an app gives the SDK, here: the stand-in ad server and CDN reached as the JVM's
 * HTTP proxy, a fresh process state for each test, and media info for Robolectric's MediaPlayer.
 */
public abstract class HostTestCase {
    public static final int VIDEO_MILLIS = 10000;
    /**
     * Static, so one server and port serve every test in the JVM; only the first test starts it.
     */
    protected static AdServer sAdServer;

    @Before
    public void startHost() throws Exception {
        if (sAdServer == null) {
            // Port 0 takes any free port, and the one chosen is read back for the proxy property.
            sAdServer = AdServer.start(0, Paths.get("stubs/server/data"));
            System.setProperty("http.proxyHost", "localhost");
            System.setProperty("http.proxyPort", String.valueOf(sAdServer.getPort()));
        }
        // Otherwise the counts would add up over all the tests that share the server.
        sAdServer.hits.clear();
        // The SDK's singletons live as long as the process; each test is a new process.
        clearStatic(CacheService.class, "sDiskLruCache");
        clearStatic(Config.class, "sInstance");
        clearStatic(Class.forName("com.nordelin.ads.reward.RAManager"), "sRAManager");
        clearStatic(LocalBroadcastManager.class, "mInstance");
        // Robolectric plays no real video: every data source is a video of VIDEO_MILLIS.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(VIDEO_MILLIS, 0));
    }

    /**
     * A renamed field throws NoSuchFieldException here and so fails every test.
     */
    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs the main looper until the condition holds; background tasks run meanwhile. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting");
            }
            // Idling runs the tasks queued on the main looper, such as results posted back from
            // background work; the short sleep gives those background threads time to finish.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Lets the given playing time pass on the main looper's clock. */
    public static void play(int millis) {
        // Steps of 100 ms round up: 250 gives three steps, so 300 ms pass.
        for (int t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The intent as Android delivers it to the activity it starts: through a parcel. */
    public static Intent delivered(Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    public static int hits(String path) {
        return sAdServer.hits(path);
    }

    /** A private field of the SDK's, read as the app would see the view it holds. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) throws Exception {
        // Searches from the runtime class up through its superclasses, so a field declared in a
        // base class is found too.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getName().equals(name)) {
                    field.setAccessible(true);
                    return (T) field.get(owner);
                }
            }
        }
        throw new NoSuchFieldException(name);
    }
}
