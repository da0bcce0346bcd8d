/*
 * Shows a crash dialog for an exception passed in the launching intent and, if the user agrees,
 * turns it into a plain-text report sent through a mail chooser. onResume reads the "exception"
 * extra and builds the dialog, whose positive button calls sendErrorReport to format the stack
 * traces and device details into an ACTION_SEND intent. Every way out of the dialog finishes the
 * activity. showToast and sendErrorReport are static, so they take a Context instead of using the
 * activity itself.
 */
package com.gallatec.taiwansuperweather;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.gallatec.taiwansuperweather.app.BaseActivity;

import java.util.Locale;

public class ErrorReportActivity extends Activity {
	/**
	 * Bound to the main looper so showToast can be called from any thread; each toast is queued
	 * here instead of being shown on the caller's thread.
	 */
	private static Handler mainHandler = new Handler(Looper.getMainLooper());
	private static void showToast(final Context context, final String text) {
		mainHandler.post(new Runnable() {
			public void run() {
				try {
					Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
				} catch (ArrayIndexOutOfBoundsException e) {
					// toast failed to show, record it instead
					BaseActivity.logException(context, text, e, false);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("devnote", "onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.e("devnote", "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.e("devnote", "onResume");
		super.onResume();
		final Intent intent = getIntent();
		// Without this extra no dialog appears and the activity just shows its layout.
		if (intent.hasExtra("exception")) {
			// The extra must hold a serialized Throwable, since it is cast straight to one.
			final Throwable exception = (Throwable) intent.getSerializableExtra("exception");
			final String thread = intent.getStringExtra("thread");
			AlertDialog.Builder builder = new AlertDialog.Builder(ErrorReportActivity.this);
			builder.setTitle("喔唷！有東西出錯了...");
			builder.setMessage("為了提供更美好的使用體驗，您願意回報錯誤資料給臺灣超威的團隊嗎？（回報資料不包含個人隱私資訊。）");
			builder.setPositiveButton("回報錯誤", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					sendErrorReport(ErrorReportActivity.this, thread, exception);
					finish();
				}
			});
			builder.setNegativeButton("結束程式", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					finish();
				}
			});
			// Covers dismissals that do not come from either button, such as the back key, so the
			// activity does not stay open behind a closed dialog.
			builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface arg0) {
					finish();
				}
			});
			builder.show();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	// builds the report text and opens a mail chooser with it
	public static void sendErrorReport(Context context, String thread, Throwable e) {
		StringBuffer report = new StringBuffer("以下為錯誤回報內容\n\n");
		report.append("--------- stack trace ---------\n\n");
		report.append(e.toString());
		report.append("\n\n");
		// Each frame goes on its own line, indented by four spaces, under the exception's toString
		// line.
		for (int i = 0; i < e.getStackTrace().length; i++) {
			report.append("    ");
			report.append(e.getStackTrace()[i].toString());
			report.append("\n");
		}
		// Only the direct cause is added; causes nested more than one level deep do not appear.
		Throwable cause = e.getCause();
		if (cause != null) {
			report.append("------------ cause ------------\n\n");
			report.append(cause.toString());
			report.append("\n\n");
			for (int i = 0; i < cause.getStackTrace().length; i++) {
				report.append("    ");
				report.append(cause.getStackTrace()[i].toString());
				report.append("\n");
			}
		}
		report.append("-------------------------------\n\n");
		// Avoids printing the maker twice: with manufacturer "Acme" and model "Acme X1" the line
		// reads "device: Acme X1", and model "X1" gives the same line from both fields.
		if (Build.MODEL.startsWith(Build.MANUFACTURER)) {
			report.append(String.format(
					Locale.TAIWAN,
					"app version: %s(%d)\nandroid version: %d\ndevice: %s\n",
					"1.6.2",
					46,
					Build.VERSION.SDK_INT,
					Build.MODEL));
		} else {
			report.append(String.format(
					Locale.TAIWAN,
					"app version: %s(%d)\nandroid version: %d\ndevice: %s %s\n",
					"1.6.2",
					46,
					Build.VERSION.SDK_INT,
					Build.MANUFACTURER,
					Build.MODEL));
		}
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {
				"report@mail.example"
		});
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "臺灣超威的 錯誤回報");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, report.toString());
		try {
			// The chooser lists any app that handles a text/plain send; if none exists, the toast
			// asks for a mail app.
			context.startActivity(Intent.createChooser(intent, "傳送郵件"));
		} catch (ActivityNotFoundException ex) {
			showToast(context, "請安裝郵件app");
		}
	}
}
