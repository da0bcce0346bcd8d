/*
 * Drives one whole launch of the app from its launcher entry and reports the screen it settles on.
 * The stub server and Firebase come up through TestSupport.host, the location permission and a
 * fixed position are set, and TestSupport.launch then follows every screen the app starts until
 * none follows for 3 s. The settled activity's decor view is walked for visible texts, then drawn
 * into a bitmap and written out as PNG.
 */
package com.gallatec.taiwansuperweather;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import playservices.PlayServices;

/**
 * The README's start command (mvn -B -ntp test -Dtest=StartApp), not one of the tests: Robolectric
 * as the device, the stub API server as the app's servers. It grants the location permission as a
 * user would, puts the device in Taipei, launches SplashActivity from the launcher, lets the app go
 * on by itself, then prints the texts on the screen it ends on and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        TestSupport.host();
        TestSupport.grantLocation();
        PlayServices.locate(25.050, 121.577);
        // launch returns the controller of the last screen started, not of SplashActivity; get
        // gives that screen's activity.
        Activity screen = TestSupport.launch().get();

        View root = screen.getWindow().getDecorView();
        System.out.println("== " + screen.getClass().getSimpleName() + " ==");
        print(root);
        // The bitmap takes the decor view's laid-out size; the target directory must already
        // exist, or FileOutputStream throws FileNotFoundException.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved target/screen.png ==");
    }

    private static void print(View view) {
        // isShown is false when this view or any ancestor is not visible, so whole hidden subtrees
        // are skipped.
        if (!view.isShown()) return;
        // Empty texts are left out, so blank labels and empty fields print no lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Depth-first, so texts print in layout-tree order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
