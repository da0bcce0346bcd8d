/*
 * Drives a two-phase view flip on a Handler. Each tick refreshes content, starts the animation for
 * the current phase, and reschedules itself after the given period. The animation callbacks
 * advance the phase only when an animation ends, so a cancelled flip settles on the phase it
 * started from. Subclasses supply the four hooks.
 */
package com.gallatec.taiwansuperweather.flipper;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.util.Log;

import app.animation.FlipAnimator;

public abstract class FlipTimer {

    private Handler handler;
    private Runnable tick;
    private boolean running;
    private int phase;
    protected FlipAnimator animator;
    private boolean debug = false;

    @SuppressLint("HandlerLeak")
    public FlipTimer(final long millis) {
        // Bound to the looper of the constructing thread, so ticks and all hooks run on that
        // thread.
        handler = new Handler();
        animator = new FlipAnimator();
        phase = 0;
        running = false;

        animator.setDebug(debug);
        tick = new Runnable() {
            @Override
            public void run() {
                // refresh runs even when the timer is stopped, which lets stop push one last
                // content update without animating.
                refresh();
                if (!running) return;
                onPhaseAnimate(phase);
                // Removing first keeps at most one pending tick, even when run is entered while
                // one is already queued.
                handler.removeCallbacks(this);
                handler.postDelayed(this, millis);
            }
        };
        animator.setListener(new FlipAnimator.FlipListener() {
            @Override
            public void onCancel() {
                onPhaseSettled(phase);
            }
            @Override
            public void onEnd() {
                if (debug) Log.e("telratix", FlipTimer.this.getClass().getSimpleName() + " onAnimationEnd");
                // Example: an end in phase 0 moves to phase 1, so the next tick animates phase 1,
                // and its end returns the phase to 0.
                phase = (phase + 1 ) % 2;
                onPhaseSettled(phase);
            }
            @Override
            public void onStart() {
                if (debug) Log.e("telratix", FlipTimer.this.getClass().getSimpleName() + " onAnimationStart");
                onCycleStart();
            }
        });
    }

    /**
     * Ignored while already running. Otherwise it flips immediately from phase 0 instead of
     * waiting one period.
     */
    public synchronized void start() {
        if (running) return;
        running = true;
        phase = 0;
        tick.run();
    }
    /**
     * Cancels the pending tick, resets the phase to 0, and runs one more tick, which only
     * refreshes because running is now false.
     */
    public synchronized void stop() {
        if (!running) return;
        running = false;
        handler.removeCallbacks(tick);
        phase = 0;
        tick.run();
    }
    protected abstract void refresh(); // handler callback
    protected abstract void onCycleStart();
    protected abstract void onPhaseSettled(int phase);
    protected abstract void onPhaseAnimate(int phase); // animation
}
