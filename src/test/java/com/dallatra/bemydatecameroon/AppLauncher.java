/*
 * Runs one test that starts the backend and takes the launcher intent. It then loops over each
 * started intent, building each app activity and idling the main looper so that activity's own
 * startActivity calls are recorded for the next round. The last activity built is walked for
 * visible text and drawn into a bitmap.
 */
package com.dallatra.bemydatecameroon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, as Android starts it: the manifest's application class, then
 * its launcher activity, following each screen it opens. Prints what shows and saves the last
 * screen as target/screen.png. Run: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        backend.BackendServer.start();
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        // Null when the manifest has no launcher activity; the loop then never runs and nothing
        // prints beyond the application name.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        // Only screens inside the app count toward the cap of five, which ends chains of screens
        // that keep opening one another.
        for (int screens = 0; launch != null && screens < 5; ) {
            String name = launch.getComponent() == null ? null : launch.getComponent().getClassName();
            // Intents without a component, or outside the app's package, are only printed and
            // never built.
            if (name == null || !name.startsWith(app.getPackageName())) {
                System.out.println("Also started: " + (name != null ? name : launch));
            } else {
                Class<? extends Activity> type;
                try {
                    type = Class.forName(name).asSubclass(Activity.class);
                } catch (ClassNotFoundException notYetBuilt) {
                    System.out.println("Launcher " + name + " is not in the build yet");
                    // Returning here ends the test as passed rather than failed.
                    return;
                }
                activity = Robolectric.buildActivity(type, launch).setup().get();
                // Runs work the new screen posted, so any activity it starts is recorded before
                // the next lookup.
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("Showing: " + name + (activity.isFinishing() ? " (finished)" : ""));
                screens++;
            }
            // Takes the next recorded intent off the queue; when none is left this is null and the
            // loop ends.
            launch = shadowOf(app).getNextStartedActivity();
        }
        if (activity != null) {
            View screen = activity.getWindow().getDecorView();
            printTexts(screen, "  ");
            // At least 1 by 1, since createBitmap throws on a zero width or height.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen saved: " + png.getAbsolutePath());
        }
    }

    private static void printTexts(View view, String indent) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The indent is passed on unchanged, so nested text prints at one level.
                printTexts(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
