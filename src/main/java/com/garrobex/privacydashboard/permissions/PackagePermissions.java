package com.garrobex.privacydashboard.permissions;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.database.Cursor;

import com.garrobex.privacydashboard.content.DashboardContract;

import java.util.ArrayList;
import java.util.List;

/**
 * Static lookups that join the dashboard's package list with PackageManager permission data. A
 * group argument may also be a single permission name.
 */
public class PackagePermissions {

	/**
	 * Return a list of package names that request a dangerous, installed
	 * permission in the permission group 'permissionType'.
	 */
	public static ArrayList<String> getPackagesWithGroup(Context context, String permissionType){
		ArrayList<String> pkgMatches = new ArrayList<>();
		// Column 0 is the package name, the only column projected. A null cursor yields an empty
		// list.
		Cursor installedPackages = context.getContentResolver().query(DashboardContract.Packages.uri, new String[]{"packages_packageName"}, null, null, null);
		if(installedPackages != null){
			while(installedPackages.moveToNext()){
				// only check requested permissions -- restrict to only dangerous.
				if(packageHasGroupPermission(context, permissionType, installedPackages.getString(0), true)){
					pkgMatches.add(installedPackages.getString(0));
				}
			}
			installedPackages.close();
		}
		return pkgMatches;
	}

	/**
	 * Return a list of package names that have been allowed a dangerous, installed
	 * permission in the permission group 'permissionType'.
	 */
	public static ArrayList<String> getGrantedPackages(Context context, String permissionType){
		ArrayList<String> pkgMatches = new ArrayList<>();
		Cursor installedPackages = context.getContentResolver().query(DashboardContract.Packages.uri, new String[]{"packages_packageName"}, null, null, null);
		if(installedPackages != null){
			while(installedPackages.moveToNext()){
				// check allowed permissions -- restrict to only dangerous.
				if(groupHasPermissionForPackage(context, permissionType, installedPackages.getString(0), true)){
					pkgMatches.add(installedPackages.getString(0));
				}
			}
			installedPackages.close();
		}
		return pkgMatches;
	}

	/**
	 * True when the package requests, not necessarily holds, any permission of the group. With
	 * onlyRestrictedPermissions set, only dangerous, installed permissions count.
	 */
	public static boolean packageHasGroupPermission(Context ctx, String permission, String packageName, boolean onlyRestrictedPermissions) {
	    PackageInfo info = null;
        try {
            info = ctx.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            if(info == null){
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false; // package not found
        }

        if(info.requestedPermissions == null){
            return false;
        }

        List<PermissionInfo> groupPermissions = getPermissionsInGroup(ctx, permission);

        if(groupPermissions != null && groupPermissions.size() > 0){
            for(PermissionInfo pi : groupPermissions){
                if(onlyRestrictedPermissions && (pi == null || (pi.protectionLevel & PermissionInfo.PROTECTION_DANGEROUS) == 0 || (pi.flags & PermissionInfo.FLAG_INSTALLED) == 0)){
                    // note that NORMAL permissions are considered safe by Android.
                    continue;
                }
                String groupPermissionName = pi.name;
                for(int i=0; i < info.requestedPermissions.length; i++){
                    try{
                        // requested permissions are returned regardless of whether a permission request was allowed or not.
                        PermissionInfo requestedPermission = ctx.getPackageManager().getPermissionInfo(info.requestedPermissions[i], 0);
                        // Each requested name is resolved through PackageManager before comparing,
                        // so names it doesn't know are skipped rather than matched.
                        if(requestedPermission.name.equals(groupPermissionName)){
                            return true;
                        }
                    }catch(PackageManager.NameNotFoundException ex){
                        // unknown permission
                    }
                }
            }
        }
	    return false;
	}

	/**
	 * Stops at the first package that has been allowed a permission of the group. With
	 * onlyRestrictedPermissions set, only dangerous, installed permissions count.
	 */
	public static boolean anyPackageHasGroupPermission(Context ctx, String permission, boolean onlyRestrictedPermissions){
        Cursor installedPackages = ctx.getContentResolver().query(DashboardContract.Packages.uri, new String[]{"packages_packageName"}, null, null, null);
        if(installedPackages != null){
            while(installedPackages.moveToNext()){
                // check whether the package has been allowed a permission of the group
                if(groupHasPermissionForPackage(ctx, permission, installedPackages.getString(0), onlyRestrictedPermissions)){
                    // The early return skips the close below, so the cursor is closed here as
                    // well.
                    installedPackages.close();
                    return true;
                }
            }
            installedPackages.close();
        }
        return false;
    }

    /**
     * Retrieve all PermissionInfo objects in the given permission group. If no such
     * group exists, the single permission with that name is returned instead, or
     * null if that is unknown as well.
     */
    private static List<PermissionInfo> getPermissionsInGroup(Context ctx, String group){
        try{
            return ctx.getPackageManager().queryPermissionsByGroup(group, 0);
        }catch(PackageManager.NameNotFoundException ex){
            // the group may actually be the name of a single permission.
            try{
                PermissionInfo singlePermission = ctx.getPackageManager().getPermissionInfo(group, 0);
                List<PermissionInfo> singlePermissionList = new ArrayList<>();
                singlePermissionList.add(singlePermission);
                return singlePermissionList;
            }catch(PackageManager.NameNotFoundException ex2){
                // unknown permission
            }
        }
        return null;
    }

	/**
	 * Whether the package has been allowed any permission of the given group.
	 */
	public static boolean groupHasPermissionForPackage(Context ctx, String permission, String packageName, boolean onlyRestrictedPermissions){
        // Unlike packageHasGroupPermission, this checks what the package has been allowed, not
        // only what it requests.
        List<PermissionInfo> groupPermissions = getPermissionsInGroup(ctx, permission);
        if(groupPermissions != null && groupPermissions.size() > 0){
            for(PermissionInfo pi : groupPermissions){
                if(onlyRestrictedPermissions && (pi == null || (pi.protectionLevel & PermissionInfo.PROTECTION_DANGEROUS) == 0 || (pi.flags & PermissionInfo.FLAG_INSTALLED) == 0)){
                    // note that NORMAL permissions are considered safe by Android.
                    continue;
                }
                String groupPermissionName = pi.name;
                if(PermissionHelper.isPackageAllowedPermission(ctx, groupPermissionName, packageName)){
                    return true;
                }
            }
        }
        return false;
    }
}
