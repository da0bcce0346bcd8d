/*
 * Fetches channel and article lists from the backend and turns each element of the response's
 * "data" array into a model object built with the activity. Each method points ApiRequest at the
 * base URL, builds a GET with optional query parameters and reports through ResultCallback. The
 * outcomes are true with the full list, false with a partial list when parsing fails, or false
 * with null when the body is not a JSON object or the request fails.
 */
package com.gallatec.taiwansuperweather.adapter;

import android.app.Activity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.gallatec.taiwansuperweather.app.BaseActivity;
import com.gallatec.taiwansuperweather.app.Channel;
import com.gallatec.taiwansuperweather.app.ChannelArticle;

import app.http.ApiRequest;
import app.http.HttpRequest;
import app.http.HttpResult;
import app.http.ResponseCallback;

public class ApiLoader {

	/**
	 * An id of zero or below omits the "id" parameter, so the request goes out with no filter.
	 */
	public static void loadChannels(final Activity activity, int id, final ResultCallback<ArrayList<Channel>> callback) {
		ApiRequest.init(activity, "https://backend.example/");

		ApiRequest request = ApiRequest.get("channel");

		if (id > 0) {
			request.addParam("id", String.valueOf(id));
		}

		request.send(new ResponseCallback() {
			@Override
			public void onSuccess(HttpRequest request, HttpResult result) {
				// A body that is not a JSON object ends here with false and null.
				if (!result.isJsonObject()) {
					callback.onResult(false, null);
					return;
				}

				JSONObject json = result.getJsonObject();
				ArrayList<Channel> channels = new ArrayList<>();

				// A missing "data" key fails at getJSONArray and reports false with an empty list;
				// if element 2 of 3 is not an object, the callback gets false with the two
				// channels built before it.
				try {
					JSONArray data = json.getJSONArray("data");

					for (int i = 0; i < data.length(); i++) {
						channels.add(new Channel(activity, data.getJSONObject(i)));
					}

					callback.onResult(true, channels);
				} catch (JSONException e) {
					BaseActivity.logException(activity, "Loader.loadChannel", e, false);
					ApiRequest.showErrorDialog(activity, e, false);
					callback.onResult(false, channels);
				}
			}

			@Override
			public void onFailure(HttpRequest request, int code, String error, HttpResult result) {
				// The retry dialog opens before the failure is reported. The callback then receives null
				// rather than an empty list.
				ApiRequest.showNetworkErrorDialog(activity, request, this, false);
				callback.onResult(false, null);
			}
		});
	}

	public static void loadArticles(final Activity activity, int channelId, int page, int count,
									final ResultCallback<ArrayList<ChannelArticle>> callback) {
		ApiRequest.init(activity, "https://backend.example/");

		ApiRequest request = ApiRequest.get("article_list");

		if (channelId > 0) {
			request.addParam("channel", String.valueOf(channelId));
		}

		// page and count are sent as given with no range check, unlike the channel filter above,
		// which is dropped for zero or below.
		request.addParam("page", String.valueOf(page));
		request.addParam("count", String.valueOf(count));

		request.send(new ResponseCallback() {
			@Override
			public void onSuccess(HttpRequest request, HttpResult result) {
				if (!result.isJsonObject()) {
					callback.onResult(false, null);
					return;
				}

				ArrayList<ChannelArticle> articles = new ArrayList<>();
				JSONObject json = result.getJsonObject();

				try {
					JSONArray data = json.getJSONArray("data");

					for (int i = 0; i < data.length(); i++) {
						articles.add(new ChannelArticle(activity, data.getJSONObject(i)));
					}

					callback.onResult(true, articles);
				} catch (JSONException e) {
					BaseActivity.logException(activity, "Loader.loadData", e, false);
					ApiRequest.showErrorDialog(activity, e, false);
					// As in loadChannels, the list reported here holds only the articles parsed
					// before the failing element.
					callback.onResult(false, articles);
				}
			}

			@Override
			public void onFailure(HttpRequest request, int code, String error, HttpResult result) {
				// The handler itself goes to the dialog with the request, so a resent request
				// would report back through this same handler.
				ApiRequest.showNetworkErrorDialog(activity, request, this, false);
				callback.onResult(false, null);
			}
		});
	}
}
