/*
 * Hosts ClientService in Robolectric for the service tests. The constructor stops and clears the
 * app singletons left by an earlier test and registers one PrivacyStatsManager, which tests also
 * use to feed events in. It also presets the battery state, a preference and uptime. start sends
 * the start request through DtekUtils, and bringUp turns the recorded intent into a created
 * service and finds its "ClientService.bg" looper. settle, settleFlushes, await and
 * drainAsyncTasks then run queued work on that looper, the main looper, the notification helper's
 * threads and the AsyncTask serial executor. tearDown must run after each test to stop those
 * threads and restore the default uncaught-exception handler.
 */
package com.garrobex.privacydashboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;

import blackberry.app.PrivacyStatsManager;

import com.garrobex.privacydashboard.events.LocationTracker;
import com.garrobex.privacydashboard.events.NotificationHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowSystemProperties;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Plays the device for the service tests: registers the privacy-stats stand-in as the
 * "privacystats" system service, sets ANDROID_ID and the sticky battery intent, grants the app's
 * own signature permission, installs a launchable test app, and brings up ClientService from the
 * intent the app's own start path sends.
 */
public class ServiceHost {
    public static final String PKG = "com.example.snoop";
    /**
     * Tests pass this same UID to installApp and to the platform's event calls.
     */
    public static final int UID = 10123;

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * A single instance is both registered as the system service and exposed to tests, so events
     * noted on it reach the service under test.
     */
    public final PrivacyStatsManager platform = new PrivacyStatsManager(app);
    /**
     * Null until bringUp runs; tearDown checks for that.
     */
    public ServiceController<ClientService> controller;
    /**
     * Set by bringUp; it keeps its previous value if a later bringUp creates no matching looper.
     */
    public Looper bgLooper;
    /**
     * Captured at construction, before the service installs its crash guard as the default
     * handler, so tearDown can put the original back.
     */
    private final Thread.UncaughtExceptionHandler savedHandler = Thread.getDefaultUncaughtExceptionHandler();

    public ServiceHost() {
        // The app's singletons outlive one test's Application; a device process has only one.
        stopNotificationHelper();
        // These singletons hold the previous test's Application; clearing them makes the next
        // access build them against this one.
        resetStatic(NotificationHelper.class, "instance");
        resetStatic(LocationTracker.class, "instance");
        resetStatic(ClientService.class, "stats");
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).setSystemService("privacystats", platform);
        // A fixed ID, so code reading ANDROID_ID sees the same value in every test.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2b9c01d3e4a677");
        // A sticky broadcast stays available, so receivers registered later still get it at once;
        // a discharging status puts the device on battery, which the upkeep test relies on.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        // Calls the app guards with its own signature permission pass only after this grant.
        shadowOf(app).grantPermissions("com.garrobex.privacydashboard.ACCESS_INTERNAL_DATA");
        // The device ran its first scan long ago: that scan holds the AsyncTask serial executor,
        // which the provider's database setup also uses, for a minute.
        DtekUtils.getPreferences(app, "com.garrobex.privacydashboard.PREFERENCES", 0).edit()
                .putBoolean("show_first_scan_notification", false).commit();
        // A device has been up for a while; the crash guard and notification throttle read uptime.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
    }

    /**
     * Installs a launchable app requesting the given permissions.
     */
    public void installApp(String packageName, int uid, String... permissions) {
        // Every installed app gets the label "Snoop", whatever its package name.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.requestedPermissions = permissions;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        info.applicationInfo.nonLocalizedLabel = "Snoop";
        shadowOf(app.getPackageManager()).installPackage(info);
        // The activity is named after the package plus ".Main"; with the MAIN/LAUNCHER filter the
        // app appears in launcher queries.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    /**
     * Starts the service the way the boot receiver does and settles its setup work.
     */
    public ClientService start() {
        // Under Robolectric the start request is only recorded by the shadow application; bringUp
        // then picks it up and creates the service.
        DtekUtils.startClientService(app, true, false, false);
        return bringUp();
    }

    /**
     * Creates the service the app last asked to start and delivers that start command.
     */
    public ClientService bringUp() {
        // Takes, and removes, the most recent start request the shadow recorded.
        Intent intent = shadowOf(app).getNextStartedService();
        // Loopers are listed before and after create, so only the looper created during create is
        // taken; of the new ones, the thread name picks the service's background thread.
        Set<Looper> before = new HashSet<>(ShadowLooper.getAllLoopers());
        controller = Robolectric.buildService(ClientService.class, intent).create();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (!before.contains(looper) && "ClientService.bg".equals(looper.getThread().getName())) {
                bgLooper = looper;
            }
        }
        // startId 1 marks the first start; later deliveries use 2.
        controller.startCommand(0, 1);
        settle();
        return controller.get();
    }

    /**
     * Delivers to the running service the start command the app last sent.
     */
    public void deliverStart() {
        // withIntent swaps in the newest start request, so the running service sees the action of,
        // for example, a fired alarm.
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        settle();
    }

    /**
     * Runs what is queued on the service thread and the main thread.
     */
    public void settle() {
        // Work on one looper can post to the other, so three rounds drain both several times; a
        // chain longer than that stays queued.
        for (int i = 0; i < 3; i++) {
            if (bgLooper != null) {
                // The service thread's queue runs only when idled here, since the test thread
                // drives it.
                shadowOf(bgLooper).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Lets the service's delayed flushes fire.
     */
    public void settleFlushes() {
        // idleFor moves the background looper's clock 14 seconds on, so delayed messages due in
        // that span run; settle then handles what they post.
        shadowOf(bgLooper).idleFor(Duration.ofSeconds(14));
        settle();
    }

    /**
     * Waits for work of the notification helper's own threads, moving uptime on past its
     * throttle, until the condition holds or five seconds pass.
     */
    public boolean await(BooleanSupplier condition) {
        // 100 rounds with a 50 ms sleep give the five-second cap, and each round moves uptime 250
        // ms, or 25 seconds over the whole wait, so throttled work becomes due.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(250));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return false;
    }

    /**
     * Stops the service and lets the app's own threads finish, so none of them reaches the
     * provider once the next test's application is up.
     */
    public void tearDown() {
        if (controller != null) {
            try {
                // destroy can throw when the service has already been destroyed.
                controller.destroy();
            } catch (RuntimeException ignored) {
                // already torn down by the crash guard
            }
        }
        if (bgLooper != null) {
            // Runs the remaining queued messages before quitSafely, which drops messages that are
            // not yet due.
            settle();
            bgLooper.quitSafely();
        }
        stopNotificationHelper();
        // The app's cleanup and telemetry tasks run on the shared serial executor and would
        // otherwise reach the provider after the next test's application is up.
        drainAsyncTasks();
        // Restores the system properties a test may have changed.
        ShadowSystemProperties.reset();
        Thread.setDefaultUncaughtExceptionHandler(savedHandler);
    }

    /**
     * Waits until the AsyncTasks queued so far (cleanup, telemetry) have run.
     */
    public void drainAsyncTasks() {
        // The serial executor runs tasks in order, so when this empty task finishes, everything
        // queued before it has run.
        FutureTask<Void> drained = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(drained);
        try {
            // The 70-second limit covers a task that holds the executor for up to a minute.
            drained.get(70, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Delivers the main-thread results the drained tasks posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the notification helper's threads finish their work and stop.
     */
    private static void stopNotificationHelper() {
        try {
            Field field = NotificationHelper.class.getDeclaredField("instance");
            field.setAccessible(true);
            NotificationHelper helper = (NotificationHelper) field.get(null);
            if (helper != null) {
                ((Timer) field("timer", helper)).cancel();
                ExecutorService executor = (ExecutorService) field("executor", helper);
                executor.shutdown();
                executor.awaitTermination(10, TimeUnit.SECONDS);
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static Object field(String name, Object owner) throws ReflectiveOperationException {
        // getDeclaredField looks only at the owner's own class, not at its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Rows of a provider URI, each as its values in the given column order.
     */
    public List<List<String>> rows(Uri uri, String selection, String... columns) {
        List<List<String>> result = new ArrayList<>();
        // The cursor is closed on exit; a null cursor yields an empty list, and values are read by
        // index in the order of the requested columns.
        try (Cursor cursor = app.getContentResolver().query(uri, columns, selection, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                List<String> row = new ArrayList<>();
                for (int i = 0; i < columns.length; i++) {
                    row.add(cursor.getString(i));
                }
                result.add(row);
            }
        }
        return result;
    }

    private static void resetStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // The target object is null because the field is static.
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
