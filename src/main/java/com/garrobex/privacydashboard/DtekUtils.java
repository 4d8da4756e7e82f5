/*
 * Static helpers for a privacy dashboard app: they read and write one shared preferences file,
 * start and enable the app's background ClientService, and turn a numeric risk score into a
 * localized range label. Every preference access goes through getPreferences, which passes the
 * context through getProtectedContext, so all readers and writers agree on whether the file sits
 * in device-protected or credential storage. Before it starts the service, startClientService
 * checks that the app is enabled, clears the stored crash time and, if asked, enables the service
 * component. Other helpers count whole days since the security patch and the last update check,
 * keep a reboot counter, test package names against fixed lists, and query accounts, permissions,
 * system properties and platform managers.
 */
package com.garrobex.privacydashboard;

import platform.hidden.api.user.UserHandleHelper;
import platform.hidden.api.user.UserManagerHelper;
import platform.security.storage.encryption.status.checker.EncryptionStatusChecker;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.os.UserHandle;
import android.os.UserManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import com.garrobex.internal.app.PrivacyEvent;
import com.garrobex.privacydashboard.permissions.PermissionHelper;
import com.garrobex.privacydashboard.safeguard.SafeguardManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * All members are static; the only static state is the system package set, which the static
 * initializer fills once when the class loads.
 */
@SuppressWarnings("WeakerAccess")
public class DtekUtils {

    /**
     * Every preference helper in this class opens the file with this name, so keys stored by one
     * method are visible to the others that read them.
     */
    private static final String DEFAULT_PREFERENCES_NAME = "com.garrobex.privacydashboard.PREFERENCES";
    /**
     * Holds wall-clock milliseconds of the last update check; getDaysSinceLastUpdateCheck reads
     * it, and setLastUpdateCheckTime and initUpdateTimes write it.
     */
    private static final String LAST_CHECK_UPDATES_TIME_PREF = "last_check_update_time";
    /**
     * Holds the parsed security patch time from the last initUpdateTimes run, so a later run can
     * tell whether the patch level has moved forward.
     */
    private static final String SECURITY_PATCH_TIME_PREF = "security_patch_time";
    /**
     * Holds a SystemClock.uptimeMillis value, not wall-clock time, so it only compares
     * meaningfully with uptime from the same boot.
     */
    private static final String LATEST_CRASH_TIME = "latest_crash_time";
    /**
     * Counter that incrementRebootCount raises, isRebootLoop tests and resetRebootCount sets back
     * to zero.
     */
    private static final String DEVICE_OUT_REBOOT_SINCE_BIDE_ERROR = "device_reboot_since_bide_error";
    private static final String TAG = "DTEKUtils";
    private static final int MILLIS_IN_SECOND = 1000;
    private static final int SECONDS_IN_MINUTE = 60;
    private static final int MINUTES_IN_HOUR = 60;
    private static final int HOURS_IN_DAY = 24;
    /**
     * 1000 × 60 × 60 × 24 = 86,400,000, which fits in an int; the day-count methods divide by it,
     * and integer division drops any partial day.
     */
    private static final int MILLIS_IN_DAY = MILLIS_IN_SECOND * SECONDS_IN_MINUTE * MINUTES_IN_HOUR * HOURS_IN_DAY;
    /**
     * Legacy boolean notification key; getNotificationsSetting reads it only while the v2 key has
     * not yet been written.
     */
    @Deprecated
    private static final String KEY_NOTIFICATIONS_ENABLED = "notifications_enabled";
    /**
     * Integer notification setting; setNotificationsSetting writes only this key.
     */
    private static final String KEY_NOTIFICATIONS_ENABLED_V2 = "notifications_enabled_v2";

    /**
     * isSystemPackage matches names against this set by exact string equality, so there is no
     * prefix or wildcard matching.
     */
    private static final HashSet<String> systemPackageNames = new HashSet<>();

    static {
        systemPackageNames.add("org.borqs.camera");
        systemPackageNames.add("com.garrobex.camera");
        systemPackageNames.add("com.tct.endusertest");
        systemPackageNames.add("com.blackberrymobile.aota");
        systemPackageNames.add("com.tct.fmradio.bb");
        systemPackageNames.add("com.jrdcom.jrdlogger");
        systemPackageNames.add("com.qualcomm.qti.perfdump");
        systemPackageNames.add("com.android.providers.telephony");
        systemPackageNames.add("com.garrobex.spf.helper");
        systemPackageNames.add("com.garrobex.oobe");
        systemPackageNames.add("com.quicinc.cne.CNEService");
        systemPackageNames.add("com.qualcomm.qti.autoregistration");
        systemPackageNames.add("com.EngineeringMode");
        systemPackageNames.add("com.phdtaui.mainactivity");
        systemPackageNames.add("com.android.mms.service");
        systemPackageNames.add("com.qualcomm.qti.callenhancement");
        systemPackageNames.add("com.bbry.dvs.camera");
        systemPackageNames.add("com.garrobex.cellular.data.provider");
        systemPackageNames.add("com.garrobex.cellular.ims.daemon");
        systemPackageNames.add("com.qti.confuridialer");
        systemPackageNames.add("com.tct.magiclock");
        systemPackageNames.add("com.bbry.dvs.dataicc");
        systemPackageNames.add("org.codeaurora.bluetooth");
        systemPackageNames.add("com.wapi.wapicertmanage");
        systemPackageNames.add("com.qti.qualcomm.datastatusnotification");
        systemPackageNames.add("com.tct.tempcontrol");
        systemPackageNames.add("com.android.mmi");
        systemPackageNames.add("com.android.nfc");
        systemPackageNames.add("org.codeaurora.ims");
        systemPackageNames.add("com.tcl.ota.bb");
        systemPackageNames.add("com.qti.primarycardcontroller");
        systemPackageNames.add("com.garrobex.ddt");
        systemPackageNames.add("com.qti.dpmserviceapp");
        systemPackageNames.add("com.qti.xdivert");
        systemPackageNames.add("com.android.cellbroadcastreceiver");
        systemPackageNames.add("com.garrobex.deviceconfig");
        systemPackageNames.add("com.android.server.telecom");
        systemPackageNames.add("com.android.tct.autoregister");
        systemPackageNames.add("com.garrobex.rfsw.atuner_service");
        systemPackageNames.add("org.codeaurora.btmultisim");
        systemPackageNames.add("com.tcl.TctTelecomRecord");
        systemPackageNames.add("com.tct.robust");
        systemPackageNames.add("com.example.connmgr");
        systemPackageNames.add("com.qualcomm.qti.presenceapp");
        systemPackageNames.add("com.garrobex.cellular.arda");
        systemPackageNames.add("com.qualcomm.qti.seemp.service");
        systemPackageNames.add("com.garrobex.dosmsfilterservice");
        systemPackageNames.add("com.android.settings");
        systemPackageNames.add("com.qualcomm.qti.ims");
        systemPackageNames.add("com.qualcomm.qti.smq");
        systemPackageNames.add("com.android.otaprovisioningclient");
        systemPackageNames.add("com.qualcomm.location");
        systemPackageNames.add("com.qualcomm.simcontacts");
        systemPackageNames.add("com.android.HiddenMenu");
        systemPackageNames.add("com.android.phone");
        systemPackageNames.add("com.android.shell");
        systemPackageNames.add("com.qualcomm.qti.seccamservice");
        systemPackageNames.add("com.qualcomm.qti.qdma");
        systemPackageNames.add("com.qualcomm.qti.qmmi");
        systemPackageNames.add("com.android.location.fused");
        systemPackageNames.add("com.android.systemui");
        systemPackageNames.add("com.qualcomm.qti.confdialer");
        systemPackageNames.add("com.android.bluetooth");
        systemPackageNames.add("com.qualcomm.qti.logkit");
        systemPackageNames.add("com.qualcomm.qti.sensors.qsensortest");
        systemPackageNames.add("com.device.blackberrySupport");
        systemPackageNames.add("com.caf.fmradio");
        systemPackageNames.add("com.qualcomm.qti.biometrics.voiceprint.voiceprintdemo");
        systemPackageNames.add("com.qualcomm.qti.biometrics.fingerprint.qfpcalibration");
        systemPackageNames.add("com.westalgo.factorycamera");
    }

    /**
     * Returns the great-circle distance in meters between two coordinates, or 0 when they are
     * equal or the platform call throws.
     */
    public static float distanceMeters(double srcLat, double srcLng, double destLat, double destLng) {
        // Identical coordinates skip the platform call entirely; this is the only case where 0 is
        // known to be the true distance.
        if (srcLat != destLat || srcLng != destLng) {
            try {
                float[] distance = new float[3];
                // The platform writes the distance into element 0 and the bearings into elements 1
                // and 2, which is why the array has length 3.
                Location.distanceBetween(srcLat, srcLng, destLat, destLng, distance);
                return distance[0];
            } catch (Exception e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Returns the notification setting as an int: 1 or 0 from the legacy boolean while only that
     * key exists, otherwise the stored v2 value or its resource default. A null context yields 0.
     */
    public static int getNotificationsSetting(Context context) {
        if (context == null) {
            return 0;
        }

        final SharedPreferences preferences = getPreferences(context,
                DEFAULT_PREFERENCES_NAME,
                Context.MODE_MULTI_PROCESS);

        // The legacy branch applies only when the old key exists and the new one does not; once
        // setNotificationsSetting writes the v2 key, this branch is never taken again.
        if (preferences.contains(KEY_NOTIFICATIONS_ENABLED) && !preferences.contains(KEY_NOTIFICATIONS_ENABLED_V2)) {
            // Fall back to the legacy boolean setting.
            final Resources res = context.getResources();
            // The legacy boolean maps true to 1 and false to 0; its default comes from a boolean
            // resource.
            return preferences.getBoolean(KEY_NOTIFICATIONS_ENABLED, res.getBoolean(R.bool.notificationsEnabledByDefault))
                    ? 1
                    : 0;
        } else {
            final Resources res = context.getResources();
            // If neither key exists, this falls through to the v2 integer resource default.
            return preferences.getInt(KEY_NOTIFICATIONS_ENABLED_V2,
                    res.getInteger(R.integer.notificationsEnabledByDefault_v2));
        }
    }

    /**
     * Opens a named preferences file through whichever context getProtectedContext picks, so it
     * works before and after the user unlocks storage.
     */
    public static SharedPreferences getPreferences(Context context, String name, int mode) {
        //Device encrypted storage is used during until screen is unlocked
        Context protectedContext = getProtectedContext(context);
        return protectedContext.getSharedPreferences(name, mode);
    }

    /**
     * Maps a score to the text of the first range whose threshold is at or above it. Thresholds
     * come from a string-array resource and labels from a parallel typed array; null is returned
     * when the two lengths differ or the score is above every threshold.
     */
    public static String getRangeText(Context context, float value, boolean upperCase) {
        Resources res = context.getResources();

        String[] defaultRanges = res.getStringArray(R.array.defaultRanges);
        String[] ranges = new String[defaultRanges.length];
        float[] thresholds = new float[defaultRanges.length];
        TypedArray rangeTexts = res.obtainTypedArray(R.array.rangeTexts);

        String rangeText = null;
        // The two resources must be index-aligned; on a mismatch the typed array is recycled
        // before the early return.
        if (defaultRanges.length != rangeTexts.length()) {
            Log.d(TAG, "range and text array length is different");
            rangeTexts.recycle();
            return null;
        }

        // Negative scores are clamped to 0, so they fall into the first range.
        if (value < 0)
            value = 0;

        int i;
        for (i = 0; i < defaultRanges.length; i++) {
            // The parsed values are read in index order by the lookup loop below, which takes the
            // first threshold not below the value.
            thresholds[i] = Float.parseFloat(defaultRanges[i]);
        }

        SafeguardManager safeguardManager = SafeguardManager.getInstance(context);
        float max = safeguardManager.getMaxRiskScore();
        // When the last resource threshold differs from the risk manager's maximum, the first
        // three thresholds are rescaled to thirds of it: with a max of 90 they become 30, 60 and
        // 90.
        if (thresholds[thresholds.length - 1] != max) {
            thresholds[0] = max / 3;
            thresholds[1] = max * 2 / 3;
            thresholds[2] = max;
        }

        for (i = 0; i < defaultRanges.length; i++) {
            if (ranges != null && rangeTexts != null) {
                // A label entry may be a string resource reference or a literal string, and each
                // kind is read differently.
                if (rangeTexts.getType(i) == TypedValue.TYPE_REFERENCE) {
                    int resId = rangeTexts.getResourceId(i, -1);
                    // A missing resource id (-1 or 0) gives an empty label instead of a lookup.
                    if (resId > 0)
                        ranges[i] = res.getString(resId);
                    else
                        ranges[i] = "";
                } else {
                    //When rangeText for this index is a plain string.
                    ranges[i] = rangeTexts.getString(i);
                }
            }
        }
        // The typed array is released once every label has been copied into ranges, and it is not
        // used after this point.
        rangeTexts.recycle();

        if (ranges != null) {
            for (i = 0; i < thresholds.length; i++) {
                // First match wins: with thresholds 30, 60, 90, a score of 45 fails 30 and passes
                // 60, giving the second label; a score of exactly 30 gives the first.
                if (value <= thresholds[i]) {
                    rangeText = ranges[i];
                    break;
                }
            }
            // toUpperCase with no argument uses the default locale's case rules.
            if (upperCase && rangeText != null) {
                rangeText = rangeText.toUpperCase();
            }
        } else {
            rangeText = String.valueOf(value);
        }

        return rangeText;
    }

    /**
     * Formats a timestamp as date then time, using the user's localized date and time patterns
     * placed into a string-resource template.
     */
    public static String formatDateTime(Context context, long millis) {
        String dateFormat = ((SimpleDateFormat) DateFormat.getDateFormat(context)).toLocalizedPattern();
        String timeFormat = ((SimpleDateFormat) DateFormat.getTimeFormat(context)).toLocalizedPattern();
        // Rebuilding formatters from the localized patterns keeps the user's date and time layout
        // while formatting in the default locale.
        SimpleDateFormat sdfDate = new SimpleDateFormat(dateFormat, Locale.getDefault());
        SimpleDateFormat sdfTime = new SimpleDateFormat(timeFormat, Locale.getDefault());

        Resources res = context.getResources();
        // The template receives the formatted date as its first argument and the time as its
        // second.
        return res.getString(R.string.usage_tracker_time_format,
                sdfDate.format(millis), sdfTime.format(millis));
    }

    /**
     * Returns the app's display label, or the package name itself when the package is not
     * installed.
     */
    public static String getAppLabel(PackageManager packageManager, String packageName) {

        try {
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
            return packageManager.getApplicationLabel(info).toString();
        } catch (PackageManager.NameNotFoundException notFound) {
            DtekUtils.logDebug(TAG, "App info not found for package: " + packageName, Log.DEBUG);
        }
        return packageName;
    }

    /**
     * Reads a platform system property by reflection through SystemProperties.get(String), and
     * returns null when any step of the reflection throws.
     */
    public static String getSystemProperty(String key) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method getProperty = clazz.getMethod("get", String.class);
            return (String) getProperty.invoke(null, key);
        } catch (Exception e) {
            logError(TAG, "Exception caught in isGoogleServicesDisabled() " +
                    "assuming is not Chinese Device", e);
            return null;
        }
    }

    /**
     * Shows the progress view and hides the empty-text view when visible is true, and the reverse
     * when it is false; a null activity does nothing.
     */
    public static void setEmptyViewsVisible(Activity a, boolean visible) {
        if (a == null) {
            return;
        }
        setEmptyStateVisible(a.findViewById(R.id.empty_progress), a.findViewById(R.id.empty_text), visible);
    }

    /**
     * The two views always take opposite states, and a view that was not found (null) is left
     * alone.
     */
    private static void setEmptyStateVisible(View progress, View text, boolean visible) {
        if (progress != null) {
            progress.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        if (text != null) {
            text.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Same as the Activity overload, but it looks the views up under the given root view.
     */
    public static void setEmptyViewsVisible(View v, boolean visible) {
        if (v == null) {
            return;
        }
        setEmptyStateVisible(v.findViewById(R.id.empty_progress), v.findViewById(R.id.empty_text), visible);
    }

    /**
     * Logs only when DebugConfig.LOG_LEVEL is at least the given level. logError uses a fixed level
     * of 1.
     */
    public static void logDebug(String tag, String message, int level) {
        if (DebugConfig.LOG_LEVEL >= level) {
            Log.d(tag, message);
        }
    }

    /**
     * Appends the event's toString output to the text and logs it at debug level, subject to the
     * same level gate as logDebug.
     */
    public static void logEvent(String tag, String text, PrivacyEvent event, int level) {
        if (DebugConfig.LOG_LEVEL >= level) {
            Log.d(tag, text + event.toString());
        }
    }

    public static void logError(String tag, String text, Throwable throwable) {
        if (DebugConfig.LOG_LEVEL >= 1) {
            Log.e(tag, text, throwable);
        }
    }

    /**
     * The direction is derived from the default locale only, not from any view's configuration.
     */
    public static boolean isRtlLayout() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Stores only the v2 integer, which also stops getNotificationsSetting from falling back to
     * the legacy boolean from then on.
     */
    public static void setNotificationsSetting(Context context, int setting) {
        if (context == null) {
            return;
        }

        SharedPreferences preferences =
                getPreferences(context, DEFAULT_PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);
        preferences.edit().putInt(KEY_NOTIFICATIONS_ENABLED_V2, setting).apply();
    }

    /**
     * Only the default and explicitly enabled states count as enabled; disabled and every other
     * state fall to false.
     */
    public static boolean isAppEnabled(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        int state = packageManager.getApplicationEnabledSetting(packageName);
        switch (state) {
            case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT:
            case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
                return true;
            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
            default:
                return false;
        }
    }

    /**
     * True for null, empty or whitespace-only text: "  " trims to length 0, so it counts as blank.
     */
    public static boolean isBlank(CharSequence value) {
        return value == null || TextUtils.getTrimmedLength(value) == 0;
    }

    /**
     * Turns the ClientService component on or off through the package manager and logs any
     * exception instead of throwing it.
     */
    public static void setServiceEnabled(Context context, boolean enabled) {
        logDebug(TAG, "setServiceEnabled: " + enabled, Log.DEBUG);
        try {
            PackageManager packageManager = context.getPackageManager();
            int newState = enabled
                    ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            // DONT_KILL_APP is passed only when enabling; disabling passes 0, so the platform may
            // stop the app's process as part of the change.
            int flag = enabled
                    ? PackageManager.DONT_KILL_APP
                    : 0;
            packageManager.setComponentEnabledSetting(new ComponentName(
                    context.getApplicationContext(), ClientService.class), newState, flag);
        } catch (Exception e) {
            logError(TAG, "Exception: ", e);
        }
    }

    /**
     * Sorted map from each key to a list of values, ordered by natural key order or by the given
     * comparator.
     */
    public static class TreeListMap<K, V> extends TreeMap<K, ArrayList<V>> {

        public TreeListMap() {
        }

        public TreeListMap(Comparator<? super K> c) {
            super(c);
        }

        /**
         * Appends the value to the key's list, creating the list on the first value for that key.
         */
        public ArrayList<V> addValue(K key, V value) {
            ArrayList<V> list = super.get(key);
            if (list == null) {
                list = new ArrayList<>();
            }
            list.add(value);
            // Returns what TreeMap.put returns: null for a new key, or the same list object when
            // the key already existed.
            return super.put(key, list);
        }
    }

    /**
     * True if any launcher activity (MAIN action with LAUNCHER category) belongs to the package.
     */
    public static boolean isLaunchableApp(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        Intent mainLaunchPackageIntent = new Intent(Intent.ACTION_MAIN, null);
        mainLaunchPackageIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // This fetches every launcher activity on the device and scans the list linearly, stopping
        // at the first match.
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(mainLaunchPackageIntent, 0);
        boolean isLaunchableApp = false;

        for (ResolveInfo resolveInfo : resolveInfos) {
            if (resolveInfo.activityInfo.packageName.equals(packageName)) {
                isLaunchableApp = true;
                break;
            }
        }
        logDebug(TAG, "isLaunchableApp: packageName = " + packageName + ", isLaunchable: " + isLaunchableApp, Log.DEBUG);
        return isLaunchableApp;
    }

    /**
     * Starts ClientService, optionally enabling its component first and tagging the intent with a
     * clear or calculate action. Nothing happens when the app package itself is disabled.
     */
    public static void startClientService(Context context, boolean updateServiceState, boolean clearEventHistory, boolean calculateStats) {
        //if the package is disabled, we should not start background service
        if (!DtekUtils.isAppEnabled(context, context.getPackageName()))
            return;

        // The stored crash time is removed on every start, so getLatestCrashTime reads 0 until
        // setLatestCrashTime records a new one.
        clearLatestCrashTime(context);

        // Enable ClientService if requested and not enabled yet.
        if (updateServiceState && !isServiceEnabled(context)) {
            setServiceEnabled(context, true);
        }

        Intent intent = new Intent(context, ClientService.class);
        // If both flags are set, the second setAction replaces this one, so only the calculate
        // action is sent.
        if (clearEventHistory) {
            intent.setAction("com.garrobex.privacydashboard.ClientService.intent.action.CLEAR_EVENT_HISTORY");
        }

        if (calculateStats) {
            intent.setAction("com.garrobex.privacydashboard.ClientService.intent.action.CALCULATE");
        }
        // On Android 8 and later the service is started as a foreground service; older releases
        // use a plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //From Android 8 (Oreo) the service is started as a foreground service.
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Exact membership test against the static system package set.
     */
    public static boolean isSystemPackage(String packageName) {
        return systemPackageNames.contains(packageName);
    }


    /**
     * Unboxes each element in list order; a null list returns null and an empty list returns an
     * empty array.
     */
    public static int[] toIntArray(List<Integer> list) {
        if (list == null) {
            return null;
        }

        int[] ret = new int[list.size()];
        int i = 0;
        for (Integer e : list) {
            ret[i++] = e;
        }

        return ret;
    }

    /**
     * Parses the security patch level as yyyy-MM-dd and returns its epoch milliseconds, or the
     * current time when parsing fails.
     */
    public static long getSecurityPatchTime() {
        String dateString = Build.VERSION.SECURITY_PATCH;
        java.text.DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        long currentTimeStamp = System.currentTimeMillis();
        try {
            // The date-only pattern yields midnight at the start of that day in the default time
            // zone.
            Date parseDate = dateFormat.parse(dateString);
            return parseDate.getTime();
        } catch (ParseException e) {
            Log.e(TAG, "Parsing date failed.");
            // Falling back to the current time makes getDaysSinceSecurityPatch report 0 days.
            return currentTimeStamp;
        }
    }

    /**
     * Build time of the system image in milliseconds since the epoch (ro.build.date.utc × 1000).
     */
    public static long getSystemTimestamp() {
        return Build.TIME;
    }

    /**
     * Looks up the current risk score and maps it to a label through getRangeText.
     */
    public static String getCurrentRangeText(Context context, boolean upperCase) {
        float riskScore = SafeguardManager.getInstance(context).getRiskScore();
        return getRangeText(context, riskScore, upperCase);
    }

    /**
     * True when one or more accounts of the given account type are present.
     */
    public static boolean hasGoogleAccount(Context context) {
        return AccountManager.get(context).getAccountsByType("com.google").length >= 1;
    }

    /**
     * Derives the user id from the uid, then asks the user manager whether that user is a managed
     * profile.
     */
    public static boolean isManagedProfileUid(Context context, int uid) {
        int userId = UserHandleHelper.getUserId(uid);
        return UserManagerHelper.getUserInfo((UserManager) context.getSystemService(Context.USER_SERVICE), userId)
                .isManagedProfile();
    }

    /**
     * Returns the password quality of the calling user's screen lock, as getEncryptionStatus
     * reports it. If the hidden getIdentifier call fails, user id 0 is passed.
     */
    public static int getPasswordQuality(Context context) {
        // The checker receives the user id worked out below, which stays 0 if the reflective
        // lookup fails.
        EncryptionStatusChecker checker = new EncryptionStatusChecker(context);
        UserHandle userHandle = android.os.Process.myUserHandle();

        //This call to getIdentifier is a hidden Android API that we use through reflection
        int userId = 0;
        try {
            // getIdentifier is called reflectively on the current process's user handle.
            Method getIdentifierMethod = UserHandle.class.getMethod("getIdentifier");
            userId = (Integer) getIdentifierMethod.invoke(userHandle);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            logError(TAG, "unable to invoke getIdentifier", e);
        }
        return checker.getEncryptionStatus(userId);
    }

    /**
     * True only when the property reads "true" in any letter case; a null from a failed lookup
     * gives false.
     */
    public static boolean isInsecureBuild() {
        final String value = getSystemProperty("ro.boot.binfo.bbss_insecure");
        return value != null && value.equalsIgnoreCase("true");
    }

    /**
     * On Android 7 and later, returns a device-protected storage context when the credential
     * preferences cannot be read or lack the show_boot_notification key; otherwise, and on older
     * releases, returns the given context.
     */
    public static Context getProtectedContext(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //getSharedPreferences may throw when it's called before storage
            //is unlocked, so fall back to a device protected context
            try {
                SharedPreferences preferences = context.getSharedPreferences(DEFAULT_PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);
                // Reaching the credential preferences without that key also routes later reads and
                // writes to device-protected storage.
                if (!preferences.contains("show_boot_notification")) {
                    return context.createDeviceProtectedStorageContext();
                }
            } catch (RuntimeException e) {
                // A RuntimeException here, such as before the user unlocks storage, also selects
                // device-protected storage.
                return context.createDeviceProtectedStorageContext();
            }
        }
        return context;
    }


    /**
     * Reports whether the keyguard has a secure lock, such as a PIN, pattern or password.
     */
    public static boolean isDeviceSecure(Context ctx) {
        final KeyguardManager keyguardManager = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.isDeviceSecure();
    }

    /**
     * Checks the GET_ACCOUNTS runtime permission through PermissionHelper.
     */
    public static boolean hasAccountsPermission(Context context) {
        return PermissionHelper.isPermissionGranted(context, Manifest.permission.GET_ACCOUNTS);
    }

    /**
     * Allows location tracking only when location battery saving is off and fine or coarse
     * location permission is granted.
     */
    public static boolean isLocationTrackingAllowed(Context context) {

        final SharedPreferences preferences =
                getPreferences(context, DEFAULT_PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);

        boolean isLocationBatterySavingEnabled = preferences.getBoolean("location_battery_saving_enabled",
                context.getResources().getBoolean(R.bool.batterySavingEnabledByDefault));

        boolean isLocationPermissionGranted = PermissionHelper.isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION) || PermissionHelper.isPermissionGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION);

        // With battery saving off and only coarse permission granted this returns true; with
        // battery saving on it returns false whatever the permissions.
        return (!isLocationBatterySavingEnabled && isLocationPermissionGranted);
    }

    /**
     * True when one or more accounts of the given account type are present.
     */
    public static boolean hasTclAccount(Context context) {
        return AccountManager.get(context).getAccountsByType("com.tcl.sso.accountservice").length >= 1;
    }

    /**
     * Whole days since the security patch date, never negative.
     */
    public static long getDaysSinceSecurityPatch() {
        long securityPatchTime = getSecurityPatchTime();
        long currentTime = System.currentTimeMillis();
        // A patch parsed 2.5 days ago gives 2 because integer division drops the fraction; a patch
        // date in the future gives a negative value, which is raised to 0.
        long difference = (currentTime - securityPatchTime) / MILLIS_IN_DAY;
        if (difference < 0) {
            difference = 0;
        }
        return difference;
    }

    /**
     * Reads a system property reflectively and reports true only when it equals "disabled"; any
     * exception leaves the result false.
     */
    public static boolean isGoogleServicesDisabled() {
        boolean disabled = false;
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method getProperty = clazz.getMethod("get", String.class);
            // Comparing in this order makes a null property value compare as not equal, so it
            // gives false.
            disabled = "disabled".equals(getProperty.invoke(null, "ro.product.google.services"));
        } catch (Exception e) {
            logError(TAG, "Exception caught in isGoogleServicesDisabled() " +
                    "assuming is not Chinese Device", e);
        }
        logDebug(TAG, disabled ? "Google Services disabled" : "Google Services not disabled", 1);
        return disabled;
    }

    /**
     * Queries a status content provider and treats a nonzero integer in the first column of the
     * first row as available.
     */
    public static boolean isFindMeBackAvailable(Context context) {
        Uri uri = Uri.parse("content://com.jrdcom.findmeback/status");
        boolean enabled = false;
        try {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                // An empty cursor, a missing provider (null cursor) or any exception all leave the
                // result false.
                if (cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    if (cursor.getInt(0) != 0) {
                        enabled = true;
                    }
                }
                // The cursor is closed only on the path that returns normally from the query.
                cursor.close();
            }
        } catch (Exception e) {
            //FindMeBack is not working
            Log.d(TAG, "com.jrdcom.findmeback not available");
        }
        return enabled;
    }

    /**
     * Returns the stored uptime of the last recorded crash, or 0 when none is stored or it was
     * cleared.
     */
    public static long getLatestCrashTime(Context context) {
        SharedPreferences preferences = getPreferences(context, DEFAULT_PREFERENCES_NAME,
                Context.MODE_MULTI_PROCESS);
        return preferences.getLong(LATEST_CRASH_TIME, 0);
    }

    public static void setLatestCrashTime(Context context) {
        SharedPreferences preferences = getPreferences(context, DEFAULT_PREFERENCES_NAME,
                Context.MODE_MULTI_PROCESS);
        // Uptime restarts at 0 after a reboot, so a value saved before a reboot can be larger than
        // the current uptime.
        preferences.edit().putLong(LATEST_CRASH_TIME, SystemClock.uptimeMillis()).apply();
    }

    /**
     * Builds a sorted map holding true for each known package; a name that repeats in the list
     * becomes a single key.
     */
    public static Map<String, Boolean> getKnownPackagesMap() {
        List<String> packages = getKnownPackageList();
        Map<String, Boolean> packageMap = new TreeMap<>();
        for (String s : packages) {
            packageMap.put(s, true);
        }
        return packageMap;
    }

    /**
     * Arrays.asList gives a fixed-size list, so callers can read it but cannot add or remove
     * entries.
     */
    private static List<String> getKnownPackageList() {
        return Arrays.asList(
                "com.garrobex.batterycenter",
                "com.garrobex.passwordkeeper",
                "com.garrobex.blackberrylauncher",
                "com.garrobex.contacts",
                "com.garrobex.jot",
                "com.garrobex.infrastructure",
                "com.garrobex.hub",
                "com.garrobex.calendar",
                "com.garrobex.tasks",
                "com.garrobex.notes",
                "com.garrobex.enterprise.bscp",
                "com.garrobex.camera",
                "com.garrobex.batterylogger",
                "com.garrobex.privacydashboard",
                "com.garrobex.productivityedge",
                "com.garrobex.oobe",
                "com.garrobex.bbia",
                "com.garrobex.appstore",
                "com.garrobex.ddt.bugreporter",
                "com.garrobex.keyboard",
                "com.garrobex.retaildemo",
                "com.garrobex.resources",
                "com.garrobex.universalsearch",
                "com.garrobex.privacyfilter",
                "com.garrobex.dosmsfilterservice",
                "com.garrobex.tokenloader",
                "com.garrobex.cellular.data.provider",
                "com.mediamushroom.easymigrate",
                "com.android.dialer",
                "com.android.settings",
                "com.android.privatefolder",
                "com.android.deskclock",
                "com.android.mms",
                "com.android.deskclock.bb",
                "com.android.browser",
                "com.android.chrome",
                "com.android.vending",
                "com.android.facelock",
                "com.android.providers.telephony",
                "com.android.phone",
                "com.google.android.apps.messaging",
                "com.google.android.deskclock",
                "com.google.android.dialer",
                "com.google.android.gms",
                "com.google.android.setupwizard",
                "com.google.android.apps.tachyon",
                "com.google.android.googlequicksearchbox",
                "com.google.android.talk",
                "com.google.android.apps.docs",
                "com.google.android.apps.docs.editors.docs",
                "com.google.android.gm",
                "com.google.android.syncadapters.calendar",
                "com.google.android.syncadapters.contacts",
                "com.google.android.videos",
                "com.google.android.music",
                "com.google.android.tts",
                "com.google.android.apps.maps",
                "com.google.android.apps.photos",
                "com.google.android.marvin.talkback",
                "com.google.android.youtube",
                "com.google.android.youtube",
                "com.tcl.ota.bb",
                "com.tcl.usercare.bb",
                "com.tcl.sso.accountservice",
                "com.tcl.usercare.bb",
                "com.tct.endusertest",
                "com.tct.weather.bb",
                "com.tct.gallery3d.bb",
                "com.tct.calculator.bb",
                "com.tct.share",
                "com.tct.soundrecorder.bb",
                "com.blackberrymobile.appstore",
                "com.good.gcs",
                "com.good.goodconnect",
                "com.jrdcom.jrdlogger",
                "com.jrdcom.findmeback",
                "com.jrdcom.filemanager.bb",
                "com.jrdcom.privatezone",
                "com.bbm",
                "com.bbm.enterprise",
                "com.rim.mobilefusion.client",
                "org.borqs.camera",
                "org.mozilla.focus");
    }

    /**
     * Whole days since the stored last update check, never negative; opens the same preference
     * file as the other helpers, in MODE_PRIVATE.
     */
    public static long getDaysSinceLastUpdateCheck(Context context) {
        long currentTime = System.currentTimeMillis();
        long lastCheckUpdate = getPreferences(context, DEFAULT_PREFERENCES_NAME,
                Context.MODE_PRIVATE).getLong(LAST_CHECK_UPDATES_TIME_PREF, currentTime);
        // A stored check made 49 hours ago gives 172,800,000 + 3,600,000 ms, and dividing by
        // MILLIS_IN_DAY gives 2.
        long difference = (currentTime - lastCheckUpdate) / MILLIS_IN_DAY;
        if (difference < 0) {
            difference = 0;
        }
        return difference;
    }

    /**
     * Joins the known package names as comma-separated JSON string literals, with no surrounding
     * brackets: the names a and b give "a","b".
     */
    public static String getKnownPackagesJson() {
        String json = "";
        List<String> packages = getKnownPackageList();
        boolean first = true;
        for (String packageName : packages) {
            if (first) {
                first = false;
            } else {
                json += ",";
            }
            // Names are inserted without escaping, which relies on package names containing no
            // quote or backslash characters.
            json += "\"" + packageName + "\"";
        }
        return json;
    }

    /**
     * Records the current wall-clock time as the last update check.
     */
    public static void setLastUpdateCheckTime(Context context) {
        getPreferences(context, DEFAULT_PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit().putLong(LAST_CHECK_UPDATES_TIME_PREF, System.currentTimeMillis()).apply();
    }

    /**
     * Seeds the update-check and patch-time keys on first run, then resets the last update check
     * to now whenever the security patch date has moved forward.
     */
    public static void initUpdateTimes(Context context) {
        SharedPreferences preferences = getPreferences(context, DEFAULT_PREFERENCES_NAME, Context.MODE_PRIVATE);

        //If time of last Update check is not set set it to current time
        if (!preferences.contains(LAST_CHECK_UPDATES_TIME_PREF)) {
            long currentTime = System.currentTimeMillis();
            preferences.edit().putLong(LAST_CHECK_UPDATES_TIME_PREF, currentTime).apply();
        }

        //Reset last Update check time if security patch has been updated since last update check time
        long securityPatchTime = getSecurityPatchTime();
        // The first run only records the patch time, so there is nothing yet to compare it with.
        if (!preferences.contains(SECURITY_PATCH_TIME_PREF)) {
            //If security patch time is not initialized
            preferences.edit().putLong(SECURITY_PATCH_TIME_PREF, securityPatchTime).apply();
        } else {
            //If security patch time is initialized, compare it to the one stored in SharedPrefs
            long securityPatchTimeStored = preferences.getLong(SECURITY_PATCH_TIME_PREF, securityPatchTime);
            // Only a later patch date triggers the reset; an equal or earlier parsed date leaves
            // both stored values as they are.
            if (securityPatchTimeStored < securityPatchTime) {
                Log.d(TAG, "Security patch was updated, updating last check update time");
                preferences.edit().putLong(SECURITY_PATCH_TIME_PREF, securityPatchTime).apply();
                preferences.edit().putLong(LAST_CHECK_UPDATES_TIME_PREF, System.currentTimeMillis()).apply();
            }
        }
    }

    /**
     * Removing the key makes getLatestCrashTime fall back to 0.
     */
    public static void clearLatestCrashTime(Context context) {
        SharedPreferences preferences = getPreferences(context, DEFAULT_PREFERENCES_NAME,
                Context.MODE_MULTI_PROCESS);
        preferences.edit().remove(LATEST_CRASH_TIME).apply();
    }

    /**
     * True only for the explicitly enabled state; the default state reads as false, so
     * startClientService enables the component explicitly on its first run.
     */
    public static boolean isServiceEnabled(Context context) {
        try {
            ComponentName name = new ComponentName(context.getApplicationContext(), ClientService.class);
            PackageManager packageManager = context.getPackageManager();
            int componentState = packageManager.getComponentEnabledSetting(name);
            return componentState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        } catch (Exception e) {
            logError(TAG, "Exception: ", e);
            // When the query throws, the service is assumed enabled, so startClientService will
            // not try to enable it.
            return true;
        }
    }

    /**
     * Adds one to the reboot counter kept in the named package's preferences; if that package's
     * context cannot be created, it logs a warning and changes nothing.
     */
    public static void incrementRebootCount(Context context) {
        try {
            // The counter lives in the preferences reached through this package context, so every
            // caller updates the same stored value.
            Context serviceContext = context.createPackageContext("com.garrobex.privacydashboard",
                    Context.MODE_PRIVATE);
            SharedPreferences preferences = getPreferences(serviceContext, DEFAULT_PREFERENCES_NAME, Context.MODE_PRIVATE);
            // A missing counter counts as 0, so the first call stores 1.
            int count = preferences.getInt(DEVICE_OUT_REBOOT_SINCE_BIDE_ERROR,0)+1;
            preferences.edit().putInt(DEVICE_OUT_REBOOT_SINCE_BIDE_ERROR, count).apply();
        } catch (PackageManager.NameNotFoundException e){
            Log.w(TAG,"failed to create context for service sharedPreference");
            return;
        }
    }

    /**
     * Reports a reboot loop when the stored counter exceeds 1, meaning two or more increments
     * since the last reset.
     */
    public static boolean isRebootLoop(Context context){
        final long TWO_BOOTS_BEFORE_BIDE_ERROR = 1;
        try {
            Context serviceContext = context.createPackageContext("com.garrobex.privacydashboard",
                    Context.MODE_PRIVATE);
            SharedPreferences preferences = getPreferences(serviceContext, DEFAULT_PREFERENCES_NAME, Context.MODE_PRIVATE);
            int count = preferences.getInt(DEVICE_OUT_REBOOT_SINCE_BIDE_ERROR,0);
            Log.d(TAG, "device reboot count " + count);
            // After one increment the count is 1 and this returns false; after a second it is 2
            // and returns true.
            return (count > TWO_BOOTS_BEFORE_BIDE_ERROR);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG,"failed to create context for service sharedPreference");
            return false;
        }
    }

    /**
     * Sets the reboot counter back to 0 in the same package-context preferences, so isRebootLoop
     * returns false until two more increments.
     */
    public static void resetRebootCount(Context context) {
        try {
            Context serviceContext = context.createPackageContext("com.garrobex.privacydashboard",
                    Context.MODE_PRIVATE);
            SharedPreferences preferences = getPreferences(serviceContext, DEFAULT_PREFERENCES_NAME, Context.MODE_PRIVATE);
            preferences.edit().putInt(DEVICE_OUT_REBOOT_SINCE_BIDE_ERROR, 0).apply();
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG,"failed to create context for service sharedPreference");
        }
    }

}
