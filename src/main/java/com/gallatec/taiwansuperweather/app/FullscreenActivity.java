package com.gallatec.taiwansuperweather.app;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

/**
 * Activity that hides the status bar and keeps it hidden after it reappears.
 */
public class FullscreenActivity extends BaseActivity {

    /**
     * The layout flags let content sit under the status bar and keep the layout from jumping when
     * the bar comes and goes.
     */
    private void hideSystemUi() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
        );
    }

    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hideSystemUi();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drop any pending hide so it cannot run while the activity is paused.
        handler.removeCallbacks(hideRunnable);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // When the status bar appears again, it will be
        // hidden again after a short delay.
        hideSystemUi();
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // A cleared FULLSCREEN flag means the bar is showing. Removing the old callback
                // first keeps only one pending hide.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    //restart the scheduled auto hide of the status bar
                    handler.removeCallbacks(hideRunnable);
                    handler.postDelayed(hideRunnable, 1000);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // isDestroyed exists only from API 17, hence the version check.
        if (isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed())) {
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Schedule a fresh hide one second after the result arrives.
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, 1000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Schedule a runnable to hide the system bars
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, 1000);
    }
}
