/*
 * Starts MainActivity, follows the intent it launches into HomeActivity, lets the app run for
 * about two seconds, and then lays the home window out at 1080×1920. It prints the window title
 * and every visible non-empty text, then saves a PNG of the screen. SiteServer is started first so
 * the activities' requests have a server to reach. Native graphics mode is what lets draw produce
 * real pixels in the bitmap.
 */
package com.obravel.sounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.SiteServer;

/** Starts the app the way the launcher does, with the stand-in server running, and shows its first screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        SiteServer.start(SiteServer.DEFAULT_PORT);
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The intent MainActivity started is passed on, so HomeActivity gets the same action and
        // extras.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        Activity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        // 100 rounds of 20 ms: idleFor moves the paused main looper's clock, while the sleep gives
        // background threads real time to finish and post their results, about two seconds of
        // each.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        View root = home.getWindow().getDecorView();
        // EXACTLY specs force a fixed phone-sized frame whatever the window reports; measure and
        // layout must both run before draw, or the views have no size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        System.out.println("Title: " + home.getTitle());
        print(root, "");
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist or FileOutputStream throws.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth first; a view that is not VISIBLE hides its whole subtree, and indent
     * is passed down unchanged, so every line gets the same prefix.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
