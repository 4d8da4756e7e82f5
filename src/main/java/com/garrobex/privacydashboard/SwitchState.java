package com.garrobex.privacydashboard;

/**
 * State of one sensor switch on SettingsNotificationsAppDetailsActivity.
 */
class SwitchState {

    /** Whether notifications are on for the sensor. **/
    boolean enabled;

    /** The sensor id. **/
    int sensor;
}
