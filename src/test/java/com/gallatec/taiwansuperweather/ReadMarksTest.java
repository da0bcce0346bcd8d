/*
 * Checks the read marks kept for alerts and channel articles. It marks items read, saves, calls
 * AppState.reset to act as a restart, loads again, and confirms that new objects with the same ids
 * come back marked. Alert marks older than seven days are dropped. The test also covers how the
 * constructors handle a non-integer serial, the string "null" in the area, and an article without
 * an image.
 */
package com.gallatec.taiwansuperweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.gallatec.taiwansuperweather.app.Alert;
import com.gallatec.taiwansuperweather.app.ChannelArticle;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReadMarksTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppState.reset();
    }

    /**
     * Builds an alert from JSON with every field present. area holds the literal string "null", so
     * the constructor's handling of it can be checked.
     */
    private static Alert alert(String serial) throws Exception {
        return new Alert(new JSONObject().put("serial", serial).put("global", 0).put("date", "2026-12-14").put("time", "08:00")
                .put("area", "null").put("event_type", "大雨特報").put("title", "大雨特報").put("content", "山區大雨"));
    }

    @Test
    public void alertMarksLastSevenDays() throws Exception {
        Alert.loadCache(app);
        // A serial of 12.5 is not an integer and becomes -1, the "null" area becomes empty, and
        // channel stays 0.
        Alert decimal = alert("12.5");
        assertEquals(-1, decimal.serial);
        assertEquals("", decimal.area);
        assertEquals(0, decimal.channel);

        long now = System.currentTimeMillis();
        Alert.markRead(alert("1001"), now);
        // Eight days back is past the seven-day window, so this mark does not survive the save and
        // reload.
        Alert.markRead(alert("1002"), now - 8 * 86400000L);
        Alert.markNotified(alert("1001"), now);
        Alert.saveCache();

        AppState.reset();
        Alert.loadCache(app);
        assertTrue(alert("1001").read && alert("1001").notified);
        assertFalse(alert("1002").read);
    }

    @Test
    public void articleReadMarksSurviveARestart() throws Exception {
        JSONObject json = new JSONObject().put("article_id", 501).put("title", "週末冷氣團南下").put("content", "北部低溫")
                .put("datetime", "2026-12-14 08:00").put("image", "https://photo.example/article501.png");
        ChannelArticle.loadReadIds(app);
        ChannelArticle.markRead(new ChannelArticle(app, json));
        ChannelArticle.saveReadIds();

        AppState.reset();
        ChannelArticle.loadReadIds(app);
        assertTrue(new ChannelArticle(app, json).read);
        // put changes the same JSON object, so this builds article 502, which was never marked.
        assertFalse(new ChannelArticle(app, json.put("article_id", 502)).read);
        json.remove("image");
        // With the image key removed the constructor gives articleId -1.
        assertEquals(-1, new ChannelArticle(app, json).articleId);
    }
}
