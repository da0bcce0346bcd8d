/*
 * Checks TrackedTask's bookkeeping of running tasks, both for one that ends by itself and for one
 * stopped by cancelAll. Waiting blocks its pool thread on a latch, so the test decides when it
 * ends.
 */
package com.gallatec.taiwansuperweather;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.task.TrackedTask;

@RunWith(RobolectricTestRunner.class)
public class TrackedTaskTest {
    static class Waiting extends TrackedTask<Void, Void, Void> {
        final CountDownLatch release = new CountDownLatch(1);

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The timed wait caps the blocked thread at 10 s if the latch is never released.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
                // cancelled
            }
            return null;
        }
    }

    @Test
    public void runningTasksAreTrackedUntilTheyEndOrAreCancelled() {
        // Cancelling first clears tasks left by other tests, so hasRunningTasks reflects only this
        // one.
        TrackedTask.cancelAll();
        Waiting finishing = new Waiting();
        finishing.executeOnExecutor(TrackedTask.threadPool);
        assertTrue(TrackedTask.hasRunningTasks());
        finishing.release.countDown();
        // Polled with the main looper running rather than checked at once, since the task ends on
        // its pool thread.
        assertTrue(TestSupport.idleUntil(() -> !TrackedTask.hasRunningTasks()));

        Waiting cancelled = new Waiting();
        cancelled.executeOnExecutor(TrackedTask.threadPool);
        TrackedTask.cancelAll();
        assertTrue(cancelled.isCancelled());
        // Checked with no looper run, so cancelAll stops the task counting as running at once.
        assertFalse(TrackedTask.hasRunningTasks());
    }
}
