package com.gallatec.taiwansuperweather;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import com.gallatec.taiwansuperweather.app.Weather;
import com.gallatec.taiwansuperweather.app.WeatherDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The drawable numbers written in the code still name the pictures they were written for. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
    @Test
    public void numericDrawableIdsResolveToTheirPictures() {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        for (int i = 0; i < Weather.weatherDescriptors.length; i++) {
            WeatherDescriptor d = Weather.weatherDescriptors[i];
            // 多雲短暫雨或雪 and 有雨或雪 have no pictures of their own: they show 多雲時陰's
            int picture = i > 16 ? 4 : i;
            boolean night = i == 0 || i == 1 || i == 2 || i == 7 || i == 13 || i == 14;
            String n = night ? "n" : "";
            assertEquals(d.description, "ic_weather_big" + picture + "/ic_weather_small" + picture + "/ic_weather_"
                    + n + "big" + picture + "/ic_weather_" + n + "small" + picture, resources.getResourceEntryName(d.icon)
                    + "/" + resources.getResourceEntryName(d.dayIcon) + "/" + resources.getResourceEntryName(d.alternateIcon)
                    + "/" + resources.getResourceEntryName(d.nightIcon));
        }
        // WeatherClockWidget's notice icon; the article, author, channel and subscribe pictures of the news screens
        int[] ids = {2131165480, 2131165564, 2131165567, 2131165571, 2131165575, 2131165576};
        String[] names = {"ic_det_tw_24dp", "img_article_placeholder", "img_author_default", "img_channel_default",
                "img_subscribe", "img_unsubscribe"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(names[i], resources.getResourceEntryName(ids[i]));
            assertEquals("drawable", resources.getResourceTypeName(ids[i]));
        }
    }
}
