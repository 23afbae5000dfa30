/*
 * Tests the disk cache through CacheService's static calls and through a DiskLruCache opened
 * directly on a temporary folder. The first test stores four bytes under the URL and id "42" and
 * reads them back from the path the service computes. The second fills a cache past its size limit
 * and checks which entry cleanup drops.
 */
package com.nordelin.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nordelin.testing.HostTestCase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CacheServiceTest extends HostTestCase {
    private static final String URL = "http://cdn.videoads.example/media/video.mp4";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void bytesPutUnderKeyAndInvIdAreFoundAtTheComputedPath() throws Exception {
        assertTrue(CacheService.initializeDiskCache(RuntimeEnvironment.getApplication()));
        byte[] video = {1, 2, 3, 4};
        assertFalse(CacheService.containsKeyDiskCache(URL, "42"));
        assertTrue(CacheService.putToDiskCache(URL, "42", video));

        assertTrue(CacheService.containsKeyDiskCache(URL, "42"));
        assertFalse(CacheService.containsKeyDiskCache(URL, "43"));
        // The path expected here puts the file in a folder named after the id, with a name ending
        // in .0.mp4, the URL's own extension.
        File file = new File(CacheService.getFilePathDiskCache(URL, "42"));
        assertArrayEquals(video, Files.readAllBytes(file.toPath()));
        assertEquals("42", file.getParentFile().getName());
        assertTrue(file.getName().endsWith(".0.mp4"));
    }

    @Test
    public void cleanupTrimsToTheSizeLimitLeastRecentlyUsedFirst() throws Exception {
        // Three 4-byte entries make 12 bytes against the limit of 10 given last, so cleanup must
        // remove one of them.
        DiskLruCache cache = DiskLruCache.open(mFolder.getRoot(), 1, 1, 10);
        for (String key : new String[] {"1-a_png", "1-b_png", "1-c_png"}) {
            DiskLruCache.Editor editor = cache.edit(key);
            try (OutputStream out = editor.newOutputStream(0)) {
                out.write(new byte[4]);
            }
            editor.commit();
        }
        // This read makes 1-a_png the most recently used, leaving 1-b_png as the oldest and the
        // one cleanup removes.
        assertNotNull(cache.get("1-a_png"));
        cache.cleanup();

        assertNull(cache.get("1-b_png"));
        assertNotNull(cache.get("1-a_png"));
        assertNotNull(cache.get("1-c_png"));
        // Key 1-c_png is expected on disk as c.0.png in the folder 1.
        assertTrue(new File(mFolder.getRoot(), "1/c.0.png").isFile());
    }
}
