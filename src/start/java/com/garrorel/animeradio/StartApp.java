/*
 * Runs the app once the way a launch would and checks nothing. It starts the station through
 * AppHost, then builds and sets up RadioActivity, and lets queued work run for three seconds. It
 * then prints the action bar title and every visible non-empty text on screen, saves a PNG of the
 * whole window and shuts the host down.
 */
package com.garrorel.animeradio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, not a test: opens the app as Android would, lets it run for a few seconds, prints
 * what the screen shows and writes a screenshot to target/start-screen.png.
 * Run: mvn -B -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.startStation();
        RadioActivity activity = Robolectric.buildActivity(RadioActivity.class).setup().get();
        // The screen is read only after this wait, so the texts and the picture show the state
        // reached three seconds after setup.
        AppHost.run(3000);

        View root = activity.getWindow().getDecorView();
        System.out.println("=== " + activity.getSupportActionBar().getTitle() + " ===");
        printTexts(root);

        // The bitmap takes the decor view's laid-out size, which the 360x640 dp at xhdpi
        // qualifiers make 720x1280 pixels. NATIVE graphics mode is what lets draw put real pixels
        // into it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
        // StartApp does not extend AppTestBase, whose @After does this, so it ends the station and
        // service itself.
        AppHost.shutdown();
    }

    /**
     * A depth-first walk. A view that is not VISIBLE is skipped together with its whole subtree,
     * so hidden screens print nothing.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
