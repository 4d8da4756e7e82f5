/*
 * Sets up a simulated device in Robolectric for the safeguard and main-screen tests. The
 * constructor first clears the safeguard singletons, then registers a PrivacyStatsManager under
 * the "privacystats" service name, fixes ANDROID_ID and reports storage encryption as active.
 * Tests then chain the builder-style setters, such as developerOptionsOnWithoutLock and introSeen,
 * before launch builds and resumes the main activity. The scan work runs on background threads, so
 * await combines idling the main looper with real sleeps.
 */
package com.garrobex.privacydashboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import blackberry.app.PrivacyStatsManager;

import com.garrobex.privacydashboard.safeguard.SafeguardManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Plays the device for the safeguard and main-screen tests: registers the privacy-stats stand-in
 * as its system service, sets ANDROID_ID, gives the device storage encryption, and drops the
 * safeguard singletons a previous test's application left behind (a device process has one).
 */
public class SafeguardDevice {
    /**
     * The shared-preferences file that introSeen writes to; a test reading the app's preferences
     * must open the same name.
     */
    public static final String PREFERENCES = "com.garrobex.privacydashboard.PREFERENCES";

    /**
     * Robolectric gives each test a new Application, while static singletons outlive it, which is
     * why release exists.
     */
    public final Application app = RuntimeEnvironment.getApplication();

    public SafeguardDevice() {
        // Clearing the singletons before anything else means the safeguards that are built during
        // this test see this application and the service registered below, not those of an earlier
        // test.
        release();
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext()))
                .setSystemService("privacystats", new PrivacyStatsManager(app));
        // A fixed ID, so code reading ANDROID_ID sees the same value in every test.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2b9c01d3e4a677");
        // By default the encryption check finds the device encrypted; a test needing the other
        // case must change the status after construction.
        shadowOf((DevicePolicyManager) app.getSystemService(DevicePolicyManager.class))
                .setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE);
    }

    /**
     * Developer options and USB debugging on, and no screen lock.
     */
    public SafeguardDevice developerOptionsOnWithoutLock() {
        // Global settings take the integer 1 for "on"; both development settings and ADB must be
        // on for the state the method's name describes.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        // Reuses setSecure so both keyguard answers agree.
        setSecure(false);
        return this;
    }

    /**
     * A screen lock set or removed, as the device's keyguard reports it for the user.
     */
    public void setSecure(boolean secure) {
        // Both keyguard overloads are set, the plain one and the per-user one for user 0, so code
        // asking either way gets the same answer.
        shadowOf((KeyguardManager) app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(secure);
        shadowOf((KeyguardManager) app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(0, secure);
    }

    /**
     * The user went through the intro on an earlier start.
     */
    public SafeguardDevice introSeen() {
        // commit writes synchronously, so the flag is stored before an activity launched right
        // after reads it.
        DtekUtils.getPreferences(app, PREFERENCES, 0).edit().putBoolean("event_first_launch", false).commit();
        return this;
    }

    /**
     * Starts the main screen from the launcher.
     */
    public ActivityController<SafeguardActivity> launch() {
        // A MAIN/LAUNCHER intent makes the activity take the same start path as a tap on its
        // home-screen icon.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, SafeguardActivity.class.getName());
        // setup drives the activity through create, start, resume and visible, so the returned
        // controller holds a fully shown screen.
        return Robolectric.buildActivity(SafeguardActivity.class, intent).setup();
    }

    public String string(int resId) {
        return app.getString(resId);
    }

    public SafeguardManager manager() {
        // Each call goes through the singleton accessor, so after release the caller does not hold
        // the instance from an earlier test.
        return SafeguardManager.getInstance(app);
    }

    /**
     * Lets the scan tasks' background steps run and their results reach the main thread, until
     * the condition holds or 20 seconds pass.
     */
    public static boolean await(BooleanSupplier condition) {
        // 400 rounds with a 50 ms sleep each give the 20-second cap; the main looper is idled
        // before every check, so results posted by background steps are delivered before the
        // condition is read.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed and ending the wait
                // early.
                throw new AssertionError(e);
            }
        }
        // Reaching this means the condition never held; callers assert on the result.
        return false;
    }

    /**
     * Drops the safeguard singletons, so no later test meets this test's application or screens.
     */
    public void release() {
        // Every listed class in the safeguard package must declare a static field named
        // "instance", or resetStatic fails the test.
        for (String name : new String[]{"SafeguardManager", "PasswordSafeguard", "DeviceEncryptionSafeguard",
                "AntiTheftSafeguard", "DevOptionsSafeguard", "UnknownSourcesSafeguard", "SecurityPatchSafeguard",
                "UnusedPermissionSafeguard", "BlackBerryHwSafeguard", "BlackBerryOsSafeguard",
                "BlackBerryOsIntegritySafeguard", "SafeguardRegistry"}) {
            resetStatic("com.garrobex.privacydashboard.safeguard." + name);
        }
    }

    private static void resetStatic(String className) {
        try {
            // Class.forName loads and initialises the class if needed; a missing class or field
            // throws ReflectiveOperationException, which becomes an AssertionError below.
            Field field = Class.forName(className).getDeclaredField("instance");
            field.setAccessible(true);
            // The target object is null because the field is static.
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
