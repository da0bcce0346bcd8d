/*
 * Alternates two text views every four seconds: one shows the current date and time, the other a
 * last-updated line. Each tick first rewrites both texts through refresh, then FlipTimer animates
 * from the visible view to the other. Phase 0 settles with the date shown and phase 1 with the
 * update line shown. setOverrideText replaces the update line until setLastUpdated clears it.
 */
package com.gallatec.taiwansuperweather.flipper;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.TextView;

import com.gallatec.taiwansuperweather.adapter.TimeAgoFormatter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimeFlipper extends FlipTimer {

    private String overrideText = null;
    private long lastUpdated;

    private TextView dateView;
    private TextView updateView;
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd EEE HH:mm", Locale.TAIWAN);

    public DateTimeFlipper(TextView dateView, TextView updateView) {
        super(4000);
        this.dateView = dateView;
        this.updateView = updateView;
        lastUpdated = 0;
        dateView.setVisibility(View.VISIBLE);
        updateView.setVisibility(View.INVISIBLE);
    }

    /**
     * Also drops any override, so the elapsed-time text returns on the next refresh.
     */
    public void setLastUpdated(long millis) {
        lastUpdated = millis;
        overrideText = null;
    }
    public void setOverrideText(String text) {
        overrideText = text;
    }
    @Override
    protected void refresh() {
        // Rewritten on every tick, including the final tick run by stop, so the shown time lags by
        // at most one period.
        dateView.setText(dateFormat.format(new Date()));
        if (overrideText != null) updateView.setText(overrideText);
        else updateView.setText(String.format("最後更新時間：%s", TimeAgoFormatter.formatElapsed(lastUpdated)));
    }
    @Override
    protected void onCycleStart() {
        // Both views stay visible while a flip animates, so one can be seen leaving as the other
        // arrives.
        dateView.setVisibility(View.VISIBLE);
        updateView.setVisibility(View.VISIBLE);
    }
    @Override
    protected void onPhaseSettled(int phase) {
        switch (phase) {
            case 0:
                dateView.setVisibility(View.VISIBLE);
                updateView.setVisibility(View.INVISIBLE);
                break;
            case 1:
                dateView.setVisibility(View.INVISIBLE);
                updateView.setVisibility(View.VISIBLE);
                break;
        }
    }
    @Override
    protected void onPhaseAnimate(int phase) {
        switch (phase) {
            case 0:
                animator.start(0, dateView, updateView);
                break;
            case 1:
                animator.start(0, updateView, dateView);
                break;
        }
    }
}
