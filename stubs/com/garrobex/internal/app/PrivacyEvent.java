// Stand-in for the platform's privacy event class: one access of an app to a sensitive resource,
// as the privacy-stats service (blackberry.app.PrivacyStatsManager) reports it to its clients.
package com.garrobex.internal.app;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One access of an app (uid and package) to a sensor. State 0 is a one-shot access ("note"),
 * 2 the start of a timed access and 1 its finish, which carries the start's time and the elapsed
 * duration. An event that is not stored yet has id -1; a duration not known yet is -1.
 */
public class PrivacyEvent {

    /**
     * Display names of the event states, indexed by state (0 note, 1 finish, 2 start).
     */
    public static final String[] EVENT_STATE_NAMES = {"Note", "Finish", "Start"};

    public int sensor;
    public int uid;
    public String packageName;
    public int id = -1;
    public int state = 0;
    public long duration = -1;
    public long time;
    public boolean isForeground;
    public Location location;
    public PayloadData payload;

    /**
     * Creates a one-shot event of the current time with no id and no known duration.
     */
    public PrivacyEvent(int sensor, int uid, String packageName, PayloadData payload, Location location) {
        this.sensor = sensor;
        this.uid = uid;
        this.packageName = packageName;
        this.payload = payload;
        this.location = location;
        this.time = System.currentTimeMillis();
    }

    /**
     * Whether the receiver should attach the device's own location: true when the event carries
     * no location of its own.
     */
    public boolean isLocationRequired() {
        return location == null;
    }

    @Override
    public String toString() {
        String stateName = (state >= 0 && state < EVENT_STATE_NAMES.length)
                ? EVENT_STATE_NAMES[state] : String.valueOf(state);
        return "PrivacyEvent{id=" + id + ", sensor=" + sensor + ", uid=" + uid
                + ", package=" + packageName + ", state=" + stateName + ", time=" + time
                + ", duration=" + duration + ", foreground=" + isForeground
                + ", location=" + location
                + ", payload=" + (payload != null ? payload.asJSON() : null) + "}";
    }

    /**
     * Where an access happened.
     */
    public static class Location {
        public double latitude;
        public double longitude;
        public long time;

        public Location(double latitude, double longitude, long time) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.time = time;
        }

        @Override
        public String toString() {
            return "[" + latitude + "," + longitude + " @" + time + "]";
        }
    }

    /**
     * Sensor-specific details of an access, written as a JSON object; each subclass reads its own
     * object back with its static parse method.
     */
    public static abstract class PayloadData {
        public abstract JSONObject asJSON();
    }

    /**
     * Contacts access: how many contacts, the operation (0 read, 1 create, 2 delete, 3 update)
     * and a contact name where one applies.
     */
    public static class ContactsPayload extends PayloadData {
        public int contactsCount;
        public int operation;
        public String name;

        public ContactsPayload(int contactsCount, int operation, String name) {
            this.contactsCount = contactsCount;
            this.operation = operation;
            this.name = name;
        }

        @Override
        public JSONObject asJSON() {
            JSONObject json = new JSONObject();
            try {
                json.put("contactsCount", contactsCount);
                json.put("operation", operation);
                if (name != null) {
                    json.put("name", name);
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return json;
        }

        /**
         * Reads a payload written by asJSON; null when the text is not such an object.
         */
        public static ContactsPayload parse(String jsonObject) {
            try {
                JSONObject json = new JSONObject(jsonObject);
                return new ContactsPayload(json.getInt("contactsCount"), json.getInt("operation"),
                        json.has("name") ? json.getString("name") : null);
            } catch (JSONException | NullPointerException e) {
                return null;
            }
        }
    }

    /**
     * Message sent: type 0 SMS, 1 MMS, and the recipient's number.
     */
    public static class MessagingPayload extends PayloadData {
        public int type;
        public String number;

        public MessagingPayload(int type, String number) {
            this.type = type;
            this.number = number;
        }

        @Override
        public JSONObject asJSON() {
            JSONObject json = new JSONObject();
            try {
                json.put("type", type);
                if (number != null) {
                    json.put("number", number);
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return json;
        }

        /**
         * Reads a payload written by asJSON; null when the text is not such an object.
         */
        public static MessagingPayload parse(String jsonObject) {
            try {
                JSONObject json = new JSONObject(jsonObject);
                return new MessagingPayload(json.getInt("type"),
                        json.has("number") ? json.getString("number") : null);
            } catch (JSONException | NullPointerException e) {
                return null;
            }
        }
    }

    /**
     * A payload that is only a type number; its JSON is {"type": n}.
     */
    public static abstract class TypePayload extends PayloadData {
        public int type;

        protected TypePayload(int type) {
            this.type = type;
        }

        @Override
        public JSONObject asJSON() {
            JSONObject json = new JSONObject();
            try {
                json.put("type", type);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return json;
        }
    }

    /**
     * Camera use: type 0 video, 1 preview, 2 picture.
     */
    public static class CameraPayload extends TypePayload {
        public CameraPayload(int type) {
            super(type);
        }

        /**
         * Reads a payload written by asJSON; null when the text is not such an object.
         */
        public static CameraPayload parse(String jsonObject) {
            try {
                return new CameraPayload(new JSONObject(jsonObject).getInt("type"));
            } catch (JSONException | NullPointerException e) {
                return null;
            }
        }
    }

    /**
     * Phone use: type 0 call, 1 voice mail, 2 call log.
     */
    public static class PhonePayload extends TypePayload {
        public PhonePayload(int type) {
            super(type);
        }

        /**
         * Reads a payload written by asJSON; null when the text is not such an object.
         */
        public static PhonePayload parse(String jsonObject) {
            try {
                return new PhonePayload(new JSONObject(jsonObject).getInt("type"));
            } catch (JSONException | NullPointerException e) {
                return null;
            }
        }
    }

    /**
     * App installed by the accessing app: the installed package and whether it was a first
     * install or an update of an installed one.
     */
    public static class AppInstallPayload extends PayloadData {
        private final String packageNameInstalled;
        private final boolean update;

        public AppInstallPayload(String packageNameInstalled, boolean update) {
            this.packageNameInstalled = packageNameInstalled;
            this.update = update;
        }

        public String getPackageNameInstalled() {
            return packageNameInstalled;
        }

        public boolean isInitialInstall() {
            return !update;
        }

        public boolean isUpdateInstall() {
            return update;
        }

        @Override
        public JSONObject asJSON() {
            JSONObject json = new JSONObject();
            try {
                json.put("packageName", packageNameInstalled);
                json.put("update", update);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return json;
        }

        /**
         * Reads a payload written by asJSON; null when the text is not such an object.
         */
        public static AppInstallPayload parse(String jsonObject) {
            try {
                JSONObject json = new JSONObject(jsonObject);
                return new AppInstallPayload(json.getString("packageName"), json.getBoolean("update"));
            } catch (JSONException | NullPointerException e) {
                return null;
            }
        }
    }
}
