/*
 * Builds GET or POST requests that collect string parameters and sends them through HttpUtil,
 * resolved against a shared base URL. init must run before sending, because both send methods read
 * the static baseUrl it sets. Two static helpers show dialogs for data errors and for network
 * errors; the network dialog can resend a given request with its callback.
 */
package app.http;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;

import app.task.TrackedTask;

import java.util.HashMap;
import java.util.concurrent.ThreadPoolExecutor;

public class ApiRequest {
	private HttpMethod method;
	private String url;
	private HashMap<String, String> headers = null, params;
	
	private ApiRequest(HttpMethod method, String url){
		this.method = method;
		this.url = url;
		params = new HashMap<>();
	}

	public static ApiRequest get(String url){
		return new ApiRequest(HttpMethod.GET, url);
	}
	public static ApiRequest post(String url){
		return new ApiRequest(HttpMethod.POST, url);
	}

	private static String baseUrl;
	private static boolean initialized = false;
	
	/**
	 * Only the first call changes the shared TrackedTask pool, switching it to drop the oldest
	 * queued task instead of throwing once its threads and queue are full. Every call
	 * re-initializes HttpUtil and replaces the base URL.
	 */
	public static void init(Context context, String url){
		if(!initialized){
			initialized = true;
			if(TrackedTask.threadPool instanceof ThreadPoolExecutor){
				ThreadPoolExecutor tp = (ThreadPoolExecutor) TrackedTask.threadPool;
				if(!(tp.getRejectedExecutionHandler() instanceof ThreadPoolExecutor.DiscardOldestPolicy)) tp.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardOldestPolicy());
			}
		}
		HttpUtil.initialize(context);
		baseUrl = url;
	}
	
	public static void showErrorDialog(final Activity activity, Exception e, final boolean finishOnClose){
		// Returns without showing anything when the activity is finishing or, on API 17 and later,
		// already destroyed, so no dialog is attached to a window that is going away.
		if(activity.isFinishing() || (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())) return;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("錯誤");
		builder.setMessage("資料錯誤："+e.getLocalizedMessage());
		// When finishOnClose is set, the Close button and any other dismissal both end the
		// activity.
		builder.setNeutralButton("關閉", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(finishOnClose) activity.finish();
			}
		});
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(finishOnClose) activity.finish();
			}
		});
		builder.show();
	}
	
	public static void showNetworkErrorDialog(final Activity activity, final HttpRequest request, final ResponseCallback responseCallback, final boolean finishOnClose){
		if(activity.isFinishing() || (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())) return;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("錯誤");
		builder.setMessage("網路連線不穩定，請稍候再試。");
		// The retry passes the same request and callback to the static send below.
		builder.setPositiveButton("重試", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ApiRequest.send(request, responseCallback);
			}
		});
		builder.setNegativeButton("關閉", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(finishOnClose) activity.finish();
			}
		});
		// Back or a tap outside closes too; Retry keeps the screen.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if(finishOnClose) activity.finish();
			}
		});
		builder.show();
	}
	
	public static void send(HttpRequest request, ResponseCallback callback){
		// Forwards the request's own method, path, headers and parameters, resolved against the
		// current baseUrl.
		HttpUtil.request(request.method, baseUrl, request.url, request.headers, request.params, callback);
	}
	
	public ApiRequest addParam(String key, String value){
		// A repeated key overwrites the earlier value. Returns this so calls can be chained.
		params.put(key, value);
		return this;
	}
	
	public void send(ResponseCallback callback){
		HttpUtil.request(method, baseUrl, url, headers, params, callback);
	}
}
