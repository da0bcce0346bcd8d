/*
 * Robolectric tests of GlobalVariable.saveData and loadData. Each test fills the static state,
 * saves it, clears it with AppState.reset the way a new process would start, then loads and checks
 * what comes back. Weather objects are built from the stub server's daily weather JSON through
 * TestSupport.getJson. The photo test also goes through BitmapLoader's disk index, and the last
 * test writes old data files by hand.
 */
package com.gallatec.taiwansuperweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.gallatec.taiwansuperweather.app.GlobalVariable;
import com.gallatec.taiwansuperweather.app.TownshipWithWeather;
import com.gallatec.taiwansuperweather.app.Weather;
import com.gallatec.taiwansuperweather.app.WeatherData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Date;

import app.images.BitmapLoader;

@RunWith(RobolectricTestRunner.class)
public class AppStateTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.host();
        app = RuntimeEnvironment.getApplication();
        AppState.reset();
    }

    private Weather weather(String county, String township) {
        return new Weather(app, TestSupport.getJson("daily_weather_via_town?county=" + county + "&township=" + township));
    }

    @Test
    public void savedStateComesBackOnTheNextStart() throws Exception {
        TownshipWithWeather home = new TownshipWithWeather("臺北市", "松山區");
        home.setWeather(weather("臺北市", "松山區"), new Date());
        GlobalVariable.townships.addAll(Arrays.asList(home, new TownshipWithWeather("高雄市", "前鎮區")));
        GlobalVariable.currentLocationData.setWeather(weather("新北市", "板橋區"), new Date());
        GlobalVariable.selectedIndex = 1;
        // A fixed instant lets the loaded date be compared exactly.
        GlobalVariable.lastUpdated = new Date(1700000000000L);
        GlobalVariable.getConfigStore().alertCounty = "臺北市";
        GlobalVariable.getConfigStore().temperatureUnit = 1;
        GlobalVariable.saveData(app);

        AppState.reset();
        GlobalVariable.loadData(app);
        assertEquals(2, GlobalVariable.townships.size());
        assertEquals("前鎮區", GlobalVariable.townships.get(1).township);
        // 24 is the average temperature in the stub's reply for this township, which shows that
        // the weather was saved with the place.
        assertEquals(24, GlobalVariable.townships.get(0).weather.avgTemp);
        // The current location's weather is saved apart from the list, and it comes back too.
        assertEquals("板橋區", GlobalVariable.currentLocationData.weather.township);
        assertEquals(1, GlobalVariable.selectedIndex);
        assertEquals(new Date(1700000000000L), GlobalVariable.lastUpdated);
        assertEquals("臺北市", GlobalVariable.getConfigStore().alertCounty);
        assertEquals(1, GlobalVariable.getConfigStore().temperatureUnit);
    }

    @Test
    public void cachedPhotoGoesToTheCurrentPlaceItWasReadFor() throws Exception {
        Weather banqiao = weather("新北市", "板橋區");
        Bitmap[] photo = new Bitmap[1];
        // The index is loaded before use and saved after the download, so the loader on the next
        // start finds the photo on disk.
        GlobalVariable.bitmapLoader.loadIndex();
        GlobalVariable.bitmapLoader.loadIntoView(new ImageView(app), banqiao.photo.url, bitmap -> photo[0] = bitmap);
        assertTrue(TestSupport.idleUntil(() -> photo[0] != null));
        GlobalVariable.bitmapLoader.saveIndex();
        GlobalVariable.currentLocationData.setWeather(banqiao, new Date());
        GlobalVariable.saveData(app);

        AppState.reset(); // the next start reads the photo from the disk cache
        // A new loader with the same name reads the same disk cache through loadIndex.
        GlobalVariable.bitmapLoader = new BitmapLoader(app, "TSW");
        GlobalVariable.bitmapLoader.loadIndex();
        GlobalVariable.loadData(app);
        WeatherData loaded = GlobalVariable.currentLocationData;
        // Swapping in a new WeatherData before the photo arrives checks that the bitmap goes to
        // the object it was read for, not to whatever GlobalVariable holds by then.
        GlobalVariable.currentLocationData = new WeatherData(); // replaced before the photo is read
        assertTrue(TestSupport.idleUntil(() -> loaded.iconBitmap.get() != null));
        // iconKey is the photo URL, the same value Photo uses as its key.
        assertEquals(banqiao.photo.url, loaded.iconKey);
    }

    @Test
    public void weatherFileOfAnotherListDoesNotSetTheSelection() throws Exception {
        File files = app.getFilesDir();
        GlobalVariable.townships.addAll(Arrays.asList(new TownshipWithWeather("臺北市", "松山區"),
                new TownshipWithWeather("臺北市", "中正區"), new TownshipWithWeather("新北市", "板橋區")));
        GlobalVariable.selectedIndex = 2;
        GlobalVariable.saveData(app);
        // dat3 keeps a copy of the three-place save, whose selection is 2.
        File threeTownships = new File(files, "dat3");
        Files.copy(new File(files, "dat").toPath(), threeTownships.toPath());
        GlobalVariable.townships.remove(2);
        GlobalVariable.selectedIndex = 1;
        GlobalVariable.saveData(app);
        // dat now comes from the three-place save while the other files hold two places. Loading
        // keeps the two places and leaves the selection at -1 rather than take index 2.
        Files.copy(threeTownships.toPath(), new File(files, "dat").toPath(), StandardCopyOption.REPLACE_EXISTING);

        AppState.reset();
        GlobalVariable.loadData(app);
        assertEquals(2, GlobalVariable.townships.size());
        assertEquals(-1, GlobalVariable.selectedIndex);

        // a list of the first file format: two townships since renamed get their new names
        try (ObjectOutputStream loc = new ObjectOutputStream(new FileOutputStream(new File(files, "loc")))) {
            loc.writeInt(1);
            loc.writeInt(2);
            loc.writeUTF("苗栗縣");
            loc.writeUTF("頭份鎮");
            loc.writeUTF("彰化縣");
            loc.writeUTF("員林鎮");
        }
        // With dat removed, loadData reads the places from loc.
        assertTrue(new File(files, "dat").delete());
        AppState.reset();
        GlobalVariable.loadData(app);
        assertEquals("頭份市", GlobalVariable.townships.get(0).township);
        assertEquals("員林市", GlobalVariable.townships.get(1).township);
    }
}
