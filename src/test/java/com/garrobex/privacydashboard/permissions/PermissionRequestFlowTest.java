/*
 * Walks the permission request flow across activities that the test starts itself. A caller
 * screen's click starts PermissionsRequestingActivity for a result, and the test builds that
 * activity from the sent intent. It answers through onRequestPermissionsResult and hands any
 * explaining activity's result back by hand. Results return as string lists under granted, denied
 * and blocked keys, plus a flag saying whether an explanation was shown or due. The tests cover a
 * grant, two explained denials ending in not now, and a denial with no rationale, which is
 * reported as blocked.
 */
package com.garrobex.privacydashboard.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.garrobex.privacydashboard.R;
import com.garrobex.privacydashboard.SafeguardDevice;
import com.garrobex.privacydashboard.safeguard.ui.AntiTheftProtectionSafeguardActivity;
import com.garrobex.privacydashboard.settings.SettingsActivity;
import com.garrobex.privacydashboard.settings.SettingsDevice;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The runtime permission request as the settings screen and the anti-theft screen start it:
 * granted, denied with an explanation and asked again, and blocked.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionRequestFlowTest {
    private final SafeguardDevice safeguards = new SafeguardDevice();
    private final SettingsDevice device = new SettingsDevice();
    /**
     * Fine and coarse location, the pair the battery saving switch asks for. They are compared as
     * sets so the order asked does not matter.
     */
    private final List<String> location = Arrays.asList(SettingsDevice.FINE, SettingsDevice.COARSE);

    @After
    public void tearDown() {
        device.release();
        safeguards.release();
    }

    /**
     * The intent as the system hands it to the started activity: parcelled, with the app's class
     * loader for its extras.
     */
    private static Intent delivered(Intent sent) {
        // Writing and reading the intent through a Parcel gives the started activity unparcelled
        // extras, as a real delivery would. Without the app's class loader, an app-defined
        // Parcelable in the extras could not be read back.
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        intent.setExtrasClassLoader(PermissionsRequest.class.getClassLoader());
        return intent;
    }

    private static <T extends Activity> T start(Class<T> type, Intent sent) {
        return Robolectric.buildActivity(type, delivered(sent)).setup().get();
    }

    private static String[] asked(PermissionsRequestingActivity activity) {
        // The requesting activity asks with request code 1, and answer passes the same code back.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        return request.requestedPermissions;
    }

    private static void answer(PermissionsRequestingActivity activity, String[] names, int grant) {
        int[] results = new int[names.length];
        // Every permission gets the same result, so a test can only grant or deny all of them at
        // once.
        Arrays.fill(results, grant);
        activity.onRequestPermissionsResult(1, names, results);
    }

    private static HashSet<String> result(Activity activity, String key) {
        // Each read asserts that the activity finished with RESULT_OK; a missing list extra would
        // make the HashSet constructor throw.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return new HashSet<>(shadowOf(activity).getResultIntent().getStringArrayListExtra(key));
    }

    private ShadowActivity.IntentForResult askFromSettings(SettingsActivity settings) {
        // Clicking the battery saving switch is what starts the request for a result.
        settings.findViewById(R.id.battery_saving_switch).performClick();
        return shadowOf(settings).getNextStartedActivityForResult();
    }

    @Test
    public void grantedLocationIsReported() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowActivity.IntentForResult request = askFromSettings(settings);
        PermissionsRequestingActivity requesting = start(PermissionsRequestingActivity.class, request.intent);
        String[] names = asked(requesting);
        assertEquals(new HashSet<>(location), new HashSet<>(Arrays.asList(names)));

        // The grant is recorded on the app as well as answered, so any later permission check
        // agrees with the result.
        shadowOf(device.app).grantPermissions(names);
        answer(requesting, names, PackageManager.PERMISSION_GRANTED);
        assertEquals(new HashSet<>(location), result(requesting, "permissions_result_granted"));
        assertTrue(result(requesting, "permissions_result_denied").isEmpty());
        assertTrue(result(requesting, "permissions_result_blocked").isEmpty());
        // The default of true makes this fail unless the flag is actually stored as false.
        assertFalse(shadowOf(requesting).getResultIntent()
                .getBooleanExtra("permissions_result_explained_or_should_have_explained", true));
    }

    @Test
    public void deniedLocationIsExplainedAndAskedAgainUntilNotNow() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowActivity.IntentForResult request = askFromSettings(settings);
        PermissionsRequestingActivity requesting = start(PermissionsRequestingActivity.class, request.intent);
        // With a rationale due for both permissions, a denial leads to the explaining screen
        // instead of a result.
        for (String name : location) {
            shadowOf(device.app.getPackageManager()).setShouldShowRequestPermissionRationale(name, true);
        }
        ShadowActivity.PermissionsRequest first = shadowOf(requesting).getLastRequestedPermission();
        answer(requesting, asked(requesting), PackageManager.PERMISSION_DENIED);

        ShadowActivity.IntentForResult explain = shadowOf(requesting).getNextStartedActivityForResult();
        // The explaining screen uses request code 2, which keeps it apart from the permission
        // request's code 1.
        assertEquals(2, explain.requestCode);
        PermissionsExplainingActivity explaining = start(PermissionsExplainingActivity.class, explain.intent);
        assertEquals(settings.getString(R.string.permissions_explanation_location_tracking),
                ((TextView) explaining.findViewById(R.id.permissions_explanation_feature)).getText().toString());
        LinearLayout groups = explaining.findViewById(R.id.permissions_explanation_permissions);
        // Fine and coarse location fall into one group, which is shown once as LOCATION.
        assertEquals(1, groups.getChildCount());
        assertEquals("LOCATION", ((TextView) groups.getChildAt(0).findViewById(R.id.permission_info_name)).getText());
        explaining.findViewById(R.id.permissions_explanation_back).performClick();
        assertTrue(explaining.isFinishing());
        // The Back result is passed to the requesting activity by hand, and it asks again, as a
        // new request object shows.
        shadowOf(requesting).receiveResult(explain.intent, shadowOf(explaining).getResultCode(), null);
        assertNotSame(first, shadowOf(requesting).getLastRequestedPermission());

        answer(requesting, asked(requesting), PackageManager.PERMISSION_DENIED);
        explain = shadowOf(requesting).getNextStartedActivityForResult();
        explaining = start(PermissionsExplainingActivity.class, explain.intent);
        // OK on the second explanation ends the flow with both location permissions denied and the
        // explained flag set.
        explaining.findViewById(R.id.permissions_explanation_ok).performClick();
        shadowOf(requesting).receiveResult(explain.intent, shadowOf(explaining).getResultCode(), null);
        assertEquals(new HashSet<>(location), result(requesting, "permissions_result_denied"));
        assertTrue(shadowOf(requesting).getResultIntent()
                .getBooleanExtra("permissions_result_explained_or_should_have_explained", false));

        // The settings screen gets the result through the same parcel round trip, and its switch
        // ends up checked.
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK,
                delivered(shadowOf(requesting).getResultIntent()));
        assertTrue(((Switch) settings.findViewById(R.id.battery_saving_switch)).isChecked());
    }

    @Test
    public void blockedPermissionPointsToTheAppSettings() {
        AntiTheftProtectionSafeguardActivity antiTheft =
                Robolectric.buildActivity(AntiTheftProtectionSafeguardActivity.class).setup().get();
        antiTheft.findViewById(R.id.button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(antiTheft).getNextStartedActivityForResult();
        PermissionsRequestingActivity requesting = start(PermissionsRequestingActivity.class, request.intent);
        // No rationale is set here, so the denial counts as blocked; GET_ACCOUNTS is the only
        // permission asked.
        answer(requesting, asked(requesting), PackageManager.PERMISSION_DENIED);
        assertEquals(new HashSet<>(Arrays.asList("android.permission.GET_ACCOUNTS")),
                result(requesting, "permissions_result_blocked"));

        shadowOf(antiTheft).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(requesting).getResultIntent());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(antiTheft.getString(R.string.permissions_blocked_message),
                shadowOf(dialog).getMessage().toString());
        // Clearing earlier starts makes the next started activity the one the dialog's positive
        // button opens.
        shadowOf(device.app).clearNextStartedActivities();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(antiTheft).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings page targets this app through a package: URI built from its package name.
        assertEquals(Uri.fromParts("package", device.app.getPackageName(), null), settings.getData());
    }
}
