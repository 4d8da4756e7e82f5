/*
 * Turns sensor-access events and broadcast actions into status-bar notifications and alert
 * records. A lazily built singleton owns a single-thread executor, a timer and a
 * NotificationWorker. Callers add event ids, or per-package sensor removals and whole-package
 * removals, to the worker's two queues. scheduleUpdate then submits the worker to the executor no
 * more than once per 200 ms; otherwise a timer task retries. Each worker pass first applies
 * removals to its per-package holder map, then loads queued events from the content provider in
 * batches, and last posts one notification per changed package. A receiver guarded by a permission
 * routes view, delete, dismiss-all, low-storage and BIDE actions into the same queues or into
 * notifications with negative ids (-1, -4, -5, -6).
 */
package com.garrobex.privacydashboard.events;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.garrobex.privacydashboard.AlertsListActivity;
import com.garrobex.privacydashboard.DtekUtils;
import com.garrobex.privacydashboard.R;
import com.garrobex.privacydashboard.SafeguardActivity;
import com.garrobex.privacydashboard.SensorUtils;
import com.garrobex.privacydashboard.SystemListActivity;
import com.garrobex.privacydashboard.UsageTrackerActivity;
import com.garrobex.privacydashboard.content.DashboardContract;
import com.garrobex.privacydashboard.content.StorageUtils;
import com.garrobex.privacydashboard.safeguard.SafeguardItem;
import com.garrobex.privacydashboard.safeguard.SafeguardManager;
import com.garrobex.privacydashboard.safeguard.ui.AdvancedSafeguardActivity;
import com.garrobex.privacydashboard.safeguard.ui.BlackBerryOsIntegritySafeguardActivity;
import com.garrobex.privacydashboard.settings.SettingsActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class NotificationHelper {
    private static final String TAG = NotificationHelper.class.getSimpleName();
    /**
     * Shared helper. getInstance tests it without a lock, and createInstance tests it again under
     * the class lock, so concurrent first calls still build only one helper.
     */
    private static NotificationHelper instance = null;
    /**
     * Owns the pending queues and the holder map. Its passes run on the executor, while the
     * receiver and callers reach into it from their own threads.
     */
    private NotificationWorker worker;
    private Context context;
    private Timer timer;
    /**
     * A single thread, so worker passes never overlap; the worker's running flag also keeps more
     * than one pass from being queued.
     */
    private ExecutorService executor;
    private BroadcastReceiver receiver;
    /**
     * Uptime of the last submission to the executor, used by scheduleUpdate for the 200 ms
     * throttle. It starts at 0, so the first call always passes the time check.
     */
    private long lastRunMillis;
    /**
     * True while a RefreshTask is pending, so throttled calls add at most one retry to the timer
     * at a time.
     */
    private AtomicBoolean scheduled = new AtomicBoolean(false);

    /**
     * The context argument is ignored; the result only tells whether getInstance has built the
     * helper yet.
     */
    public static boolean isInstantiated(Context context) {
        return instance != null;
    }

    /**
     * Only the context passed on the first call is kept; later calls ignore their argument.
     */
    public static NotificationHelper getInstance(Context context) {
        if (instance == null) {
            instance = createInstance(context);
        }
        return instance;
    }

    /**
     * Builds an empty notification carrying the boolean extra set below. On API 26 and later it
     * first makes sure the low-importance default channel exists, because a builder tied to a
     * channel id needs that channel to be shown.
     */
    public static Notification createNotification(Context context) {
        Notification.Builder builder;
        Bundle bundle = new Bundle();

        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager notificationManager;
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists does not add a second channel, so
            // repeating this on every call is allowed.
            notificationManager.createNotificationChannel(new NotificationChannel("DTEK_NOTIFICATION_DEFAULT_CHANNEL_ID", context
                    .getString(R.string.default_notification_channel_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, "DTEK_NOTIFICATION_DEFAULT_CHANNEL_ID");
        } else {
            builder = new Notification.Builder(context);
        }

        bundle.putBoolean("com.garrobex.hideable", true);
        return builder.addExtras(bundle).build();
    }

    /**
     * -6 is the id postWeeklyScan notifies under, so this removes the weekly scan notification if
     * it is shown.
     */
    public static void cancelWeeklyNotification(Context context) {
        NotificationManager mNotificationManager;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(-6);
    }

    /**
     * The worker is built before registerReceiver because onReceive calls into it. The executor
     * and timer also exist before any broadcast can enqueue work.
     */
    public NotificationHelper(Context context) {
        this.context = context;
        executor = Executors.newSingleThreadExecutor();
        timer = new Timer();
        worker = new NotificationWorker(this.context);
        registerReceiver();
        createChannel(context);
    }

    /**
     * Registers the receiver of the notification actions unless it is registered already. The
     * service calls it again when it is created, since its release unregisters the receiver.
     */
    public void registerReceiver() {
        if (receiver != null) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.garrobex.privacydashboard.NotificationManager.ACTION_VIEW");
        filter.addAction("com.garrobex.privacydashboard.NotificationManager.ACTION_DISMISS_ALL");
        filter.addAction("com.garrobex.privacydashboard.NotificationManager.LOW_STORAGE_INTENT_ACTION");
        filter.addAction("com.garrobex.privacydashboard.NotificationManager.ACTION_DELETE");
        filter.addAction("com.garrobex.privacydashboard.NotificationManager.BIDE_CHANGED_INTENT_ACTION");
        filter.addAction("com.garrobex.privacydashboard.NotificationManager.ACTION_ALERT");
        filter.addAction("com.garrobex.privacydashboard.NotificationManager.ACTION_SYSTEM");
        // Adds one ACTION_OPEN action per supported sensor, with the id appended to the prefix; a
        // sensor id of 3 would give the action ending in ACTION_OPEN3.
        for (int i = 0; i < SensorUtils.SUPPORTED_SENSOR_IDS.length; i++)
            filter.addAction("com.garrobex.privacydashboard.NotificationManager.ACTION_OPEN" + SensorUtils.SUPPORTED_SENSOR_IDS[i]);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A null intent carries no action, so it is ignored.
                if (intent == null)
                    return;
                if ("com.garrobex.privacydashboard.NotificationManager.ACTION_DELETE".equals(intent.getAction())) {
                    DtekUtils.logDebug(TAG, "Notification deleted by user.", Log.DEBUG);
                    // The default -1 is the value removeHolder treats as "no id", so a delete
                    // broadcast without the extra drops nothing. Only the holder is removed; the
                    // user has already dismissed the notification itself.
                    Long packageId = intent.getLongExtra("com.garrobex.privacydashboard.NotificationManager.EXTRA_PACKAGE_ID", -1);
                    worker.removeHolder(packageId);
                } else if ("com.garrobex.privacydashboard.NotificationManager.ACTION_VIEW".equals(intent.getAction())) {
                    DtekUtils.logDebug(TAG, "Events are viewed by user.", Log.DEBUG);
                    // Queues a type-0 item that removes this sensor from the package's holder on
                    // the next pass. With a missing package id (Long.MIN_VALUE), or with no holder
                    // for that id, the pass only logs.
                    int sensorId = intent.getIntExtra("com.garrobex.privacydashboard.NotificationManager.EXTRA_SENSOR_ID", -1);
                    String packageName = intent.getStringExtra("com.garrobex.privacydashboard.NotificationManager.EXTRA_PACKAGE_NAME");
                    Long packageId = intent.getLongExtra("com.garrobex.privacydashboard.NotificationManager.EXTRA_PACKAGE_ID", Long.MIN_VALUE);
                    enqueueUpdate(sensorId, packageName, packageId);
                } else if ("com.garrobex.privacydashboard.NotificationManager.ACTION_DISMISS_ALL".equals(intent.getAction())) {
                    DtekUtils.logDebug(TAG, "Dismiss all notifications.", Log.DEBUG);
                    NotificationHelper.this.dismissAll();
                } else if ("com.garrobex.privacydashboard.NotificationManager.LOW_STORAGE_INTENT_ACTION".equals(intent.getAction())) {
                    DtekUtils.logDebug(TAG, "Not enough free storage space.", Log.DEBUG);
                    // This and postBideError below build and post on the receiver's handler
                    // thread, not on the executor.
                    worker.postLowStorage();
                } else if ("com.garrobex.privacydashboard.NotificationManager.BIDE_CHANGED_INTENT_ACTION".equals(intent.getAction())) {
                    DtekUtils.logDebug(TAG, "BIDE sensor changed from green to red", Log.DEBUG);
                    worker.postBideError();
                }
            }
        };
        // Only senders holding this permission can deliver these actions. new Handler() binds
        // onReceive to the registering thread's Looper, so this must run on a thread that has one.
        this.context.registerReceiver(receiver, filter, "com.garrobex.privacydashboard.ACCESS_INTERNAL_DATA", new Handler());
    }

    /**
     * On API 26 and later, posts name this channel id, so the channel must exist before the first
     * notify. Earlier releases have no channels.
     */
    private static void createChannel(Context context) {
        NotificationManager notificationManager;
        if (Build.VERSION.SDK_INT >= 26) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel("DTEK_NOTIFICATION_DEFAULT_CHANNEL_ID", context
                    .getString(R.string.default_notification_channel_name), NotificationManager.IMPORTANCE_LOW));
        } else {
            Log.d(TAG, "No O or above, no need for notificationChannel");
        }
    }

    /**
     * Synchronized on the class, so the second null check sees any helper built by a thread that
     * held the lock first.
     */
    private static synchronized NotificationHelper createInstance(Context context) {
        if (instance == null) {
            instance = new NotificationHelper(context);
        }
        return instance;
    }

    /**
     * compareAndSet lets only the first caller schedule a retry. The 200 ms delay matches the
     * throttle window, so the retry usually lands after it has passed.
     */
    private void scheduleRefresh() {
        if (scheduled.compareAndSet(false, true)) {
            timer.schedule(new RefreshTask(), 200);
        }
    }

    // Runs the worker at most once every 200 ms; otherwise retries later through the timer.
    private void scheduleUpdate() {
        // Uptime is monotonic, so changes to the wall clock cannot stall or speed up the throttle.
        // For example, with the last run at 1000 and a call at 1150, 150 is not over 200, so a
        // retry is scheduled; at 1350 the gap is 350 and the worker is submitted if it is idle.
        long millisNow = SystemClock.uptimeMillis();
        // The time test comes first, so running is set only when a submission really follows. If a
        // pass is still running, the call falls through to a retry, so items enqueued during that
        // pass are not left waiting until the next event.
        if ((millisNow - lastRunMillis) > 200 && worker.running.compareAndSet(false, true)) {
            lastRunMillis = millisNow;
            executor.execute(worker);
        } else {
            scheduleRefresh();
        }
    }

    /**
     * Scans the active notifications for a matching id, ignoring tags. Package notifications use
     * id 0 with a tag, so the negative system ids never collide with them.
     */
    public Boolean isNotificationActive(int id) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification[] notifications = mNotificationManager.getActiveNotifications();
        Boolean result = false;
        for (StatusBarNotification notification : notifications) {
            if (notification.getId() == id) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Handles only the first of -4, -1 and -6 that is active. BIDE and low-storage notifications
     * are cancelled and then posted again on the caller's thread, while the weekly scan is only
     * cancelled.
     */
    public void cancelSystemNotifications() {
        if (isNotificationActive(-4)) {
            worker.cancelNotification(-4);
            worker.postBideError();
        } else if (isNotificationActive(-1)) {
            worker.cancelNotification(-1);
            worker.postLowStorage();
        } else if (isNotificationActive(-6)) {
            worker.cancelNotification(-6);
        }
    }

    /**
     * The queue is unbounded, so offer fails only if it ever reaches Integer.MAX_VALUE items. The
     * item is type 0, which removes one sensor from the package's holder.
     */
    public void enqueueUpdate(int sensorId, String packageName, long packageId) {
        if (!worker.pendingUpdates.offer(new NotificationWorker.QueueItem(packageId, sensorId, packageName)))
            DtekUtils.logDebug(TAG, "Cannot add notification update to queue", Log.VERBOSE);
        scheduleUpdate();
    }

    /**
     * The id is matched against enabledNotifications_eventId in the next pass, which adds or
     * refreshes the package's sensor entries.
     */
    public void enqueueEventId(long eventId) {
        if (!worker.pendingIds.offer(eventId))
            DtekUtils.logDebug(TAG, "Cannot add notification to queue", Log.VERBOSE);
        scheduleUpdate();
    }

    /**
     * Type 1 drops the whole holder and cancels the package's notification on the next pass.
     */
    public void enqueueRemove(Long packageId) {
        if (!worker.pendingUpdates.offer(new NotificationWorker.QueueItem(packageId, 1)))
            DtekUtils.logDebug(TAG, "Cannot add notification remove to queue", Log.VERBOSE);
        scheduleUpdate();
    }

    /**
     * Runs synchronously on the caller's thread, outside the queues and the executor.
     */
    public void showWeeklyScan(String scoreText) {
        worker.postWeeklyScan(scoreText);
    }

    /**
     * The queues are cleared first, so events still waiting cannot bring back packages that are
     * being removed. Removal items are then queued for each known holder; the holders themselves
     * go away later, on the executor.
     */
    public void dismissAll() {
        worker.pendingIds.clear();
        worker.pendingUpdates.clear();

        // ConcurrentHashMap iteration is weakly consistent, so the worker may change the map
        // during this loop without an exception. Each enqueueRemove triggers scheduleUpdate, and
        // the throttle merges these into few passes.
        for (NotificationWorker.PackageHolder holder : worker.holders.values()) {
            enqueueRemove(holder.packageId);
        }
        // The low-storage (-1) and BIDE (-4) notifications are cancelled at once; the sensitive
        // (-5) and weekly (-6) ones are left.
        worker.cancelNotification(-1);
        worker.cancelNotification(-4);
    }

    public void unregisterReceiver() {
        if (receiver != null) {
            // Resetting the field lets a later registerReceiver register again.
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Holds the per-package state and builds every notification. As a Runnable it is the single
     * task the executor runs. As a listener it only removes itself once the safeguard manager
     * reports ready.
     */
    private static class NotificationWorker implements SafeguardItem.ItemChangeListener, Runnable {

        /**
         * Set to true by scheduleUpdate before submitting and cleared in run's finally, so at most
         * one pass is queued or running.
         */
        AtomicBoolean running = new AtomicBoolean(false);
        /**
         * Filled from any thread through enqueueEventId and drained only by processQueues;
         * dismissAll clears it.
         */
        LinkedBlockingQueue<Long> pendingIds = new LinkedBlockingQueue<>();
        LinkedBlockingQueue<QueueItem> pendingUpdates = new LinkedBlockingQueue<QueueItem>();

        private final int maxQueueSize = 500;
        /**
         * Package id to holder. The executor changes it in processQueues and the receiver thread
         * in removeHolder, which is why it is a concurrent map.
         */
        private final ConcurrentHashMap<Long, PackageHolder> holders = new ConcurrentHashMap<>();
        private final Context context;
        /**
         * Next PendingIntent request code, starting at 1; see nextRequestCode.
         */
        private int nextRequestCode = 1;

        public NotificationWorker(Context context) {
            this.context = context;
        }

        @Override
        public void onStateChanged(SafeguardItem item) {
            // Only stops listening once the manager is ready; the changed item itself is not used.
            SafeguardManager safeguardManager = SafeguardManager.getInstance(context);
            if (safeguardManager.isReady()) {
                safeguardManager.removeListener(this);
            }
        }

        public void removeHolder(Long packageId) {
            DtekUtils.logDebug(TAG, "Delete stored notification with tag:" + packageId, Log.DEBUG);
            // -1 is the default the delete broadcast uses when no package id is sent.
            if (packageId == null || packageId == -1) {
                DtekUtils.logDebug(TAG, "Not found notification with tag:" + packageId, Log.DEBUG);
                return;
            }
            holders.remove(packageId);
        }

        @Override
        public void run() {
            try {
                processQueues();
            } catch (Exception e) {
                DtekUtils.logError(TAG, "Exception", e);
            } finally {
                running.set(false);
            }
        }

        /**
         * The resource depends on the sensor and on whether access was in the foreground or
         * sensitive, as chosen by SensorUtils.
         */
        private String getSensorText(Integer sensorId, boolean isForeground, boolean sensitive) {
            Resources res = context.getResources();
            int notificationResId = SensorUtils.getSensorNotificationDescRes(sensorId, isForeground, sensitive);
            return res.getString(notificationResId);
        }

        /**
         * Works in three phases: it applies removal and view items, then merges event rows into
         * holders, then posts each changed holder once. Removals run before events, so a package
         * dropped and then hit by a new event in the same pass comes back with a fresh holder.
         */
        @SuppressLint("UseSparseArrays")
        private void processQueues() {
            // A set, so a package with many events in one pass is posted only once.
            HashSet<Long> holdersToUpdate = new HashSet<>();
            ContentResolver contentResolver = context.getContentResolver();
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            QueueItem item;
            while ((item = pendingUpdates.poll()) != null) {
                if (item.packageId != null) {
                    DtekUtils.logDebug(TAG, "UeQ:Package id:" + item.packageId + " Package name:" + item.packageName, Log.DEBUG);
                    if (item.type == 1) {
                        holders.remove(item.packageId);
                        // Tag and id 0 match the notify call in postPackageNotification, so this
                        // removes exactly that package's notification.
                        mNotificationManager.cancel(item.packageId.toString(), 0);
                    } else {
                        PackageHolder holder = holders.get(item.packageId);
                        if (holder == null) {
                            DtekUtils.logDebug(TAG, "Holder not found for package id:" + item.packageId, Log.DEBUG);
                        } else if (holder.sensors.containsKey(item.sensorId)) {
                            // Removing the last sensor cancels the notification instead of keeping
                            // an empty holder. For example, with camera and microphone held,
                            // viewing camera leaves microphone; viewing microphone next cancels
                            // the notification.
                            if (holder.sensors.size() == 1) {
                                DtekUtils.logDebug(TAG, "One sensor left:" + holder.packageName, Log.DEBUG);
                                holders.remove(item.packageId);
                                mNotificationManager.cancel(item.packageId.toString(), 0);
                            } else {
                                DtekUtils.logDebug(TAG, "Update existing holder:" + holder.packageId, Log.DEBUG);
                                holder.sensors.remove(item.sensorId);
                                // Entries already marked sent are skipped when a holder is posted,
                                // so the remaining sensors are not notified again by this step
                                // alone.
                                holdersToUpdate.add(item.packageId);
                            }
                        } else {
                            DtekUtils.logDebug(TAG, "Sensor id " + item.sensorId + " is already removed", Log.DEBUG);
                        }
                    }
                } else {
                    DtekUtils.logDebug(TAG, "Not found notification with tag:" + item.packageId, Log.DEBUG);
                }
            }

            Long eventId;
            while ((eventId = pendingIds.poll()) != null) {
                // Caps each IN list at 900 placeholders. With 1500 ids queued, the first poll
                // leaves 1499, so count = min(1500, 900) = 900 and 899 more are polled; the next
                // round sees 599 left and builds a batch of 600.
                int count = Math.min(pendingIds.size() + 1, 900);

                String[] args = new String[count];
                // Each id adds two characters, "?,", so count * 2 is the exact size needed.
                StringBuffer sb = new StringBuffer(count * 2);
                args[0] = String.valueOf(eventId);
                sb.append("?,");
                for (int i = 1; i < count && (eventId = pendingIds.poll()) != null; i++) {
                    args[i] = String.valueOf(eventId);
                    sb.append("?,");
                }
                // A dismiss-all may empty the queue early; the args keep one entry per "?,".
                args = Arrays.copyOf(args, sb.length() / 2);
                // Drops the trailing comma, turning "?,?," into "?,?".
                String params = sb.substring(0, sb.length() - 1);

                // The event ids are bound as selection arguments, one per placeholder. Rows come
                // from the enabled-notifications view with the columns in EventColumns.PROJECTION.
                Cursor cursor = contentResolver.query(DashboardContract.EnabledNotifications.uri, EventColumns.PROJECTION,
                        "enabledNotifications_eventId IN (" + params + ")", args, null);
                if (cursor != null) {
                    // On an empty cursor, moveToFirst fails and isAfterLast is true, so the loop
                    // below is skipped.
                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {
                        // Column indexes follow the PROJECTION order; index 5, the data column, is
                        // not read.
                        Long packageId = cursor.getLong(0);
                        Integer sensorId = cursor.getInt(3);
                        String packageName = cursor.getString(1);
                        boolean isTrusted = cursor.getInt(2) == 1;
                        boolean isForeground = cursor.getInt(6) == 1;
                        boolean isSensitive = cursor.getInt(7) == 1;
                        // Only background access to sensitive data by an app not marked trusted
                        // counts as sensitive. A foreground access or a trusted app always gives
                        // false.
                        boolean sensitive = !isForeground && isSensitive && !isTrusted;
                        long time = cursor.getLong(4);

                        DtekUtils.logDebug(TAG, "EvQ:Package id:" + packageId + " Package name:" + packageName, Log.DEBUG);
                        String description = getSensorText(sensorId, isForeground, sensitive);
                        PackageHolder holder = holders.get(packageId);
                        if (holder == null) {
                            DtekUtils.logDebug(TAG, "EvQ:Create new notification tag:" + packageId, Log.DEBUG);
                            holder = new PackageHolder();
                            holder.packageId = packageId;
                            holder.packageName = packageName;
                            holder.sensors = new HashMap<>();
                            SensorEntry sensorEntry = new SensorEntry();
                            sensorEntry.text = description;
                            sensorEntry.time = time;
                            sensorEntry.isSensitive = sensitive;
                            sensorEntry.isSent = false;
                            // A new holder starts with this one unsent entry.
                            holder.addSensor(sensorId, sensorEntry);
                            // Add new notification packages to holders.
                            holders.put(packageId, holder);
                            holdersToUpdate.add(packageId);
                        } else {
                            DtekUtils.logDebug(TAG, "Modify existing notification tag:" + packageId, Log.DEBUG);
                            SensorEntry sensorEntry;
                            // Only a new entry gets its text set; an existing entry keeps its
                            // first text, while its time and flags are refreshed below.
                            if (!holder.sensors.containsKey(sensorId)) {
                                sensorEntry = new SensorEntry();
                                sensorEntry.text = description;
                                holder.addSensor(sensorId, sensorEntry);
                            } else {
                                sensorEntry = holder.sensors.get(sensorId);
                            }
                            sensorEntry.time = time;
                            sensorEntry.isSensitive = sensitive;
                            // Clearing isSent makes postPackageNotification insert an alert and
                            // notify for this sensor again.
                            sensorEntry.isSent = false;
                            // add holders so we can post a notification later
                            holdersToUpdate.add(packageId);
                        }
                        cursor.moveToNext();
                    }
                    // Closed after each batch, so a batch's cursor is never left open while the
                    // next is queried.
                    cursor.close();
                }
            }
            for (Long id : holdersToUpdate) {
                PackageHolder holder = holders.get(id);
                // The receiver thread can remove a holder through removeHolder while this pass is
                // running, so the lookup may fail.
                if (holder == null) {
                    DtekUtils.logDebug(TAG, "Holder not found for package id:" + id, Log.DEBUG);
                } else {
                    // handles showing notified alerts and the notifications.
                    postPackageNotification(holder);
                }
            }
        }

        private void cancelNotification(int id) {
            NotificationManager mNotificationManager;
            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(id);
        }

        private void postPackageNotification(PackageHolder holder) {
            SharedPreferences sharedPreferences = DtekUtils.getPreferences(context, "com.garrobex.privacydashboard.PREFERENCES", Context.MODE_MULTI_PROCESS);
            // The first-launch flag defaults to true, so notifications stay off until it is
            // written as false while Google services are disabled.
            if (sharedPreferences.getBoolean("event_first_launch", true) && DtekUtils.isGoogleServicesDisabled()) {
                Log.d(TAG, "notifications disabled when on CN device before intro screens are done");
                return;
            }
            boolean priorityOnly = sharedPreferences.getBoolean("priority_notification_only_enabled", context.getResources().getBoolean(R.bool.priorityOnlyEnabledByDefault));
            boolean sensitiveNotif = sharedPreferences.getBoolean("sensitive_notification_enabled", context.getResources().getBoolean(R.bool.sensitivePermissionEnabledByDefault));
            boolean sendSensitiveAlert = false;
            // Each unsent entry is marked sent and recorded as an alert, and only then is it
            // checked against the notification settings.
            for (Map.Entry<Integer, SensorEntry> entry : holder.sensors.entrySet()) {
                if (entry.getValue().isSent) {
                    continue;
                }
                // Set before the settings check, so entries held back by preferences are not
                // considered again on later passes.
                entry.getValue().isSent = true;

                // insert alert even if notifications are toggled off
                int alertType;
                // 3 marks a sensitive alert and 1 a normal one. buildAlertIntent later receives 3
                // for the sensitive summary.
                if (entry.getValue().isSensitive) {
                    alertType = 3;
                } else {
                    alertType = 1;
                }
                StorageUtils.insertAlert(context, alertType, holder.packageId, holder.packageName, entry.getKey(), 0, System.currentTimeMillis());

                // if priority only is on stop and only send alerts, not notifs.
                if ((!entry.getValue().isSensitive && priorityOnly) || (entry.getValue().isSensitive && !sensitiveNotif)) {
                    continue;
                }

                // Sensitive entries do not get their own notification; they set a flag, and one
                // shared summary (id -5) is posted after the loop.
                if (entry.getValue().isSensitive) {
                    sendSensitiveAlert = true;
                } else {
                    Notification.Builder builder = new Notification.Builder(context);
                    builder.setAutoCancel(true);
                    // One notification per package, tagged with the package id as the removals
                    // expect; a newer entry replaces the shown one.
                    Resources res = context.getResources();
                    String label = DtekUtils.getAppLabel(context.getPackageManager(), holder
                            .packageName);
                    // Mute keeps only the default lights; otherwise DEFAULT_ALL also plays the
                    // default sound and vibration.
                    boolean mute = sharedPreferences.getBoolean("notifications_mute_enabled", context.getResources().getBoolean(R.bool.notificationMuteEnabledByDefault));
                    builder.setAutoCancel(true);
                    if (Build.VERSION.SDK_INT >= 26) {
                        builder.setChannelId("DTEK_NOTIFICATION_DEFAULT_CHANNEL_ID");
                    }
                    if (mute) {
                        builder.setDefaults(Notification.DEFAULT_LIGHTS);
                    } else {
                        builder.setDefaults(Notification.DEFAULT_ALL);
                    }

                    // setPriority affects only releases before API 26; from then on, the channel's
                    // low importance governs.
                    builder.setContentTitle(label)
                            .setContentText(entry.getValue().text)
                            .setSmallIcon(R.drawable.ic_dtek_24dp)
                            .setLargeIcon(BitmapFactory.decodeResource(res, SensorUtils
                                    .getSensorIconRes(entry.getKey())))
                            .setPriority(Notification.PRIORITY_LOW)
                            .setContentIntent(buildSensorIntent(holder.packageId, holder.packageName, entry.getKey()))
                            .setDeleteIntent(buildDeleteIntent(holder.packageId));

                    ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                            .notify(holder.packageId.toString(), 0, builder.build());
                }
            }
            if (sendSensitiveAlert) {
                postSensitiveNotification();
            }
        }

        /**
         * Runs on the caller's thread. The first-launch check matches the one used for package
         * notifications.
         */
        private void postWeeklyScan(String score) {
            Context appContext = context.getApplicationContext();
            SharedPreferences sharedPreferences = DtekUtils.getPreferences(appContext, "com.garrobex.privacydashboard.PREFERENCES", Context.MODE_PRIVATE);
            boolean isFirstLaunch = sharedPreferences.getBoolean("event_first_launch", true);
            if (isFirstLaunch && DtekUtils.isGoogleServicesDisabled()) {
                Log.d(TAG, "Weekly scan notification disabled when on CN device before intro screens are done");
                return;
            }
            float safeguardScore = SafeguardManager.getInstance(context).getScore();
            float maxScore = SafeguardManager.getInstance(context).getMaxScore();
            boolean excellentReportEnabled = sharedPreferences.getBoolean("excellent_weekly_report_notification_enabled", false);
            // Outside first launch, a perfect score (score >= max) skips the notification unless
            // the user opted into excellent reports; during first launch it is always shown.
            if (!isFirstLaunch && !excellentReportEnabled && safeguardScore >= maxScore) {
                Log.d(TAG, "user disabled weekly scan notification when score is perfect");
                return;
            }

            Notification.Builder builder = new Notification.Builder(context);
            builder.setAutoCancel(true);
            Resources res = context.getResources();
            PendingIntent pIntent = buildWeeklyIntent();
            boolean mute = DtekUtils.getPreferences(context, "com.garrobex.privacydashboard.PREFERENCES", Context.MODE_MULTI_PROCESS).getBoolean("notifications_mute_enabled", context.getResources().getBoolean(R.bool.notificationMuteEnabledByDefault));

            if (Build.VERSION.SDK_INT >= 26) {
                builder.setChannelId("DTEK_NOTIFICATION_DEFAULT_CHANNEL_ID");
            }

            if (mute) {
                builder.setDefaults(Notification.DEFAULT_LIGHTS);
            } else {
                builder.setDefaults(Notification.DEFAULT_ALL);
            }
            builder.setContentTitle(res.getString(R.string.weekly_scan_title))
                    .setContentText(context.getResources().getString(R.string.weekly_scan_text, score))
                    .setSmallIcon(R.drawable.ic_dtek_24dp)
                    .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.dtek))
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setContentIntent(pIntent);

            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .notify(-6, builder.build());
        }

        /**
         * Opens a back stack of the safeguard screen, then the advanced screen, with the usage
         * tracker on top for this package and sensor. FLAG_ONE_SHOT lets the intent be used only
         * once.
         */
        private PendingIntent buildSensorIntent(Long packageId, String packageName, Integer sensorType) {
            Intent cardIntent = new Intent(context, SafeguardActivity.class);
            cardIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            cardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            Intent advancedIntent = new Intent(context, AdvancedSafeguardActivity.class);
            advancedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Intent trackerIntent = new Intent(context, UsageTrackerActivity.class);
            trackerIntent.putExtra("package", packageName);
            trackerIntent.putExtra("sensor_type", sensorType);
            trackerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // A new request code per call keeps FLAG_UPDATE_CURRENT from changing the extras of an
            // intent already attached to another package's notification.
            return PendingIntent.getActivities(context, nextRequestCode(), new Intent[]{cardIntent, advancedIntent, trackerIntent},
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        /**
         * Sent when the user swipes the package's notification away, so its holder is dropped.
         */
        private PendingIntent buildDeleteIntent(long packageId) {
            // The action matches the receiver's filter. setPackage keeps the broadcast inside this
            // app.
            Intent deleteIntent = new Intent("com.garrobex.privacydashboard.NotificationManager.ACTION_DELETE");
            deleteIntent.setPackage(context.getPackageName());
            deleteIntent.putExtra("com.garrobex.privacydashboard.NotificationManager.EXTRA_PACKAGE_ID", packageId);
            return PendingIntent.getBroadcast(context, nextRequestCode(), deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        /**
         * During first launch the tap opens only the safeguard screen; afterwards the system list
         * is stacked on top of it.
         */
        private PendingIntent buildWeeklyIntent() {
            Context appContext = context.getApplicationContext();
            SharedPreferences sharedPreferences = DtekUtils.getPreferences(appContext, "com.garrobex.privacydashboard.PREFERENCES", Context.MODE_PRIVATE);
            boolean showIntro = sharedPreferences.getBoolean("event_first_launch", true);
            Intent cardIntent = new Intent(context, SafeguardActivity.class);
            PendingIntent pIntent;
            cardIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            cardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (showIntro) {
                pIntent = PendingIntent.getActivities(context, nextRequestCode(), new Intent[]{cardIntent},
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                Intent listIntent = new Intent(context, SystemListActivity.class);
                listIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                pIntent = PendingIntent.getActivities(context, nextRequestCode(), new Intent[]{cardIntent, listIntent},
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            }
            return pIntent;
        }

        /**
         * Each PendingIntent gets its own request code, so FLAG_UPDATE_CURRENT does not overwrite
         * the extras of one already attached to another notification. The code wraps from
         * Integer.MAX_VALUE back to 1.
         */
        private int nextRequestCode() {
            // Returns the current code and then advances it; after returning Integer.MAX_VALUE,
            // the next call returns 1.
            int id = nextRequestCode;
            if (nextRequestCode == Integer.MAX_VALUE) {
                nextRequestCode = 1;
            } else {
                nextRequestCode++;
            }
            return id;
        }

        /**
         * Uses id -1, so a repeat post replaces the shown low-storage notice. Request code 0 means
         * each call gets the same PendingIntent for the settings screen.
         */
        private void postLowStorage() {
            Notification.Builder builder = new Notification.Builder(context);
            boolean mute = DtekUtils.getPreferences(context, "com.garrobex.privacydashboard.PREFERENCES", Context.MODE_MULTI_PROCESS).getBoolean("notifications_mute_enabled", context.getResources().getBoolean(R.bool.notificationMuteEnabledByDefault));
            Resources res = context.getResources();
            Intent settingsIntent = new Intent(context, SettingsActivity.class);
            PendingIntent storageIntent = PendingIntent.getActivity(context, 0, settingsIntent, 0);
            builder.setAutoCancel(true);
            if (Build.VERSION.SDK_INT >= 26) {
                builder.setChannelId("DTEK_NOTIFICATION_DEFAULT_CHANNEL_ID");
            }
            if (mute) {
                builder.setDefaults(Notification.DEFAULT_LIGHTS);
            } else {
                builder.setDefaults(Notification.DEFAULT_ALL);
            }
            builder.setContentTitle(res.getString(R.string.notification_low_storage_title))
                    .setContentText(res.getString(R.string.notification_low_storage_text))
                    .setSmallIcon(R.drawable.ic_dtek_24dp)
                    .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.dtek))
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setContentIntent(storageIntent);

            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .notify(-1, builder.build());
        }

        /**
         * Uses id -4, the id dismissAll and cancelSystemNotifications cancel. A repeat post
         * replaces the shown notice.
         */
        private void postBideError() {
            Notification.Builder builder = new Notification.Builder(context);
            builder.setAutoCancel(true);
            Resources res = context.getResources();
            Intent integrityIntent = new Intent(context, BlackBerryOsIntegritySafeguardActivity.class);
            PendingIntent bideIntent = PendingIntent.getActivity(context, 0, integrityIntent, 0);
            boolean mute = DtekUtils.getPreferences(context, "com.garrobex.privacydashboard.PREFERENCES", Context.MODE_MULTI_PROCESS).getBoolean("notifications_mute_enabled", context.getResources().getBoolean(R.bool.notificationMuteEnabledByDefault));

            if (Build.VERSION.SDK_INT >= 26) {
                builder.setChannelId("DTEK_NOTIFICATION_DEFAULT_CHANNEL_ID");
            }
            if (mute) {
                builder.setDefaults(Notification.DEFAULT_LIGHTS);
            } else {
                builder.setDefaults(Notification.DEFAULT_ALL);
            }
            builder.setContentTitle(res.getString(R.string.notification_bide_error_title))
                    .setContentText(res.getString(R.string.notification_bide_error_subtext))
                    .setSmallIcon(R.drawable.ic_dtek_24dp)
                    .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.dtek))
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setContentIntent(bideIntent);

            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .notify(-4, builder.build());
        }

        /**
         * One summary for all sensitive accesses under id -5; each post replaces the previous one
         * and opens the alert list filtered to type 3.
         */
        private void postSensitiveNotification() {
            Context appContext = context.getApplicationContext();
            SharedPreferences sharedPreferences = DtekUtils.getPreferences(appContext, "com.garrobex.privacydashboard.PREFERENCES", Context.MODE_PRIVATE);
            if (sharedPreferences.getBoolean("event_first_launch", true) && DtekUtils.isGoogleServicesDisabled()) {
                Log.d(TAG, "Sensitive permission disabled when on CN device before intro screens are done");
                return;
            }
            Notification.Builder builder = new Notification.Builder(context);
            builder.setAutoCancel(true);
            Resources res = context.getResources();
            PendingIntent pIntent = buildAlertIntent(3);
            DtekUtils.getPreferences(context, "com.garrobex.privacydashboard.PREFERENCES", Context.MODE_MULTI_PROCESS);
            // The mute flag is read from the preferences loaded through the application context
            // above.
            boolean mute = sharedPreferences.getBoolean("notifications_mute_enabled", context.getResources().getBoolean(R.bool.notificationMuteEnabledByDefault));
            builder.setAutoCancel(true);
            if (Build.VERSION.SDK_INT >= 26) {
                builder.setChannelId("DTEK_NOTIFICATION_DEFAULT_CHANNEL_ID");
            }
            if (mute) {
                builder.setDefaults(Notification.DEFAULT_LIGHTS);
            } else {
                builder.setDefaults(Notification.DEFAULT_ALL);
            }
            builder.setContentTitle(context.getResources().getString(R.string.notification_sensitive_permission_title))
                    .setContentText(res.getString(R.string.notification_sensitive_permission_text))
                    .setSmallIcon(R.drawable.ic_dtek_24dp)
                    .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.dtek))
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setContentIntent(pIntent);

            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .notify(-5, builder.build());
        }

        /**
         * The type is passed to the alert list as the sensor_type extra. Because each call gets a
         * fresh request code, without FLAG_UPDATE_CURRENT, a pending intent already shown is never
         * changed.
         */
        private PendingIntent buildAlertIntent(int type) {
            Intent cardIntent = new Intent(context, SafeguardActivity.class);
            cardIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            cardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            Intent alertsIntent = new Intent(context, AlertsListActivity.class);
            alertsIntent.putExtra("sensor_type", type);
            alertsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            return PendingIntent.getActivities(context, nextRequestCode(), new Intent[]{cardIntent, alertsIntent}, PendingIntent.FLAG_ONE_SHOT);
        }

        /**
         * Latest event for one sensor of a package. isSent stays false until
         * postPackageNotification handles it.
         */
        private static class SensorEntry {
            long time;
            String text;
            boolean isSensitive;
            boolean isSent;
        }

        /**
         * State for one package's notification. It lives in the holders map until it is dismissed,
         * removed or loses its last sensor.
         */
        private static class PackageHolder {
            Long packageId;
            String packageName;
            HashMap<Integer, SensorEntry> sensors;

            /**
             * Keeps the first entry for a sensor id; callers that need changes update the stored
             * entry in place.
             */
            void addSensor(Integer sensorId, SensorEntry sensorEntry) {
                if (!sensors.containsKey(sensorId)) {
                    sensors.put(sensorId, sensorEntry);
                }
            }
        }

        /**
         * The order of these names fixes the cursor indexes read in processQueues.
         */
        private interface EventColumns {
            String[] PROJECTION = new String[]{
                    "enabledNotifications_packageId",
                    "enabledNotifications_packageName",
                    "enabledNotifications_packageTrusted",
                    "enabledNotifications_sensor",
                    "enabledNotifications_time",
                    "enabledNotifications_data",
                    "enabledNotifications_isForeground",
                    "enabledNotifications_sensitive"
            };
        }

        /**
         * Type 0 removes one sensor and carries sensorId and packageName; type 1 drops the whole
         * package, leaving sensorId at 0 and packageName null.
         */
        public static class QueueItem {
            public int sensorId;
            public String packageName;
            public Long packageId = null;
            public int type = 0;

            public QueueItem(Long packageId, int type) {
                this.packageId = packageId;
                this.type = type;
            }

            public QueueItem(Long packageId, int sensorId, String packageName) {
                this.sensorId = sensorId;
                this.packageName = packageName;
                this.packageId = packageId;
            }
        }
    }

    /**
     * Runs on the Timer thread. It clears the flag before calling scheduleUpdate, so a call that
     * is still throttled, or finds the worker busy, can schedule a new retry.
     */
    private class RefreshTask extends TimerTask {
        @Override
        public void run() {
            scheduled.set(false);
            scheduleUpdate();
        }
    }
}
