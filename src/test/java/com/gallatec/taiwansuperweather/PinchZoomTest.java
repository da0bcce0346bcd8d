/*
 * Checks that PinchZoomActivity loads an image from the stub host, shows the given title in the
 * action bar, and starts with the picture scaled to the view's width. It then drives a synthetic
 * two-finger pinch through dispatchTouchEvent and reads the horizontal scale back from the view's
 * image matrix. Spreading the fingers must enlarge the picture, and bringing them back must return
 * it to about the fitted scale.
 */
package com.gallatec.taiwansuperweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PinchZoomTest {
    @Test
    public void imageFitsWidthAndFollowsTheFingers() throws Exception {
        String url = TestSupport.host().url("article502.png");
        PinchZoomActivity activity = Robolectric.buildActivity(PinchZoomActivity.class, PinchZoomActivity.createIntent(
                RuntimeEnvironment.getApplication(), "午後雷陣雨", url)).setup().get();
        ImageView image = activity.findViewById(R.id.image);
        assertTrue(TestSupport.idleUntil(() -> image.getDrawable() != null));
        assertEquals("午後雷陣雨", activity.getSupportActionBar().getTitle());
        // The 16 px stub picture starts scaled to the view's width.
        float fit = image.getWidth() / 16f;
        // The 0.01 tolerance absorbs float rounding in the width-to-16 division.
        assertEquals(fit, scale(image), 0.01f);

        // One pinch: the fingers spread, then come back to where they started.
        long t = SystemClock.uptimeMillis();
        // A fresh PointerProperties has id 0, so only the second finger needs its id set.
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        // Shifting index 1 into the action's pointer-index bits tells ACTION_POINTER_DOWN that the
        // second pointer is the one landing.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // The pointer count of 1 makes this event carry only the first finger, as a real first
        // touch would.
        image.dispatchTouchEvent(event(t, MotionEvent.ACTION_DOWN, 1, fingers, 200));
        image.dispatchTouchEvent(event(t, MotionEvent.ACTION_POINTER_DOWN | second, 2, fingers, 200));
        // Five moves widen the span from 200 to 300 px, each 20 ms after the last. That is a span
        // ratio of 1.5, and the test asks only for more than 1.1 times the fit.
        for (int span = 220; span <= 300; span += 20) {
            image.dispatchTouchEvent(event(t += 20, MotionEvent.ACTION_MOVE, 2, fingers, span));
        }
        assertTrue(scale(image) > fit * 1.1f);
        // Five moves shrink the span back to 200 px, a ratio of 1 against the start, so the scale
        // must come back to within 5% of the fit.
        for (int span = 280; span >= 200; span -= 20) {
            image.dispatchTouchEvent(event(t += 20, MotionEvent.ACTION_MOVE, 2, fingers, span));
        }
        assertEquals(fit, scale(image), fit * 0.05f);
    }

    /**
     * Reads only MSCALE_X, so it reports the horizontal scale of the image matrix.
     */
    private static float scale(ImageView image) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** Two fingers on a horizontal line, {@code span} px apart. */
    private static MotionEvent event(long time, int action, int count, MotionEvent.PointerProperties[] fingers, float span) {
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // The fingers are centred at x = 160. A span of 200 puts them at 60 and 260, and a span of
        // 300 puts them at 10 and 310.
        at[0].x = 160 - span / 2;
        at[1].x = 160 + span / 2;
        at[0].y = at[1].y = 200;
        at[0].pressure = at[1].pressure = 1;
        // The trailing arguments are meta state 0, button state 0, x and y precision 1, and device
        // id, edge flags, source and flags all 0.
        return MotionEvent.obtain(time, time, action, count, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
