/*
 * Checks the crash path: after Application.onCreate installs its uncaught-exception handler, a
 * crash starts ErrorReportActivity in a new task with the throwable and thread name, and the error
 * still reaches the handler that was the default before. crash() does this shared part and returns
 * the report intent; each test then opens the report screen. The positive button of its prompt
 * starts a mail chooser with the trace and its cause; the negative one starts nothing, and both
 * finish the screen. With a clock widget bound, the crash also schedules that widget's service to
 * start again.
 */
package com.gallatec.taiwansuperweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A crash: the handler the app sets at start opens the report screen, which offers to mail the report. */
@RunWith(RobolectricTestRunner.class)
public class ErrorReportTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.host();
        app = RuntimeEnvironment.getApplication();
    }

    /** Crashes this thread under the app's handler; the error must reach the handler that was there before. */
    private Intent crash(Throwable error) {
        // Saves the runner's default handler and installs one that records what is passed on;
        // finally restores it even if the crash path throws.
        Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
        try {
            // onCreate runs after the recording default is installed so the app's handler is the
            // one that forwards to it.
            app.onCreate();
            // The handler is called directly instead of throwing, so the test thread survives the
            // crash.
            Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), error);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(saved);
        }
        // Exactly this error is passed on, once.
        assertEquals(Arrays.asList(error), passedOn);
        Intent report = shadowOf(app).getNextStartedActivity();
        assertEquals(ErrorReportActivity.class.getName(), report.getComponent().getClassName());
        assertSame(error, report.getSerializableExtra("exception"));
        assertEquals(Thread.currentThread().getName(), report.getStringExtra("thread"));
        // The report is started outside an activity, so it needs a new task.
        assertTrue((report.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return report;
    }

    @Test
    public void crashPromptMailsTheReport() {
        Intent report = crash(new IllegalStateException("bad state", new NumberFormatException("x1")));
        ErrorReportActivity screen = Robolectric.buildActivity(ErrorReportActivity.class, report).setup().get();
        AlertDialog prompt = TestSupport.dialog("喔唷！有東西出錯了...");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The started activity is a chooser; the mail itself is the intent inside EXTRA_INTENT.
        Intent mail = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("text/plain", mail.getType());
        assertEquals("report@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("java.lang.IllegalStateException: bad state"));
        // The cause follows the main trace after a separator line.
        assertTrue(text.contains("------------ cause ------------\n\njava.lang.NumberFormatException: x1"));
        assertTrue(text.contains("app version: 1.6.2(46)"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withAClockWidgetItsServiceRestartsAndClosingThePromptSendsNothing() {
        // Binding is allowed first so widget id 7 can be bound to WeatherClockWidget.
        shadowOf(AppWidgetManager.getInstance(app)).setAllowedToBindAppWidgets(true);
        AppWidgetManager.getInstance(app).bindAppWidgetIdIfAllowed(7, new ComponentName(app, WeatherClockWidget.class));
        Intent report = crash(new IllegalStateException("boom"));
        // the widget's service is started again 3 s later
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // The alarm must fire about 3000 ms from now, with a one-second margin for the time the
        // test takes.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - System.currentTimeMillis() - 3000) < 1000);
        assertEquals("taiwansuperweather.intent.action.START_SERVICE", shadowOf(alarm.operation).getSavedIntent().getAction());

        ErrorReportActivity screen = Robolectric.buildActivity(ErrorReportActivity.class, report).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The negative button sends no mail: nothing is started, yet the screen still finishes.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(screen.isFinishing());
    }
}
