/*
 * Tests the image download task by pointing it at file URIs in a temporary folder. download starts
 * one task whose callback appends its boolean outcome to mResults, then runs the main looper until
 * that entry arrives, so entry i is the outcome of the i-th download in a test. Every PNG is
 * written to the same file name, so a later download asks for the same URI as an earlier one.
 */
package com.nordelin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.nordelin.testing.HostTestCase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** The images of the reward player's buttons, as the CDN serves them (here from files). */
@RunWith(RobolectricTestRunner.class)
public class HttpGetImageViewBitmapTaskTest extends HostTestCase {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final List<Boolean> mResults = new ArrayList<>();

    private ImageView download(File image) throws Exception {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        int count = mResults.size();
        new HttpGetImageViewBitmapTask(RuntimeEnvironment.getApplication(), view, mResults::add)
                .execute(image.toURI().toString());
        // Compares against the size taken before the task started, so a result from an earlier
        // download in the same test can't end the wait.
        waitUntil(() -> mResults.size() > count);
        return view;
    }

    private File png(int width, int height) throws Exception {
        // The fixed name makes each call overwrite the last file, which the second test needs in
        // order to fetch the same URI twice.
        File file = new File(mFolder.getRoot(), "button.png");
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    @Test
    public void anImageOverTwiceTheScreenIsSampledDown() throws Exception {
        // 2000 px over a 320x470 screen: the smaller ratio is 4.26, so every 4th pixel is kept.
        ImageView view = download(png(2000, 2000));
        assertTrue(mResults.get(0));
        // 2000 / 4 = 500 pixels wide.
        assertEquals(500, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void dataThatIsNoImageIsNotKeptAsTheCachedImage() throws Exception {
        // As on a device, data that is no image decodes to no bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File image = new File(mFolder.getRoot(), "button.png");
        Files.write(image.toPath(), "<html>busy</html>".getBytes("UTF-8"));
        download(image);
        assertFalse(mResults.get(0));
        // Once the CDN serves the image, it is fetched and shown.
        download(png(90, 90));
        assertTrue(mResults.get(1));
    }
}
