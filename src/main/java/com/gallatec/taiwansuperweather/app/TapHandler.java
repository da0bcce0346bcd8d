/*
 * Groups rapid taps on each id into a count and reports it once the taps stop. Every registerTap
 * moves that id's delayed callback to 300 ms after the latest tap. When the callback fires, the
 * listener gets the number of taps that were spaced at most 300 ms apart.
 */
package com.gallatec.taiwansuperweather.app;

import android.os.Handler;

import androidx.collection.SparseArrayCompat;

public class TapHandler extends Handler {
    private SparseArrayCompat<TapCounter> counters = new SparseArrayCompat<>();
    private TapListener listener;

    public void setListener(TapListener listener) {
        this.listener = listener;
    }

    public void registerTap(int id) {
        TapCounter counter = counters.get(id);
        if (counter == null) {
            counter = new TapCounter(id);
            counters.put(id, counter);
        }
        counter.recordTap();
        removeCallbacks(counter);
        postDelayed(counter, 300);
    }

    private class TapCounter implements Runnable {
        private int id;
        private int count;
        private long lastTapTime;

        private TapCounter(int id) {
            this.id = id;
        }

        private void recordTap() {
            long now = System.currentTimeMillis();
            // A gap over 300 ms restarts the count at 1. Taps at 0, 200 and 450 ms give 2, then 3,
            // and the callback at 750 ms reports 3. A tap at 700 ms after one at 0 starts over at
            // 1.
            if (lastTapTime < now - 300) {
                count = 1;
            } else {
                ++count;
            }
            lastTapTime = now;
        }

        @Override
        public void run() {
            // The count is not cleared after reporting; the next tap after a pause resets it
            // through recordTap. With no listener the count is dropped.
            if (listener != null) {
                listener.onTapCounted(id, count);
            }
        }
    }

    public interface TapListener {
        void onTapCounted(int id, int count);
    }
}
