/*
 * Shows a two-page pager kept in step with a tab switch: page 0 lists articles and page 1 lists
 * channels. On resume, subscriptions and read ids are restored. It then requests the first article
 * page and the channel list if they are not held yet, or re-reads each held channel's subscribed
 * flag. Loaded data lives in the activity and is pushed into whichever fragment instance the pager
 * holds, so it reaches the fragments whether they are created before or after it arrives. Back and
 * close both return to MainActivity.
 */
package com.gallatec.taiwansuperweather;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.gallatec.taiwansuperweather.adapter.ApiLoader;
import com.gallatec.taiwansuperweather.adapter.ResultCallback;
import com.gallatec.taiwansuperweather.app.Channel;
import com.gallatec.taiwansuperweather.app.ChannelArticle;
import com.gallatec.taiwansuperweather.app.FullscreenActivity;
import com.gallatec.taiwansuperweather.app.GlobalVariable;
import com.gallatec.taiwansuperweather.widget.TabSwitch;

import java.util.ArrayList;

import app.task.TrackedTask;

public class ChannelListActivity extends FullscreenActivity {

	private View backButton;
	private View closeButton;

	private TabSwitch tabSwitch;
	private ViewPager pager;
	private HourlyListFragment articleFragment;
	private ForecastListFragment channelFragment;

	/**
	 * Both stay null until their first successful load; null is what makes onResume request them.
	 */
	private ArrayList<Channel> channels = null;
	private ArrayList<ChannelArticle> articles = null;
	private int page = 1;
	private boolean loadingArticles = false;

	/* activity 生命週期 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_channel_list);

		backButton = findViewById(R.id.back);
		closeButton = findViewById(R.id.close);
		tabSwitch = (TabSwitch) findViewById(R.id.tab_switcher);
		pager = (ViewPager) findViewById(R.id.pager);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitToMain();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		GlobalVariable.bitmapLoader.saveIndex();
		Channel.saveSubscriptions();
		ChannelArticle.saveReadIds();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// A limit of 2 keeps both pages alive while swiping between them.
		pager.setOffscreenPageLimit(2);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public int getCount() {
				return 2;
			}

			@Override
			public Fragment getItem(int position) {
				switch (position) {
					case 0:
						articleFragment = new HourlyListFragment();
						if (articles != null) {
							// The loaded count doubles as the total here.
							articleFragment.setItems(articles, articles.size());
						}
						return articleFragment;

					case 1:
						channelFragment = new ForecastListFragment();
						if (channels != null) {
							channelFragment.setItems(channels);
						}
						return channelFragment;
				}
				return null;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// Fragments restored after recreation are reused without getItem, so the fields are
				// set from the instance the pager actually shows.
				final Object fragment = super.instantiateItem(container, position);
				if (position == 0) {
					articleFragment = (HourlyListFragment) fragment;
				} else {
					channelFragment = (ForecastListFragment) fragment;
				}
				return fragment;
			}
		});
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Swipes update the tab, and tab taps move the pager, so the two stay in step.
				tabSwitch.setSelected(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		tabSwitch.setOnItemClickListener(new TabSwitch.OnItemClickListener() {
			@Override
			public void onItemClick(int position) {
				pager.setCurrentItem(position, true);
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				exitToMain();
			}
		});
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				exitToMain();
			}
		});

		// 套用共用的背景圖
		if (GlobalVariable.sharedBitmap != null) {
			((ImageView) findViewById(R.id.background)).setImageBitmap(GlobalVariable.sharedBitmap);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Permission results go on to the channel list fragment, which must already have been
		// created by the pager.
		channelFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Uses the same key onSaveInstanceState builds from the activity and pager class names.
		pager.onRestoreInstanceState(savedInstanceState.getParcelable(getLocalClassName() + pager.getClass().getSimpleName()));
	}

	@Override
	protected void onResume() {
		super.onResume();
		GlobalVariable.bitmapLoader.loadIndex();
		Channel.loadSubscriptions(this);
		ChannelArticle.loadReadIds(this);

		if (TrackedTask.hasRunningTasks()) {
			TrackedTask.cancelAll();
		}

		if (articles == null) {
			loadArticles(page);
		}

		if (channels == null) {
			loadChannels();
		} else {
			// Subscriptions may have changed on another screen, so each held channel's flag is
			// re-read and the list is re-sent to the fragment.
			for (Channel channel : channels) {
				channel.subscribed = Channel.isSubscribed(channel.channelId);
			}
			if (channelFragment != null && channels != null) {
				channelFragment.setItems(channels);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(getLocalClassName() + pager.getClass().getSimpleName(), pager.onSaveInstanceState());
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void exitToMain() {
		startActivity(new Intent(this, MainActivity.class));
		overridePendingTransition(R.anim.exit_in, R.anim.exit_out);
		finish();
	}

	//region 資料存取
	private void loadChannels() {
		ApiLoader.loadChannels(this, -1, new ResultCallback<ArrayList<Channel>>() {
			@Override
			public void onResult(boolean isSuccess, ArrayList<Channel> items) {
				// A null result keeps the previous list; the fragment is updated once there is one.
				if (items != null) {
					channels = items;
				}

				if (channelFragment != null && channels != null) {
					channelFragment.setItems(channels);
				}
			}
		});
	}

	/**
	 * Claims the in-flight flag, asks for one page of ten articles and appends a non-empty result
	 * to articles, creating the list on the first one. A null or empty result changes nothing but
	 * still releases the flag.
	 */
	private void loadArticles(final int page) {
		synchronized (this) {
			if (this.loadingArticles) {
				return;
			}
			this.loadingArticles = true;
		}

		ApiLoader.loadArticles(this, -1, page, 10, new ResultCallback<ArrayList<ChannelArticle>>() {
			@Override
			public void onResult(boolean isSuccess, ArrayList<ChannelArticle> items) {
				if (items != null && items.size() > 0) {
					if (articles == null) {
						articles = items;
					} else {
						articles.addAll(items);
					}

					if (articleFragment != null) {
						articleFragment.setItems(articles, articles.size());
					}
				}

				synchronized (this) {
					loadingArticles = false;
				}
			}
		});
	}
	//endregion
}
