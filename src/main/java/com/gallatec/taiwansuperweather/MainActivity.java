/*
 * Runs the main screen, a list of saved townships with weather under a header row for the current
 * location, driven through MainScreenController and LocationListAdapter. onCreate wires up the
 * list, a footer spacer and the buttons. onResume reloads shared state from GlobalVariable and
 * Alert, applies a location passed in the intent once, starts the location service when permitted
 * and redraws; onPause saves that state and onStop stops the service. The selection lives in
 * GlobalVariable.selectedIndex, where -1 means the current-location header and other values index
 * GlobalVariable.townships. Reorder mode, toggled by the edit button, blocks header clicks and
 * page scrolling until it ends.
 */
package com.gallatec.taiwansuperweather;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.gallatec.taiwansuperweather.app.Alert;
import com.gallatec.taiwansuperweather.app.FullscreenActivity;
import com.gallatec.taiwansuperweather.app.GlobalVariable;
import com.gallatec.taiwansuperweather.app.LocalLocationService;
import com.gallatec.taiwansuperweather.app.TownshipWithWeather;

import app.permission.PermissionHelper2;
import app.task.TrackedTask;

public class MainActivity extends FullscreenActivity {
	private MainScreenController views;
	private LocationListAdapter adapter;
	/**
	 * Makes the intent's county and township extras apply only on the first onResume of this
	 * instance, so later resumes keep the user's own choice.
	 */
	private boolean firstResume;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 4386 is the request code used when SearchActivity is opened, so the list is redrawn
		// after a search may have changed the saved townships.
		if (requestCode == 4386) {
			adapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		views = new MainScreenController(this);
		adapter = new LocationListAdapter(this, views);
		views.cityList.setFocusable(false);
		views.cityList.addHeaderView(views.currentCityRow);
		views.cityList.setAdapter(adapter);
		// add footer
		float offset = 68.0f;
		// Converts 68dp to pixels, rounding to nearest: at density 2.0 this gives 136.5, truncated
		// to 136 pixels of blank space below the last row.
		int height = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, offset, getResources().getDisplayMetrics()) + 0.5f);
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height);
		View footer = new View(this);
		footer.setLayoutParams(params);
		views.cityList.addFooterView(footer);
		// set listeners
		views.currentCityRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Header clicks are ignored while rows are being reordered.
				if (!adapter.isReordering()) {
					GlobalVariable.selectedIndex = -1;
					views.endRefresh();
					views.setCityName(-1);
					// The city content loads after a 400 ms delay and reads selectedIndex when it
					// runs, while the header photo is applied at once.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							views.loadCity(GlobalVariable.selectedIndex);
							adapter.notifyDataSetChanged();
						}
					}, 400);
					views.applyHeaderPhoto(true, GlobalVariable.currentLocationData.iconBitmap.get() == null);
					logEvent("location_select", "current");
				}
			}
		});
		views.settingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, SettingsActivity.class));
			}
		});
		views.searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With five or more saved townships the search screen does not open; a survey
				// popup appears instead, and each option logs its choice and closes the popup.
				if (GlobalVariable.townships.size() >= 5) {
					View windowView = getLayoutInflater().inflate(R.layout.window_require_more, null);
					final PopupWindow popup = new PopupWindow(windowView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					View.OnClickListener listener = new View.OnClickListener() {
						@Override
						public void onClick(View sender) {
							Toast.makeText(MainActivity.this, "謝謝您的回饋", Toast.LENGTH_SHORT).show();
							switch (sender.getId()) {
							case R.id.option1:
								logEvent("功能調查", "再多給我5個");
								break;
							case R.id.option2:
								logEvent("功能調查", "再多給我10個");
								break;
							case R.id.option3:
								logEvent("功能調查", "給我越多越好");
								break;
							case R.id.option4:
								logEvent("功能調查", "不需要，5個已足夠");
								break;
							}
							popup.dismiss();
						}
					};
					windowView.findViewById(R.id.option1).setOnClickListener(listener);
					windowView.findViewById(R.id.option2).setOnClickListener(listener);
					windowView.findViewById(R.id.option3).setOnClickListener(listener);
					windowView.findViewById(R.id.option4).setOnClickListener(listener);
					popup.showAtLocation(views.searchButton, Gravity.CENTER, 0, 0);
				} else {
					// Reorder mode is ended before leaving, so the list is not left mid-drag when
					// SearchActivity returns.
					if (adapter.isReordering()) {
						views.cityList.stopDragging();
						adapter.setReordering(false);
						views.editButton.setText("編輯");
						views.editButton.setTextColor(Color.WHITE);
						views.mainScroll.setScrollEnabled(true);
					}
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							startActivityForResult(new Intent(MainActivity.this, SearchActivity.class), 4386);
						}
					}, 0);
				}
			}
		});
		views.editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles reorder mode; leaving it re-enables scrolling, returns to the first page
				// after a delay and logs the edit.
				if (adapter.isReordering()) {
					views.cityList.stopDragging();
					adapter.setReordering(false);
					views.editButton.setText("編輯");
					views.editButton.setTextColor(Color.WHITE);
					views.mainScroll.setScrollEnabled(true);
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							views.scrollToPage(0);
						}
					}, 400);
					logEvent("action", "edit_locations");
				} else {
					adapter.setReordering(true);
					views.editButton.setText("完成");
					views.editButton.setTextColor(Color.RED);
					views.mainScroll.setScrollEnabled(false);
				}
			}
		});

		firstResume = true;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		views.adLoader.invalidate();
		views.headerAdLoader.invalidate();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back closes the first open popup in the order rain, mask, UV, hides the shared mask
			// view and consumes the key; with none open, both ad loaders are reset and the key
			// goes on to the default handling.
			if (views.rainPopup != null && views.rainPopup.isShowing()) {
				views.rainPopup.dismiss();
				views.maskView.setVisibility(View.GONE);
				return true;
			} else if (views.maskPopup != null && views.maskPopup.isShowing()) {
				views.maskPopup.dismiss();
				views.maskView.setVisibility(View.GONE);
				return true;
			} else if (views.uvPopup != null && views.uvPopup.isShowing()) {
				views.uvPopup.dismiss();
				views.maskView.setVisibility(View.GONE);
				return true;
			} else {
				views.adLoader.reset();
				views.headerAdLoader.reset();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Each step here is undone in onResume: realtime, and saved data and cache.
		views.setRealtimeEnabled(false);
		GlobalVariable.saveData(this);
		Alert.saveCache();
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only a two-entry result is handled, and a grant in either entry is enough to start the
		// location service.
		if (grantResults.length == 2) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED) {
				startService(new Intent(this, LocalLocationService.class));
			} else {
				Toast.makeText(this, "無法取得定位權限", Toast.LENGTH_SHORT).show();
			}
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		GlobalVariable.loadData(this);
		Alert.loadCache(this);
		// Tasks still running from before the pause are cancelled before the screen is rebuilt
		// from the freshly loaded data.
		if (TrackedTask.hasRunningTasks()) {
			TrackedTask.cancelAll();
		}
		// 初始化
		if (firstResume) {
			firstResume = false;
			Intent intent = getIntent();
			// A "-1" pair selects the current-location header; otherwise the first township whose
			// county and township both match is selected, and with no match the loaded
			// selectedIndex stays as it was.
			if (intent.hasExtra("county") && intent.hasExtra("township")) {
				String exCounty = intent.getStringExtra("county");
				String exTownship = intent.getStringExtra("township");
				if (exCounty.equals("-1") && exTownship.equals("-1")) {
					GlobalVariable.selectedIndex = -1;
				} else {
					for (int i = 0; i < GlobalVariable.townships.size(); i++) {
						TownshipWithWeather t = GlobalVariable.townships.get(i);
						if (t.county.equals(exCounty) && t.township.equals(exTownship)) {
							GlobalVariable.selectedIndex = i;
							break;
						}
					}
				}
			}
		}
		// 啟動定位
		if (!PermissionHelper2.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {
			GlobalVariable.locationStatus = 4;
		} else {
			ContextCompat.startForegroundService(this, new Intent(this, LocalLocationService.class));
			GlobalVariable.locationStatus = 0;
		}
		// 復原正常狀態
		if (adapter.isReordering()) {
			views.cityList.stopDragging();
			adapter.setReordering(false);
			views.editButton.setText("編輯");
			views.editButton.setTextColor(Color.WHITE);
			views.mainScroll.setScrollEnabled(true);
		}
		// 更新畫面
		views.loadCity(GlobalVariable.selectedIndex);
		views.applyHeaderPhoto(false, false);
		adapter.notifyDataSetChanged();
		// Realtime updates are turned on last, after the list and header show the loaded data, and
		// are turned off again in onPause.
		views.setRealtimeEnabled(true);
	}
	@Override
	protected void onStop() {
		super.onStop();
		// The location service is stopped whenever the activity leaves view, and onResume starts
		// it again.
		Intent service = new Intent(this, LocalLocationService.class);
		stopService(service);
	}
}
