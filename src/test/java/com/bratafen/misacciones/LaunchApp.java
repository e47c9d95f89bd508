package com.bratafen.misacciones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start (not a unit test: surefire runs only *Test classes). It resolves the launcher
 * activity from the manifest, runs it in Robolectric until it starts the next activity, starts that
 * one, prints what the screen shows and writes target/launch.png. The app's backend and CoinGecko
 * are answered by backend.LocalBackend on this machine (stubs/server).
 *   mvn test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    public static void main(String[] args) {
        // Runs through JUnit so the Robolectric runner sets up the Android environment; calling
        // launch() directly would not.
        Result result = JUnitCore.runClasses(LaunchApp.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.out.println("LaunchApp: " + (result.wasSuccessful() ? "OK" : "FAILED"));
        // Robolectric leaves non-daemon threads behind: exit explicitly
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Runs the main looper (and its clock) until the activity starts another one, at most 20 s. */
    static Intent waitForNextActivity(Activity activity) throws InterruptedException {
        // 400 rounds of 50 ms main-looper time make the 20 s of app clock; the 20 ms sleep gives
        // background threads real time to post their results.
        for (int i = 0; i < 400; i++) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        // Null when nothing was started; start() then keeps the launcher screen.
        return null;
    }

    /** Starts the app from its launcher intent and returns the screen the splash hands on to. */
    static ActivityController<? extends Activity> start() throws Exception {
        backend.LocalBackend.start();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        // The first resolved activity is used; get(0) throws when the manifest declares no
        // launcher activity.
        launcher.setClassName(RuntimeEnvironment.getApplication(), found.get(0).activityInfo.name);
        System.out.println("LaunchApp: launcher activity = " + found.get(0).activityInfo.name);
        ActivityController<? extends Activity> ini = Robolectric.buildActivity(
                Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class), launcher).setup();
        Intent next = waitForNextActivity(ini.get());
        if (next == null) return ini;
        System.out.println("LaunchApp: next activity = " + next.getComponent().getClassName());
        ActivityController<? extends Activity> main = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
        TestSupportKt.settle(500);
        return main;
    }

    static void printScreen(View view, String indent) {
        // A hidden view hides its whole subtree, so nothing under it is printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printScreen(group.getChildAt(i), indent + " ");
        }
    }

    @Test
    public void launch() throws Exception {
        ActivityController<? extends Activity> screen = start();
        System.out.println("LaunchApp: showing " + screen.get().getClass().getName());
        View root = screen.get().getWindow().getDecorView();
        printScreen(root, "");
        // createBitmap throws on a zero size, so the window must already be laid out; NATIVE
        // graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The screenshot.dir system property moves the file; the default folder is target.
        File out = new File(System.getProperty("screenshot.dir", "target"), "launch.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("LaunchApp: wrote " + out.getAbsolutePath());
    }
}
