/*
 * Turns app, settings, permission, safeguard, summary, screen and notification actions into
 * telemetry events and sends them all through one private path. init builds the single instance
 * once, and its constructor sets the shared static AppInfo client and device id. Every public log
 * method checks that client and silently does nothing until init has run. Most log methods map an
 * enum constant to a fixed event name, add attributes and hand the builder to logEvent, which
 * appends the device id, validates and sends. A separate stay timer keeps at most one running
 * event between startStayTimer and endStayTimer, both synchronized on the class.
 */
package com.garrobex.privacydashboard;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.garrobex.privacydashboard.safeguard.SafeguardItem;
import com.garrobex.telemetry.event.AppInfo;
import com.garrobex.telemetry.event.CustomEventBuilder;
import com.garrobex.telemetry.event.EventBuilder;
import com.garrobex.telemetry.event.EventTypes;
import com.garrobex.telemetry.event.StructuredEventBuilder;
import com.garrobex.errors.ErrorCodeException;

import java.util.Locale;

/**
 * Uses DDT to log UI and user events.
 */
public class Telemetry {

    /**
     * Simple class name used as the tag for the debug lines written by logEvent and the
     * constructor.
     */
    private static final String TAG = Telemetry.class.getSimpleName();

    /**
     * Each constant becomes a fixed event name in logAppEvent; the two start constants and the end
     * constant produce application start and end events instead of custom ones.
     */
    public enum AppEvent {
        SETTINGS_EVENT_TRACKING_ENABLED, //user turns tracking service on
        SETTINGS_EVENT_TRACKING_DISABLED, //user turns tracking service off
        SETTINGS_CLEAR_CACHE, //user clears past data
        STARTED_FROM_LAUNCHER, //user launches the application from the launcher icon
        STARTED_FROM_NOTIFICATION, //user launches the application by tapping a notification
        APPLICATION_ENDED, //application ended
        SETTINGS_EVENT_PRIORITY_ONLY_ENABLED, //user turns priority only notifications on
        SETTINGS_EVENT_PRIORITY_ONLY_DISABLED, //user turns priority only notifications off
        SETTINGS_EVENT_SENSITIVE_PERMISSION_ENABLED, //user turns notifications on for app requesting sensitive permission
        SETTINGS_EVENT_SENSITIVE_PERMISSION_DISABLED, //user turns notifications off for app requesting sensitive permission
        SETTINGS_EVENT_NOTIFICATION_MUTE_ENABLED, //user mutes notifications
        SETTINGS_EVENT_NOTIFICATION_MUTE_DISABLED, //user unmutes notifications
        SETTINGS_EVENT_EXCELLENT_WEEKLY_REPORT_ENABLED,
        SETTINGS_EVENT_EXCELLENT_WEEKLY_REPORT_DISABLED,
        SETTINGS_BATTERY_SAVING_ENABLED,
        SETTINGS_BATTERY_SAVING_DISABLED
    }

    /**
     * logPermissionRequest turns each constant into a request event name and attaches nothing
     * else.
     */
    public enum PermissionRequest {
        LOCATION_PERMISSION,
        ACCOUNT_PERMISSION
    }

    /**
     * Each constant selects the custom event name in logSafeguardChange, which then adds the
     * safeguard state as an attribute.
     */
    public enum SafeguardAction {
        ANTITHEFT_EXECUTE_ACTION,
        DEVICE_ENCRYPTION_EXECUTE_ACTION,
        DEV_OPTIONS_EXECUTE_ACTION,
        PASSWORD_EXECUTE_ACTION,
        REMOTE_DEVICE_MGMT_EXECUTE_ACTION,
        UNKNOWN_SOURCES_EXECUTE_ACTION
    }

    /**
     * logScreenEvent sends constants ending in VISIBLE as "shown" view events and those ending in
     * CLICKED as "clicked" ones.
     */
    public enum AppScreenEvent {
        APP_APPS_TAB_VISIBLE,
        APP_PERMISSIONS_TAB_VISIBLE,
        APP_APP_DETAILS_CLICKED,
        APP_SENSOR_DETAILS_CLICKED,
        APP_EVENT_DETAILS_CLICKED,
        APP_SYSTEM_LIST_VISIBLE,
        APP_ALERTS_LIST_VISIBLE,
        USAGE_TRACKER_NOTIFY_CLICKED,
        USAGE_TRACKER_PERMISSION_CLICKED,
        USAGE_TRACKER_INFO_CLICKED
    }

    /**
     * Selects the event name in logSummary; the caller's summary text is attached as an attribute.
     */
    public enum SummaryEvent {
        SUMMARY_EVENT_DETAILS,
        SUMMARY_DEVICE_CONFIG
    }

    //singleton
    private static Telemetry sInstance = null;

    //application info for telemetry events
    private static AppInfo sClient = null;

    //device id added to every telemetry event
    private static String sDeviceId = null;

    //stay event to keep track of how long user is on activity
    private static CustomEventBuilder sStayEvent = null;

    /**
     * Looks up a sensor's name in English regardless of what the user has set for the locale.
     */
    public static String getEnglishString(Context context, int id) {
        // Copies the current configuration so that only the copy is switched to English; the
        // passed context keeps the user's locale.
        Configuration overrideConfiguration = new Configuration(context.getResources().getConfiguration());
        overrideConfiguration.setLocale(Locale.ENGLISH);

        // A configuration context resolves resources against the override, so SensorUtils reads
        // English strings; the same id gives the English label even when the device is set to
        // French.
        Context c = context.createConfigurationContext(overrideConfiguration);
        return SensorUtils.getSensorName(c, id);
    }

    /**
     * Ends the current stay event timer and adds it to the telemetry log.
     **/
    public static synchronized void endStayTimer() {
        // Logs only when telemetry is set up and a timer is running; stop() is called first so the
        // timing ends before the event is sent.
        if (sClient != null && sStayEvent != null) {
            sStayEvent.stop();
            logEvent(sStayEvent);
        }
        // Cleared even when nothing was logged, so a second endStayTimer call cannot send the same
        // event again.
        sStayEvent = null;
    }

    /**
     * Initializes singleton.
     */
    public static synchronized void init(Application app, String appVersion) {
        // Later calls are ignored, so the app version passed on the first call stays in effect.
        if (sInstance == null) {
            sInstance = new Telemetry(app, appVersion);
        }
    }

    /**
     * Logs an app event.
     */
    public static void logAppEvent(AppEvent type) {
        // Before init, sClient is null and the event is dropped without any debug line.
        if (sClient != null) {
            EventBuilder ev = null;
            switch (type) {
                // Both start sources share the application start event type and differ only in the
                // description, which StartEvent adds during validation.
                case STARTED_FROM_NOTIFICATION:
                    ev = new StartEvent(sClient, "StartedFromNotification");
                    break;
                case STARTED_FROM_LAUNCHER:
                    ev = new StartEvent(sClient, "StartedFromLauncher");
                    break;
                // Uses the application end event type rather than a named custom event, and
                // carries no description.
                case APPLICATION_ENDED:
                    ev = new ApplicationEndEvent(sClient);
                    break;
                case SETTINGS_EVENT_TRACKING_ENABLED:
                    ev = new CustomEventBuilder(sClient, "SettingEventTrackingOn");
                    break;
                case SETTINGS_EVENT_TRACKING_DISABLED:
                    ev = new CustomEventBuilder(sClient, "SettingEventTrackingOff");
                    break;
                case SETTINGS_CLEAR_CACHE:
                    ev = new CustomEventBuilder(sClient, "SettingClearCache");
                    break;
                case SETTINGS_EVENT_PRIORITY_ONLY_ENABLED:
                    ev = new CustomEventBuilder(sClient, "PriorityOnlyNotificationOn");
                    break;
                case SETTINGS_EVENT_PRIORITY_ONLY_DISABLED:
                    ev = new CustomEventBuilder(sClient, "PriorityOnlyNotificationOff");
                    break;
                case SETTINGS_EVENT_SENSITIVE_PERMISSION_ENABLED:
                    ev = new CustomEventBuilder(sClient, "SensitivePermissionNotificationOn");
                    break;
                case SETTINGS_EVENT_SENSITIVE_PERMISSION_DISABLED:
                    ev = new CustomEventBuilder(sClient, "SensitivePermissionNotificationOff");
                    break;
                case SETTINGS_EVENT_NOTIFICATION_MUTE_ENABLED:
                    ev = new CustomEventBuilder(sClient, "NotificationMuteOn");
                    break;
                case SETTINGS_EVENT_NOTIFICATION_MUTE_DISABLED:
                    ev = new CustomEventBuilder(sClient, "NotificationMuteOff");
                    break;
                case SETTINGS_EVENT_EXCELLENT_WEEKLY_REPORT_ENABLED:
                    ev = new CustomEventBuilder(sClient, "ExcellentWeeklyReportOn");
                    break;
                case SETTINGS_EVENT_EXCELLENT_WEEKLY_REPORT_DISABLED:
                    ev = new CustomEventBuilder(sClient, "ExcellentWeeklyReportOff");
                    break;
                case SETTINGS_BATTERY_SAVING_ENABLED:
                    ev = new CustomEventBuilder(sClient, "SettingBatterySavingOn");
                    break;
                case SETTINGS_BATTERY_SAVING_DISABLED:
                    ev = new CustomEventBuilder(sClient, "SettingBatterySavingOff");
                    break;
            }

            if (ev != null) {
                logEvent(ev);
            }
        }
    }

    /**
     * Logs this event before we ask user for location or account permission.
     */
    public static void logPermissionRequest(PermissionRequest req) {
        if (sClient != null) {
            String evName = null;
            switch (req) {
                case LOCATION_PERMISSION:
                    evName = "RequestLocationPermission";
                    break;
                case ACCOUNT_PERMISSION:
                    evName = "RequestAccountPermission";
                    break;
            }
            if (evName != null) {
                logEvent(new CustomEventBuilder(sClient, evName));
            }
        }
    }

    /**
     * Logs a safeguard change together with the given safeguard state.
     */
    public static void logSafeguardChange(SafeguardAction req, SafeguardItem.SafeguardState state) {
        if (sClient != null) {
            CustomEventBuilder ev = null;
            switch (req) {
                case ANTITHEFT_EXECUTE_ACTION:
                    ev = new CustomEventBuilder(sClient, "SafeguardAntiTheftChanged");
                    break;
                case DEVICE_ENCRYPTION_EXECUTE_ACTION:
                    ev = new CustomEventBuilder(sClient, "SafeguardDeviceEncryptionChanged");
                    break;
                case DEV_OPTIONS_EXECUTE_ACTION:
                    ev = new CustomEventBuilder(sClient, "SafeguardDevOptionsChanged");
                    break;
                case PASSWORD_EXECUTE_ACTION:
                    ev = new CustomEventBuilder(sClient, "SafeguardPasswordChanged");
                    break;
                case REMOTE_DEVICE_MGMT_EXECUTE_ACTION:
                    ev = new CustomEventBuilder(sClient, "SafeguardRemoteDeviceManagementChanged");
                    break;
                case UNKNOWN_SOURCES_EXECUTE_ACTION:
                    ev = new CustomEventBuilder(sClient, "SafeguardUnknownSourcesChanged");
                    break;
            }

            if (ev != null) {
                // Maps the state to a readable string; a state with no case here still sends the
                // event, only without a SafeguardState attribute.
                switch(state) {
                    case RED:
                        ev.addAttribute("SafeguardState", "Red");
                        break;
                    case YELLOW:
                        ev.addAttribute("SafeguardState", "Yellow");
                        break;
                    case GREEN:
                        ev.addAttribute("SafeguardState", "Green");
                        break;
                    case FALSE_GREEN:
                        ev.addAttribute("SafeguardState", "False Green");
                        break;
                }
                logEvent(ev);
            }
        }
    }

    /**
     * Logs one of our Summary events.
     */
    public static void logSummary(SummaryEvent summaryEvent, String summary) {
        if (sClient != null) {
            CustomEventBuilder ev = null;
            switch (summaryEvent) {
                case SUMMARY_EVENT_DETAILS:
                    ev = new CustomEventBuilder(sClient, "SummaryEventDetails");
                    break;
                case SUMMARY_DEVICE_CONFIG:
                    ev = new CustomEventBuilder(sClient, "SummaryDeviceConfig");
                    break;
            }

            if (ev != null) {
                // The caller's summary string is attached unchanged under the Summary key.
                ev.addAttribute("Summary", summary);
                logEvent(ev);
            }
        }
    }

    /**
     * Logs an app screen event.  The sender and its activity may be null.
     * A null package or sensor name is left out of the event.
     */
    public static void logScreenEvent(AppScreenEvent type, String packageName,
                                      String sensorName, View sender, Activity parent) {
        if (sClient != null) {
            ViewEvent ev = null;
            switch (type) {
                case APP_APPS_TAB_VISIBLE:
                    // Each view event records the sender's class as the component, the activity's
                    // class as the source and this short description; the action is either shown
                    // or clicked.
                    ev = new ViewEvent(sClient, "shown", sender, parent, "AppsTabVisible");
                    break;
                case APP_PERMISSIONS_TAB_VISIBLE:
                    ev = new ViewEvent(sClient, "shown", sender, parent, "PermissionsTabVisible");
                    break;
                case APP_SYSTEM_LIST_VISIBLE:
                    ev = new ViewEvent(sClient, "shown", sender, parent, "SystemListVisible");
                    break;
                case APP_ALERTS_LIST_VISIBLE:
                    ev = new ViewEvent(sClient, "shown", sender, parent, "AlertsListVisible");
                    break;
                case APP_APP_DETAILS_CLICKED:
                    ev = new ViewEvent(sClient, "clicked", sender, parent, "AppDetailsClicked");
                    break;
                case APP_SENSOR_DETAILS_CLICKED:
                    ev = new ViewEvent(sClient, "clicked", sender, parent, "SensorDetailsClicked");
                    break;
                case APP_EVENT_DETAILS_CLICKED:
                    ev = new ViewEvent(sClient, "clicked", sender, parent, "EventDetailsClicked");
                    break;
                case USAGE_TRACKER_NOTIFY_CLICKED:
                    ev = new ViewEvent(sClient, "clicked", sender, parent, "UsageTrackerNotifyClicked");
                    break;
                case USAGE_TRACKER_PERMISSION_CLICKED:
                    ev = new ViewEvent(sClient, "clicked", sender, parent, "UsageTrackerPermissionsClicked");
                    break;
                case USAGE_TRACKER_INFO_CLICKED:
                    ev = new ViewEvent(sClient, "clicked", sender, parent, "UsageTrackerInfoClicked");
                    break;
            }

            if (ev != null) {
                // Package and sensor are optional here, unlike logNotificationChange, which
                // replaces nulls with catch-all names.
                if (packageName != null) {
                    ev.addAttribute("PackageName", packageName);
                }

                if (sensorName != null) {
                    ev.addAttribute("SensorName", sensorName);
                }
                logEvent(ev);
            }
        }
    }

    /**
     * Starts the stay event timer an adds the name of the current activity.
     **/
    public static synchronized void startStayTimer(String activity) {
        //stop the old one and end this current one
        endStayTimer();

        //create the next one
        if (sClient != null) {
            // Created only when telemetry is set up; before init the old timer is still ended and
            // cleared, but no new one begins.
            CustomEventBuilder ev = new CustomEventBuilder(sClient, "TimeStayOnActivity");
            if (ev != null) {
                // Timing starts now, and endStayTimer stops and sends it, so the recorded stay
                // covers the span between the two calls.
                ev.start();
                ev.addAttribute("ActivityName", activity);
            }
            // Replaces the field only after endStayTimer has sent and cleared the previous event,
            // so two stays never overlap.
            sStayEvent = ev;
        }
    }

    /**
     * We log a notification event to say user changed notification settings.
     * To do this, need the packageName and sensorName.  NULL matches all packages/sensors.
     */
    public static void logNotificationChange(String packageName, String sensorName, String value) {
        if (sClient != null) {
            // Null stands for every package; a call with (null, "camera", v) is sent with
            // PackageName set to all_applications.
            if (packageName == null) {
                packageName = "all_applications";
            }
            // Likewise a null sensor is sent as all_sensors, so both attributes are always present
            // on this event.
            if (sensorName == null) {
                sensorName = "all_sensors";
            }
            CustomEventBuilder evt = new CustomEventBuilder(sClient, "NotificationChanged");
            if (evt != null) {
                evt.addAttribute("PackageName", packageName);
                evt.addAttribute("SensorName", sensorName);
                // The caller's value is passed through unchanged as the notification type.
                evt.addAttribute("NotificationType", value);
                logEvent(evt);
            }
        }
    }

    /**
     * Returns the label at index in the notification filter string array, or null when index is
     * out of range; with a three-entry array, index 2 returns the last label, while 3 or -1 return
     * null.
     */
    public static String getNotificationFilterName(Context ctx, int index) {
        String result = null;
        String[] notificationFilterArray =
                ctx.getResources().getStringArray(R.array.notification_filter_array_ccl);
        if (index >= 0 && index < notificationFilterArray.length) {
            result = notificationFilterArray[index];
        }
        return result;
    }

    /**
     * Logs an event to the telemetry cloud connector.
     */
    private static void logEvent(EventBuilder ev) {
        if (ev != null) {
            // Only RemoteException and ErrorCodeException are caught, so a failed event is logged
            // and dropped while any other exception reaches the caller.
            try {
                //add the device id to every event
                ev.addAttribute("DeviceId",sDeviceId);
                // validate must run before send: StartEvent overrides it to append its
                // description, so skipping this call would drop that attribute.
                ev.validate();
                ev.send(null);
                //log event if verbose logging
                if (DebugConfig.LOG_LEVEL >= 1) {
                    // The full event text is printed only when DebugConfig.LOG_LEVEL is at least
                    // 1.
                    DtekUtils.logDebug(TAG, "CCL event sent: " + ev.toString(), 1);
                }
            } catch (RemoteException e) {
                DtekUtils.logDebug(TAG, "Could not send telemetry event using EventBuilder. " + e.getMessage(), 1);
            } catch (ErrorCodeException e) {
                // Validation failures report only the error code; the event is not sent.
                DtekUtils.logDebug(TAG, "Could not validate telemetry event, code: " + e.getCode(), 1);
            }

        }
    }

    /**
     * Sets up telemetry for the application.
     */
    private Telemetry(Application app, String appVersion) {
        //init our telemetry support
        try {
            // A RuntimeException here is logged and swallowed so app start continues; the device
            // id and client are still set afterwards, so later log calls keep reaching logEvent.
            com.garrobex.telemetry.core.TelemetryCore.init(app);
        } catch (RuntimeException re) {
            //nothing we can do
            DtekUtils.logDebug(TAG, "Failed to initialize DDT. " + re.getMessage(), 1);
        }
        //pick up the device id for use in logging events
        sDeviceId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        //set up app info for telemetry events
        sClient = new AppInfo("com_garrobex_privacydashboard", appVersion);
    }

    /**
     * Structured event for user interface views.
     */
    static class ViewEvent extends StructuredEventBuilder {
        public ViewEvent(AppInfo app, String action, View sender, Activity parent, String desc) {
            // The component is the sender's simple class name, or the literal "null" when no view
            // is given.
            super(app, sender == null ? "null" : sender.getClass().getSimpleName(), action);
            // eventDescription is an inherited field set directly; it holds the short name such as
            // AppsTabVisible.
            eventDescription = desc;
            // Only text views, including subclasses such as Button, get their current text as the
            // label; other views and a null sender get none, since instanceof is false for null.
            if (sender instanceof TextView) {
                TextView tv = (TextView) sender;
                setLabel(tv.getText().toString());
            }
            // The source is the activity's simple class name, or the literal "null" when no
            // activity is given.
            setSource(parent == null ? "null" : parent.getClass().getSimpleName());
        }
    }

    /**
     * Event telling telemetry that the application has gone away.
     */
    static class ApplicationEndEvent extends EventBuilder {
        public ApplicationEndEvent(AppInfo client) {
            // Carries only the event type and client; no custom name or attributes are added.
            super(EventTypes.EventType.APPLICATION_END, client);
        }
    }

    /**
     * Event telling telemetry that the application has been started.
     */
    static class StartEvent extends EventBuilder {
        /**
         * Kept so that validate can add it as eventDesc; a null description leaves that attribute
         * out.
         */
        private String description = null;

        public StartEvent(AppInfo client, String desc) {
           super(EventTypes.EventType.APPLICATION_START, client);
            description = desc;
        }

        @Override
        public EventBuilder validate() throws ErrorCodeException {
            // Base validation runs first; if it throws ErrorCodeException the description is never
            // added and logEvent drops the event.
            super.validate();
            if (description != null) {
                // Added during validation rather than in the constructor, so the attribute is only
                // present once logEvent has called validate.
                addAttribute("eventDesc", description);
            }
            return this;
        }
    }
}
