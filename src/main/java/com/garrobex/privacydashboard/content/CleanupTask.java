package com.garrobex.privacydashboard.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Log;

import com.garrobex.privacydashboard.DtekUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Deletes events and alerts outside a window around the current time, after recording the removed
 * events, and renews the unused-permission alerts. It then requests an incremental vacuum and keeps
 * before-and-after metrics for the last 100 runs.
 */
public class CleanupTask extends AsyncTask<Context, Void, Void> {
    /**
     * Measured in elapsedRealtime milliseconds and stamped at the start of each run. Read and
     * written under the cleanupHistory lock.
     */
    private static long lastCleanupTime = Long.MAX_VALUE;
    private final static List<CleanupState> cleanupHistory = new ArrayList<>();

    /**
     * A null builder is replaced by a new one. Each entry spans several lines. The lock keeps a
     * running cleanup from changing the list during iteration.
     */
    public static StringBuilder appendHistory(final StringBuilder builder) {
        StringBuilder result = builder != null ? builder : new StringBuilder();
        synchronized (cleanupHistory) {
            for (CleanupState entry : cleanupHistory) {
                result.append(entry.toString()).append(System.lineSeparator());
            }
        }
        return result;
    }

    /**
     * Run the cleanup routine that handles all of the business logic of record removal and
     * database statistics recording.
     */
    private void runCleanup(final Context context) {
        // The state is listed in the history before any field is filled in, so appendHistory may
        // print it in its in-progress form.
        final CleanupState cleanupState = CleanupState.create();

        synchronized (cleanupHistory) {
            // Caps the history at 100 entries by dropping the oldest first.
            if (cleanupHistory.size() == 100) {
                CleanupState removedState = cleanupHistory.remove(0);
                DtekUtils.logDebug("CleanupTask", "stale cleanup replaced\n"
                        + removedState.toString(), Log.DEBUG);
            }

            cleanupHistory.add(cleanupState);
            // Stamped when the run starts, so isCleanupDue measures from the start of the last
            // run, not its end.
            lastCleanupTime = SystemClock.elapsedRealtime();
        }


        final ContentResolver cr = context.getContentResolver();
        // If the metrics query failed, the bundle is empty and every getLong below reads 0.
        final Bundle metricsBefore = cr.call(
                DashboardContract.BASE_URI, "getDatabaseMetrics", null, null);

        cleanupState.recordBefore(metricsBefore.getLong("totalPageCount"),
                metricsBefore.getLong("freeListCount"),
                metricsBefore.getLong("events"),
                metricsBefore.getLong("data"),
                metricsBefore.getLong("trackpoints"),
                metricsBefore.getLong("packages"),
                metricsBefore.getLong("notifications"));

        // Determine what the cutoff points for the cleanup should be
        // (currently 2 weeks in the past and 2 minutes in the future)
        long earliestTime = System.currentTimeMillis() - 14 * (24 * 60 * 60 * 1000L);
        // The window runs from 14 days back (1,209,600,000 ms) to 120,000 ms ahead. Events
        // timestamped further in the future than that are removed too.
        long latestTime = System.currentTimeMillis() + (2 * 60 * 1000);

        // Record the events about to be cleaned
        String[] eventsProjection = {
                "events_packageId",
                "events_sensor",
                "events_time"
        };
        // This query must run before the delete, or the rows would already be gone. It uses the
        // same selection and arguments, so the recorded set matches the deleted set.
        Cursor eventsCursor = cr.query(DashboardContract.Events.uri, eventsProjection,
                "events_time < ? OR events_time > ?",
                new String[]{String.valueOf(earliestTime),
                        String.valueOf(latestTime)},
                null);
        if (eventsCursor != null) {
            try {
                while (eventsCursor.moveToNext()) {
                    long packageID = eventsCursor.getLong(0);
                    int sensorType = eventsCursor.getInt(1);
                    long time = eventsCursor.getLong(2);
                    StorageUtils.insertCleanedEventsTime(context, packageID, sensorType, time);
                }
            } finally {
                eventsCursor.close();
            }
        }
        // Delete the events outside of the cutoff points
        int removedEvents = cr.delete(DashboardContract.Events.uri,
                "events_time < ? OR events_time > ?",
                new String[]{String.valueOf(earliestTime),
                        String.valueOf(latestTime)});

        DtekUtils.logDebug("CleanupTask", "removed " + removedEvents + " events", Log.DEBUG);
        cleanupState.setEventsDeleted(removedEvents);

        // Clear any 'stale' alerts that are past the cleanup threshold. These should have been cleared
        // already, but in case they weren't we should remove any alert record past the threshold
        // (for now this is 2 weeks)
        cr.delete(DashboardContract.Alerts.uri,
                "alerts_alertTimestamp < ? OR alerts_alertTimestamp > ?",
                new String[]{String.valueOf(earliestTime),
                        String.valueOf(latestTime)});

        // Alert on the granted permissions left unused for 60 days, from the cleaned times
        // recorded above
        StorageUtils.cleanOldEvents(context);

        // Initiate an incremental vacuum if appropriate
        cr.call(DashboardContract.BASE_URI, "incrementalVacuum", null, null);

        // Taken after the vacuum request, so the page counts reflect any pages it released.
        final Bundle metricsAfter = cr.call(
                DashboardContract.BASE_URI, "getDatabaseMetrics", null, null);

        cleanupState.recordAfter(metricsAfter.getLong("totalPageCount"),
                metricsAfter.getLong("freeListCount"),
                metricsAfter.getLong("events"),
                metricsAfter.getLong("data"),
                metricsAfter.getLong("trackpoints"),
                metricsAfter.getLong("packages"),
                metricsAfter.getLong("notifications"));
    }

    /**
     * Determine whether or not the cleanup routine is due to be executed. Currently, the
     * determination is based on the time of elapsed recording.
     *
     * @return True if the time since the last started cleanup is greater than the minimum cleanup
     * interval.
     */
    public static boolean isCleanupDue() {
        synchronized (cleanupHistory) {
            long now = SystemClock.elapsedRealtime();
            // Two hours is 7,200,000 ms. elapsedRealtime ignores wall-clock changes and keeps
            // counting through sleep.
            return now - lastCleanupTime > 2 * DateUtils.HOUR_IN_MILLIS;
        }
    }

    /**
     * Perform a full routine cleanup while holding a wake lock. The first provided context is
     * used to reach the content provider; nothing is done if no context is provided.
     *
     * @return Null (Void) value.
     */
    protected Void cleanup(Context... params) {
        if (params == null || params.length == 0) {
            // A context is required to reach the content provider
            DtekUtils.logDebug("CleanupTask", "no context provided for cleanup", 1);
            return null;
        }
        Context context = params[0];
        // Initialize a wake lock that will be used during the cleanup. This should
        // prevent the device from being put to sleep during the execution of the
        // cleanup.
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen may turn off. The finally
        // block releases it even if runCleanup throws.
        PowerManager.WakeLock inUseWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "dtek_cleanup");
        inUseWakeLock.acquire();
        try {
            runCleanup(context);
        } finally {
            inUseWakeLock.release();
        }
        return null;
    }

    @Override
    protected Void doInBackground(Context... params) {
        return cleanup(params);
    }

    private static class CleanupState {
        private static final SimpleDateFormat DATE_FORMAT =
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        private long startElapsed, endElapsed, startTime, endTime;
        private long pagesTotalBefore, pagesFreeBefore, eventsBefore,
                dataBefore, trackPointsBefore, packagesBefore, notificationsBefore;
        private long pagesTotalAfter, pagesFreeAfter, eventsAfter,
                dataAfter, trackPointsAfter, packagesAfter, notificationsAfter;
        /**
         * -1 until setEventsDeleted is called, so an unfinished run prints -1.
         */
        private int eventsDeleted = -1;

        public static CleanupState create() {
            return new CleanupState();
        }

        /**
         * Under one second it prints milliseconds, such as "850 ms". Otherwise it prints whole
         * seconds, so 75,000 ms becomes "01:15".
         */
        private String formatDuration(long start, long end) {
            long delta = end - start;
            if (delta < DateUtils.SECOND_IN_MILLIS) {
                return String.format("%s ms", delta);
            } else {
                return DateUtils.formatElapsedTime(delta / DateUtils.SECOND_IN_MILLIS);
            }
        }

        public void setEventsDeleted(int value) {
            eventsDeleted = value;
        }

        public void recordBefore(long pagesTotal, long pagesFree, long events,
                                 long data, long trackPoints, long packages, long notifications) {
            startTime = System.currentTimeMillis();
            startElapsed = SystemClock.elapsedRealtime();
            pagesTotalBefore = pagesTotal;
            pagesFreeBefore = pagesFree;
            eventsBefore = events;
            dataBefore = data;
            trackPointsBefore = trackPoints;
            packagesBefore = packages;
            notificationsBefore = notifications;
        }

        public void recordAfter(long pagesTotal, long pagesFree, long events,
                                long data, long trackPoints, long packages, long notifications) {
            endTime = System.currentTimeMillis();
            endElapsed = SystemClock.elapsedRealtime();
            pagesTotalAfter = pagesTotal;
            pagesFreeAfter = pagesFree;
            eventsAfter = events;
            dataAfter = data;
            trackPointsAfter = trackPoints;
            packagesAfter = packages;
            notificationsAfter = notifications;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder(
                    String.format("%16s: ", "Cleanup state"));
            // endElapsed stays 0 until recordAfter runs, which selects the in-progress branch.
            if (endElapsed != 0) {
                builder.append(eventsDeleted).append(" events deleted in ").append(formatDuration(startElapsed, endElapsed)).append(System.lineSeparator());
                builder.append(String.format("%16s: ", "Started")).append(DATE_FORMAT.format(new Date(startTime))).append(System.lineSeparator());
                builder.append(String.format("%16s: ", "Completed")).append(DATE_FORMAT.format(new Date(endTime))).append(System.lineSeparator());
                builder.append(String.format("%16s: ", "Total pages"))
                        .append(String.format("%8d - %8d", pagesTotalBefore, pagesTotalAfter)).append(System.lineSeparator());
                builder.append(String.format("%16s: ", "Free pages"))
                        .append(String.format("%8d - %8d", pagesFreeBefore, pagesFreeAfter)).append(System.lineSeparator());
                // Columns are packages, events, data, track points and notifications. This order
                // differs from the parameter order of recordBefore.
                builder.append(String.format("%16s: ", "-Rows P|E|D|T|N"))
                        .append(String.format("%8d|%8d|%8d|%8d|%8d",
                                packagesBefore, eventsBefore, dataBefore, trackPointsBefore, notificationsBefore)).append(System.lineSeparator());
                builder.append(String.format("%16s: ", "+Rows P|E|D|T|N"))
                        .append(String.format("%8d|%8d|%8d|%8d|%8d",
                                packagesAfter, eventsAfter, dataAfter, trackPointsAfter, notificationsAfter)).append(System.lineSeparator());
            } else {
                builder.append("in progress for ")
                        .append(formatDuration(startElapsed, SystemClock.elapsedRealtime()))
                        .append(" with events deleted so far: ")
                        .append(eventsDeleted).append(System.lineSeparator());
                builder.append(String.format("%16s: ", "Started")).append(DATE_FORMAT.format(new Date(startTime))).append(System.lineSeparator());
                builder.append(String.format("%16s: ", "Total pages"))
                        .append(String.format("%8d", pagesTotalBefore)).append(System.lineSeparator());
                builder.append(String.format("%16s: ", "Free pages"))
                        .append(String.format("%8d", pagesFreeBefore)).append(System.lineSeparator());
                builder.append(String.format("%16s: ", "Rows P|E|D|T|N"))
                        .append(String.format("%8d|%8d|%8d|%8d|%8d",
                                packagesBefore, eventsBefore, dataBefore, trackPointsBefore, notificationsBefore)).append(System.lineSeparator());
            }
            return builder.toString();
        }
    }
}
