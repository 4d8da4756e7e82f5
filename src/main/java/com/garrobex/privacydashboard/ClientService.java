/*
 * Runs as a sticky service, in the foreground unless foregroundDisabled is set, that receives
 * batches of privacy events from the system stats manager through a binder callback and processes
 * them on one background handler thread. There every event goes to the EventBatcher, and
 * background events are matched to stored packages and then stored or updated through
 * StorageUtils. Broadcast receivers keep the package table in step with installs and removals,
 * track charger state and switch event logging on or off. Repeating alarms come back in through
 * onStartCommand to run cleanup, telemetry and the weekly scan; telemetry and the scan start at
 * once only while charging. A process-wide crash handler disables the service when it crashes
 * again within ten seconds of the last recorded crash, and releaseResources undoes what onCreate
 * registered.
 */
package com.garrobex.privacydashboard;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Log;

import blackberry.app.PrivacyStatsManager;

import com.garrobex.a.CertificateManager;
import com.garrobex.a.ServiceCallback;
import com.garrobex.internal.app.IPrivacyStatsCallback;
import com.garrobex.internal.app.PrivacyEvent;
import com.garrobex.privacydashboard.events.EventBatcher;
import com.garrobex.privacydashboard.events.LocationTracker;
import com.garrobex.privacydashboard.events.NotificationHelper;
import com.garrobex.privacydashboard.content.CleanupTask;
import com.garrobex.privacydashboard.content.StorageUtils;
import com.garrobex.privacydashboard.content.TelemetryReporter;
import com.garrobex.privacydashboard.content.WeeklyScanTask;
import com.garrobex.privacydashboard.safeguard.SafeguardManager;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class ClientService extends Service implements ServiceCallback {
    /**
     * When true, the service neither calls startForeground nor stopForeground. It is public and
     * static, so other code can set it for the whole process before onCreate runs.
     */
    public static boolean foregroundDisabled = false;

    /**
     * Request codes for the PendingIntents of the three repeating alarms. Each schedule call
     * reuses its code, so a later onCreate updates the existing alarm instead of adding a second
     * one.
     */
    private static int cleanupRequestCode = 1;
    private static int telemetryRequestCode = 2;
    private static int weeklyScanRequestCode = 3;

    /**
     * Counters shared by the whole process, created lazily by getStats and printed by dump.
     * Because the field is static, counts carry over from an earlier service instance in the same
     * process, while start() only resets the start times.
     */
    private static ServiceStats stats;

    private ClearDataWatcher clearDataWatcher;
    private EventBatcher eventBatcher;
    private LocationTracker locationTracker;
    /**
     * Handler on the ClientService.bg thread. Event handling, the batcher and both flush tasks run
     * on it, which is why clearEventHistory posts its work instead of calling the batcher
     * directly.
     */
    private Handler handler;

    private PackageReceiver packageReceiver = null;
    private PowerReceiver powerReceiver = null;
    private LoggingReceiver loggingReceiver = null;

    private PrivacyStatsManager statsManager;
    /**
     * Delayed runnables that flush the batcher. preProcessTask fires 10 s after the first batch of
     * a burst and is never pushed back; postProcessTask is re-armed to 13 s after each batch. A
     * null field means no flush of that kind is queued.
     */
    private TaskFinisher preProcessTask;
    private TaskFinisher postProcessTask;

    private CleanupTask cleanupTask;
    /**
     * True while on power. It is set from the sticky battery broadcast in onCreate and updated by
     * PowerReceiver. It gates the alarm-driven cleanup and lets telemetry and the weekly scan
     * start at once instead of waiting.
     */
    private boolean charging;

    /**
     * Ensures the BIDE-changed broadcast goes out at most once per service instance.
     */
    private boolean bideNotified = false;
    private CertificateManager certificateManager;

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind. The service is driven only by start intents,
        // broadcasts and the stats callback.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Installed first, so a crash anywhere in the rest of onCreate already goes through the
        // crash guard.
        setCrashHandler();

        DtekUtils.logDebug("ClientService", "onCreate", Log.DEBUG);

        getStats().start();

        // Logging follows the resource default until the preference has been written. The value is
        // only passed to the stats manager when the callback is registered below.
        SharedPreferences prefs = DtekUtils.getPreferences(this, "com.garrobex.privacydashboard.PREFERENCES", MODE_MULTI_PROCESS);
        boolean enabled = prefs.getBoolean(
                "event_logging_enabled",
                getResources().getBoolean(R.bool.eventLoggingEnabledByDefault));

        locationTracker = LocationTracker.getInstance(getApplicationContext());
        eventBatcher = new EventBatcher(getApplicationContext());

        statsManager = (PrivacyStatsManager)getSystemService("privacystats");
        // From here on, events can arrive on a binder thread before handler is assigned a few
        // lines below; notifyEvents checks handler for null and drops such batches.
        statsManager.registerCallback(
                getClass().getPackage().getName(),
                getClass().getSimpleName(),
                statsCallback,
                enabled);

        HandlerThread handlerThread = new HandlerThread("ClientService.bg");
        handlerThread.start();

        // Bound to the background looper, so everything posted here runs in order on one thread,
        // off the main thread.
        handler = new Handler(handlerThread.getLooper());

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: data URI, so without this scheme the filter would
        // match none of them.
        filter.addDataScheme("package");

        packageReceiver = new PackageReceiver();
        registerReceiver(packageReceiver, filter);

        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);

        powerReceiver = new PowerReceiver();
        registerReceiver(powerReceiver, filter);

        filter = new IntentFilter();
        filter.addAction("com.garrobex.privacydashboard.ClientService.intent.action.ENABLED_EVENT_LOGGING");
        loggingReceiver = new LoggingReceiver();
        // Only senders holding this permission can reach the receiver, so only they can switch
        // event logging.
        registerReceiver(loggingReceiver, filter, "com.garrobex.privacydashboard.ACCESS_INTERNAL_DATA", null);

        scheduleCleanupAlarm();
        scheduleTelemetryAlarm();
        scheduleWeeklyScanAlarm();

        // Made now, not on the first stored event, so early low-storage and integrity broadcasts
        // are heard; after a restart this registers its receiver again.
        NotificationHelper.getInstance(getApplicationContext()).registerReceiver();

        certificateManager = new CertificateManager(this);
        // Registers this service so that certificateAvailable and reportInserted are called back.
        certificateManager.registerCallback(this);

        // With a null receiver, the sticky battery action returns the last battery intent without
        // registering anything. A missing status extra gives -1, which counts as not charging.
        Intent powerIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = powerIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        charging = (status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL);

        clearDataWatcher = new ClearDataWatcher(this);
        clearDataWatcher.startWatching();

        if (!foregroundDisabled) {
            // Notification id -3 is passed as it stands. The notification stays until
            // stopForeground in releaseResources.
            startForeground(-3, NotificationHelper.createNotification(this));
        }

        // initialize the database
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Package sync runs first, then a cleanup and the one-time first scan, all in
                // order on the background thread.
                StorageUtils.syncPackages(ClientService.this);
                startEventsCleanup();
                scheduleFirstScan();
            }
        });
    }

    /**
     * Binder callback from the stats manager. It only hands non-empty batches to the background
     * handler, so all storage work runs serially there and the binder thread returns quickly. Null
     * or empty lists are ignored.
     */
    private IPrivacyStatsCallback.Stub statsCallback = new IPrivacyStatsCallback.Stub() {
        @Override
        public void notifyEvents(List<PrivacyEvent> events) {
            DtekUtils.logDebug("ClientService", "onNewEvents: " +
                    (events != null ? events.size() : "null"), Log.VERBOSE);

            if (events != null && events.size() > 0) {
                if (handler != null) {
                    handler.post(new EventsTask(events));
                }
            }
        }
    };

    /**
     * Carries one batch onto the handler thread. The list is kept by reference, not copied.
     */
    private class EventsTask implements Runnable {
        private List<PrivacyEvent> events;

        public EventsTask(List<PrivacyEvent> e) {
            events = e;
        }

        @Override
        public void run() {
            handleEvents(events);
        }
    }

    /**
     * Reconciles one event with the database. After loadEventId, an id of -1 is treated as having
     * no stored row. The state then picks the action: state 1 only updates an existing row, state
     * 2 inserts or updates, and state 0 inserts only when the event is new. Only new inserts are
     * queued for notification.
     */
    private void processEvent(PrivacyEvent event) {
        StorageUtils.loadEventId(this, event);

        boolean add_event = false;
        long pkgId = StorageUtils.getPackageId(this, event.uid, event.packageName);
        // An unknown package is added unless the event is a new state 2 event with duration >= 0.
        // For example, with no row for the package, state 2, id -1 and duration 500, the event is
        // skipped entirely; the same event with state 0 adds the package and stores the event.
        if (pkgId == -1
                && !(event.id == -1 &&
                event.state == 2 &&
                event.duration >= 0)) {
            pkgId = StorageUtils.addPackage(this, event.uid, event.packageName);
        }

        if (pkgId != -1) {
            if (event.state == 1) {
                if (event.id != -1) {
                    StorageUtils.updateEvent(this, event);
                } else {
                    DtekUtils.logDebug("ClientService", "Event not found", Log.DEBUG);
                }
            } else if (event.state == 2) {
                if (event.id == -1) {
                    // storeEvent may return -1. In that case no location, stats count or
                    // notification follows.
                    event.id = StorageUtils.storeEvent(this, pkgId, event);
                    add_event = true;
                } else {
                    StorageUtils.updateEvent(this, event);
                }
                // Location is attached only to events that have a row id, whether updated or just
                // inserted.
                if (event.isLocationRequired() && event.id != -1) {
                    locationTracker.attachLocation(event);
                }
            } else if (event.state == 0) {
                if (event.id == -1) {
                    event.id = StorageUtils.storeEvent(this, pkgId, event);
                    add_event = true;
                    if (event.isLocationRequired() && event.id != -1) {
                        locationTracker.attachLocation(event);
                    }
                } else {
                    DtekUtils.logDebug("ClientService", "Event exists in DB, eventID = " + event.id, Log.DEBUG);
                }
            }

            // Counts every event that ends with a row id, whether updated or inserted.
            if (event.id != -1) {
                getStats().addPostProcessedEvents(1);
                if (add_event) {
                    NotificationHelper.getInstance(getApplicationContext()).enqueueEventId(event.id);
                }
            }
        }
    }

    /**
     * Runs on the handler thread for each batch. Every event goes to the batcher, including
     * foreground ones, but only background events are reconciled with the database. For example,
     * batches at 0 s and 5 s give a flush at 10 s from preProcessTask and one at 18 s from
     * postProcessTask; a further batch at 12 s would start a new preProcessTask for 22 s and push
     * the post flush to 25 s.
     */
    private void handleEvents(List<PrivacyEvent> events) {
        getStats().addOverallEvents(events.size());

        if (preProcessTask == null) {
            preProcessTask = new TaskFinisher();
            handler.postDelayed(preProcessTask, 10000L);
        }

        storeEvents(events);

        for (PrivacyEvent event: events) {
            if (!event.isForeground) {
                processEvent(event);
            }
        }

        // Re-arming the same runnable keeps at most one post flush queued, so a steady stream
        // delays it until 13 s after the last batch.
        if (postProcessTask != null) {
            handler.removeCallbacks(postProcessTask);
        } else {
            postProcessTask = new TaskFinisher();
        }
        handler.postDelayed(postProcessTask, 13000L);
    }

    private void storeEvents(List<PrivacyEvent> events) {
        eventBatcher.processEvents(events);
    }

    /**
     * Clears whichever field holds the finished runnable so the next batch can queue a new one,
     * then flushes. Both tasks flush, whichever one fires.
     */
    void onTaskFinished(Runnable task) {
        if (task == preProcessTask) {
            preProcessTask = null;
        } else if (task == postProcessTask) {
            postProcessTask = null;
        }

        eventBatcher.flush();
    }

    void clearEventHistory() {
        // The batcher is used on the handler thread only.
        handler.post(new Runnable() {
            @Override
            public void run() {
                eventBatcher.clearAggregators();
            }
        });
    }

    @Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        // Output of dumpsys for this service: the stats text with the cleanup history appended.
        writer.println(getStats().toString());
    }

    /**
     * Undoes what onCreate registered. The three receivers are nulled after unregistering, so a
     * second call, such as from the crash guard and then onDestroy, skips them.
     */
    private void releaseResources() {
        if (packageReceiver != null) {
            unregisterReceiver(packageReceiver);
            packageReceiver = null;
        }
        if (powerReceiver != null) {
            unregisterReceiver(powerReceiver);
            powerReceiver = null;
        }
        if (loggingReceiver != null) {
            unregisterReceiver(loggingReceiver);
            loggingReceiver = null;
        }
        if (!foregroundDisabled) {
            stopForeground(true);
        }

        if (statsManager != null) {
            statsManager.unregisterCallback(statsCallback);
        }

        {
            if (NotificationHelper.isInstantiated(getApplicationContext())) {
                NotificationHelper.getInstance(getApplicationContext()).unregisterReceiver();
            }
        }

        if (clearDataWatcher != null) {
            clearDataWatcher.stopWatching();
        }

		if (certificateManager != null) {
			certificateManager.unregisterCallback(this);
			certificateManager.release();
		}
    }

    @Override
    public void onDestroy() {
        releaseResources();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Alarms and other components reach the service through start intents whose action selects
        // the work. A null intent, as on a sticky restart, or an unknown action only leaves the
        // service running.
        if (intent != null) {
            String action = intent.getAction();
            DtekUtils.logDebug("ClientService", "onStartCommand: action = " + intent.getAction(), Log.VERBOSE);

            if (action != null) {
                if ("com.garrobex.privacydashboard.ClientService.intent.action.TEST".equals(action)) {
                    // TEST runs package sync and a cleanup right away on the handler thread,
                    // whatever the charging state.
                    runTestCleanup();
                } else if ("com.garrobex.privacydashboard.ClientService.intent.action.CLEANUP".equals(action)) {
                    if (handler != null) {
                        // The alarm-driven cleanup runs only while charging; otherwise it waits
                        // for onChargerConnected, which also checks CleanupTask.isCleanupDue.
                        runCleanupIfCharging();
                    }
                } else if ("com.garrobex.privacydashboard.ClientService.intent.action.TELEMETRY".equals(action)) {
                    startTelemetry();
                } else if ("com.garrobex.privacydashboard.ClientService.intent.action.WEEKLY_SCAN".equals(action)) {
                    startWeeklyScan();
                } else if ("com.garrobex.privacydashboard.ClientService.intent.action.CLEAR_EVENT_HISTORY".equals(action)) {
                    clearEventHistory();
                } else if ("com.garrobex.privacydashboard.ClientService.intent.action.CALCULATE".equals(action)) {
                    broadcastCalculation();
                }
            }
        }

        // If we get killed, after returning from here, restart
        return START_STICKY;
    }

    /**
     * Broadcasts the safeguard status to RESULT receivers. When SafeguardManager is ready, the
     * status is the current range text with the theme's upper-case flag passed through; otherwise
     * it is a fixed placeholder. The result extra carries the readiness flag. Both branches build
     * the same intent, so exactly one broadcast goes out per call.
     */
    private void broadcastCalculation()
    {
        Log.d("ClientService", "doCalculate");
        boolean result = SafeguardManager.getInstance(this).isReady();

        Context context = getBaseContext();
        String text = "";

        // Read from the service's theme with no attribute set, so the default of false applies
        // unless the theme sets the attribute. The array is recycled right away.
        TypedArray attributes = obtainStyledAttributes(null, R.styleable.GaugeView, 0, 0);
        boolean upperCase = attributes.getBoolean(R.styleable.GaugeView_gaugeUpperCaseText, false);
        attributes.recycle();

        if (result) {
            text = DtekUtils.getCurrentRangeText(context, upperCase);
            Log.d("ClientService", "doCalculate " + text);
            Intent intent = new Intent("privacydashboard.intent.action.RESULT");
            intent.putExtra("status", text);
            intent.putExtra("result", result);
            context.sendBroadcast(intent);
            return;
        } else {
            text = "Working on it";
        }

        Intent intent = new Intent("privacydashboard.intent.action.RESULT");
        intent.putExtra("status", text);
        intent.putExtra("result", result);
        context.sendBroadcast(intent);
    }

    private void runTestCleanup() {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    StorageUtils.syncPackages(ClientService.this);
                    startEventsCleanup();
                }
            });
        }
    }

    /**
     * Daily alarm at 02:00 local time starting tomorrow. For example, onCreate at 14:30 sets
     * today's 02:00 and adds a day, so the first run is 02:00 tomorrow; even at 01:00 the first
     * run is tomorrow's, skipping the 02:00 an hour away. Milliseconds are not cleared.
     */
    private void scheduleCleanupAlarm() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 2);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        Intent intent = new Intent(this, ClientService.class);
        intent.setAction("com.garrobex.privacydashboard.ClientService.intent.action.CLEANUP");
        PendingIntent pi = PendingIntent.getService(this, cleanupRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
        long start = calendar.getTimeInMillis() + DateUtils.DAY_IN_MILLIS;
        DtekUtils.logDebug("ClientService", "Cleanup in " + start + ", repeat 86400000", Log.DEBUG);
        am.setRepeating(AlarmManager.RTC_WAKEUP, start, AlarmManager.INTERVAL_DAY, pi);
    }

    private void runCleanupIfCharging() {
        if (charging) {
            startEventsCleanup();
        }
    }

    /**
     * Starts a CleanupTask unless one is pending or running. An AsyncTask can execute only once,
     * so a finished one is replaced by a new instance. The serial executor queues it behind other
     * serial AsyncTasks in the process.
     */
    private void startEventsCleanup() {
        boolean create = false;
        if (cleanupTask == null) {
            cleanupTask = new CleanupTask();
            create = true;
        } else {
            AsyncTask.Status status = cleanupTask.getStatus();
            switch (status) {
                case RUNNING:
                    create = false;
                    break;
                case PENDING:
                    create = false;
                    break;
                case FINISHED:
                    cleanupTask = new CleanupTask();
                    create = true;
            }
        }

        if (create) {
            Log.d("ClientService", "start events cleanup");
            cleanupTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, this);
        } else {
            Log.d("ClientService", "events cleanup in progress");
        }
    }

    /**
     * Weekly telemetry alarm whose first trigger is now plus a random offset under five minutes,
     * seeded by the current time. For example, a draw of 120000 fires two minutes after onCreate,
     * so each onCreate restarts the weekly cycle near that moment.
     */
    private void scheduleTelemetryAlarm() {
        Intent intent = new Intent(this, ClientService.class);
        intent.setAction("com.garrobex.privacydashboard.ClientService.intent.action.TELEMETRY");
        PendingIntent pi = PendingIntent.getService(this, telemetryRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        long start = calendar.getTimeInMillis();
        start += (new Random(start).nextInt(5*60*1000));
        DtekUtils.logDebug("ClientService", "Telemetry in " + start + ", repeat 604800000", Log.DEBUG);
        am.setRepeating(AlarmManager.RTC_WAKEUP, start, DateUtils.WEEK_IN_MILLIS, pi);
    }

    /**
     * Called on charger connect. It resumes telemetry only if an earlier start was left pending.
     */
    private void runTelemetryIfIdle() {
        if (TelemetryReporter.isPending()) {
            startTelemetry();
        }
    }

    private void startTelemetry() {
        if (TelemetryReporter.isRunning()) {
            DtekUtils.logDebug("ClientService", "Telemetry task already running.", Log.DEBUG);
        } else {
            // The flag says whether the task may run now, which needs the handler and power. If it
            // did not start, the log reports it as pending, and runTelemetryIfIdle retries when
            // power is connected.
            TelemetryReporter.startTelemetry(this, handler != null && charging);
            DtekUtils.logDebug("ClientService", TelemetryReporter.isRunning() ?
                            "Telemetry task started." : "Telemetry task pending, will start next time connect to power.",
                    Log.DEBUG);
        }
    }

    /*
     * Periodically run weekly scan task
     */
    private void scheduleWeeklyScanAlarm() {
        Intent intent = new Intent(this, ClientService.class);
        intent.setAction("com.garrobex.privacydashboard.ClientService.intent.action.WEEKLY_SCAN");
        PendingIntent pi = PendingIntent.getService(this, weeklyScanRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        // Which Sunday this field picks depends on the locale's first day of the week, so a time
        // at or before now is moved one week ahead. For example, with weeks starting on Sunday, on
        // a Wednesday it first lands three days back and is then pushed to the coming Sunday at
        // 19:00.
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        calendar.set(Calendar.HOUR_OF_DAY, 19);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long start = calendar.getTimeInMillis();
        if (start <= System.currentTimeMillis()) {
            start += DateUtils.WEEK_IN_MILLIS;
        }

        DtekUtils.logDebug("ClientService", "weekly scan in " + start + ", repeat 604800000", Log.DEBUG);
        am.setRepeating(AlarmManager.RTC_WAKEUP, start, DateUtils.WEEK_IN_MILLIS, pi);
    }

    private void runWeeklyScanIfIdle() {
        if (WeeklyScanTask.isPending()) {
            startWeeklyScan();
        }
    }

    private void startWeeklyScan() {
        if (WeeklyScanTask.isRunning()) {
            DtekUtils.logDebug("ClientService", "Weekly scan task already running.", Log.DEBUG);
        } else {
            // As with telemetry, the task runs now only with the handler ready and power
            // connected; otherwise it waits for runWeeklyScanIfIdle on the next charger connect.
            WeeklyScanTask.startWeeklyScan(this, handler != null && charging);
            DtekUtils.logDebug("ClientService", WeeklyScanTask.isRunning() ?
                            "Weekly scan task started." : "Weekly scan task pending, will start next time connect to power.",
                    Log.DEBUG);
        }
    }

    /**
     * charging is set first, so the starts below see power as available. Cleanup runs only if
     * CleanupTask says it is due; telemetry and the weekly scan resume only if they were left
     * pending.
     */
    private void onChargerConnected() {
        DtekUtils.logDebug("ClientService", "Charger connected", Log.DEBUG);

        charging = true;
        if (CleanupTask.isCleanupDue()) {
            startEventsCleanup();
        } else {
            Log.d("ClientService", "Too recent since last clean up, skipping");
        }
        runTelemetryIfIdle();
        runWeeklyScanIfIdle();
    }

    private void onChargerDisconnected() {
        DtekUtils.logDebug("ClientService", "Charger disconnected", Log.DEBUG);

        charging = false;
    }

    private class PowerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
                    onChargerConnected();
                } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
                    onChargerDisconnected();
                } else if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
                    // A locale change cancels the helper's system notifications.
                    NotificationHelper.getInstance(getApplicationContext()).cancelSystemNotifications();
                } else
                    Log.w("ClientService", "intent not handled in broadcast receiver: " + action);
            }
        }

    }

    /**
     * Runs on the main thread and calls StorageUtils directly, unlike event handling. Installs add
     * launchable apps that have no row, and an update of a known app refreshes its notification
     * settings. A removal deletes the row only when the package is not being replaced, since a
     * replacing removal is followed by an add for the same package.
     */
    private class PackageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String packageName = null;
                String action = intent.getAction();
                if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                    Uri data = intent.getData();
                    if (data != null) {
                        packageName = data.getSchemeSpecificPart();
                    }
                    if (packageName == null) {
                        return;
                    }
                    // A missing uid extra gives -1, which is then used for the lookup as it
                    // stands.
                    int uid = intent.getIntExtra(Intent.EXTRA_UID, -1);
                    boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
                    boolean launchable = DtekUtils.isLaunchableApp(context, packageName);
                    DtekUtils.logDebug("ClientService", "Package added: name = " + packageName +
                            ", uid = " + uid + ", replacing = " + replacing, Log.DEBUG);
                    if (!replacing && !launchable) {
                        DtekUtils.logDebug("ClientService", "New package installed: name = " + packageName + ", uid = " + uid, Log.DEBUG);
                    }

                    if (launchable) {
                        long pkgId = StorageUtils.getPackageId(context, uid, packageName);
                        if (pkgId == -1) {
                            DtekUtils.logDebug("ClientService", "Adding to DB", Log.DEBUG);
                            StorageUtils.addPackage(context, uid, packageName);
                        } else if (replacing) {
                            DtekUtils.logDebug("ClientService", "Updating package " + packageName, Log.DEBUG);
                            StorageUtils.updateNotificationSettings(context, pkgId, packageName);
                        } else {
                            DtekUtils.logDebug("ClientService", "Package already in DB", Log.DEBUG);
                        }
                    }
                } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                    Uri data = intent.getData();
                    if (data != null) {
                        packageName = data.getSchemeSpecificPart();
                    }
                    if (packageName == null) {
                        return;
                    }
                    int uid = intent.getIntExtra(Intent.EXTRA_UID, -1);
                    boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
                    DtekUtils.logDebug("ClientService", "Package removed: name = " + packageName +
                            ", uid = " + uid + ", replacing = " + replacing, Log.DEBUG);

                    // The existence check keeps removePackage from being called for packages that
                    // were never stored, such as apps that are not launchable.
                    if (!replacing) {
                        if (StorageUtils.getPackageId(context, uid, packageName) != -1) {
                            DtekUtils.logDebug("ClientService", "Removing from DB", Log.DEBUG);
                            StorageUtils.removePackage(context, uid, packageName);
                        } else {
                            DtekUtils.logDebug("ClientService", "Package not found in DB", Log.DEBUG);
                        }
                    }
                } else {
                    Log.w("ClientService", "intent not handled in broadcast receiver: " + action);
                }
            }
        }
    }

    private void sendBideChangedNotification() {
        // The flag is kept in memory only, so a new service instance can broadcast again.
        if (!bideNotified) {
            sendBroadcast(new Intent("com.garrobex.privacydashboard.NotificationManager.BIDE_CHANGED_INTENT_ACTION"));
            bideNotified = true;
            DtekUtils.logDebug("ClientService", "sendBideChangedNotification()", Log.DEBUG);
        }
    }

    /**
     * One-time first scan. It returns early when DtekUtils reports the condition checked first.
     * Otherwise it starts the scan with run-now true and clears the preference so later starts
     * skip it. If a scan is already running, the flag stays set and the next onCreate tries again.
     */
    private void scheduleFirstScan() {
        if (DtekUtils.isGoogleServicesDisabled()) {
            return;
        }

        // Opens the same preference file name as onCreate, but in private mode.
        SharedPreferences prefs = DtekUtils.getPreferences(getApplicationContext(), "com.garrobex.privacydashboard.PREFERENCES", MODE_PRIVATE);
        boolean needFirstScan = prefs.getBoolean("show_first_scan_notification", true);
        if (needFirstScan) {
            if (WeeklyScanTask.isRunning()) {
                DtekUtils.logDebug("ClientService", "Weekly scan task already running.", Log.DEBUG);
            } else {
                WeeklyScanTask.startWeeklyScan(getApplicationContext(), true);
                prefs.edit().putBoolean("show_first_scan_notification", false).apply();
            }
        }
    }

    // Implement ServiceCallback
    @Override
    public void certificateAvailable() {
        DtekUtils.logDebug("ClientService", "certificateAvailable()", Log.DEBUG);
    }

    // Implement ServiceCallback
    @Override
    public void reportInserted() {
        // Releases the certificate manager after the first report. It then sends the BIDE
        // broadcast unless the platform check matches: API level 23 without a reboot loop, or API
        // level 27 with a system timestamp at or before the fixed cutoff.
        DtekUtils.logDebug("ClientService", "reportInserted()", Log.DEBUG);
        if(certificateManager != null) {
            certificateManager.unregisterCallback(this);
            certificateManager.release();
        }

		if ((Build.VERSION.SDK_INT == 23 && !DtekUtils.isRebootLoop(getApplicationContext())) ||
			(Build.VERSION.SDK_INT == 27 && DtekUtils.getSystemTimestamp() <= 1541030399000L)) {
			// We shouldn't send notification due to fake green status.
			DtekUtils.logDebug("ClientService", "not sending BIDE change notification due to fake green", Log.DEBUG);
		} else {
			sendBideChangedNotification();
		}
    }

    /**
     * Plain unsynchronized counters. toString renders the start wall time, the elapsed realtime at
     * start as h:mm:ss, and the counters, then lets CleanupTask append its history.
     */
    public static class ServiceStats {
        private final static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.getDefault());

        private long startTime;
        private long startElapsedRealtime;
        private int overallEvents;
        private int preProcessedEvents;
        private int postProcessedEvents;

        public void start() {
            startTime = System.currentTimeMillis();
            startElapsedRealtime = SystemClock.elapsedRealtime();
        }

        public void addOverallEvents(int more) {
            overallEvents += more;
        }

        public void addPreProcessedEvents(int more) {
            preProcessedEvents += more;
        }

        public void addPostProcessedEvents(int more) {
            postProcessedEvents += more;
        }

        @Override
        public String toString() {
            // Elapsed realtime is cut to whole seconds; for example 3725000 ms becomes 3725 s and
            // prints as 1:02:05.
            return CleanupTask.appendHistory(new StringBuilder()
                    .append("Service start time ").append(sdf.format(new Date(startTime))).append(System.lineSeparator())
                    .append("Service start elapsed realtime ").append(DateUtils.formatElapsedTime(startElapsedRealtime/1000)).append(System.lineSeparator())
                    .append("Overall events arrived ").append(overallEvents).append(System.lineSeparator())
                    .append("Events pre processed ").append(preProcessedEvents).append(System.lineSeparator())
                    .append("Events post processed ").append(postProcessedEvents).append(System.lineSeparator())
            ).toString();
        }
    }

    /**
     * Identity matters here: onTaskFinished compares the instance with both fields to tell which
     * flush fired.
     */
    private class TaskFinisher implements Runnable {
        @Override
        public void run() {
            onTaskFinished(this);
        }
    }

    private class LoggingReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if ("com.garrobex.privacydashboard.ClientService.intent.action.ENABLED_EVENT_LOGGING".equals(action)) {
                    // A missing extra means enable. The change goes straight to the stats manager
                    // for this callback; the preference is not written here.
                    boolean enabled = intent.getBooleanExtra("enabled", true);
                    statsManager.enableEventLogging(statsCallback, enabled);
                    DtekUtils.logDebug("ClientService", "Logging event data: " + enabled, Log.DEBUG);
                } else
                    Log.w("ClientService", "intent not handled in broadcast receiver: " + action);
            }
        }

    }

    /**
     * The synchronized re-check makes concurrent first calls share one instance, while getStats
     * skips the lock once stats exists.
     */
    private static synchronized ServiceStats createStats() {
        if (stats == null) {
            stats = new ServiceStats();
        }
        return stats;
    }

    public static ServiceStats getStats() {
        if (stats == null) {
            stats = createStats();
        }
        return stats;
    }

    /**
     * Process-wide guard for uncaught exceptions. A crash more than 10 s after the last recorded
     * crash is logged and passed on to the earlier handler, which normally ends the process. A
     * crash within 10 s releases resources and disables the service instead. For example, a last
     * crash at uptime 50000 and a new one at 56000 give 6000, which is not above 10000, so the
     * service is disabled.
     */
    private class CrashHandler implements Thread.UncaughtExceptionHandler {

        private Thread.UncaughtExceptionHandler defaultHandler;

        public CrashHandler() {
            // The handler that was installed before this one is captured here, so normal crash
            // handling stays the fallback. A guard left by an earlier instance of the service in
            // this process is skipped for the handler it wrapped.
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            if (defaultHandler instanceof CrashHandler) {
                defaultHandler = ((CrashHandler) defaultHandler).defaultHandler;
            }
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            DtekUtils.logError("ClientService.UncaughtExceptionHandler", "Uncaught exception: ", e);
            // Read before it is overwritten, so the comparison uses the previous crash time.
            long latestCrashTime = DtekUtils.getLatestCrashTime(ClientService.this);
            DtekUtils.setLatestCrashTime(ClientService.this);
            long currentUptimeMillis = SystemClock.uptimeMillis();
            DtekUtils.logDebug("ClientService.UncaughtExceptionHandler", "latestCrashTime: " +
                    latestCrashTime + ", currentUptimeMillis: " + currentUptimeMillis, Log.DEBUG);
            if ((currentUptimeMillis - latestCrashTime) > (10 * 1000)) {
                DtekUtils.logDebug("ClientService.UncaughtExceptionHandler", "Sending exception to default handler", Log.DEBUG);
                defaultHandler.uncaughtException(t, e);
            } else {
                // disable the service
                DtekUtils.logDebug("ClientService.UncaughtExceptionHandler",
                                    "Service crashed recently - disable service", Log.DEBUG);
                // The exception is not passed on here; the throwing thread still ends, but the
                // default crash handling is skipped.
                releaseResources();
                DtekUtils.setServiceEnabled(ClientService.this, false);
            }
        }

    }

    private void setCrashHandler() {
        // Replaces the default handler for every thread in the process, not only the service's
        // threads.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
    }
}
