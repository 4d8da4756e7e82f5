/*
 * Checks the weekly scan as the service schedules and runs it. host.start brings up the service,
 * and the test finds, checks and fires its WEEKLY_SCAN alarm by hand, then delivers the start it
 * brings. awaitScan waits for the notification with id -6, cutting short the scan's timed wait
 * each round. The tests cover a scan while charging, and a scan held pending on battery until the
 * charger is connected. They also cover a scan withheld, when the ro.product.google.services
 * property is disabled, until event_first_launch is stored as false.
 */
package com.garrobex.privacydashboard.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.garrobex.privacydashboard.DtekUtils;
import com.garrobex.privacydashboard.R;
import com.garrobex.privacydashboard.SafeguardActivity;
import com.garrobex.privacydashboard.SafeguardDevice;
import com.garrobex.privacydashboard.ServiceHost;

import java.util.Calendar;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

/**
 * The weekly scan: ClientService's weekly alarm starts WeeklyScanTask, which posts the weekly
 * notification with the device's security level.
 */
@RunWith(RobolectricTestRunner.class)
public class WeeklyScanTaskTest {
    private static final long WEEK = 7 * 24 * 60 * 60 * 1000L;

    /**
     * Field initializers run in order, so host exists before alarms reads the AlarmManager of
     * host.app.
     */
    private final SafeguardDevice safeguards = new SafeguardDevice();
    private final ServiceHost host = new ServiceHost();
    private final AlarmManager alarms = (AlarmManager) host.app.getSystemService(AlarmManager.class);

    public WeeklyScanTaskTest() {
        // A device process starts without a scan task.
        ReflectionHelpers.setStaticField(WeeklyScanTask.class, "weeklyTask", null);
    }

    @After
    public void tearDown() {
        host.tearDown();
        safeguards.release();
    }

    /**
     * Sticky, so the service's battery check reads this status even if it registers after the
     * broadcast.
     */
    private void plugIn(boolean charging) {
        host.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS,
                charging ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING));
    }

    private ShadowAlarmManager.ScheduledAlarm weeklyAlarm() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if ("com.garrobex.privacydashboard.ClientService.intent.action.WEEKLY_SCAN".equals(
                    shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        // Fails the test, rather than returning null, when the service never scheduled the alarm.
        throw new AssertionError("no weekly scan alarm");
    }

    /**
     * Fires the weekly alarm and hands the service the start it brings.
     */
    private void fireWeeklyAlarm() {
        shadowOf(alarms).fireAlarm(weeklyAlarm());
        host.deliverStart();
    }

    private Notification weeklyNotification() {
        // -6 is the id the weekly notification is posted under; the result is null until the scan
        // posts it.
        return shadowOf((NotificationManager) host.app.getSystemService(NotificationManager.class)).getNotification(-6);
    }

    /**
     * Lets a running scan finish: its minute of waiting for the safeguards is cut short, as an
     * interrupt of its thread does. Returns the notification it posts, or null after the given
     * number of seconds.
     */
    private Notification awaitScan(int seconds) throws InterruptedException {
        // Runs up to seconds × 40 rounds of 25 ms, so awaitScan(10) waits about ten seconds. Each
        // round interrupts any timed-waiting thread with a WeeklyScanTask frame on its stack, then
        // runs main-looper work.
        for (int i = 0; i < seconds * 40 && weeklyNotification() == null; i++) {
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                for (StackTraceElement frame : thread.getValue()) {
                    if (frame.getClassName().equals(WeeklyScanTask.class.getName())
                            && thread.getKey().getState() == Thread.State.TIMED_WAITING) {
                        thread.getKey().interrupt();
                    }
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        return weeklyNotification();
    }

    @Test
    public void weeklyAlarmScansAndPostsTheNotification() throws Exception {
        plugIn(true);
        host.start();

        ShadowAlarmManager.ScheduledAlarm alarm = weeklyAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(WEEK, alarm.getIntervalMs());
        Calendar first = Calendar.getInstance();
        first.setTimeInMillis(alarm.getTriggerAtMs());
        // The first trigger is the next Sunday at 19:00 local time, at most a week ahead, and it
        // repeats weekly.
        assertEquals(Calendar.SUNDAY, first.get(Calendar.DAY_OF_WEEK));
        assertEquals(19, first.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, first.get(Calendar.MINUTE));
        long wait = alarm.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(wait > 0 && wait <= WEEK);

        fireWeeklyAlarm();
        Notification notification = awaitScan(10);
        assertEquals(host.app.getString(R.string.weekly_scan_title),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The text embeds the current range text, so it must match what DtekUtils reports for this
        // device.
        assertEquals(host.app.getString(R.string.weekly_scan_text, DtekUtils.getCurrentRangeText(host.app, false)),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(SafeguardActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void onBatteryTheScanWaitsForTheCharger() throws Exception {
        plugIn(false);
        host.start();

        fireWeeklyAlarm();
        // On battery, the fired alarm leaves the task pending, and no notification appears within
        // a second.
        assertTrue(WeeklyScanTask.isPending());
        assertNull(awaitScan(1));

        // Connecting power is what lets the pending scan run.
        host.app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertEquals(host.app.getString(R.string.weekly_scan_title),
                awaitScan(10).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void onCnDeviceNoScanRunsBeforeTheIntroIsDone() throws Exception {
        ShadowSystemProperties.override("ro.product.google.services", "disabled");
        plugIn(true);
        host.start();

        // event_first_launch has not been stored as false yet, so this firing posts nothing; the
        // second firing, after it is stored, posts the notification.
        fireWeeklyAlarm();
        assertNull(awaitScan(1));

        DtekUtils.getPreferences(host.app, "com.garrobex.privacydashboard.PREFERENCES", 0).edit()
                .putBoolean("event_first_launch", false).commit();
        fireWeeklyAlarm();
        assertTrue(awaitScan(10) != null);
    }
}
