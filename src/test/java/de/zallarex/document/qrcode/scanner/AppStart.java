/*
 * Drives a cold start of the app under Robolectric. The lifecycle provider is set up first, then
 * the splash activity is launched with a MAIN intent, and each activity it starts is built in turn
 * until a MainActivity is current. Each pass of the loop advances simulated time by five seconds,
 * and it gives up after ten passes; the assertion then names whichever activity was reached. The
 * final activity's decor view is drawn into a bitmap and saved as a PNG under the working
 * directory.
 */
package de.zallarex.document.qrcode.scanner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: launches the app as Android would (process-start providers, then the launcher
 * activity), follows the activities it starts until the home screen is up, and writes a picture
 * of it to target/home-screen.png. Run with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void startShowsHomeScreen() throws Exception {
        // The provider runs before any activity exists, in the same order a real process start
        // uses.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        Activity current = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        for (int i = 0; i < 10 && !(current instanceof MainActivity); i++) {
            // Each pass moves the main looper's clock on by five seconds so delayed posts fire.
            // Ten passes cap the wait at fifty simulated seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            Intent next = shadowOf(current.getApplication()).getNextStartedActivity();
            // Nothing has been started yet, so the next pass advances time again.
            if (next == null) {
                continue;
            }
            // Resolves the started intent's component by name and builds that activity with the
            // same intent, so its extras reach it.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            current = Robolectric.buildActivity(type, next).setup().get();
        }
        // Runs anything the home screen posted during setup before its view is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("home screen not reached: " + current, current instanceof MainActivity);

        View root = current.getWindow().getDecorView();
        // The size comes from the laid-out decor view; createBitmap rejects a width or height of
        // zero.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File out = new File(System.getProperty("user.dir"), "target/home-screen.png");
        // Creates target/ if it is missing, since opening the stream needs the folder to exist.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
