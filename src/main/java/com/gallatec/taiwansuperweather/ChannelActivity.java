/*
 * Shows one channel: a header with its name, description, subscriber count, avatar and banner, a
 * subscribe toggle, and a paged list of its articles. On resume, the saved subscriptions and read
 * ids are restored. While no articles are held, loadChannel fills the header from the channel
 * request and then calls loadArticles for page 1. Each article page is appended to the shared
 * articles list and handed to the adapter together with the channel's total count. Scrolling down
 * to the end of the list asks for the next page, and onPause writes the bitmap index,
 * subscriptions and read ids back out.
 */
package com.gallatec.taiwansuperweather;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.analytics.Tracker;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.gallatec.taiwansuperweather.adapter.ArticleAdapter;
import com.gallatec.taiwansuperweather.adapter.ItemClickListener;
import com.gallatec.taiwansuperweather.adapter.PushRegistrationTask;
import com.gallatec.taiwansuperweather.adapter.StatusCallback;
import com.gallatec.taiwansuperweather.app.AnalyticsTrackerHolder;
import com.gallatec.taiwansuperweather.app.Channel;
import com.gallatec.taiwansuperweather.app.ChannelArticle;
import com.gallatec.taiwansuperweather.app.FullscreenActivity;
import com.gallatec.taiwansuperweather.app.GlobalVariable;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.http.ApiRequest;
import app.http.HttpRequest;
import app.http.HttpResult;
import app.http.ResponseCallback;
import app.images.BitmapLoader;
import app.task.TrackedTask;

public class ChannelActivity extends FullscreenActivity {

	/**
	 * Groups the article total in threes with no decimals, so 1234567 prints as 1,234,567 when the
	 * default locale groups with commas.
	 */
	private static DecimalFormat countFormat = new DecimalFormat("###,###,###");

	private AppBarLayout header;
	private ImageView author;
	private RecyclerView list;
	private View backButton;
	private View closeButton;

	private ArticleAdapter adapter;

	private int channelId;
	/**
	 * String form of channelId, set in loadChannel and reused as the channel parameter of every
	 * article page request.
	 */
	private String channelIdText;
	private String channelName;
	private String profilePicUrl;
	private String trackingId;
	private Tracker tracker;

	/**
	 * Total reported by the channel request, not the number loaded so far; the adapter receives it
	 * alongside the items.
	 */
	private int articleCount = 0;
	/**
	 * Stays null until the first article page succeeds, so onResume treats null as "channel not
	 * loaded yet"; later pages append to this same list.
	 */
	private ArrayList<ChannelArticle> articles = null;
	/**
	 * The next page to ask for; page numbers start at 1. loadChannel resets it to 1, and it
	 * advances only when a page's articles arrive, so the scroll listener asks again for a page
	 * that failed.
	 */
	private int page = 1;
	/**
	 * True while an article page request is out; loadArticles sets it, every one of its callback
	 * paths clears it, and the scroll listener reads it.
	 */
	private boolean loadingArticles = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_channel2);

		header = (AppBarLayout) findViewById(R.id.header);
		author = (ImageView) findViewById(R.id.author);
		list = (RecyclerView) findViewById(R.id.list);
		backButton = findViewById(R.id.back);
		closeButton = findViewById(R.id.close);

		// A missing extra arrives as -1, so it falls back to the fixed default channel, as do zero
		// and negative ids.
		int channelId = getIntent().getIntExtra("key_channel_id", -1);
		this.channelId = channelId > 0 ? channelId : 102;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.exit(false);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Shared state is written out when leaving the screen; onResume loads the same three back.
		GlobalVariable.bitmapLoader.saveIndex();
		Channel.saveSubscriptions();
		ChannelArticle.saveReadIds();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		adapter = new ArticleAdapter(this);
		// Every row is rebound after an article click; ad clicks do nothing here.
		adapter.setOnItemClickListener(new ItemClickListener() {

			@Override
			public void onArticleClick(View view) {
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onAdClick(View view) {
			}
		});

		list.setLayoutManager(new LinearLayoutManager(this));
		list.setAdapter(adapter);
		list.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// Only a downward scroll can bring the end of the list into view, so upward or
				// zero movement is ignored.
				if (dy <= 0) {
					return;
				}

				final LinearLayoutManager layoutManager = (LinearLayoutManager) list.getLayoutManager();
				// Position just past the last attached child: first visible 7 with 5 children
				// gives 12, and with 12 items in total the end is on screen, so the next page is
				// requested.
				final int lastVisibleItemPosition = layoutManager.findFirstVisibleItemPosition() + layoutManager.getChildCount();
				final int totalItemCount = layoutManager.getItemCount();
				if (lastVisibleItemPosition < totalItemCount) {
					return;
				}

				boolean loading;
				synchronized (this) {
					loading = loadingArticles;
				}
				// loadArticles repeats the in-flight check under its own lock.
				if (!loading) {
					loadArticles(channelIdText, page);
				}
			}

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			}
		});

		// On Lollipop and later, the header takes the theme's selectable background for touch
		// feedback; getResourceId yields 0 if the theme lacks the attribute.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			TypedArray styledAttributes = obtainStyledAttributes(new int[]{
					android.R.attr.selectableItemBackground
			});
			int backgroundResId = styledAttributes.getResourceId(0, 0);
			styledAttributes.recycle();

			header.setClickable(true);
			header.setBackgroundResource(backgroundResId);
		}

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				exit(false);
			}
		});
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				exit(true);
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Only request code 1 is handled. A grant starts a new SubscribeTask. A denial shows why
		// the device id is needed, and its OK button flips the local subscription state and the
		// button to match.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					new SubscribeTask().execute();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("要求權限被拒");
					builder.setMessage("操作失敗。必須取得裝置識別碼，才能在有新文章發表時通知您。");
					builder.setNeutralButton("確定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							TextView subscriptionButton = (TextView) header.findViewById(R.id.subscription_button);
							if (Channel.isSubscribed(channelId)) {
								Channel.unsubscribe(channelId);
								subscriptionButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_star_plus, 0, 0, 0);
								subscriptionButton.setText("訂閱頻道");
							} else {
								Channel.subscribe(channelId);
								subscriptionButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_star_minus, 0, 0, 0);
								subscriptionButton.setText("取消訂閱");
							}
							dialog.dismiss();
						}
					});
					builder.show();
				}
				break;
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Reads the same keys onSaveInstanceState writes. The saved position is applied only if it
		// still falls inside the current item count, so a saved 15 with 10 items is skipped.
		if (savedInstanceState != null && list.getLayoutManager() != null) {
			Parcelable savedRecyclerLayoutState = savedInstanceState.getParcelable(RecyclerView.class.getSimpleName() + "." + "state");
			list.getLayoutManager().onRestoreInstanceState(savedRecyclerLayoutState);
			int savedRecyclerViewPosition = savedInstanceState.getInt(RecyclerView.class.getSimpleName() + "." + "position");
			if (savedRecyclerViewPosition != RecyclerView.NO_POSITION && savedRecyclerViewPosition < list.getLayoutManager().getItemCount()) {
				list.getLayoutManager().scrollToPosition(savedRecyclerViewPosition);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		GlobalVariable.bitmapLoader.loadIndex();
		Channel.loadSubscriptions(this);
		ChannelArticle.loadReadIds(this);

		// Tracked tasks still running are cancelled before this screen starts its own requests.
		if (TrackedTask.hasRunningTasks()) {
			TrackedTask.cancelAll();
		}

		// Returning to the screen after a page has loaded does not refetch, because articles is no
		// longer null.
		if (articles == null) {
			loadChannel(channelId);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The layout manager state and first visible position go under keys built from the class's
		// simple name, matching onRestoreInstanceState.
		Parcelable recyclerViewState = list.getLayoutManager().onSaveInstanceState();
		outState.putParcelable(RecyclerView.class.getSimpleName() + "." + "state", recyclerViewState);
		int recyclerViewPosition = ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition();
		outState.putInt(RecyclerView.class.getSimpleName() + "." + "position", recyclerViewPosition);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Requests the channel record and, on success, fills the header from the first element of its
	 * data array. It then resets paging, wires the subscription button and fetches page 1. A reply
	 * that is not a JSON object is dropped silently. A missing field throws JSONException, which
	 * skips the rest of the setup and shows an error dialog.
	 */
	private void loadChannel(int channelId) {
		this.channelIdText = String.valueOf(channelId);

		ApiRequest.init(this, "https://api.forecast-service.example/");
		ApiRequest channel = ApiRequest.get("channel");
		channel.addParam("id", channelIdText);
		channel.send(new ResponseCallback() {
			@Override
			public void onSuccess(HttpRequest request, HttpResult result) {
				if (!result.isJsonObject()) {
					return;
				}

				JSONObject json = result.getJsonObject();
				try {
					JSONArray dataArray = json.getJSONArray("data");
					JSONObject data = dataArray.getJSONObject(0);
					channelName = data.getString("name");
					profilePicUrl = data.getString("profile_pic");
					trackingId = data.getString("tracking_id");
					articleCount = data.getInt("article_total_count");

					final TextView title = (TextView) header.findViewById(R.id.title);
					title.setText(channelName);
					final TextView subTitle = (TextView) header.findViewById(R.id.subtitle);
					subTitle.setText(data.getString("desc"));
					final TextView subscriptionCount = (TextView) header.findViewById(R.id.subscription_count);
					subscriptionCount.setText(data.getString("subscribe_count"));

					GlobalVariable.bitmapLoader.loadIntoView(author, profilePicUrl, new BitmapLoader.BitmapCallback() {
						@Override
						public void onBitmapLoaded(Bitmap bitmap) {
							if (bitmap != null) {
								RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(ChannelActivity.this.getResources(), bitmap);
								drawable.setCircular(true);
								author.setImageDrawable(drawable);
							}
						}
					});

					final ImageView background = (ImageView) header.findViewById(R.id.header_background);
					String backgroundUrl = data.getString("image");
					GlobalVariable.bitmapLoader.loadIntoView(background, backgroundUrl, new BitmapLoader.BitmapCallback() {
						@Override
						public void onBitmapLoaded(Bitmap bitmap) {
							if (bitmap != null) {
								background.setImageBitmap(bitmap);
							}
						}
					});

					// The channel's own tracking id selects the analytics tracker used for this
					// screen.
					tracker = AnalyticsTrackerHolder.getInstance(ChannelActivity.this).getTracker(trackingId);

					// Paging restarts at 1 and held articles are cleared, so a reload does not
					// append to an old list; the adapter gets the cleared, or still null, list
					// with the new total.
					page = 1;
					if (articles != null) {
						articles.clear();
					}
					adapter.setItems(articles, articleCount);

					// This local TextView shadows the int field, so the count is read through
					// ChannelActivity.this.
					final TextView articleCount = (TextView) findViewById(R.id.article_count);
					articleCount.setText(countFormat.format(ChannelActivity.this.articleCount));

					final TextView subscriptionButton = (TextView) header.findViewById(R.id.subscription_button);
					// The button shows the minus star and "cancel" text when already subscribed,
					// otherwise the plus star.
					if (Channel.isSubscribed(ChannelActivity.this.channelId)) {
						subscriptionButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_star_minus, 0, 0, 0);
						subscriptionButton.setText("取消訂閱");
					} else {
						subscriptionButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_star_plus, 0, 0, 0);
						subscriptionButton.setText("訂閱頻道");
					}
					subscriptionButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Unsubscribing asks for confirmation first, while subscribing applies
							// at once. In both branches, the local state and button change before
							// SubscribeTask runs, so the task sees the new state.
							if (Channel.isSubscribed(ChannelActivity.this.channelId)) {
								AlertDialog.Builder builder = new AlertDialog.Builder(ChannelActivity.this);
								builder.setTitle("取消訂閱");
								builder.setMessage("您確定要取消訂閱" + channelName + "嗎？");
								builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Channel.unsubscribe(ChannelActivity.this.channelId);
										subscriptionButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_star_plus, 0, 0, 0);
										subscriptionButton.setText("訂閱頻道");

										new SubscribeTask().execute();
										dialog.dismiss();
									}
								});
								builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
								builder.show();
							} else {
								Channel.subscribe(ChannelActivity.this.channelId);
								subscriptionButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_star_minus, 0, 0, 0);
								subscriptionButton.setText("取消訂閱");

								new SubscribeTask().execute();
							}
						}
					});

					loadArticles(channelIdText, page);
				} catch (JSONException ex) {
					logError("ChannelActivity.loadChannel", ex, false);
					ApiRequest.showErrorDialog(ChannelActivity.this, ex, false);
				}
			}

			@Override
			public void onFailure(HttpRequest request, int statusCode, String statusMessage, HttpResult result) {
				// A network failure shows a dialog built from the failed request and this
				// callback.
				ApiRequest.showNetworkErrorDialog(ChannelActivity.this, request, this, false);
			}
		});
	}

	/**
	 * Other screens open a channel through here; the id travels in the extra that onCreate reads.
	 */
	public static void start(Activity activity, int channelId) {
		Intent intent = new Intent(activity, ChannelActivity.class);
		intent.putExtra("key_channel_id", channelId);
		activity.startActivity(intent);
	}

	/**
	 * With toMain, MainActivity is started before this screen finishes; otherwise the screen just
	 * finishes. Both paths play the same exit animation.
	 */
	private void exit(boolean toMain) {
		if (toMain) {
			startActivity(new Intent(this, MainActivity.class));
			overridePendingTransition(R.anim.exit_in, R.anim.exit_out);
			finish();
		} else {
			finish();
			overridePendingTransition(R.anim.exit_in, R.anim.exit_out);
		}
	}

	/**
	 * Fetches one page of ten articles for the channel. The in-flight flag is claimed first, so a
	 * second call made while a request is out returns at once.
	 */
	private void loadArticles(String channelIdText, int page) {
		synchronized (this) {
			if (this.loadingArticles) {
				return;
			}
			this.loadingArticles = true;
		}

		ApiRequest.init(this, "https://api.forecast-service.example/");
		ApiRequest articleList = ApiRequest.get("article_list");
		articleList.addParam("channel", channelIdText);
		articleList.addParam("page", String.valueOf(page));
		articleList.addParam("count", String.valueOf(10));
		articleList.send(new ResponseCallback() {
			@Override
			public void onSuccess(HttpRequest request, HttpResult result) {
				// A reply that is not a JSON object releases the flag without advancing the page,
				// so the next scroll to the end asks for the same page again.
				if (!result.isJsonObject()) {
					loadingArticles = false;
					return;
				}

				// The list is created on the first successful reply, which is what marks the
				// channel as loaded for onResume.
				if (articles == null) {
					articles = new ArrayList<ChannelArticle>();
				}
				JSONObject json = result.getJsonObject();
				try {
					JSONArray dataArray = json.getJSONArray("data");
					// The next page is set from the requested one (a reply to page 2 sets 3).
					// Because this happens before the loop, a JSONException partway through still
					// moves on, keeping the items added so far.
					ChannelActivity.this.page = page + 1;
					int dataCount = dataArray.length();
					for (int i = 0; i < dataCount; ++i) {
						articles.add(new ChannelArticle(ChannelActivity.this, dataArray.getJSONObject(i)));
					}

					adapter.setItems(articles, ChannelActivity.this.articleCount);
				} catch (JSONException ex) {
					logError("ChannelActivity.loadData", ex, false);
					ApiRequest.showErrorDialog(ChannelActivity.this, ex, false);
				}

				synchronized (this) {
					loadingArticles = false;
				}
			}

			@Override
			public void onFailure(HttpRequest request, int statusCode, String statusMessage, HttpResult result) {
				synchronized (this) {
					loadingArticles = false;
				}

				ApiRequest.showNetworkErrorDialog(ChannelActivity.this, request, this, false);
			}
		});
	}

	/**
	 * Runs the push registration; when it reports back, a snackbar confirms only while the channel
	 * is currently subscribed, whatever isSuccess says.
	 */
	private class SubscribeTask extends PushRegistrationTask {

		public SubscribeTask() {
			super(ChannelActivity.this, new StatusCallback() {
				@Override
				public void onStatus(boolean isSuccess) {
					if (Channel.isSubscribed(channelId)) {
						Snackbar.make(header, "已訂閱" + channelName, Snackbar.LENGTH_SHORT).show();
					}
				}
			});
		}
	}
}
