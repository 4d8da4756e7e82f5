/*
 * Starts activities only after the package manager resolves the intent, so a missing target or a
 * runtime failure during launch becomes a false result and a logged error instead of a crash. Both
 * public methods use the private resolver and the same resolve, try and log steps; one launches
 * for a result from an Activity, the other launches from any Context.
 */
package com.garrobex.privacydashboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

public class ActivityUtils {

	private static final String TAG = "ActivityUtils";

	private static ResolveInfo resolveActivity(final Intent intent, final PackageManager packageManager) {
		// An explicit intent (component set) is matched against all activities, so it resolves
		// even when the target lacks the default category; an implicit one matches only default
		// activities. With no package manager the result is null, which callers treat as nothing
		// to launch.
		return (packageManager != null) ? packageManager.resolveActivity(intent, (intent.getComponent() != null)
				? PackageManager.MATCH_ALL
				: PackageManager.MATCH_DEFAULT_ONLY) : null;
	}

	public static boolean startActivityForResultSafely(final Activity activity, final Intent intent, final int requestCode) {

		// Returns false without trying to launch when nothing resolves.
		if (ActivityUtils.resolveActivity(intent, activity.getPackageManager()) != null) {

			try {
				activity.startActivityForResult(intent, requestCode);
			}
			catch (final RuntimeException ex) {
				// toUri(0) turns the intent into one string for the log.
				String targetString = (intent == null) ? "[none]" : intent.toUri(0);
				DtekUtils.logError(ActivityUtils.TAG, String.format("start for result failed: %s", targetString), ex);
				return false;
			}
		}
		else {
			return false;
		}

		return true;
	}

	public static boolean startActivitySafely(final Context context, final Intent intent) {

		if (ActivityUtils.resolveActivity(intent, context.getPackageManager()) != null) {
			try {
				context.startActivity(intent);
			}
			catch (final RuntimeException ex) {
				String targetString = (intent == null) ? "[none]" : intent.toUri(0);
				DtekUtils.logError(ActivityUtils.TAG, String.format("start failed: %s", targetString), ex);
				return false;
			}
		}
		else {
			return false;
		}

		return true;
	}
}
