/*
 * Shows the alerts of the currently selected weather item in a swipeable pager, where page 0 is an
 * overview of all alerts and each later page shows one alert. The adapter reads the stored alerts
 * once, when the activity is created, and builds its own Alert objects from them. It then marks
 * every stored alert as notified and saves only if one of them had not been notified before. Each
 * page selection reports a screen name made from the page position and its title.
 */
package com.gallatec.taiwansuperweather;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.gallatec.taiwansuperweather.app.Alert;
import com.gallatec.taiwansuperweather.app.FullscreenActivity;
import com.gallatec.taiwansuperweather.app.GlobalVariable;

import java.util.Locale;

public class AlertActivity extends FullscreenActivity {
    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;

    private class AlertPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        private Alert[] alerts;

        public AlertPagerAdapter(FragmentManager fragmentManager, int selectedIndex) {
            super(fragmentManager);

            // May return null alerts; the adapter then keeps alerts null and shows only the
            // overview page.
            Alert[] storedAlerts = GlobalVariable.getWeatherItem(selectedIndex).getAlerts();
            if (storedAlerts != null) {
                alerts = new Alert[storedAlerts.length];
                // Built in the same order as the stored array, so pager page k + 1 always shows
                // storedAlerts[k].
                for(int i = 0; i < alerts.length; i++) {
                    alerts[i] = new Alert(storedAlerts[i]);
                }

                long now = System.currentTimeMillis();
                boolean allNotified = true;
                // Reads each flag before markNotified changes it. For flags [true, false],
                // allNotified ends false and the data is saved; for [true, true], nothing is
                // written.
                for(int i = 0; i < storedAlerts.length; i++) {
                    allNotified = allNotified && storedAlerts[i].notified;
                    Alert.markNotified(storedAlerts[i], now);
                }
                // Persist only when at least one alert had not been marked before
                if (!allNotified) GlobalVariable.saveData(AlertActivity.this);
            } else {
                alerts = null;
            }

        }

        // Page 0 is the overview, the following pages show one alert each
        @Override
        public Fragment getItem(int i) {
            if (i == 0) {
                return AlertListFragment.newInstance(alerts);
            } else {
                // With null alerts, getCount is 1, so only i == 0 ever reaches this method and the
                // index here is never used.
                return AlertDetailFragment.newInstance(alerts[i - 1]);
            }
        }

        @Override
        public int getCount() {
            // For 3 alerts this gives 4 pages (overview plus 3 details); for null it gives 1.
            return alerts != null ? alerts.length + 1 : 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                return "警特報總覽";
            } else {
                return alerts[position - 1].title;
            }
        }
    }

    public void selectPage(int index) {
        // The index counts the overview as page 0, so alert k sits at index k + 1.
        viewPager.setCurrentItem(index);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert);

        if (GlobalVariable.sharedBitmap == null)
            ((ImageView)findViewById(R.id.bkg)).setImageResource(R.drawable.bg_default);
        else ((ImageView)findViewById(R.id.bkg)).setImageBitmap(GlobalVariable.sharedBitmap);

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertActivity.this.finish();
            }
        });

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // The selected index is read here, so the pages stay tied to the item that was selected
        // when the activity opened.
        pagerAdapter = new AlertPagerAdapter(getSupportFragmentManager(), GlobalVariable.selectedIndex);
        viewPager.setAdapter(pagerAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {}

            @Override
            public void onPageScrollStateChanged(int i) {}

            @Override
            public void onPageSelected(int position) {
                // With the adapter above, page 2 is reported as "2:" followed by the second
                // alert's title.
                setScreenName(String.format(Locale.TAIWAN, "%d:%s", position, pagerAdapter.getPageTitle(position)));
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
