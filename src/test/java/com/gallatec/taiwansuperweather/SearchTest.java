/*
 * Drives SearchActivity through its SearchView and ListView to check matching and adding. Queries
 * match place codes, Chinese and romanised names, character variants, attractions and synonyms.
 * Picking a result appends the place, selects it and saves it. Picking a duplicate, or picking
 * when five places are saved, only shows a toast, and every pick finishes the activity. Search is
 * also started from the dashboard through startActivityForResult, and restored from saved instance
 * state after a reset.
 */
package com.gallatec.taiwansuperweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.SearchView;

import com.gallatec.taiwansuperweather.app.GlobalVariable;
import com.gallatec.taiwansuperweather.app.Region;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @Before
    public void setUp() throws Exception {
        // The stub host is set up before the state reset, so activities built later reach the
        // stub.
        TestSupport.host();
        AppState.reset();
    }

    @Test
    public void searchFromDashboardAddsAndSelectsThePlace() {
        AppState.places("臺北市", "松山區");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_frame).findViewById(R.id.search).performClick();
        // The search button's start request is posted, so the looper runs before the result
        // request is read.
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult request = Shadows.shadowOf(main).getNextStartedActivityForResult();
        assertEquals(4386, request.requestCode);
        // The saved location file is deleted, so finding it again later proves that adding the
        // place saved it.
        new File(main.getFilesDir(), "loc").delete();

        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, request.intent).setup().get();
        assertEquals(1, pickFirst(search, "板橋"));
        assertEquals("已新增新北市板橋區", ShadowToast.getTextOfLatestToast());
        assertTrue(search.isFinishing());
        // The new place is appended after the one existing place at index 1, and it becomes the
        // selected index.
        assertEquals(2, GlobalVariable.townships.size());
        assertEquals("新北市 板橋區", GlobalVariable.townships.get(1).description);
        assertEquals(1, GlobalVariable.selectedIndex);
        assertTrue(new File(main.getFilesDir(), "loc").exists());

        // Even with RESULT_CANCELED the dashboard reloads its list. The test waits for four rows
        // with two saved places.
        Shadows.shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        ListView places = main.findViewById(R.id.list);
        assertTrue(TestSupport.idleUntil(() -> places.getAdapter().getCount() == 4));
    }

    @Test
    public void queriesMatchCodesNamesAttractionsAndSynonyms() {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // An empty query lists every searchable entry, 33 in the stub data.
        assertEquals(33, results(search, "").size());
        // A query of digits matches the places whose codes begin with it, in list order.
        assertEquals(List.of("臺北市中正區", "臺北市大同區", "臺北市中山區", "臺北市松山區", "臺北市大安區", "臺北市萬華區"), results(search, "10"));
        // A typographic apostrophe in capitals and a plain one followed by "District" both reach
        // the same romanised name.
        assertEquals(List.of("臺北市大安區"), results(search, "DA’AN"));
        assertEquals(List.of("臺北市大安區"), results(search, "Da'an District"));
        // 台 in the query matches 臺 in the stored name.
        assertEquals(List.of("臺東縣臺東市"), results(search, "台東"));
        assertEquals(List.of("臺北市士林區 國立故宮博物院"), results(search, "故宮"));
        // A query with two words separated by a space still finds a single attraction.
        assertEquals(List.of("臺北市北投區 北投溫泉"), results(search, "溫泉 步道"));
        List<String> bikeways = List.of("新北市淡水區 淡水老街", "南投縣魚池鄉 日月潭");
        // Every synonym for a bike path, including the partial 車道 and 單車, lists the same two
        // attractions.
        for (String q : new String[]{"腳踏車道", "鐵馬道", "單車道", "車道", "自行車道", "單車"}) {
            assertEquals(q, bikeways, results(search, q));
        }
    }

    @Test
    public void addingStopsAtFivePlacesAndSkipsDuplicates() {
        AppState.places("臺北市", "松山區");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // The only result is already saved, so nothing is added but the activity still finishes.
        pickFirst(search, "松山");
        assertEquals("地點已存在：臺北市松山區", ShadowToast.getTextOfLatestToast());
        assertEquals(1, GlobalVariable.townships.size());
        assertTrue(search.isFinishing());

        // Four more places bring the saved list to five, which is treated as full.
        AppState.places("臺北市", "中正區", "新北市", "板橋區", "臺中市", "西屯區", "高雄市", "前鎮區");
        SearchActivity full = Robolectric.buildActivity(SearchActivity.class).setup().get();
        pickFirst(full, "花蓮");
        assertEquals("地點數量已滿", ShadowToast.getTextOfLatestToast());
        assertEquals(5, GlobalVariable.townships.size());
        assertTrue(full.isFinishing());
    }

    @Test
    public void restoredInANewProcessAddsToTheSavedPlaces() throws Exception {
        AppState.places("臺北市", "松山區");
        android.os.Bundle state = new android.os.Bundle();
        // The state is saved while one place is in memory. The reset then clears memory, and
        // setup(state) rebuilds the activity from the Bundle alone.
        Robolectric.buildActivity(SearchActivity.class).setup().pause().saveInstanceState(state).stop();
        AppState.reset();

        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup(state).get();
        pickFirst(search, "板橋");
        AppState.reset();
        // Loading from disk shows that the pick after restoration went into the saved list, which
        // now holds two places.
        GlobalVariable.loadData(search);
        assertEquals(2, GlobalVariable.townships.size());
    }

    /** Types the query into the search box and returns the listed places' full names. */
    /** Searches and taps the first result; returns how many there were. */
    private static int pickFirst(SearchActivity search, String query) {
        // The count is taken before the tap, because the tap finishes the activity.
        int count = results(search, query).size();
        ListView list = search.findViewById(R.id.list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        return count;
    }

    private static List<String> results(SearchActivity search, String query) {
        SearchView box = search.findViewById(R.id.search);
        ListView list = search.findViewById(R.id.list);
        // Setting a query assumed to match nothing and waiting for an empty list first stops the
        // next wait from being met by the previous query's rows.
        box.setQuery("000", false);
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == 0);
        box.setQuery(query, false);
        // The result of idleUntil is ignored, so a query with no matches returns an empty list
        // once the wait ends.
        TestSupport.idleUntil(() -> list.getAdapter().getCount() > 0);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((Region) list.getAdapter().getItem(i)).getFullName());
        }
        return names;
    }
}
