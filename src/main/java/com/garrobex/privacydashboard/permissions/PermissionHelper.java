/*
 * Static helpers that open system settings screens, start the app's own permission request flow,
 * and check whether another installed package has been allowed a permission. The checks load a
 * package's requested permissions with GET_PERMISSIONS, resolve each name through the
 * PackageManager, and hand the matching index to isPermissionAllowed. That method decides by
 * runtime grant flags or by app-op mode, depending on the package's target SDK. The settings
 * openers delegate to ActivityUtils and return its result.
 */
package com.garrobex.privacydashboard.permissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.garrobex.privacydashboard.ActivityUtils;
import com.garrobex.privacydashboard.R;
import com.garrobex.privacydashboard.SensorUtils;

public class PermissionHelper{

	/**
	 * Opens the details screen of this app itself, not of another package, by putting this app's
	 * own package name in a "package" URI.
	 */
	public static boolean openAppSettings(Context context){
		return ActivityUtils.startActivitySafely(context, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.fromParts("package", context.getPackageName(), null)));
	}

	/**
	 * Tells the user that a permission is blocked ("don't ask again"), so it can only be allowed
	 * in this app's system settings, which the dialog offers to open.
	 */
	public static void showPermissionsBlockedMessage(final Activity activity){
		new AlertDialog.Builder(activity)
				.setMessage(R.string.permissions_blocked_message)
				.setPositiveButton(R.string.permissions_blocked_settings, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which){
						openAppSettings(activity);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	public static boolean openUnknownSourcesSettings(Context context){
		return ActivityUtils.startActivitySafely(context, new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES));
	}

	/**
	 * Decides the grant state for one entry of a package's requested permissions. Packages
	 * targeting above API 22 (LOLLIPOP_MR1) use runtime permissions, so the GRANTED bit in the
	 * request flags is the answer. Packages targeting 22 or lower are checked through app ops
	 * instead: the op mapped from the permission must report MODE_ALLOWED for this uid and
	 * package, and a permission with no op mapping counts as not allowed. Example: targetSdk 23
	 * with flags lacking REQUESTED_PERMISSION_GRANTED returns false without consulting app ops.
	 */
	private static boolean isPermissionAllowed(Context ctx, PackageInfo packageInfo, String requestedPermissionName, int requestedPermissionFlags){
		if(packageInfo.applicationInfo.targetSdkVersion > Build.VERSION_CODES.LOLLIPOP_MR1){
			if((requestedPermissionFlags & PackageInfo.REQUESTED_PERMISSION_GRANTED) == 0){
				return false;
			}
		}else{
			AppOpsManager appOpsManager = ctx.getSystemService(AppOpsManager.class);
			if(appOpsManager == null){
				return false;
			}
			String permissionOp = AppOpsManager.permissionToOp(requestedPermissionName);
			if(permissionOp == null){
				return false;
			}
			int mode = appOpsManager.checkOpNoThrow(permissionOp, packageInfo.applicationInfo.uid, packageInfo.packageName);
			if(mode != AppOpsManager.MODE_ALLOWED){
				return false;
			}
		}
		return true;
	}

    public static boolean isPermissionGranted(Context ctx, String permission) {
        // Checks only this app's own permissions, not those of another package.
        return ctx.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean openPermissionSettings(Context context, String packageName, int sensorId){
		switch(sensorId){
			// The app-install sensor goes to a system-wide screen, so packageName is not used for
			// it; on API 25 (N_MR1) and below that screen is the security settings.
			case SensorUtils.SENSOR_APP_INSTALL_ID:
				return ActivityUtils.startActivitySafely(context, ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) ? new Intent(Settings.ACTION_SECURITY_SETTINGS)
                                                                                                                     // newer versions open the unknown sources settings instead.
                                                                                                                     : new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)));
			default:
				return ActivityUtils.startActivitySafely(context, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.fromParts("package", packageName, null)));
		}
	}

	/**
	 * Whether the package requests the given permission and has been allowed it.
	 */
	public static boolean isPackageAllowedPermission(Context ctx, String requestedPermission, String packageName){
		PackageInfo packageInfo = null;
		try{
			packageInfo = ctx.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
		}catch(PackageManager.NameNotFoundException e){
		}
		// requestedPermissions and requestedPermissionsFlags are parallel arrays, so index i picks
		// the grant flags for the same entry; a missing package or one with no requested
		// permissions yields false.
		if(packageInfo != null && packageInfo.requestedPermissions != null){
			for(int i=0; i < packageInfo.requestedPermissions.length; i++){
				try{
					// requested permissions are returned regardless of whether a permission request was allowed or not.
					PermissionInfo requestedPermissionInfo = ctx.getPackageManager().getPermissionInfo(packageInfo.requestedPermissions[i], 0);
                    // Only the first matching entry decides the result; names the PackageManager
                    // cannot resolve throw and are skipped.
                    if(requestedPermissionInfo.name.equals(requestedPermission)){
						return isPermissionAllowed(ctx, packageInfo, requestedPermission, packageInfo.requestedPermissionsFlags[i]);
					}
				}catch(PackageManager.NameNotFoundException ex){
					// unknown permission
				}
			}
		}
		return false;
	}

	/**
	 * True if the package has been allowed at least one requested permission. With
	 * onlyRestrictedPermissions set, only dangerous, installed ones count, and unknown permissions
	 * are skipped.
	 */
	public static boolean isAnyRequestedPermissionAllowed(Context ctx, String packageName, boolean onlyRestrictedPermissions){
		PackageInfo packageInfo = null;
		try{
			packageInfo = ctx.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
		}catch(PackageManager.NameNotFoundException e){
		}
        // Stops at the first requested permission that passes the filter and is allowed; with the
        // filter off, even normal permissions count.
        if(packageInfo != null && packageInfo.requestedPermissions != null){
			for(int i = 0; i < packageInfo.requestedPermissions.length; i++){
				try{
                    PermissionInfo requestedPermissionInfo = ctx.getPackageManager().getPermissionInfo(packageInfo.requestedPermissions[i], 0);

					// 'onlyRestrictedPermissions' indicates whether we should look for (at least one) dangerous permission.
                    if(onlyRestrictedPermissions && (requestedPermissionInfo == null
                                        || (requestedPermissionInfo.protectionLevel & PermissionInfo.PROTECTION_DANGEROUS) == 0
                                        || (requestedPermissionInfo.flags & PermissionInfo.FLAG_INSTALLED) == 0)){
                        continue;
                    }

                    if(isPermissionAllowed(ctx, packageInfo, packageInfo.requestedPermissions[i], packageInfo.requestedPermissionsFlags[i])){
						return true;
					}
				}catch(PackageManager.NameNotFoundException ex){
					// permission not installed
				}
			}
		}
		return false;
	}

	public static boolean startPermissionsRequest(PermissionsRequest request, Activity activity, int requestCode){
		// A null request, which Builder.build returns for incomplete input, starts nothing and
		// yields false; the extra key must match the one PermissionsRequestingActivity.onCreate
		// reads.
		if(request != null){
			ActivityUtils.startActivityForResultSafely(activity, new Intent(activity, PermissionsRequestingActivity.class)
					.putExtra("permissions_request_payload", request), requestCode);
			return true;
		}
		return false;
	}

	public static boolean openPermissionAppsSettings(Context context, String permsGroupName){
		// Uses raw action and extra strings rather than public constants; the group name is sent
		// as the permission name extra.
		return ActivityUtils.startActivitySafely(context, new Intent("android.intent.action.MANAGE_PERMISSION_APPS").putExtra("android.intent.extra.PERMISSION_NAME", permsGroupName));
	}
}
