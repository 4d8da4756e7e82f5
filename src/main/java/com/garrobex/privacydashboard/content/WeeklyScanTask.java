/*
 * Runs a background scan that refreshes and checks every safeguard from SafeguardManager, waits a
 * minute for their results, then shows a weekly-scan notification with the current range text. One
 * shared task is created, reused or replaced as in telemetry. On the main thread, onPostExecute
 * passes the text to NotificationHelper. Scans are held back before the intro screens finish on
 * devices where DtekUtils reports Google services disabled.
 */
package com.garrobex.privacydashboard.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.util.Log;

import com.garrobex.privacydashboard.DtekUtils;
import com.garrobex.privacydashboard.events.NotificationHelper;
import com.garrobex.privacydashboard.safeguard.SafeguardItem;
import com.garrobex.privacydashboard.safeguard.SafeguardManager;

import java.util.Collection;

public class WeeklyScanTask extends AsyncTask<Context, Void, String> {
    private static final String LOG_TAG = WeeklyScanTask.class.getSimpleName();
    /**
     * Set by performScan on the background thread and read by showResult in onPostExecute, which
     * runs after doInBackground.
     */
    private Context context;

    private static WeeklyScanTask weeklyTask;

    private WeeklyScanTask() {

    }

    public static AsyncTask.Status startWeeklyScan(Context context, boolean run) {

        SharedPreferences sharedPreferences = DtekUtils.getPreferences(context.getApplicationContext(), "com.garrobex.privacydashboard.PREFERENCES", Context.MODE_PRIVATE);
        // Returns PENDING without creating or starting a task, so isPending on the shared task
        // does not reflect this case.
        if(sharedPreferences.getBoolean("event_first_launch", true) && DtekUtils.isGoogleServicesDisabled()){
            Log.d(LOG_TAG, "Weekly scan disabled when on CN device before intro screens are done");
            return AsyncTask.Status.PENDING;
        }

        if (weeklyTask != null && weeklyTask.getStatus() == Status.RUNNING)
            return Status.RUNNING;

        // A finished AsyncTask cannot run again, so it is replaced; a pending one is reused.
        if (weeklyTask == null || weeklyTask.getStatus() == Status.FINISHED)
            weeklyTask = new WeeklyScanTask();

        if (run)
            weeklyTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, context);

        return weeklyTask.getStatus();
    }

    /**
     * For each safeguard, updateState is called before check, so the check sees refreshed state.
     */
    private void applySafeguards(Context context) {
        Collection<SafeguardItem> items = SafeguardManager.getInstance(context).getSafeguards();
        for (SafeguardItem item : items) {
            item.updateState(context);
            item.check(context);
        }
    }

    public static boolean isRunning() {
        return weeklyTask != null && weeklyTask.getStatus() == Status.RUNNING;
    }

    public static boolean isPending() {
        return weeklyTask != null && weeklyTask.getStatus() == Status.PENDING;
    }

    protected String performScan(Context... params) {
        if (params == null || params.length == 0) {
            Log.d(LOG_TAG, "invalid parameter for weekly scan task");
            return null;
        }

        context = params[0];
        applySafeguards(context);

        // give the safeguards time to produce their results
        try {
            // If the sleep is interrupted, the scan still goes on and reads the range text early.
            Thread.sleep(DateUtils.MINUTE_IN_MILLIS);
        } catch (InterruptedException e) {
            Log.d(LOG_TAG, "Failed to sleep for results");
        }

        return DtekUtils.getCurrentRangeText(context, false);
    }

    /**
     * Called on the main thread with whatever performScan returned, which may be null.
     */
    protected void showResult(String rangeText) {
        NotificationHelper.getInstance(this.context).showWeeklyScan(rangeText);
    }

    @Override
    protected String doInBackground(Context... params) {
        return performScan(params);
    }

    @Override
    protected void onPostExecute(String rangeText) {
        showResult(rangeText);
    }
}
