package com.garrobex.telemetry;

/**
 * Outcome of handing an event to the telemetry library. NO_ERROR means the event was queued for
 * the telemetry service; every other value means it was not sent.
 */
public enum ResultCode {
    NO_ERROR,
    /** The event was not validated before it was sent. */
    INVALID,
    /** The telemetry service could not be started or bound. */
    BIND_TO_SERVICE_ERROR,
    /** Telemetry was not initialised with TelemetryCore.init. */
    NOT_INITIALIZED,
    /** The app lacks the permission to send telemetry events. */
    SEND_NOT_PERMITTED,
    /** The user has not granted or has revoked telemetry consent. */
    CONSENT_NOT_GRANTED,
    /** The service reported that the app's event quota is used up. */
    QUOTA_EXCEEDED,
    /** Events from this managed profile are not allowed by its restrictions. */
    MANAGED_PROFILE_NOT_ALLOWED;

    public boolean isError() {
        return this != NO_ERROR;
    }
}
