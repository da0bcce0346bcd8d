/*
 * Asks for the phone-state permission and, if granted, registers for push messages with the
 * subscribed channel IDs, reporting through StatusCallback on the UI thread. onPreExecute starts
 * the permission request, and the hosting activity must forward its permission results through
 * handlePermissionResult. doInBackground registers only if the granted flag is already set when it
 * runs. A denial shows a dialog and reports false once it is closed; a registration failure
 * reports false, with an error dialog only while the activity is alive.
 */
package com.gallatec.taiwansuperweather.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;

import com.gallatec.taiwansuperweather.app.Channel;

import app.http.HttpRequest;
import app.http.HttpResult;
import app.http.PushRegistrar;
import app.http.ResponseCallback;
import app.permission.PermissionHelper2;
import app.task.TrackedTask;

public class PushRegistrationTask extends TrackedTask<Void, Void, Void> {

	private Activity activity;
	private StatusCallback callback;

	/**
	 * Written only by onGranted and read once in doInBackground.
	 */
	private boolean permissionGranted;

	public PushRegistrationTask(Activity activity, StatusCallback callback) {
		super();

		this.activity = activity;
		this.callback = callback;

		permissionGranted = false;
	}

	@Override
	protected void onPreExecute() {
		PermissionHelper2.requestPermissions(activity, 1, new PermissionHelper2.PermissionCallback() {
			@Override
			public void onGranted() {
				permissionGranted = true;
			}

			@Override
			public void onDenied() {
				AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
				dialog.setTitle("要求權限被拒");
				dialog.setMessage(getDeniedMessage());
				dialog.setNeutralButton("確定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onStatus(false);
						dialog.dismiss();
					}
				});
				dialog.show();
			}

			@Override
			public String getRationale() {
				return getRationaleMessage();
			}
		}, Manifest.permission.READ_PHONE_STATE);

		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Void... params) {
		// With the flag unset the task ends without calling the callback; only a denial or a
		// registration result reaches it.
		if (!permissionGranted) {
			return null;
		}

		PushRegistrar.initialize(activity);
		PushRegistrar.registerWithFirebase(activity, Channel.getSubscribedIds(), new ResponseCallback() {
			@Override
			public void onSuccess(HttpRequest request, HttpResult result) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callback.onStatus(true);
					}
				});
			}

			@Override
			public void onFailure(HttpRequest request, int code, final String error, HttpResult result) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Before API 17 this stays false because isDestroyed is unavailable, so no
						// dialog shows but false is still reported.
						boolean canShowDialog = !activity.isFinishing() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
							canShowDialog = canShowDialog && !activity.isDestroyed();
						}

						if (canShowDialog) {
							AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
							dialog.setTitle("錯誤");
							dialog.setMessage(error);
							dialog.setNeutralButton("關閉", null);
							dialog.show();
						}

						callback.onStatus(false);
					}
				});
			}
		});

		return null;
	}

	@Override
	protected void onPostExecute(Void aVoid) {
		super.onPostExecute(aVoid);
	}

	/**
	 * Must be called from the activity's onRequestPermissionsResult; it is the only path here from
	 * that result to PermissionHelper2.
	 */
	public void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
		PermissionHelper2.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Protected so a subclass can change the dialog wording.
	 */
	protected String getDeniedMessage() {
		return "操作失敗。必須取得裝置識別碼，才能在有新文章發表時通知您。";
	}

	protected String getRationaleMessage() {
		return "必須取得裝置識別碼，才能在有新文章發表時通知您。\n\n我們不會傳送任何使用者隱私資訊。";
	}
}
