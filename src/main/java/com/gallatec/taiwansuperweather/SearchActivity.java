/*
 * Lets the user search townships and attractions read from two bundled CSV files, then add the
 * picked place to the saved list of at most five. The lists are static, so each CSV is parsed once
 * per process and SearchResultFilter can read them. Each query change runs that filter through the
 * adapter. Tapping a result checks the cap and duplicates, then adds and saves the place, and
 * closes the screen.
 */
package com.gallatec.taiwansuperweather;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import com.gallatec.taiwansuperweather.app.BaseActivity;
import com.gallatec.taiwansuperweather.app.GlobalVariable;
import com.gallatec.taiwansuperweather.app.ParsedCodes;
import com.gallatec.taiwansuperweather.app.Region;
import com.gallatec.taiwansuperweather.app.RegionRecord;
import com.gallatec.taiwansuperweather.app.TownshipWithWeather;

import app.images.CsvReader;

import java.util.ArrayList;
import java.util.Locale;

public class SearchActivity extends BaseActivity {

    private SearchView searchView;
    private ListView resultList;
    private ArrayAdapter adapter;
    /**
     * Shared with SearchResultFilter, which reads both lists off the UI thread; they are filled
     * only while townshipList is null.
     */
    static ArrayList<RegionRecord> townshipList;
    static ArrayList<ParsedCodes> attractionList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored in a new process, the saved places are read before one is added and saved.
        if (savedInstanceState != null) {
            GlobalVariable.loadData(this);
        }
        setContentView(R.layout.activity_search);
        searchView = (SearchView) findViewById(R.id.search);
        resultList = (ListView) findViewById(R.id.list);

        // Configure the search info and add any event listeners
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchableInfo info = searchManager.getSearchableInfo(getComponentName());
        searchView.setSearchableInfo(info);
        searchView.setIconifiedByDefault(false);
        searchView.setSubmitButtonEnabled(false);

        // listening to search query text change
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to the SearchView itself.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // The filter work runs on a background thread and publishes into the adapter
                // afterwards.
                adapter.getFilter().filter(query);
                return true;
            }
        });
        
		// 讀入資料
        if (townshipList == null) {
            townshipList = new ArrayList<RegionRecord>();
            CsvReader.readAsset(this, "township_list.csv", new CsvReader.CsvRowListener() {
                @Override
                public void onRow(String[] row) {
                    townshipList.add(new RegionRecord(row));
                }

                @Override
                public void onError(Exception ex) {

                }
            });

            attractionList = new ArrayList<ParsedCodes>();
            CsvReader.readAsset(this, "attraction_list.csv", new CsvReader.CsvRowListener() {
                @Override
                public void onRow(String[] row) {
                    attractionList.add(new ParsedCodes(row));
                }

                @Override
                public void onError(Exception ex) {

                }
            });
        }


        resultList.setTextFilterEnabled(true);
        // The adapter gets a copy because filtering clears the adapter's own backing list, and
        // that list must not be townshipList.
        resultList.setAdapter(adapter = new SearchResultAdapter(this,
                android.R.layout.simple_list_item_1, new ArrayList<Region>(townshipList)));
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The cap of five saved places is checked first; when the list is full, the screen
                // closes without adding anything.
                if (GlobalVariable.townships.size() >= 5) {
                    Toast.makeText(SearchActivity.this, "地點數量已滿", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }

                Region result = (Region) resultList.getItemAtPosition(position);
                boolean isExisted = false;
                // A duplicate is an existing entry with the same county and township names.
                for (TownshipWithWeather township : GlobalVariable.townships) {
                    if (township.county.equals(result.getCity())
                            && township.township.equals(result.getDistrict())) {
                        isExisted = true;
                        break;
                    }
                }
                if (isExisted) {
                    Toast.makeText(SearchActivity.this, String.format(Locale.TAIWAN, "地點已存在：%s", result.getFullName()), Toast.LENGTH_SHORT).show();
                } else {
                    logEvent("location_add", result.getFullName());
                    GlobalVariable.townships.add(new TownshipWithWeather(result));
                    // The new place is appended, so its index is size minus one; it becomes the
                    // selected place before saving.
                    GlobalVariable.selectedIndex = GlobalVariable.townships.size() - 1;
                    GlobalVariable.saveData(SearchActivity.this);
                    Toast.makeText(SearchActivity.this, String.format(Locale.TAIWAN, "已新增%s", result.getFullName()), Toast.LENGTH_SHORT).show();
                }
                // Each branch that gets past the cap closes the screen after its toast.
                finish();
            }
        });
    }
}
