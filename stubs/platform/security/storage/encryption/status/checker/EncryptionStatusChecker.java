// Stand-in for the platform's lock-screen status checker: the password quality
// (DevicePolicyManager.PASSWORD_QUALITY_*) of a user's screen lock, worked out from the state
// Android's KeyguardManager and DevicePolicyManager keep.
package platform.security.storage.encryption.status.checker;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Build;
import android.os.UserHandle;

/**
 * Tells how strong a user's screen lock is.
 */
public class EncryptionStatusChecker {
    private final Context context;

    public EncryptionStatusChecker(Context context) {
        this.context = context;
    }

    /**
     * The password quality of the user's screen lock: UNSPECIFIED without a secure lock;
     * otherwise the higher of what the lock's complexity shows (a PIN or password of medium or
     * high complexity counts as NUMERIC_COMPLEX, anything else as SOMETHING) and the quality the
     * device policy requires, which a set lock always meets.
     */
    public int getEncryptionStatus(int userId) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager == null || !isSecure(keyguardManager, userId)) {
            return DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
        }

        int quality = DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;
        DevicePolicyManager policyManager =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (policyManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    && userId == UserHandle.getUserId(android.os.Process.myUid())) {
                try {
                    int complexity = policyManager.getPasswordComplexity();
                    if (complexity == DevicePolicyManager.PASSWORD_COMPLEXITY_MEDIUM
                            || complexity == DevicePolicyManager.PASSWORD_COMPLEXITY_HIGH) {
                        quality = DevicePolicyManager.PASSWORD_QUALITY_NUMERIC_COMPLEX;
                    }
                } catch (SecurityException e) {
                    // complexity not readable: only the lock's presence is known
                }
            }
            quality = Math.max(quality, policyManager.getPasswordQuality(null));
        }
        return quality;
    }

    private static boolean isSecure(KeyguardManager keyguardManager, int userId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return keyguardManager.isDeviceSecure(userId);
        }
        return keyguardManager.isKeyguardSecure();
    }
}
