/*
 * Checks that EventLog writes each event to a file in the cache "logs" folder, named by today's
 * yyyyMMdd date and encoded UTF-16BE. It also checks that init removes the day file from three
 * days back but keeps yesterday's, and that getLogUris lists the kept files. The stale and recent
 * files must exist before EventLog.init runs, since pruning happens there. Clearing the
 * application meta-data afterwards shows that getLogUris returns an empty list when no provider
 * authority is named.
 */
package com.gallatec.taiwansuperweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import telratix.util.log.EventLog;

@RunWith(RobolectricTestRunner.class)
public class EventLogTest {
    /**
     * Formats the local date daysAgo days back as a log file name. The int is multiplied by a long
     * literal, so the product is computed in long. For example, day(0) is today's name and day(3)
     * is the one expected to be pruned.
     */
    private static String day(int daysAgo) {
        return new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN).format(new Date(System.currentTimeMillis() - daysAgo * 86400000L));
    }

    @Test
    public void eventsGoToTodaysFileKeptTwoDaysAndShared() throws Exception {
        AppState.reset();
        Application app = RuntimeEnvironment.getApplication();
        File logs = new File(app.getCacheDir(), "logs");
        // mkdirs returns false when the folder already exists, so isDirectory accepts a folder
        // left behind by an earlier run.
        assertTrue(logs.mkdirs() || logs.isDirectory());
        File old = new File(logs, day(3)), recent = new File(logs, day(1));
        // createNewFile fails if the name is already taken, which would leave the pruning checks
        // below without a known starting state.
        assertTrue(old.createNewFile() && recent.createNewFile());

        EventLog.init(app);
        EventLog.logError("GV", "推播收到");
        File today = new File(logs, day(0));
        // The bytes are read as UTF-16BE. The line must end with level E, tag and message after a
        // prefix the assertion ignores.
        String text = new String(Files.readAllBytes(today.toPath()), StandardCharsets.UTF_16BE);
        assertTrue(text, text.endsWith(" E/GV: 推播收到\n"));
        assertFalse(old.exists());
        assertTrue(recent.exists());

        Uri[] uris = EventLog.getLogUris(app).toArray(new Uri[0]);
        // The URIs differ only in their date suffix, so sorting puts day(1) before day(0). The
        // pruned day(3) file must not be listed.
        Arrays.sort(uris);
        assertEquals(Arrays.asList(Uri.parse("content://com.gallatec.taiwansuperweather.logprovider/logs/" + day(1)),
                Uri.parse("content://com.gallatec.taiwansuperweather.logprovider/logs/" + day(0))), Arrays.asList(uris));
        // a manifest without any meta-data names no authority: nothing to share
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        assertTrue(EventLog.getLogUris(app).isEmpty());
    }
}
