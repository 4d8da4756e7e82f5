/*
 * Grades storage encryption at three levels. If EncryptionStatusChecker reports no support, the
 * item is RED. With support, a device without a secure lock is YELLOW; a secured device is GREEN
 * only when decryption needs the password at start-up or the system properties report file-based
 * encryption, and YELLOW otherwise. refresh sets texts and the button for each level, and getScore
 * maps the state to 2, 0.5 or 0 out of 2.
 */
package com.garrobex.privacydashboard.safeguard;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.garrobex.privacydashboard.DtekUtils;
import com.garrobex.privacydashboard.R;
import com.garrobex.privacydashboard.safeguard.ui.DeviceEncryptionActivity;

import device.encryption.status.storage.crypto.check.EncryptionStatusChecker;

public class DeviceEncryptionSafeguard extends SafeguardItem {
    private static final String tag = "g";

    protected static DeviceEncryptionSafeguard instance = null;

    /**
     * Public, so instances can also be built outside getInstance; only the createInstance path
     * calls init.
     */
    public DeviceEncryptionSafeguard(Context context) {
        super(context);
    }

    public static DeviceEncryptionSafeguard getInstance(Context context) {
        if (instance == null)
            instance = DeviceEncryptionSafeguard.createInstance(context.getApplicationContext());
        return instance;
    }

    private boolean isEncryptionSupported() {
        return EncryptionStatusChecker.isSupported();
    }

    private static synchronized DeviceEncryptionSafeguard createInstance(Context context) {
        if (instance == null) {
            instance = new DeviceEncryptionSafeguard(context);
            instance.init(context);
        }
        return instance;
    }

    private boolean isPasswordRequiredToDecrypt(Context context) {
        // Uses -1 as the default so a missing key can be told apart from an explicit 0.
        int reqPassDecrypt =
                Settings.Global.getInt(
                        context.getContentResolver(),
                        "require_password_to_decrypt",
                        -1);

        // Missing (-1) and 0 both give false; any other value, such as 1, gives true.
        if (reqPassDecrypt == -1) {
            return false;
        }

        return reqPassDecrypt != 0;
    }

    /**
     * Always false below API level 24 (N). Otherwise both ro.crypto.state and ro.crypto.type
     * must be present, and must match "encrypted" and "file" ignoring case.
     */
    private boolean isFileEncryptionEnabled() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }

        // A null from either lookup yields false through the checks below rather than an
        // exception.
        String cryptoState = DtekUtils.getSystemProperty("ro.crypto.state");
        String cryptoType = DtekUtils.getSystemProperty("ro.crypto.type");

        return cryptoState != null
                && cryptoType != null
                &&  cryptoState.equalsIgnoreCase("encrypted")
                && cryptoType.equalsIgnoreCase("file");
    }

    @Override
    public int getTitleResId() {
        return R.string.safeguard_device_encryption_title;
    }

    @Override
    public String getId() {
        return tag;
    }

    @Override
    public float getScore() {
        if (state == SafeguardState.GREEN) {
            return 2.0f;
        } else if (state == SafeguardState.YELLOW) {
            return 0.5f;
        } else {
            return 0;
        }
    }

    @Override
    public float getMaxScore() {
        return 2;
    }

    @Override
    protected void refresh(Context context) {
        // Example: supported, secure lock, setting absent, API 29, ro.crypto.state "encrypted" and
        // ro.crypto.type "FILE". equalsIgnoreCase matches, so the state is GREEN and scores 2.
        if (isEncryptionSupported()) {
            // Without a secure lock, the button leads to setting one up.
            if (!DtekUtils.isDeviceSecure(context)) {
                state = SafeguardState.YELLOW;
                setStatusTextRes(R.string.safeguard_device_encryption_yellow_status);
                setDescriptionRes(R.string.safeguard_device_encryption_yellow_desc);
                setButtonTextRes(R.string.safeguard_device_encryption_action_button_lock);
            } else {
                // The setting is checked first, so when it already reports true the system
                // properties are not read.
                if (isPasswordRequiredToDecrypt(context) || isFileEncryptionEnabled()) {
                    state = SafeguardState.GREEN;
                    setStatusTextRes(R.string.safeguard_device_encryption_green_status);
                    setDescriptionRes(R.string.safeguard_device_encryption_green_desc);
                    setButtonVisible(false);
                    // Returning skips the setButtonVisible(true) after the branches, keeping the
                    // button hidden for GREEN.
                    return;
                } else {
                    state = SafeguardState.YELLOW;
                    setStatusTextRes(R.string.safeguard_device_encryption_yellow_status_startup);
                    setDescriptionRes(R.string.safeguard_device_encryption_yellow_desc_startup);
                    setButtonTextRes(R.string.safeguard_device_encryption_action_button_settings);
                }
            }
        } else {
            state = SafeguardState.RED;
            setStatusTextRes(R.string.safeguard_device_encryption_red_status);
            setDescriptionRes(R.string.safeguard_device_encryption_red_desc);
            setButtonTextRes(R.string.safeguard_device_encryption_action_button_settings);
        }
        // Reached by both YELLOW cases and by RED, each of which set a button label above.
        setButtonVisible(true);
    }

    @Override
    public SafeguardCategory getCategory() {
        return SafeguardCategory.SAFEGUARD;
    }

    @Override
    public void openSettings(Context context) {
        Intent launchIntent = new Intent();
        launchIntent.setComponent(new ComponentName(context, DeviceEncryptionActivity.class));
        context.startActivity(launchIntent);
    }
}
