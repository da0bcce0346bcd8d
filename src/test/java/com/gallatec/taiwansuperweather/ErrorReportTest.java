package com.gallatec.taiwansuperweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ErrorReportTest {
    /** The intent GlobalVariable's crash handler starts. */
    private static Intent crash() {
        Throwable error = new IllegalStateException("bad state", new NumberFormatException("x1"));
        return new Intent(RuntimeEnvironment.getApplication(), ErrorReportActivity.class)
                .putExtra("exception", error).putExtra("thread", "worker-1");
    }

    @Test
    public void crashPromptMailsTheReport() {
        ErrorReportActivity screen = Robolectric.buildActivity(ErrorReportActivity.class, crash()).setup().get();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("喔唷！有東西出錯了...", ((TextView) prompt.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        Intent mail = Shadows.shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("text/plain", mail.getType());
        assertEquals("report@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("java.lang.IllegalStateException: bad state"));
        assertTrue(text.contains("------------ cause ------------\n\njava.lang.NumberFormatException: x1"));
        assertTrue(text.contains("app version: 1.6.2(46)"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void closingThePromptSendsNothing() {
        ErrorReportActivity screen = Robolectric.buildActivity(ErrorReportActivity.class, crash()).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(Shadows.shadowOf(screen).getNextStartedActivity());
        assertTrue(screen.isFinishing());
    }
}
