/*
 * Runs the app headlessly under Robolectric, filling in the device's part first, then walking from
 * one screen to the next. start() picks the first activity, then in a loop builds it, lets it
 * settle, dumps it through show(), and follows the next activity it started. settle() must run
 * before show() so that posted work, background tasks and animations have produced the final
 * screen. show() prints texts through the recursive printTexts() and renders the decor view to a
 * PNG. The walk ends after four screens, when nothing more was started, or when the started intent
 * cannot be resolved.
 */
package com.garrobex.privacydashboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import blackberry.app.PrivacyStatsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Starts the app in its host: `mvn -B test -Dtest=StartApp [-Dactivity=.settings.SettingsActivity]`.
 * Does the device's part (the privacy-stats service, ANDROID_ID, the sticky battery state), starts
 * the manifest's MAIN/LAUNCHER activity or the one named, and every screen of this app it goes on
 * to start, as the system would; prints each screen's visible texts and saves it as
 * target/start-NAME.png. Left out of surefire's normal run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    /**
     * The one application object shared by every step, so the service, setting and broadcast
     * registered on it are what each activity sees.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The privacy-stats manager is registered on the base context's shadow under "privacystats",
     * so a getSystemService call with that name returns it.
     */
    @Test
    public void start() throws Exception {
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext()))
                .setSystemService("privacystats", new PrivacyStatsManager(app));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2b9c01d3e4a677");
        // A sticky broadcast is kept by the host, so a receiver registered later, even a null one,
        // is handed this discharging status at once.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));

        // An empty property means the manifest's launcher activity; a name starting with "." is
        // relative to the package, so ".settings.SettingsActivity" becomes the package name
        // followed by ".settings.SettingsActivity".
        String name = System.getProperty("activity", "");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        if (name.isEmpty()) {
            List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(intent, 0);
            // Throws if the manifest declares no MAIN/LAUNCHER activity; with several, the first
            // the package manager lists is used.
            name = launchers.get(0).activityInfo.name;
        } else {
            // A named activity gets a bare intent with no MAIN action or LAUNCHER category, only
            // its component.
            intent = new Intent();
        }
        intent.setClassName(app, name.startsWith(".") ? app.getPackageName() + name : name);

        // The cap of four screens keeps a chain of activities that keep starting each other from
        // running forever.
        for (int screens = 0; intent != null && screens < 4; screens++) {
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true).get();
            settle();
            show(activity);
            // Only one started activity per screen is followed; any others it started are ignored.
            intent = shadowOf(activity).getNextStartedActivity();
            // An intent nothing here resolves, such as a system settings page, ends the walk
            // instead of failing in Class.forName.
            if (intent != null && app.getPackageManager().resolveActivity(intent, 0) == null) {
                intent = null;
            }
            // An implicit intent that does resolve is given the resolved class, because the next
            // round reads the class name from its component.
            if (intent != null && intent.getComponent() == null) {
                intent.setClassName(app, app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
            }
        }
    }

    /**
     * Lets the main thread, background tasks and animations run for two seconds.
     */
    private static void settle() throws InterruptedException {
        // 100 rounds of 20 ms make the two seconds: idleFor advances the paused main looper's
        // clock and runs what falls due, and the real sleep gives background threads time to
        // finish.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    private static void show(Activity activity) throws Exception {
        String name = activity.getClass().getSimpleName();
        System.out.println("== " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // createBitmap throws if the decor view has not been laid out to a non-zero width and
        // height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Named by simple class name, so two activities sharing a simple name overwrite each
        // other's picture; the target directory must already exist.
        File file = new File("target/start-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved " + file.getAbsolutePath());
    }

    /**
     * Walks depth first in child order; a view that is not shown skips its whole subtree, and a
     * text view is printed only if it is non-empty and some part of it lies on screen.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0
                && view.getGlobalVisibleRect(new Rect())) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
