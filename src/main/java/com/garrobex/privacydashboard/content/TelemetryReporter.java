/*
 * Aggregates sensor-usage events and per-app notification settings from the dashboard's content
 * provider into JSON summaries and hands each one to Telemetry.logSummary. Work runs either on a
 * single shared background task, started through startTelemetry and held under a partial wake
 * lock, or synchronously on the caller's thread through sendIfIdle. Event details are
 * time-windowed: the end of each window is saved in shared preferences and becomes the start of
 * the next, so each event is counted in one report. Device config is a full snapshot of every
 * settings row, with the package's requested permissions and their grant state added.
 */
package com.garrobex.privacydashboard.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.garrobex.privacydashboard.DtekUtils;
import com.garrobex.privacydashboard.Telemetry;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TelemetryReporter extends AsyncTask<Context, Void, Void> {
    private static final String LOG_TAG = TelemetryReporter.class.getSimpleName();

    /**
     * The one shared task that startTelemetry creates, reuses or replaces; isRunning and isPending
     * read its status.
     */
    private static TelemetryReporter telemetryTask;

    /**
     * A sensor's integer in the events and settings tables is its index here, and the array length
     * sizes every per-package array below. Rows with a sensor outside 0..length-1 are logged and
     * dropped.
     */
    public static final String[] SENSOR_NAMES =
            {"Test", "Location", "Contacts", "Messaging", "Microphone", "Camera", "Video", "Photo",
             "Camera Preview", "Calendar", "Phone", "App Install"};

    private interface EventColumns {
        static final Uri CONTENT_URI = DashboardContract.EventsData.uri;
        /**
         * sendEventDetails reads these columns by position (0 package, 1 sensor, 2 quantity, 3
         * foreground flag), so their order must not change.
         */
        String[] PROJECTION = {"eventsData_packageName",
                "eventsData_sensor",
                "eventsData_quantity",
                "eventsData_isForeground"};
    }

    private interface DeviceConfigColumns {
        static final Uri CONTENT_URI = DashboardContract.SensorNotificationsSettings.uri;
        /**
         * Read by position in sendDeviceConfig: 0 package, 1 sensor, 2 notification flag.
         */
        String[] PROJECTION = {
                "sensorNotificationsSettings_packageName",
                "sensorNotificationsSettings_sensor",
                "sensorNotificationsSettings_notf"};
    }

    /**
     * Running totals for one package, one foreground and one background count per sensor index.
     */
    static class EventDetailsEntry {
        private int[] foregroundCounts;
        private int[] backgroundCounts;

        EventDetailsEntry() {
            foregroundCounts = new int[SENSOR_NAMES.length];
            backgroundCounts = new int[SENSOR_NAMES.length];
            for (int i = 0; i < SENSOR_NAMES.length; i++) {
                foregroundCounts[i] = 0;
                backgroundCounts[i] = 0;
            }
        }

        /**
         * The range check stops a bad sensor value from throwing ArrayIndexOutOfBoundsException
         * and aborting the whole report.
         */
        void addCount(int sensor, int quantity, boolean isForeground) {
            if (sensor >= 0 && sensor < SENSOR_NAMES.length) {
                if (isForeground) {
                    foregroundCounts[sensor] += quantity;
                } else {
                    backgroundCounts[sensor] += quantity;
                }
            } else {
                DtekUtils.logDebug(LOG_TAG, "sendEventDetails " + sensor + " overflow " + SENSOR_NAMES.length, 1);
            }
        }

        /**
         * Sensors with both counts at zero are left out. For example, 3 foreground Location events
         * give [{"Location":{"fg":3,"bg":0}}]. A package whose rows all had out-of-range sensors
         * yields an empty array.
         */
        public JSONArray toJson() {
            JSONArray jsonArray = new JSONArray();
            try {
                for (int i = 0; i < SENSOR_NAMES.length; i++) {
                    if (foregroundCounts[i] > 0 || backgroundCounts[i] > 0) {
                        JSONObject obj = new JSONObject();
                        obj.put(SENSOR_NAMES[i], new JSONObject("{fg:" + foregroundCounts[i] + ",bg:" + backgroundCounts[i] + "}"));
                        jsonArray.put(obj);
                    }
                }
            } catch (JSONException e) {
                DtekUtils.logError(LOG_TAG, e.getMessage(), e);
            }

            return jsonArray;
        }
    }

    static class DeviceConfigEntry {
        private PackageInfo mPackageInfo;
        private boolean[] enabledNotifications;

        DeviceConfigEntry(PackageInfo pi) {
            mPackageInfo = pi;
            enabledNotifications = new boolean[SENSOR_NAMES.length];
            for (int i = 0; i < SENSOR_NAMES.length; i++) {
                enabledNotifications[i] = false;
            }
        }

        void setNotification(int sensor, boolean enabled) {
            if (sensor >= 0 && sensor < SENSOR_NAMES.length) {
                enabledNotifications[sensor] = enabled;
            } else {
                DtekUtils.logDebug(LOG_TAG, "sendDeviceConfig " + sensor + " overflow " + SENSOR_NAMES.length, 1);
            }
        }

        /**
         * Unlike event details, every sensor appears here, including disabled ones. Permissions
         * are added only when package info was found.
         */
        public JSONObject toJson() {
            JSONObject obj = new JSONObject();
            try {
                JSONArray notifs = new JSONArray();
                for (int i = 0; i < SENSOR_NAMES.length; i++) {
                    JSONObject notif = new JSONObject("{\""+SENSOR_NAMES[i]+"\": " + (enabledNotifications[i] ? "Enabled" : "Disabled")+"}");
                    notifs.put(notif);
                }
                obj.put("notifications", notifs);
                if(mPackageInfo != null && mPackageInfo.requestedPermissions != null) {
                    JSONArray permissions = new JSONArray();
                    for (int i = 0;i < mPackageInfo.requestedPermissions.length;i++) {
                        // requestedPermissionsFlags runs parallel to requestedPermissions, so
                        // index i gives that permission's flags. If the GRANTED bit is set the
                        // entry reads Granted, otherwise Requested.
                        JSONObject perm = new JSONObject("{" +mPackageInfo.requestedPermissions[i]+ ": " + ((mPackageInfo.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED)!= 0 ?"Granted" : "Requested")+"}");
                        permissions.put(perm);
                    }
                    obj.put("permissions", permissions);
                }
                else {
                    DtekUtils.logDebug(LOG_TAG, "sendDeviceConfig mPackageInfo: " + mPackageInfo, 1);
                }
            } catch (JSONException e) {
                DtekUtils.logError(LOG_TAG, e.getMessage(), e);
            }

            return obj;
        }
    }

    private TelemetryReporter() {}

    /**
     * A running task is never restarted, and its RUNNING status is returned. With run false, only
     * a PENDING task is prepared. With run true, the task goes on the serial executor, so it
     * queues behind other serial AsyncTasks.
     */
    public static AsyncTask.Status startTelemetry(Context context,boolean run) {
        if (telemetryTask != null && telemetryTask.getStatus() == Status.RUNNING)
                return Status.RUNNING;

        // An AsyncTask instance can execute only once, so a finished task is replaced. A pending
        // one is reused.
        if (telemetryTask == null || telemetryTask.getStatus() == Status.FINISHED)
            telemetryTask = new TelemetryReporter();

        if(run)
            telemetryTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, context);

        return telemetryTask.getStatus();
    }

    /**
     * The partial wake lock keeps the CPU awake while both reports are built. The finally block
     * releases it even if a report throws.
     */
    protected Void performTelemetry(Context... params) {
        if (params == null || params.length == 0) {
            DtekUtils.logDebug(LOG_TAG, "no context provided for telemetry", 1);
            return null;
        }

        Context context = params[0];

        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dtek_telemetry");
        wakeLock.acquire();
        try {
            sendEventDetails(context);
            sendDeviceConfig(context);
        } finally {
            wakeLock.release();
        }

        return null;
    }

    @Override
    protected Void doInBackground(Context... params) {
        return performTelemetry(params);
    }

    private static PackageInfo findPackageInfo(Context ctx, String packageName) {

        try {
            return ctx.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException nnfe) {
            DtekUtils.logError(LOG_TAG, packageName + " not found.", nnfe);
        }
        return null;
    }

    /**
     * Runs both reports on the calling thread. It skips them while the background task is running
     * so the two do not report at once.
     */
    public static void sendIfIdle(Context context){
        if(!TelemetryReporter.isRunning()) {
            sendEventDetails(context);
            sendDeviceConfig(context);
        }
    }

    public static boolean isRunning(){
        return telemetryTask != null && telemetryTask.getStatus() == Status.RUNNING;
    }

    public static boolean isPending(){
        return telemetryTask != null && telemetryTask.getStatus() == Status.PENDING;
    }

    private static void sendEventDetails(Context context) {
        SharedPreferences sharedPrefs = DtekUtils.getPreferences(context, "com.garrobex.privacydashboard.PREFERENCES", Context.MODE_MULTI_PROCESS);
        // A default of 0 means the first report takes every stored event with a time above 0.
        long previousTelemetryMs = sharedPrefs.getLong("last_telemetry_event_details", 0);
        final long currentTelemetryMs = System.currentTimeMillis();
        // The window is open at the start and closed at the end (previous < time <= current), so
        // an event stamped exactly at the saved time is not counted twice.
        try (Cursor eventCursor = context.getContentResolver().query(
                EventColumns.CONTENT_URI,
                EventColumns.PROJECTION,
                "eventsData_time > ? AND eventsData_time <= ?",
                new String[]{String.valueOf(previousTelemetryMs), String.valueOf(currentTelemetryMs)},
                null)) {
                // This return leaves the method before the timestamp is saved, so the next run
                // queries the same, wider window again.
                if (eventCursor == null) {
                    DtekUtils.logDebug(LOG_TAG, "failed to get cursor", 1);
                    return;
                }

                DtekUtils.logDebug(LOG_TAG, "sendEventDetails " + eventCursor.getCount() + " entries.", 1);

                // Collapses the event rows into one entry per package; repeated rows for the same
                // package and sensor add their quantities together.
                HashMap<String, EventDetailsEntry> eventDetails = new HashMap<>();
                while (eventCursor.moveToNext()) {
                    String packageName = eventCursor.getString(0);
                    if (!eventDetails.containsKey(packageName)) {
                        eventDetails.put(packageName, new EventDetailsEntry());
                    }
                    int sensor = eventCursor.getInt(1);
                    int quantity = eventCursor.getInt(2);
                    boolean isForeground = eventCursor.getInt(3) != 0;

                    eventDetails.get(packageName).addCount(sensor, quantity, isForeground);
                }
            eventCursor.close();

            JSONArray jsonArray = new JSONArray();
            // Each package becomes {"packageName":[...sensor counts...]}. HashMap iteration order
            // is unspecified, so package order in the summary can vary.
            for (Map.Entry<String, EventDetailsEntry> eventDetailsEntry : eventDetails.entrySet()) {
                jsonArray.put(buildEntry(eventDetailsEntry.getKey(), eventDetailsEntry.getValue().toJson()));
            }
            String summary = jsonArray.toString();
            Telemetry.logSummary(Telemetry.SummaryEvent.SUMMARY_EVENT_DETAILS, summary);
            DtekUtils.logDebug(LOG_TAG, "sendEventDetails summary size: " + summary.length() + " bytes.", 1);
        }

        DtekUtils.logDebug(LOG_TAG, "sendEventDetails last time: " + previousTelemetryMs, 1);
        // Saved only after the summary was logged. apply writes asynchronously, and the next call
        // uses this value as its lower bound.
        sharedPrefs.edit().putLong("last_telemetry_event_details", currentTelemetryMs).apply();
    }

    private static void sendDeviceConfig(Context context) {
        // No selection is given, so every settings row is read and each report is a full snapshot.
        try (Cursor deviceConfigCursor = context.getContentResolver().query(
                DeviceConfigColumns.CONTENT_URI,
                DeviceConfigColumns.PROJECTION,
                null,
                null,
                null)) {
            if (deviceConfigCursor == null) {
                DtekUtils.logDebug(LOG_TAG, "failed to get cursor", 1);
                return;
            }

            DtekUtils.logDebug(LOG_TAG, "sendDeviceConfig " + deviceConfigCursor.getCount() + " entries.", 1);

            HashMap<String, DeviceConfigEntry> deviceConfig = new HashMap<>();
            while (deviceConfigCursor.moveToNext()) {
                String packageName = deviceConfigCursor.getString(0);
                if (!deviceConfig.containsKey(packageName)) {
                    // Package info is fetched once per package, on its first row. It is null if
                    // the package is not installed.
                    deviceConfig.put(packageName,new DeviceConfigEntry(findPackageInfo(context, packageName)));
                }
                // A nonzero notification column means enabled. A later row for the same package
                // and sensor overwrites an earlier one.
                deviceConfig.get(packageName).setNotification(deviceConfigCursor.getInt(1), deviceConfigCursor.getInt(2) != 0);
            }
            deviceConfigCursor.close();

            JSONArray jsonArray = new JSONArray();
            for (Map.Entry<String, DeviceConfigEntry> deviceConfigEntry : deviceConfig.entrySet()) {
                jsonArray.put(buildEntry(deviceConfigEntry.getKey(), deviceConfigEntry.getValue().toJson()));
            }
            String summary = jsonArray.toString();
            Telemetry.logSummary(Telemetry.SummaryEvent.SUMMARY_DEVICE_CONFIG, summary);
            DtekUtils.logDebug(LOG_TAG, "sendDeviceConfig summary size: " + summary.length() + " bytes.", 1);
        }
    }

    /**
     * Wraps a value under a single key, e.g. {"pkg":[...]}. On JSONException it returns the object
     * empty rather than failing the report.
     */
    private static JSONObject buildEntry(String key, JSONArray array) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(key, array);
        } catch (JSONException e) {
            DtekUtils.logError(LOG_TAG, e.getMessage(), e);
        }
        return jsonObject;
    }

    private static JSONObject buildEntry(String key, JSONObject obj) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(key, obj);
        } catch (JSONException e) {
            DtekUtils.logError(LOG_TAG, e.getMessage(), e);
        }
        return jsonObject;
    }
}
