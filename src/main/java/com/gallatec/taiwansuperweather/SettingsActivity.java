/*
 * Hosts five settings pages in a swipeable pager over the shared background image, and saves what
 * they change when the screen pauses. onResume reloads channel subscriptions. onPause writes them
 * back, reschedules notification alarms from the config store and saves global data.
 * startPushRegistration keeps at most one registration task, and permission results are forwarded
 * to that task while it is pending.
 */
package com.gallatec.taiwansuperweather;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.gallatec.taiwansuperweather.adapter.PushRegistrationTask;
import com.gallatec.taiwansuperweather.adapter.StatusCallback;
import com.gallatec.taiwansuperweather.app.Channel;
import com.gallatec.taiwansuperweather.app.FullscreenActivity;
import com.gallatec.taiwansuperweather.app.GlobalVariable;
import com.gallatec.taiwansuperweather.app.NotifyReceiver;

import java.util.Locale;

public class SettingsActivity extends FullscreenActivity {

    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;
    /**
     * Non-null only while a registration task is pending; the task's callback sets it back to
     * null.
     */
    private PushRegistrationTask permissionTask = null;

    public void startPushRegistration() {
        // Starting again cancels the pending task, so only the newest one receives permission
        // results.
        if (permissionTask != null) {
            permissionTask.cancel(true);
        }
        permissionTask = new SettingsPermissionTask(SettingsActivity.this, new StatusCallback() {
            @Override
            public void onStatus(boolean isSuccess) {
                permissionTask = null;
            }
        });
        permissionTask.execute();
    }
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored in a new process, the statics are empty: the saved data is read before the
        // restored pages show it and onPause saves it back.
        if (savedInstanceState != null) {
            GlobalVariable.loadData(this);
            Channel.loadSubscriptions(this);
        }

        setContentView(R.layout.activity_settings);
        // Falls back to the bundled default background when there is no shared bitmap.
        if (GlobalVariable.sharedBitmap == null) {
            ((ImageView)findViewById(R.id.bkg)).setImageResource(R.drawable.bg_default);
        } else {
            ((ImageView)findViewById(R.id.bkg)).setImageBitmap(GlobalVariable.sharedBitmap);
        }

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        
		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setOverScrollMode(ViewPager.OVER_SCROLL_NEVER);
		// With five pages and a limit of 3, the middle page keeps all five alive, and every other
		// page keeps at least four.
		viewPager.setOffscreenPageLimit(3);
		pagerAdapter = new SettingsPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);

		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// The screen name is the page index and title, for example 2:單位設定 for the third
				// page.
				setScreenName(String.format(Locale.TAIWAN, "%d:%s", position, pagerAdapter.getPageTitle(position)));
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}
		});
    }

    @Override
    protected void onResume() {
        super.onResume();
        Channel.loadSubscriptions(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Channel.saveSubscriptions();
        // Alarms are rescheduled on every pause so that changes made on the pages take effect.
        NotifyReceiver.scheduleAlarms(this, GlobalVariable.getConfigStore());
        GlobalVariable.saveData(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionTask != null) {
            permissionTask.handlePermissionResult(requestCode, permissions, grantResults);
        }
    }

    private class SettingsPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
    	
		/**
		 * Titles and fragment classes are parallel by index, and getCount uses the titles, so both
		 * arrays must keep the same length.
		 */
		private final String[] pageTitles = { "每日通知", "警特報通知", "單位設定", "上傳照片", "關於我們" };
		@SuppressWarnings("rawtypes")
		private final Class[] pageFragments = { NotifyFragment.class, NotifySettingFragment.class,
				UnitFragment.class, UploadFragment.class, AboutFragment.class };

		public SettingsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@SuppressWarnings("unchecked")
		@Override
		public Fragment getItem(int position) {
			try {
				// Reflection needs each page class to have an accessible no-argument constructor;
				// if creation fails, the exception is printed and null is returned.
				return (Fragment) pageFragments[position].newInstance();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public int getCount() {
			return pageTitles.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return pageTitles[position];
		}
    }

    /**
     * Static, so the task holds no hidden reference to the activity beyond the one passed in; it
     * only supplies the denied and rationale texts.
     */
    static class SettingsPermissionTask extends PushRegistrationTask {
        public SettingsPermissionTask(Activity context, StatusCallback callback) {
            super(context, callback);
        }

        @Override
        protected String getDeniedMessage() {
            return "操作失敗。必須取得裝置識別碼，才能在有警特報通知時通知您。";
        }

        @Override
        protected String getRationaleMessage() {
            return "必須取得裝置識別碼，才能在有警特報通知時通知您。\n\n我們不會傳送任何使用者隱私資訊。";
        }
    }
}
