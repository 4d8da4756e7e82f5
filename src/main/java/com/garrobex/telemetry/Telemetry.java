package com.garrobex.telemetry;

import android.os.RemoteException;
import android.os.UserHandle;

import com.garrobex.telemetry.admin.ProfileOwnerChecker;

/**
 * Static entry point of the telemetry library. It holds the TelemetryClient set up by
 * TelemetryCore.init and sends an event only while the client may send, the user has granted
 * consent, the quota is not used up and, in a managed profile, its restrictions allow events.
 */
public final class Telemetry {

    private static TelemetryClient sClient = null;

    private Telemetry() {}

    /**
     * Sets the client every later send goes through; called by TelemetryCore.init.
     */
    public static synchronized void setClient(TelemetryClient client) {
        sClient = client;
    }

    public static synchronized boolean isInitialized() {
        return sClient != null;
    }

    private static synchronized TelemetryClient getClient() {
        return sClient;
    }

    /**
     * Queues the event for the telemetry service. Returns NO_ERROR when queued, otherwise the
     * reason it was not sent. The binder call itself runs on the client's worker thread, which
     * logs a failed remote call.
     */
    public static ResultCode send(TelemetryEvent event) throws RemoteException {
        TelemetryClient client = getClient();
        if (client == null) {
            Logger.error("apiDDT", "Telemetry is not initialized, event dropped");
            return ResultCode.NOT_INITIALIZED;
        }
        if (!client.isSendPermitted()) {
            Logger.error("apiDDT", "Sending telemetry events is not permitted, event dropped");
            return ResultCode.SEND_NOT_PERMITTED;
        }
        if (!client.isConsentGranted()) {
            Logger.info("apiDDT", "Telemetry consent is not granted, event dropped");
            return ResultCode.CONSENT_NOT_GRANTED;
        }
        if (client.isQuotaExceeded()) {
            Logger.info("apiDDT", "Telemetry quota exceeded, event dropped");
            return ResultCode.QUOTA_EXCEEDED;
        }
        if (!client.isManagedProfileAllowed() && ProfileOwnerChecker.hasProfileOwner(client)) {
            Logger.info("apiDDT", "Telemetry events are not allowed in this managed profile, event dropped");
            return ResultCode.MANAGED_PROFILE_NOT_ALLOWED;
        }
        return client.sendEvent(event);
    }

    /**
     * Sends the event on behalf of the given user, through the same checks as send.
     */
    public static ResultCode sendAsUser(TelemetryEvent event, UserHandle userHandle) throws RemoteException {
        Logger.debug("apiDDT", "Send event as user " + userHandle);
        return send(event);
    }
}
