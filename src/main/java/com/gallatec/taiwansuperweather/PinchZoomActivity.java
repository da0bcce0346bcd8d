/*
 * Shows one bitmap, fetched from the URL in the launching intent, and lets the user pan it, pinch
 * it and double-tap between two zoom levels. Every gesture path follows the same order: change
 * scale, call updateTranslateBounds to rebuild the pan range and center offsets for that scale,
 * pick a translation clamped to that range, then call applyMatrix. The translation comes from
 * keepFocusStable or from the scroll delta. The scale limits come from the bitmap and view sizes
 * in onResume; until then imageWidth and imageHeight stay zero. The touch listener passes every
 * event to both detectors.
 */
package com.gallatec.taiwansuperweather;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.gallatec.taiwansuperweather.app.FullscreenActivity;
import com.gallatec.taiwansuperweather.app.GlobalVariable;

import app.images.BitmapLoader;

/**
 * Full-screen image viewer. The image is drawn with a uniform scale plus a translation. The scale
 * stays within [minScale, maxScale], and the translation stays within bounds that
 * updateTranslateBounds recomputes for each scale.
 */
public class PinchZoomActivity extends FullscreenActivity {

    private ImageView imageView;
    private String imageUrl;
    private float imageWidth = 0, imageHeight = 0;
    /**
     * onResume replaces these limits once the bitmap's size is known; onScale clamps scale between
     * them, and the double-tap animation only runs between them.
     */
    private float minScale = 1.f, maxScale = 2.f, scale = 1.f;
    private float translateX = 0.f, translateY = 0.f;
    /**
     * Pan range for the current scale, filled by updateTranslateBounds; centerOffset is half the
     * slack between the view and the scaled image, and it is negative when the image overflows.
     */
    private float minTranslateX = 0.f, maxTranslateX = 0.f,
        minTranslateY = 0.f, maxTranslateY = 0.f,
        candidateTranslateX = 0.f, candidateTranslateY = 0.f,
        pivotX = 0.f, pivotY = 0.f,
        centerOffsetX = 0.f, centerOffsetY = 0.f;
    private Matrix matrix;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    /**
     * Kept so that a second double tap can cancel a zoom that is still animating.
     */
    private ValueAnimator zoomAnimator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pinch_zoom);
        final Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getIntent().getStringExtra("actionBarTitle"));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        imageView = (ImageView)findViewById(R.id.image);
        imageUrl = getIntent().getStringExtra("imageUrl");
        // Damps pinching by pulling the detector's per-frame factor toward 1, using the reciprocal
        // of 2dp in pixels. At a density of 3 (2dp = 6px), a factor of 1.12 becomes 1 + 0.12/6 =
        // 1.02.
        float pinchSensitivity = 1.f / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, getResources().getDisplayMetrics());
        matrix = new Matrix();

        scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.OnScaleGestureListener() {

            @Override
            public boolean onScaleBegin(ScaleGestureDetector d) {
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector d) {
                final float oldScale = scale;
                float scaleFactor = d.getScaleFactor();
                // The new scale must be set before the bounds are rebuilt, because
                // updateTranslateBounds reads it; the clamp keeps it between the fit-derived
                // limits.
                scale *= ((scaleFactor - 1f) * pinchSensitivity + 1f);
                scale = Math.min(Math.max(scale, minScale), maxScale);
                updateTranslateBounds();
                // The translation is chosen again around the pinch focus, using the scale before
                // and after this frame.
                keepFocusStable(oldScale, scale, d.getFocusX(), d.getFocusY());
                applyMatrix(scale, pivotX, pivotY, translateX, translateY);
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector d) {

            }
        });

        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                final float oldScale = scale;
                // Toggle: any scale below maxScale zooms fully in; otherwise the image goes back
                // to minScale.
                final float newScale = (scale < maxScale) ? maxScale : minScale;
                final float focusX = event.getX();
                final float focusY = event.getY();
                // Cancelling first stops two animators from writing scale on the same frames.
                if (zoomAnimator != null && zoomAnimator.isRunning()) {
                    zoomAnimator.cancel();
                }
                zoomAnimator = ValueAnimator.ofFloat(oldScale, newScale);
                zoomAnimator.setDuration(300);
                zoomAnimator.setInterpolator(new DecelerateInterpolator());
                zoomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // Each frame compares against the scale left by the previous frame, not
                        // the start scale, so keepFocusStable rescales from where the image
                        // currently is.
                        final float oldScale = scale;
                        scale = (float) animation.getAnimatedValue();
                        updateTranslateBounds();
                        keepFocusStable(oldScale, scale, focusX, focusY);
                        applyMatrix(scale, pivotX, pivotY, translateX, translateY);
                    }
                });
                zoomAnimator.start();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent event1, MotionEvent event2, float dX, float dY) {
                // The detector's distances are the previous position minus the current one, so
                // subtracting moves the image with the finger. The result is clamped to the pan
                // range, which is a single point on any axis where the image fits.
                translateX -= dX;
                translateY -= dY;
                translateX = Math.min(Math.max(translateX, minTranslateX), maxTranslateX);
                translateY = Math.min(Math.max(translateY, minTranslateY), maxTranslateY);
                applyMatrix(scale, pivotX, pivotY, translateX, translateY);
                return false;
            }
        });

        imageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // A size change alters the slack, so the bounds are rebuilt and the translation is
                // clamped again around the view center at the unchanged scale.
                updateTranslateBounds();
                keepFocusStable(scale, scale, (right - left) * .5f, (bottom - top) * .5f);
            }
        });

        imageView.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                // Consumes every drag event on the image view.
                return true;
            }
        });

        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Both detectors see every event, so a pinch, a scroll or a double tap can be
                // recognised from the same stream. Returning true keeps the rest of the gesture
                // coming to this listener.
                scaleDetector.onTouchEvent(event);
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        GlobalVariable.bitmapLoader.loadIndex();
        GlobalVariable.bitmapLoader.loadIntoView(null, imageUrl, new BitmapLoader.BitmapCallback() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap) {
                if (bitmap != null) {
                    imageWidth = bitmap.getWidth();
                    imageHeight = bitmap.getHeight();
                    // Fitting the width gives the lower limit, and 1.5 times the height fit gives
                    // the upper one. In a 1080x1920 view, a 1000x500 image gives 1.08 and 5.76; a
                    // 500x2000 image gives 2.16 and 1.44, so the swap below makes the range 1.44
                    // to 2.16.
                    minScale = imageView.getWidth() * 1.f / imageWidth;
                    maxScale = imageView.getHeight() * 1.5f / imageHeight;
                    if (maxScale < minScale) {
                        final float tempScale = minScale;
                        minScale = maxScale;
                        maxScale = tempScale;
                    }
                    // Starts fully zoomed out and centered: the center offsets computed by
                    // updateTranslateBounds become the translation.
                    scale = minScale;
                    updateTranslateBounds();
                    keepFocusStable(scale, scale, imageView.getWidth() * .5f, imageView.getHeight() * .5f);
                    translateX = centerOffsetX;
                    translateY = centerOffsetY;
                    imageView.setImageBitmap(bitmap);
                    applyMatrix(scale, pivotX, pivotY, translateX, translateY);
                }
            }
        });
    }

    /**
     * Rebuilds the center offsets and pan range from the current scale and view size. When the
     * scaled image is wider than the view, the X range runs from view width minus scaled width
     * (twice the offset) up to 0, that is, right edge flush to left edge flush. For a 1080 view
     * and a 1620 scaled width, the offset is -270 and the range is -540 to 0. When the image fits,
     * min and max both equal the offset, which pins it centered. Y works the same way.
     */
    private void updateTranslateBounds() {
        final float scaledWidth = imageWidth * scale,
            scaledHeight = imageHeight * scale;
        centerOffsetX = (imageView.getWidth() - scaledWidth) * .5f;
        centerOffsetY = (imageView.getHeight() - scaledHeight) * .5f;
        if (centerOffsetX < 0)
        {
            minTranslateX = centerOffsetX + centerOffsetX;
            maxTranslateX = 0.f;
        }
        else
        {
            minTranslateX = maxTranslateX = centerOffsetX;
        }
        if (centerOffsetY < 0)
        {
            minTranslateY = centerOffsetY + centerOffsetY;
            maxTranslateY = 0.f;
        }
        else
        {
            minTranslateY = maxTranslateY = centerOffsetY;
        }
    }

    /**
     * Finds where the focus sits as a fraction of the old scaled image, then uses that fraction of
     * the new slack as the translation. Example: a 1000px image in a 1080px view, zoomed from 1.08
     * to 2.16, with focus 540 and translation 0. The fraction is 0.5, the slack is 1080 - 2160 =
     * -1080, and the translation becomes -540, inside -1080 to 0. A fraction of 0 or 1 gives a
     * flush left or right edge. updateTranslateBounds must run first, because the clamp uses its
     * ranges.
     */
    private void keepFocusStable(final float oldScale, final float newScale, final float focusX, final float focusY) {
        // Rescale the focus offset to the new size, then clamp to the allowed range
        final float focusOffsetX = focusX - translateX;
        candidateTranslateX = (imageView.getWidth() - imageWidth * newScale) * (focusOffsetX / (imageWidth * oldScale));
        final float focusOffsetY = focusY - translateY;
        candidateTranslateY = (imageView.getHeight() - imageHeight * newScale) * (focusOffsetY / (imageHeight * oldScale));
        translateX = Math.min(Math.max(candidateTranslateX, minTranslateX), maxTranslateX);
        translateY = Math.min(Math.max(candidateTranslateY, minTranslateY), maxTranslateY);
    }

    /**
     * Scale is set first and the translation is added after it, so translate values are screen
     * pixels and are not multiplied by the scale.
     */
    private void applyMatrix(final float scale, final float pivotX, final float pivotY, final float translateX, final float translateY) {
        matrix.setScale(scale, scale);
        matrix.postTranslate(translateX, translateY);
        imageView.setImageMatrix(matrix);

    }

    /**
     * These extra keys match the ones onCreate reads for the toolbar title and the image URL.
     */
    public static Intent createIntent(Context context, String actionBarTitle, String imageUrl) {
        final Intent intent = new Intent(context, PinchZoomActivity.class);
        intent.putExtra("actionBarTitle", actionBarTitle);
        intent.putExtra("imageUrl", imageUrl);
        return intent;
    }

}
