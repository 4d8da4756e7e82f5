/*
 * Collects the content URIs that clients use to query the dashboard provider. Each URI is built by
 * appending a "query/<name>/" path to one shared authority base. Every nested holder class exposes
 * a single static uri field and nothing else, so adding a query means adding another holder with
 * its own path segment.
 */
package com.garrobex.privacydashboard.content;

import android.net.Uri;

public final class DashboardContract {
    /**
     * Every query URI is derived from this base when the class loads, so changing the authority
     * here changes all of them at once; a content resolver routes each one by this authority.
     */
    public static final Uri BASE_URI = Uri.parse("content://com.garrobex.privacydashboard");

    public static abstract class NotfOverview {
        public static final Uri uri = Uri.withAppendedPath(BASE_URI, "query/notfOverview/");
    }

    public static abstract class SensorNotfOverview {
        public static final Uri uri = Uri.withAppendedPath(BASE_URI, "query/sensorNotfOverview/");
    }

    public static abstract class SensorNotificationsSettings {
        public static final Uri uri = Uri.withAppendedPath(BASE_URI, "query/sensorNotificationsSettings/");
    }

    public static abstract class PackageNotfOverview {
        public static final Uri uri = Uri.withAppendedPath(BASE_URI, "query/packageNotfOverview/");
    }

    public static abstract class PackageStats {
        public static final Uri uri = Uri.withAppendedPath(BASE_URI, "query/packageStats/");
    }

    public static abstract class SensorStats {
        public static final Uri uri = Uri.withAppendedPath(BASE_URI, "query/sensorStats/");
    }

    public static abstract class Alerts {
        public static final Uri uri = Uri.withAppendedPath(BASE_URI, "query/alerts/");
    }

    public static abstract class CleanedEventsTime {
        /**
         * This segment starts with an upper-case letter, as do PermissionUsageData and
         * LatestEventsData below. URI path comparison is case-sensitive, so this exact casing is
         * what any matcher sees.
         */
        public static final Uri uri = Uri.withAppendedPath(BASE_URI, "query/CleanedEventsTime/");
    }

    public static abstract class TrackPoints {
        public static final Uri uri = Uri.withAppendedPath(BASE_URI, "query/trackPoints/");
    }

    public static abstract class Packages {
        public static final Uri uri = Uri.withAppendedPath(BASE_URI, "query/packages/");
    }

    public static abstract class PermissionUsageData {
        public static final Uri uri = Uri.withAppendedPath(BASE_URI, "query/PermissionUsageData/");
    }

    public static abstract class LatestEventsData {
        public static final Uri uri = Uri.withAppendedPath(BASE_URI, "query/LatestEventsData/");
    }

    public static abstract class EventsData {
        public static final Uri uri = Uri.withAppendedPath(BASE_URI, "query/eventsData/");
    }

    public static abstract class Events {
        public static final Uri uri = Uri.withAppendedPath(BASE_URI, "query/events/");
    }

    public static abstract class Data {
        public static final Uri uri = Uri.withAppendedPath(BASE_URI, "query/data/");
    }

    public static abstract class EnabledNotifications {
        public static final Uri uri = Uri.withAppendedPath(BASE_URI, "query/enabledNotifications/");
    }

    public static abstract class SensitiveNotfSettings {
        /**
         * The class name and the path segment differ here: SensitiveNotfSettings maps to
         * notfSensitiveSettings, so trace a query by its segment, not by its class name.
         */
        public static final Uri uri = Uri.withAppendedPath(BASE_URI, "query/notfSensitiveSettings/");
    }

    public static abstract class NotfSettings {
        public static final Uri uri = Uri.withAppendedPath(BASE_URI, "query/notfSettings/");
    }

}
