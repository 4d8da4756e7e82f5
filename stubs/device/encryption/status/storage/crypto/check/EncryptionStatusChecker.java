// Stand-in for the platform's storage-encryption support check: whether the device can encrypt its
// storage, as Android's DevicePolicyManager reports it.
package device.encryption.status.storage.crypto.check;

import android.app.ActivityThread;
import android.app.admin.DevicePolicyManager;
import android.content.Context;

/**
 * Tells whether storage encryption is supported.
 */
public class EncryptionStatusChecker {

    /**
     * True unless the device policy manager reports storage encryption as unsupported (or there
     * is no application context to ask it from).
     */
    public static boolean isSupported() {
        Context context = ActivityThread.currentApplication();
        if (context == null) {
            return false;
        }
        DevicePolicyManager policyManager =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return policyManager != null
                && policyManager.getStorageEncryptionStatus() != DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED;
    }
}
