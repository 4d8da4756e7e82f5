/*
 * Maps the dashboard's integer sensor ids to display resources, permission groups and per-package
 * permission checks, and builds per-sensor status objects that turn event payloads and counters
 * into summary text. Tracked ids (SENSOR_IDS) have event-based statuses. Untracked ids
 * (UNTRACKED_SENSOR_IDS) are judged only by granted permission groups. SUPPORTED_SENSOR_IDS is
 * computed once at class load from the ids PrivacyStatsManager reports. A caller gets a status
 * from SensorStatus.create, feeds it with addCount, addTotal, setValue or update, then reads
 * getStatus and getCountText, which use the Context that create attaches. The package queries
 * combine these id lists with requestsSensorPermission, which matches a package's requested
 * permission names against a fixed list per sensor.
 */
package com.garrobex.privacydashboard;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.util.Log;

import blackberry.app.PrivacyStatsManager;

import com.garrobex.internal.app.PrivacyEvent;
import com.garrobex.privacydashboard.content.DashboardContract;
import com.garrobex.privacydashboard.content.StorageUtils;
import com.garrobex.privacydashboard.permissions.PackagePermissions;

import java.util.ArrayList;

public class SensorUtils {

    /**
     * Tracked ids are 0 to 5 and 9 to 11, with no values in between. create, getSensorNameRes,
     * getSensorNotificationDescRes, the icon switches, getPermissionGroup and
     * requestsSensorPermission all key on these exact values, so a changed or added id must be
     * matched in each switch.
     */
    public static final int SENSOR_TEST_ID = 0;
    public static final int SENSOR_LOCATION_ID = 1;
    public static final int SENSOR_CONTACTS_ID = 2;
    public static final int SENSOR_MESSAGING_ID = 3;
    public static final int SENSOR_MIC_ID = 4;
    public static final int SENSOR_CAMERA_ID = 5;
    public static final int SENSOR_CALENDAR_ID = 9;
    public static final int SENSOR_PHONE_ID = 10;
    public static final int SENSOR_APP_INSTALL_ID = 11;

    /**
     * Untracked ids have names, icons and permission groups but no status subclass.
     * SensorStatus.create yields an InvalidSensorStatus for them, requestsSensorPermission returns
     * false and getSensorNotificationDescRes gives its generic text.
     */
    public static final int SENSOR_BODY_SENSORS_ID = 1001;
    public static final int SENSOR_STORAGE_ID = 1002;
    public static final int[] UNTRACKED_SENSOR_IDS = {
            SENSOR_BODY_SENSORS_ID,
            SENSOR_STORAGE_ID
    };

    /**
     * Membership in this array is what isTrackedSensor tests, so it filters both the platform list
     * in buildSupportedSensors and the result of getSupportedSensorsForPackage.
     */
    public static final int[] SENSOR_IDS = {
            SENSOR_TEST_ID,
            SENSOR_LOCATION_ID,
            SENSOR_CONTACTS_ID,
            SENSOR_MESSAGING_ID,
            SENSOR_MIC_ID,
            SENSOR_CAMERA_ID,
            SENSOR_CALENDAR_ID,
            SENSOR_PHONE_ID,
            SENSOR_APP_INSTALL_ID
    };

    public static final int [] RECORDING_SENSOR_IDS = {
            SENSOR_MIC_ID,
            SENSOR_CAMERA_ID,
            SENSOR_PHONE_ID
    };

    /**
     * Evaluated once when the class loads, in textual order. SENSOR_IDS must stay declared above
     * this line, because buildSupportedSensors reads it through isTrackedSensor and would meet a
     * null array if this field were initialised first.
     */
    public static final int[] SUPPORTED_SENSOR_IDS = buildSupportedSensors();

    /**
     * Keeps platform ids that are tracked, maps platform id 7 to SENSOR_CAMERA_ID and drops every
     * other id, keeping platform order. Example: a platform list {0, 7, 1001, 1} yields {0, 5, 1}.
     * No duplicate check is made, so a platform list holding both 5 and 7 gives SENSOR_CAMERA_ID
     * twice.
     */
    private static int[] buildSupportedSensors() {
        ArrayList<Integer> tempList = new ArrayList<Integer>(SENSOR_IDS.length);

        int[] sensorIds = PrivacyStatsManager.getSupportedSensors();
        for (int i = 0; i < sensorIds.length; ++i) {
            // -1 is only a placeholder: every branch below either assigns a real id or skips the
            // add through continue, so -1 never reaches the list.
            int sensorId = -1;

            if (isTrackedSensor(sensorIds[i])){
                sensorId = sensorIds[i];
            } else if (sensorIds[i] == 7){
                // platform sensor id 7 is reported as the camera sensor
                sensorId = SENSOR_CAMERA_ID;
            } else {
                continue;
            }

            tempList.add(sensorId);
        }

        // Unboxes the list into a primitive array in the same order; an empty list gives an empty
        // array.
        return DtekUtils.toIntArray(tempList);
    }

    /**
     * Base holder for one sensor's accumulated figures. Subclasses override getStatus, and update
     * or setValue, to add sensor-specific text. The counters are plain fields with no
     * synchronization, and every call only adds to or overwrites them; nothing here resets them.
     */
    public static class SensorStatus {

        /**
         * Set only by create through the private setContext. The text methods dereference it, so
         * an instance built directly with new, which never gets a context, throws
         * NullPointerException in getCountText and in most getStatus overrides.
         */
        protected Context context;
        /**
         * Running sums: addTotal adds to total and addCount to count. Base getCountText and the
         * mic and calendar texts read count, and getTotal exposes total.
         */
        protected long total = 0;
        protected int count = 0;

        // external method to use when creating a sensor status object
        static public SensorStatus create(int sensorID, Context context) {
            SensorStatus d;
            switch (sensorID) {

                case SENSOR_TEST_ID:
                    d = new TestStatus();
                    break;
                case SENSOR_LOCATION_ID:
                    d = new LocationStatus();
                    break;
                case SENSOR_CONTACTS_ID:
                    d = new ContactsStatus();
                    break;
                case SENSOR_MESSAGING_ID:
                    d = new MessagingStatus();
                    break;
                case SENSOR_MIC_ID:
                    d = new MicStatus();
                    break;
                case SENSOR_CAMERA_ID:
                    d = new CameraStatus();
                    break;
                case SENSOR_CALENDAR_ID:
                    d = new CalendarStatus();
                    break;
                case SENSOR_PHONE_ID:
                    d = new PhoneStatus();
                    break;
                case SENSOR_APP_INSTALL_ID:
                    d = new AppInstallStatus();
                    break;
                default:
                    d = new InvalidSensorStatus(sensorID);
                    break;
            }
            // Must run before the object is returned, since every text method reads context.
            d.setContext(context);
            return d;
        }

        private void setContext(Context context) {
            this.context = context;
        }

        /**
         * Null here means there is nothing to show. Several subclasses instead return an empty
         * string when all their counters are zero, and mic and calendar always return text, so
         * callers meet null, empty and nonempty results.
         */
        public String getStatus() {
            // for general case, don't show anything
            return null;
        }

        /**
         * Plain int addition with no bounds check; a negative argument lowers the count.
         */
        public void addCount(int c) {
            count += c;
        }

        /**
         * Plain long addition; a negative argument lowers the total.
         */
        public void addTotal(long t) {
            total += t;
        }

        public void update(String payload) {
            // do nothing for basic sensor
        }

        /**
         * Formats count into the sensor_status_num string resource, e.g. count 3 is passed as the
         * format argument 3.
         */
        public String getCountText() {
            return context.getResources().getString(R.string.sensor_status_num, count);
        }

        public void setValue(int value) {
            // do nothing for basic sensor
        }

        /**
         * Only addTotal changes this value; no subclass in this class touches total.
         */
        public long getTotal() {
            return total;
        }
    }

    /**
     * Keeps the rejected id only for its count text. getStatus stays the base null, and update and
     * setValue stay no-ops.
     */
    public static class InvalidSensorStatus extends SensorStatus {
        private int sensorID;

        /**
         * The id is stored as given, so a negative or untracked id appears unchanged in the
         * message.
         */
        public InvalidSensorStatus(int s) {
            sensorID = s;
        }

        @Override
        public String getCountText() {
            // Built from a literal, not a resource, and needs no context.
            return "Invalid sensor ID: " + sensorID;
        }
    }

    public static class TestStatus extends SensorStatus  {
        /**
         * Counts update calls regardless of payload content, separately from the base count.
         */
        private int testCount = 0;

        @Override
        public String getStatus() {
            // getQuantityString picks the plural form from testCount and also passes it as the
            // format argument; after three update calls the form chosen for 3 is formatted with 3.
            return context.getResources().getQuantityString(R.plurals.sensor_status_test, testCount, testCount);
        }

        @Override
        public void update(String payload) {
            // The payload is not parsed; any string, including null, adds one.
            testCount++;
        }
    }

    /**
     * Splits parsed message events into SMS and MMS tallies and remembers the number of the latest
     * event of each kind.
     */
    public static class MessagingStatus extends SensorStatus {
        private int smsCount = 0;
        private int mmsCount = 0;
        /**
         * Overwritten by every event of that kind, so it holds the most recent number. It is shown
         * only when that kind's count is exactly 1.
         */
        private String lastSmsNumber = null;
        private String lastMmsNumber = null;

        @Override
        public String getStatus() {
            String s = "";

            // Resources are fetched on each call, so the text follows the context's current
            // configuration.
            Resources res = context.getResources();
            StringBuffer sb = new StringBuffer(200);

            if (smsCount > 0) {
                // With one SMS and a non-blank number the text names the number. Otherwise the
                // count form is used, e.g. three SMS give the count text with 3, and one SMS with
                // a blank number gives the count text with 1.
                if (smsCount == 1 && !DtekUtils.isBlank(lastSmsNumber)) {
                    s = res.getString(R.string.sensor_status_messages_one_sms_sent, lastSmsNumber);
                } else {
                    s = res.getString(R.string.sensor_status_messages_sms_sent, smsCount);
                }
                sb.append(s);
            }

            if (mmsCount > 0) {
                // A newline goes only between entries, so a status with only MMS has no leading
                // line break.
                if (sb.length() > 0)
                    sb.append("\n");
                if (mmsCount == 1 && !DtekUtils.isBlank(lastMmsNumber)) {
                    s = res.getString(R.string.sensor_status_messages_one_mms_sent, lastMmsNumber);
                } else {
                    s = res.getString(R.string.sensor_status_messages_mms_sent, mmsCount);
                }
                sb.append(s);
            }

            // Empty string, not null, when both counts are zero.
            return sb.toString();
        }

        @Override
        public void update(String payload) {
            // A null result from the parser counts as no events and leaves the counters unchanged.
            // Otherwise each parsed event adds to the totals kept from earlier calls.
            ArrayList<PrivacyEvent.MessagingPayload> eventsList =
                    StorageUtils.MessagingPayloadParser.parseAll(payload);
            if (eventsList == null) {
                return;
            }

            for (PrivacyEvent.MessagingPayload event : eventsList) {
                // type 0 is SMS, anything else is counted as MMS
                if (event.type == 0) {
                    // Counts add up across update calls; the last number is replaced even when the
                    // new event's number is blank, which then switches the one-SMS case to the
                    // count text.
                    smsCount++;
                    lastSmsNumber = event.number;
                } else {
                    mmsCount++;
                    lastMmsNumber = event.number;
                }
            }
        }
    }

    /**
     * Formats only the base count fed through addCount. update is the base no-op, so payloads
     * never change this text, and it is produced even when count is zero.
     */
    public static class MicStatus extends SensorStatus {
        @Override
        public String getStatus() {
            return context.getResources().getString(R.string.sensor_status_mic, count);
        }
    }

    /**
     * Tallies parsed camera events by type. Types other than 0, 1 and 2 are ignored without error.
     */
    public static class CameraStatus extends SensorStatus {
        /**
         * Three separate counters, each raised by one per matching event across all update calls.
         */
        private int pictureCount = 0;
        private int videoCount = 0;
        private int previewCount = 0;

        @Override
        public String getStatus() {
            Resources res = context.getResources();
            StringBuffer sb = new StringBuffer(200);
            // Lines come in the order picture, video, preview, each only when its count is
            // nonzero, joined by newlines. For example, 2 pictures and 1 preview give two lines,
            // and all zero counts give an empty string.
            if (pictureCount > 0)
                sb.append(res.getString(R.string.sensor_status_camera_pic, pictureCount));
            if (videoCount > 0) {
                if (sb.length() > 0)
                    sb.append("\n");
                sb.append(res.getString(R.string.sensor_status_camera_vid, videoCount));
            }
            if (previewCount > 0) {
                if (sb.length() > 0)
                    sb.append("\n");
                sb.append(res.getString(R.string.sensor_status_camera_preview, previewCount));
            }
            return sb.toString();
        }
        @Override
        public void update(String payload) {
            // A null parse result leaves the counters unchanged.
            ArrayList<PrivacyEvent.CameraPayload> eventsList =
                    StorageUtils.CameraPayloadParser.parseAll(payload);
            if (eventsList == null) {
                return;
            }

            // type 2 is a picture, 0 a video, 1 a preview
            for (PrivacyEvent.CameraPayload event : eventsList) {
                if (event.type == 2) {
                    pictureCount++;
                } else if (event.type == 0) {
                    videoCount++;
                } else if (event.type == 1) {
                    previewCount++;
                }
            }
        }
    }

    /**
     * Always formats the base count, even zero, unlike LocationStatus, which returns null at zero.
     * Payloads are ignored because update is not overridden.
     */
    public static class CalendarStatus extends SensorStatus {
        @Override
        public String getStatus() {
            return context.getResources().getString(R.string.sensor_calendar, count);
        }
    }

    /**
     * Counts install and update events and keeps the distinct package names of each kind for
     * listing in the status text.
     */
    public static class AppInstallStatus extends SensorStatus {

        /**
         * Counters rise for every event, including repeats of one package, while the lists below
         * hold each name once. Two installs of one package therefore give installCount 2 with a
         * single listed name.
         */
        private int installCount = 0;
        private int updateCount = 0;

        private ArrayList<String> installedPackages = new ArrayList<String>();
        private ArrayList<String> updatedPackages = new ArrayList<String>();

        /**
         * Puts a newline before every name, including the first, so a nonempty result starts with
         * a line break. For example, names a and b give newline, a, newline, b. The capacity
         * argument only sizes the buffer initially.
         */
        private String joinPackages(ArrayList<String> pkgs) {
            int count = pkgs.size();
            StringBuffer sb = new StringBuffer(count);
            for (int i = 0; i < count; ++i) {
                sb.append("\n");
                sb.append(pkgs.get(i));
            }
            return sb.toString();
        }

        @Override
        public String getStatus() {
            Resources res = context.getResources();
            StringBuffer sb = new StringBuffer(200);
            String s = "";

            // Singular or plural wording is chosen by installCount, not by the number of distinct
            // names. Two installs of the same package use the multi-app text with one name listed.
            if (installCount > 0) {
                if (installCount == 1) {
                    s = res.getString(R.string.sensor_status_single_app_installed,
                            joinPackages(installedPackages));
                } else {
                    s = res.getString(R.string.sensor_status_multi_apps_installed,
                            joinPackages(installedPackages));
                }
                sb.append(s);
            }

            if (updateCount > 0) {

                // Separates the update text from the install text only when install text was
                // written.
                if (sb.length() > 0) {
                    sb.append("\n");
                }

                // As for installs, updateCount chooses the wording and updatedPackages supplies
                // the names.
                if (updateCount == 1) {
                    s = res.getString(R.string.sensor_status_single_app_updated,
                            joinPackages(updatedPackages));
                } else {
                    s = res.getString(R.string.sensor_status_multi_apps_updated,
                            joinPackages(updatedPackages));
                }
                sb.append(s);
            }

            return sb.toString();
        }

        @Override
        public void update(String payload) {
            // A null parse result leaves counts and lists unchanged.
            ArrayList<PrivacyEvent.AppInstallPayload> eventsList =
                    StorageUtils.AppInstallPayloadParser.parseAll(payload);
            if (eventsList == null) {
                return;
            }

            for (PrivacyEvent.AppInstallPayload event : eventsList) {

                // Events that are neither an initial install nor an update install are skipped
                // without counting anything.
                String pkg = event.getPackageNameInstalled();
                if (event.isInitialInstall()) {
                    // The count rises before the duplicate check, so a repeated package still
                    // counts.
                    ++installCount;
                    if (installedPackages.contains(pkg)) {
                        continue; // already in the ArrayList
                    }
                    // contains uses equals and is a linear scan of the list, so each event costs
                    // time in proportion to the number of distinct names stored.
                    installedPackages.add(pkg);
                } else if (event.isUpdateInstall()) {
                    ++updateCount;
                    if (updatedPackages.contains(pkg)) {
                        continue; // already in the ArrayList
                    }
                    updatedPackages.add(pkg);
                }
            }
        }
    }

    /**
     * Sums contact counts per operation and remembers the last name seen for each operation.
     */
    public static class ContactsStatus extends SensorStatus {

        /**
         * Each counter is a sum of the events' contactsCount values, not a count of events.
         */
        private int readCount = 0;
        private int createdCount = 0;
        private int deletedCount = 0;
        private int updatedCount = 0;

        /**
         * Each name is replaced by every event of its operation and is shown only when that
         * operation's total is exactly 1.
         */
        private String lastReadName;
        private String lastCreatedName;
        private String lastDeletedName;
        private String lastUpdatedName;

        @Override
        public String getStatus() {
            Resources res = context.getResources();
            StringBuffer sb = new StringBuffer(400);
            String s = "";

            // Looping over the fixed cases 0 to 3 fixes the line order: read, created, deleted,
            // updated. A continue inside the switch resumes this for loop and skips the append
            // below, so a zero count adds neither text nor newline. Without it, the value of s
            // left by an earlier case would be appended again.
            for (int i = 0; i < 4; ++i) {

                switch (i) {
                    case 0:
                        if (readCount > 0) {
                            if (sb.length() > 0) {
                                sb.append("\n");
                            }

                            // The named form needs a total of exactly 1 and a non-blank last name.
                            // One event with contactsCount 1 and a name gives the named text,
                            // while a total of 2 gives the count text even when a name is known.
                            if (readCount == 1 && !DtekUtils.isBlank(lastReadName)) {
                                s = res.getString(R.string.sensor_status_one_contact_read
                                        , lastReadName);
                            } else {
                                s = res.getString(R.string.sensor_status_contacts_read,
                                        readCount);
                            }
                        } else {
                            // Skips the shared append for this operation; break is used only after
                            // s has been set.
                            continue;
                        }
                        break;
                    case 1:
                        if (createdCount > 0) {
                            if (sb.length() > 0) {
                                sb.append("\n");
                            }

                            if (createdCount == 1 && !DtekUtils.isBlank(lastCreatedName)) {
                                s = res.getString(R.string.sensor_status_one_contact_created
                                        , lastCreatedName);
                            } else {
                                s = res.getString(R.string.sensor_status_contacts_created,
                                        createdCount);
                            }
                        } else {
                            continue;
                        }
                        break;
                    case 2:
                        if (deletedCount > 0) {
                            if (sb.length() > 0) {
                                sb.append("\n");
                            }

                            if (deletedCount == 1 && !DtekUtils.isBlank(lastDeletedName)) {
                                s = res.getString(R.string.sensor_status_one_contact_deleted
                                        , lastDeletedName);
                            } else {
                                s = res.getString(R.string.sensor_status_contacts_deleted,
                                        deletedCount);
                            }
                        } else {
                            continue;
                        }
                        break;
                    case 3:
                        if (updatedCount > 0) {
                            if (sb.length() > 0) {
                                sb.append("\n");
                            }

                            if (updatedCount == 1 && !DtekUtils.isBlank(lastUpdatedName)) {
                                s = res.getString(R.string.sensor_status_one_contact_updated
                                        , lastUpdatedName);
                            } else {
                                s = res.getString(R.string.sensor_status_contacts_updated,
                                        updatedCount);
                            }
                        } else {
                            continue;
                        }
                        break;
                }
                // Reached only through a break, so s always holds the text just built for the
                // current case.
                sb.append(s);
            }

            return sb.toString();
        }

        @Override
        public void update(String payload) {

            ArrayList<PrivacyEvent.ContactsPayload> eventsList =
                    StorageUtils.ContactsPayloadParser.parseAll(payload);
            if (eventsList == null) {
                return;
            }

            // operation 0 is read, 1 create, 2 delete, 3 update
            for (PrivacyEvent.ContactsPayload event : eventsList) {
                switch (event.operation) {
                    case 0:
                        // Adds contactsCount, so one event can stand for many contacts. Operations
                        // outside 0 to 3 match no case and are ignored, name included.
                        readCount += event.contactsCount;
                        // Replaced by each event of this operation, even one whose name is blank,
                        // which then makes the total of 1 use the count text.
                        lastReadName = event.name;
                        break;
                    case 1:
                        createdCount += event.contactsCount;
                        lastCreatedName = event.name;
                        break;
                    case 2:
                        deletedCount += event.contactsCount;
                        lastDeletedName = event.name;
                        break;
                    case 3:
                        updatedCount += event.contactsCount;
                        lastUpdatedName = event.name;
                        break;
                }
            }

        }

    }

    /**
     * Takes its figure only from setValue; payloads and the base count do not affect its text.
     */
    public static class LocationStatus extends SensorStatus {

        private int locationCount = 0;

        @Override
        public String getStatus() {
            // Any value of zero or below gives null, the base 'nothing to show' result.
            if (locationCount > 0) {
                return context.getResources().getString(R.string.sensor_status_loc_retrived
                        , locationCount);
            }

            return null;
        }

        @Override
        public void setValue(int value) {
            // Replaces rather than adds, so the last call wins: setValue(4) then setValue(2) shows
            // 2.
            locationCount = value;
        }

    }

    /**
     * Tallies parsed phone events by type; types outside 0 to 2 are ignored.
     */
    public static class PhoneStatus extends SensorStatus {
        private int phoneCallCount = 0;
        private int voiceMailCount = 0;
        private int callLogCount = 0;

        @Override
        public String getStatus() {

            Resources res = context.getResources();
            StringBuffer sb = new StringBuffer(200);
            String s = "";

            // Lines come in the order phone calls, voice mail, call log, each only when nonzero,
            // joined by newlines; all zero gives an empty string.
            if (phoneCallCount > 0) {
                s = res.getString(R.string.sensor_status_phone_call, phoneCallCount);
                sb.append(s);
            }

            if (voiceMailCount > 0) {
                if (sb.length() > 0) {
                    sb.append("\n");
                }

                s = res.getString(R.string.sensor_status_voice_mail, voiceMailCount);
                sb.append(s);
            }

            if (callLogCount > 0) {
                if (sb.length() > 0) {
                    sb.append("\n");
                }

                s = res.getString(R.string.sensor_status_call_log, callLogCount);
                sb.append(s);
            }

            return sb.toString();
        }

        @Override
        public void update(String payload) {
            // A null parse result leaves the counters unchanged.
            ArrayList<PrivacyEvent.PhonePayload> eventsList = StorageUtils.PhonePayloadParser.parseAll(payload);

            if (eventsList == null) {
                return;
            }

            // type 0 is a phone call, 1 a voice mail, 2 a call log access
            for (PrivacyEvent.PhonePayload event : eventsList) {
                if (event.type == 0) {
                    phoneCallCount++;
                } else if (event.type == 1) {
                    voiceMailCount++;
                } else if (event.type == 2) {
                    callLogCount++;
                }
            }

        }
    }

    /**
     * Covers tracked and untracked ids alike. Every branch assigns a resource, so callers never
     * receive the -1 initial value.
     */
    public static int getSensorNameRes(int sensorID) {
        int res = -1;

        switch (sensorID) {
            case SENSOR_TEST_ID:
                res = R.string.sensor_name_test;
                break;

            case SENSOR_LOCATION_ID:
                res = R.string.sensor_name_location;
                break;

            case SENSOR_CONTACTS_ID:
                res = R.string.sensor_name_contacts;
                break;

            case SENSOR_MESSAGING_ID:
                res = R.string.sensor_name_messaging;
                break;

            case SENSOR_MIC_ID:
                res = R.string.sensor_name_mic;
                break;

            case SENSOR_CAMERA_ID:
                res = R.string.sensor_name_camera;
                break;

            case SENSOR_BODY_SENSORS_ID:
                res = R.string.sensor_name_sensors;
                break;

            case SENSOR_PHONE_ID:
                res = R.string.sensor_name_phone;
                break;

            case SENSOR_CALENDAR_ID:
                res = R.string.sensor_name_calendar;
                break;

            case SENSOR_APP_INSTALL_ID:
                res = R.string.sensor_name_app_install;
                break;
            case SENSOR_STORAGE_ID:
                res = R.string.sensor_name_storage;
                break;

            default:
                // An unknown id is logged and falls back to the test sensor's name, so the caller
                // still gets a usable string resource.
                DtekUtils.logDebug("SensorUtils", "getSensorNameRes: unknown sensor, id = " +
                        sensorID, Log.DEBUG);
                res = R.string.sensor_name_test;
                break;
        }

        return res;
    }

    /**
     * Text of a package notification for one sensor access: a sensitive access, or one made while
     * the app was in the foreground or in the background. Unknown ids are logged and get a generic
     * text.
     */
    public static int getSensorNotificationDescRes(Integer sensorId, boolean isForeground, boolean sensitive) {
        int res;

        // sensorId is a boxed Integer, so the switch unboxes it and a null argument throws
        // NullPointerException before any case. In each case sensitive takes priority: when it is
        // true the sensitive text is chosen whatever isForeground is, and otherwise isForeground
        // picks the foreground or background text. Untracked ids have no case here and get the
        // generic text.
        switch (sensorId) {
            case SENSOR_TEST_ID:
                res = sensitive ? R.string.notification_desc_test_sensitive
                        : isForeground ? R.string.notification_desc_test_foreground
                        : R.string.notification_desc_test_background;
                break;

            case SENSOR_LOCATION_ID:
                res = sensitive ? R.string.notification_desc_location_sensitive
                        : isForeground ? R.string.notification_desc_location_foreground
                        : R.string.notification_desc_location_background;
                break;

            case SENSOR_CONTACTS_ID:
                res = sensitive ? R.string.notification_desc_contacts_sensitive
                        : isForeground ? R.string.notification_desc_contacts_foreground
                        : R.string.notification_desc_contacts_background;
                break;

            case SENSOR_MESSAGING_ID:
                res = sensitive ? R.string.notification_desc_messaging_sensitive
                        : isForeground ? R.string.notification_desc_messaging_foreground
                        : R.string.notification_desc_messaging_background;
                break;

            case SENSOR_MIC_ID:
                res = sensitive ? R.string.notification_desc_mic_sensitive
                        : isForeground ? R.string.notification_desc_mic_foreground
                        : R.string.notification_desc_mic_background;
                break;

            case SENSOR_CAMERA_ID:
                res = sensitive ? R.string.notification_desc_camera_sensitive
                        : isForeground ? R.string.notification_desc_camera_foreground
                        : R.string.notification_desc_camera_background;
                break;

            case SENSOR_CALENDAR_ID:
                res = sensitive ? R.string.notification_desc_calendar_sensitive
                        : isForeground ? R.string.notification_desc_calendar_foreground
                        : R.string.notification_desc_calendar_background;
                break;

            case SENSOR_PHONE_ID:
                res = sensitive ? R.string.notification_desc_phone_sensitive
                        : isForeground ? R.string.notification_desc_phone_foreground
                        : R.string.notification_desc_phone_background;
                break;

            case SENSOR_APP_INSTALL_ID:
                res = sensitive ? R.string.notification_desc_app_install_sensitive
                        : isForeground ? R.string.notification_desc_app_install_foreground
                        : R.string.notification_desc_app_install_background;
                break;

            default:
                DtekUtils.logDebug("SensorUtils", "getSensorNotificationDescRes: unknown sensor, id = " +
                        sensorId, Log.DEBUG);
                res = R.string.notification_desc_generic;
                break;
        }

        return res;
    }

    /**
     * 24dp icons for every tracked and untracked id; an unknown id is logged and gets the test
     * drawable.
     */
    public static int getSensorIconRes(int sensorID) {
        int res = -1;

        switch (sensorID) {
            case SENSOR_TEST_ID:
                res = R.drawable.test;
                break;

            case SENSOR_LOCATION_ID:
                res = R.drawable.ic_location_on_grey600_24dp;
                break;

            case SENSOR_CONTACTS_ID:
                res = R.drawable.ic_person_grey600_24dp;
                break;

            case SENSOR_MESSAGING_ID:
                res = R.drawable.ic_sms_grey600_24dp;
                break;

            case SENSOR_MIC_ID:
                res = R.drawable.ic_microphone_grey600_24dp;
                break;

            case SENSOR_CAMERA_ID:
                res = R.drawable.ic_camera_alt_grey600_24dp;
                break;

            case SENSOR_PHONE_ID:
                res = R.drawable.ic_phone_grey600_24dp;
                break;

            case SENSOR_CALENDAR_ID:
                res = R.drawable.ic_calendar_grey600_24dp;
                break;

            case SENSOR_BODY_SENSORS_ID:
                res = R.drawable.ic_body_sensor_grey600_24dp;
                break;

            case SENSOR_APP_INSTALL_ID:
                res = R.drawable.ic_unknownsource_grey600_24dp;
                break;
            case SENSOR_STORAGE_ID:
                res = R.drawable.ic_storage_grey600_24dp;
                break;

            default:
                DtekUtils.logDebug("SensorUtils", "getSensorIconRes: unknown sensor, id = " +
                        sensorID, Log.DEBUG);
                res = R.drawable.test;
                break;
        }

        return res;
    }

    /**
     * Same id-to-icon pairing as getSensorIconRes but with the 18dp drawables, so a new id needs a
     * case in both switches.
     */
    public static int getSensorIndicatorRes(int sensorID) {
        int res = -1;

        switch (sensorID) {
            case SENSOR_TEST_ID:
                res = R.drawable.test;
                break;

            case SENSOR_LOCATION_ID:
                res = R.drawable.ic_location_on_grey600_18dp;
                break;

            case SENSOR_CONTACTS_ID:
                res = R.drawable.ic_person_grey600_18dp;
                break;

            case SENSOR_MESSAGING_ID:
                res = R.drawable.ic_sms_grey600_18dp;
                break;

            case SENSOR_MIC_ID:
                res = R.drawable.ic_microphone_grey600_18dp;
                break;

            case SENSOR_CAMERA_ID:
                res = R.drawable.ic_camera_alt_grey600_18dp;
                break;

            case SENSOR_BODY_SENSORS_ID:
                res = R.drawable.ic_body_sensor_grey600_18dp;
                break;

            case SENSOR_PHONE_ID:
                res = R.drawable.ic_phone_grey600_18dp;
                break;

            case SENSOR_CALENDAR_ID:
                res = R.drawable.ic_calendar_grey600_18dp;
                break;

            case SENSOR_APP_INSTALL_ID:
                res = R.drawable.ic_unknownsource_grey600_18dp;
                break;
            case SENSOR_STORAGE_ID:
                res = R.drawable.ic_storage_grey600_18dp;
                break;
            default:
                DtekUtils.logDebug("SensorUtils", "getSensorIndicatorRes: unknown sensor, id = " +
                        sensorID, Log.DEBUG);
                res = R.drawable.test;
                break;
        }

        return res;
    }

    /**
     * Linear scan of the fixed nine-entry SENSOR_IDS array.
     */
    public static boolean isTrackedSensor(int sensorID) {
        for (int i = 0; i < SENSOR_IDS.length; ++i) {
            if (SENSOR_IDS[i] == sensorID)
                return true;
        }

       return false;
    }

    /**
     * Linear scan of UNTRACKED_SENSOR_IDS; an id is never in both lists, because no value appears
     * in both arrays.
     */
    public static boolean isUntrackedSensor(int sensorID) {
        for (int i = 0; i < UNTRACKED_SENSOR_IDS.length; ++i) {
            if (UNTRACKED_SENSOR_IDS[i] == sensorID)
                return true;
        }

        return false;
    }

    /**
     * Checks the list captured at class load, so the answer depends on the device's platform list.
     * Platform id 7 is stored as SENSOR_CAMERA_ID, so isSupportedSensor(7) is false.
     */
    public static boolean isSupportedSensor(int sensorID) {
        for (int i = 0; i < SUPPORTED_SENSOR_IDS.length; ++i) {
            if (SUPPORTED_SENSOR_IDS[i] == sensorID)
                return true;
        }

        return false;
    }

    /**
     * Each untracked id is kept only when its permission group passes groupHasPermissionForPackage with the
     * final flag set. The result keeps the order of UNTRACKED_SENSOR_IDS.
     */
    public static int[] getUntrackedSensorsForPackage(Context context, String pkgName) {
        // The capacity is the full untracked count, which is also the largest possible result.
        ArrayList<Integer> tempList = new ArrayList<Integer>(UNTRACKED_SENSOR_IDS.length);
        for (int i = 0; i < UNTRACKED_SENSOR_IDS.length; ++i) {
            // Both untracked ids map to non-empty group names in getPermissionGroup, so each check
            // is made against a real group. An empty result means neither group passed.
            if (PackagePermissions.groupHasPermissionForPackage(context, getPermissionGroup(UNTRACKED_SENSOR_IDS[i]),
                    pkgName, true)) {
                tempList.add(UNTRACKED_SENSOR_IDS[i]);
            }
        }
        return DtekUtils.toIntArray(tempList);
    }

    /**
     * Re-queries the platform list and keeps ids that isTrackedSensor accepts and the package
     * requests, without the 7-to-camera mapping of buildSupportedSensors, so platform id 7 is
     * dropped here.
     */
    public static int[] getSupportedSensorsForPackage(PackageManager pm, String pkgName) {
        ArrayList<Integer> tempList = new ArrayList<Integer>(SENSOR_IDS.length);
        int [] sensorIds = PrivacyStatsManager.getSupportedSensors();
        PackageInfo packageInfo = null;
        try {
            // GET_PERMISSIONS is needed so requestedPermissions is filled in; without it
            // requestsSensorPermission would see null and accept only the test sensor.
            packageInfo = pm.getPackageInfo(pkgName,
                    PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            DtekUtils.logError("SensorUtils", "could not find package, so all sensors returned",
                    e);
            // For an unknown package the platform array is returned as is, unfiltered, including
            // ids that isTrackedSensor would reject.
            return sensorIds;
        }

        for (int i = 0; i < sensorIds.length; ++i) {
            if (isTrackedSensor(sensorIds[i])) {
                if (requestsSensorPermission(sensorIds[i], packageInfo)) {
                    tempList.add(sensorIds[i]);
                }
            }
        }

        return DtekUtils.toIntArray(tempList);
    }

    /**
     * getSensorsForPackage returns the subset of {@link SensorUtils#SUPPORTED_SENSOR_IDS} that the
     * App with package name <code>pkgName</code> requested permission to use.
     * @see #requestsSensorPermission(int, PackageInfo)
     * @param context {@link Context} for fetching package information from {@link PackageManager}
     * @param pkgName String name of app for which sensor permissions are queried.
     * @return Array of integer sensor ids.
     */
    public static int[] getSensorsForPackage(Context context, String pkgName) {
        // The capacity is the supported count, which bounds the result size.
        ArrayList<Integer> tempList = new ArrayList<Integer>(SUPPORTED_SENSOR_IDS.length);
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(pkgName,
                    PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            DtekUtils.logError("SensorUtils",
                    "could not find package.", e);
            // An unknown package yields an empty array, unlike getSupportedSensorsForPackage,
            // which returns the whole platform list in that case.
            return DtekUtils.toIntArray(tempList);
        }

        // Follows SUPPORTED_SENSOR_IDS, so the order is the platform order captured at class load,
        // camera included under its mapped id.
        for (int i = 0; i < SUPPORTED_SENSOR_IDS.length; ++i) {
            if (requestsSensorPermission(SUPPORTED_SENSOR_IDS[i], packageInfo)) {
                tempList.add(SUPPORTED_SENSOR_IDS[i]);
            }
        }
        return DtekUtils.toIntArray(tempList);
    }

    /**
     *
     * @param sensorId the sensor id for which to determine the permission group.
     * @return string The permission group name, or <code>""</code> if the sensor has no
     * permission group or the sensorId is unknown.
     */
    public static String getPermissionGroup(int sensorId) {
        // Test and app-install have explicit empty cases, so they return the empty string without
        // logging; only ids with no case reach the logging default.
        String group = "";
        switch (sensorId) {
            case SENSOR_TEST_ID:
                break;
            case SENSOR_LOCATION_ID:
                group = "android.permission-group.LOCATION";
                break;
            case SENSOR_CONTACTS_ID:
                group = "android.permission-group.CONTACTS";
                break;
            case SENSOR_MESSAGING_ID:
                group = "android.permission-group.SMS";
                break;
            case SENSOR_MIC_ID:
                group = "android.permission-group.MICROPHONE";
                break;
            case SENSOR_CAMERA_ID:
                group = "android.permission-group.CAMERA";
                break;
            case SENSOR_CALENDAR_ID:
                group = "android.permission-group.CALENDAR";
                break;
            case SENSOR_PHONE_ID:
                group = "android.permission-group.PHONE";
                break;
            case SENSOR_APP_INSTALL_ID:
                break;
            case SENSOR_BODY_SENSORS_ID:
                group = "android.permission-group.SENSORS";
                break;
            case SENSOR_STORAGE_ID:
                group = "android.permission-group.STORAGE";
                break;
            // Unknown ids are logged at debug level and also return the empty string.
            default:
                DtekUtils.logDebug("SensorUtils", "getPermissionGroup: not found " +
                        "for sensor id = " + sensorId, Log.DEBUG);

        }
        return group;
    }

    /**
     * Decides by exact string comparison of each requested permission against a fixed list per
     * sensor. Each loop stops at the first match through its !retVal condition. Untracked and
     * unknown ids have no case and return false. packageInfo itself must be non-null, since its
     * field is read first.
     */
    public static boolean requestsSensorPermission(int sensorId, PackageInfo packageInfo) {
        if (packageInfo.requestedPermissions == null) {
            // Checked first so the loops below never index a null array. A package with no
            // requested permissions qualifies only for the test sensor.
            return sensorId == SENSOR_TEST_ID;
        }
        boolean retVal = false;
        switch (sensorId) {
            case SENSOR_TEST_ID:
                // always show test sensor
                retVal = true;
                break;

            case SENSOR_LOCATION_ID:
                // if any permission in the hierarchy under LOCATION permission group is requested
                // then retVal is true
                for (int i = 0; i < packageInfo.requestedPermissions.length && !retVal; i++) {
                    // For example, with requestedPermissions {android.permission.INTERNET,
                    // android.permission.ACCESS_FINE_LOCATION} the first entry leaves retVal false
                    // and the second sets it true, which ends the loop.
                    retVal = "android.permission.ACCESS_COARSE_LOCATION".
                            equals(packageInfo.requestedPermissions[i])
                            || "android.permission.ACCESS_FINE_LOCATION".
                            equals(packageInfo.requestedPermissions[i])
                            || "android.permission.ACCESS_LOCATION_EXTRA_COMMANDS".
                            equals(packageInfo.requestedPermissions[i])
                            || "android.permission.CONTROL_LOCATION_UPDATES".
                            equals(packageInfo.requestedPermissions[i])
                            || "android.permission.INSTALL_LOCATION_PROVIDER".
                            equals(packageInfo.requestedPermissions[i])
                            || "android.permission.LOCATION_HARDWARE".
                            equals(packageInfo.requestedPermissions[i])
                            || "android.permission.ACCESS_MOCK_LOCATION".
                            equals(packageInfo.requestedPermissions[i]);
                }
                break;

            case SENSOR_PHONE_ID:
                // if any permission in the hierarchy under PHONE permission group is requested
                // then retVal is true
                for (int i = 0; i < packageInfo.requestedPermissions.length && !retVal; i++) {
                    // Only the names listed here count; any other permission the package requests
                    // does not affect the phone result.
                    retVal = "android.permission.CALL_PRIVILEGED".
                            equals(packageInfo.requestedPermissions[i])
                            || "android.permission.PROCESS_OUTGOING_CALLS".
                            equals(packageInfo.requestedPermissions[i])
                            || "android.permission.READ_PHONE_STATE".
                            equals(packageInfo.requestedPermissions[i])
                            || "android.permission.CALL_PHONE".
                            equals(packageInfo.requestedPermissions[i])
                            || "android.permission.READ_CALL_LOG".
                            equals(packageInfo.requestedPermissions[i])
                            || "android.permission.WRITE_CALL_LOG".
                            equals(packageInfo.requestedPermissions[i])
                            || "android.permission.READ_VOICEMAIL".
                            equals(packageInfo.requestedPermissions[i])
                            || "android.permission.WRITE_VOICEMAIL".
                            equals(packageInfo.requestedPermissions[i])
                            || "android.permission.ADD_VOICEMAIL".
                            equals(packageInfo.requestedPermissions[i]);
                }
                break;

            case SENSOR_CONTACTS_ID:
                // if any permission in the hierarchy under CONTACTS permission group is requested
                // then retVal is true
                for (int i = 0; i < packageInfo.requestedPermissions.length && !retVal; i++) {
                    retVal = "android.permission.READ_CONTACTS".
                            equals(packageInfo.requestedPermissions[i])
                            || "android.permission.WRITE_CONTACTS".
                            equals(packageInfo.requestedPermissions[i])
                            || "android.permission.GET_ACCOUNTS".
                            equals(packageInfo.requestedPermissions[i])
                            || "android.permission.GET_ACCOUNTS_PRIVILEGED".
                            equals(packageInfo.requestedPermissions[i])
                            || "android.permission.BIND_DIRECTORY_SEARCH".
                            equals(packageInfo.requestedPermissions[i]);
                }
                break;

            case SENSOR_CALENDAR_ID:
                // if any permission in the hierarchy under CALENDAR permission group is requested
                // then retVal is true
                for (int i = 0; i < packageInfo.requestedPermissions.length && !retVal; i++) {
                    retVal = "android.permission.READ_CALENDAR".
                            equals(packageInfo.requestedPermissions[i])
                            || "android.permission.WRITE_CALENDAR".
                            equals(packageInfo.requestedPermissions[i]);
                }
                break;

            case SENSOR_CAMERA_ID:
                // if any permission in the hierarchy under CAMERA permission group is requested
                // then retVal is true
                for (int i = 0; i < packageInfo.requestedPermissions.length && !retVal; i++) {
                    // Three names count for the camera; a package requesting none of them gets
                    // false even if it requests other permissions.
                    retVal = "android.permission.CAMERA".
                            equals(packageInfo.requestedPermissions[i])
                            || "android.permission.CAPTURE_VIDEO_OUTPUT".
                            equals(packageInfo.requestedPermissions[i])
                            || "android.permission.CAPTURE_SECURE_VIDEO_OUTPUT".
                            equals(packageInfo.requestedPermissions[i]);
                }
                break;

            case SENSOR_MESSAGING_ID:
                // if any permission in the hierarchy under SMS permission group is requested
                // then retVal is true
                for (int i = 0; i < packageInfo.requestedPermissions.length && !retVal; i++) {
                    retVal = "android.permission.SEND_RESPOND_VIA_MESSAGE".
                            equals(packageInfo.requestedPermissions[i])
                            || "android.permission.SEND_SMS".
                            equals(packageInfo.requestedPermissions[i])
                            || "android.permission.READ_SMS".
                            equals(packageInfo.requestedPermissions[i])
                            || "android.permission.RECEIVE_SMS".
                            equals(packageInfo.requestedPermissions[i])
                            || "android.permission.RECEIVE_MMS".
                            equals(packageInfo.requestedPermissions[i])
                            || "android.permission.BROADCAST_WAP_PUSH".
                            equals(packageInfo.requestedPermissions[i])
                            || "android.permission.RECEIVE_WAP_PUSH".
                            equals(packageInfo.requestedPermissions[i])
                            || "android.permission.BROADCAST_SMS".
                            equals(packageInfo.requestedPermissions[i])
                            || "android.permission.WRITE_SMS".
                            equals(packageInfo.requestedPermissions[i])
                            || "android.permission.CARRIER_FILTER_SMS".
                            equals(packageInfo.requestedPermissions[i])
                            || "android.permission.READ_CELL_BROADCASTS".
                            equals(packageInfo.requestedPermissions[i]);
                }
                break;

            case SENSOR_MIC_ID:
                // if any permission in the hierarchy under MICROPHONE permission group is requested
                // then retVal is true
                for (int i = 0; i < packageInfo.requestedPermissions.length && !retVal; i++) {
                    retVal = "android.permission.CAPTURE_AUDIO_OUTPUT".
                            equals(packageInfo.requestedPermissions[i])
                            || "android.permission.RECORD_AUDIO".
                            equals(packageInfo.requestedPermissions[i])
                            || "android.permission.CAPTURE_AUDIO_HOTWORD".
                            equals(packageInfo.requestedPermissions[i]);
                }
                break;

            case SENSOR_APP_INSTALL_ID:
                // if any package install permission is requested then retVal is true
                for (int i = 0; i < packageInfo.requestedPermissions.length && !retVal; i++) {
                    // Either install permission name is enough.
                    retVal = "android.permission.INSTALL_PACKAGES".
                            equals(packageInfo.requestedPermissions[i])
                            || "android.permission.REQUEST_INSTALL_PACKAGES".
                            equals(packageInfo.requestedPermissions[i]);
                }
                break;
            // Untracked ids 1001 and 1002 land here and return false; getPackagesUsingSensor
            // answers for them from granted permissions instead.
            default:
                // sensorid is invalid
                break;
        }
        return retVal;
    }

    /* Returns the packages that use the permissions of the sensor with the given sensorId.
       No check is made whether the sensor has actually been activated/recorded.
     */
    public static ArrayList<String> getPackagesUsingSensor(Context context, int sensorId) {
        // Untracked ids are answered from permission grants for their group, and tracked and
        // unknown ids from each listed package's requested permissions.
        if (isUntrackedSensor(sensorId)) {
            // untracked sensors use granted permissions.
            return PackagePermissions.getGrantedPackages(context, getPermissionGroup(sensorId));
        } else {
            // tracked sensors used requested permissions.
            ArrayList<String> pkgNames = new ArrayList<String>();
            // The cursor is closed automatically when the block ends, including on an exception
            // from the loop.
            try (Cursor cursor = context.getContentResolver()
                    .query(DashboardContract.Packages.uri,
                            new String[]{"packages_packageName"},
                            null, null, null)) {
                PackageManager pm = context.getPackageManager();

                // Only one column was requested, so index 0 is the package name.
                while (cursor.moveToNext()) {
                    String pkg = cursor.getString(0);
                    // A package listed in the provider but no longer installed throws
                    // NameNotFoundException; it is logged and skipped so the remaining rows are
                    // still checked.
                    try {
                        // For SENSOR_TEST_ID every installed listed package passes, since
                        // requestsSensorPermission accepts it whatever the permissions. Unknown
                        // ids pass for none.
                        if (requestsSensorPermission(sensorId,
                                pm.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS))) {
                            pkgNames.add(pkg);
                        }
                    } catch (PackageManager.NameNotFoundException ex) {
                        DtekUtils.logDebug("SensorUtils", ex.getMessage(), 1);
                    }
                }
            }
            // Names keep the provider's row order; a name appears twice only if the provider lists
            // it twice.
            return pkgNames;
        }
    }

    /**
     * Returns a String with the name of the Used by text for the given sensorId.
     * @param context The context in which this util is called (used to load the text from the
     *                corresponding resource table.
     * @param sensorId int value of the sensor whose Used by text is returned.
     * @return the Used by text of the sensor.
     */
    public static String getUsedByText(Context context, int sensorId) {
        // Any id that is not untracked, including unknown ids, gets the tracked wording.
        if (isUntrackedSensor(sensorId)) {
            return context.getResources().getString(R.string.sensor_usedby_untracked);
        } else {
            return context.getResources().getString(R.string.sensor_usedby);
        }
    }

    /**
     * Returns a String with the name of the sensorId.
     * @param context The context in which this util is called (used to load the text from the
     *                corresponding resource table.
     * @param sensorId int value of the sensor whose name is returned.
     * @return the sensor name, or null if the sensor is neither tracked nor untracked.
     */
    public static String getSensorName(Context context, int sensorId) {
        if (!isTrackedSensor(sensorId) && !isUntrackedSensor(sensorId)) {
            // if this is not a tracked or untracked senor, then return null.
            return null;
        }
        // The guard above admits only ids that getSensorNameRes has cases for, so its logging
        // fallback is not reached from here.
        return context.getResources().getString(getSensorNameRes(sensorId));
    }
}
