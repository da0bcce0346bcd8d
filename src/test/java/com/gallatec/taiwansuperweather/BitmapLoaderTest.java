/*
 * Checks the two cache levels of app.images.BitmapLoader against a StubApiServer image.
 * loadIntoView downloads the image and keeps it in memory, and saveIndex writes an index file
 * under the app's cache directory. A second loader built on the same directory name then finds the
 * image after loadIndex, with no new download.
 */
package com.gallatec.taiwansuperweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.gallatec.taiwansuperweather.app.GlobalVariable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import app.images.BitmapLoader;
import weatherapi.StubApiServer;

@RunWith(RobolectricTestRunner.class)
public class BitmapLoaderTest {
    @Test
    public void downloadedImageIsCachedInMemoryAndOnDisk() throws Exception {
        StubApiServer server = TestSupport.host();
        String URL = server.url("town1.png");
        Application app = RuntimeEnvironment.getApplication();
        BitmapLoader loader = GlobalVariable.bitmapLoader;
        Bitmap[] got = new Bitmap[3];

        // plain loads only read the cache: nothing before the index is loaded
        loader.loadBitmap(URL, bitmap -> got[0] = bitmap);
        // loadBitmap only reads the cache and the image is not cached yet, so nothing has been
        // delivered right after the call.
        assertNull(got[0]);
        loader.loadIntoView(new ImageView(app), URL, bitmap -> got[0] = bitmap);
        assertTrue(TestSupport.idleUntil(() -> got[0] != null));
        assertTrue(server.requests.contains("GET /town1.png"));
        // This is the request count after the one download. It must be unchanged at the end, which
        // proves that every later load came from a cache.
        int downloads = server.requests.size();
        loader.loadIntoView(new ImageView(app), URL, bitmap -> got[1] = bitmap);
        // assertSame rather than equals: the second view gets the very object held in memory.
        assertSame(got[0], got[1]);

        loader.saveIndex();
        assertTrue(new File(app.getCacheDir(), "TSW/images.map").exists());
        BitmapLoader restarted = new BitmapLoader(app, "TSW");
        restarted.loadIndex();
        restarted.loadBitmap(URL, bitmap -> got[2] = bitmap);
        assertTrue(TestSupport.idleUntil(() -> got[2] != null));
        assertEquals(got[0].getWidth(), got[2].getWidth());
        boolean[] missed = new boolean[1];
        // town2.png was never downloaded, so the restarted loader's lookup answers with null
        // instead of fetching it.
        restarted.loadBitmap(server.url("town2.png"), bitmap -> missed[0] = bitmap == null);
        assertTrue(TestSupport.idleUntil(() -> missed[0]));
        assertEquals(downloads, server.requests.size());
    }
}
