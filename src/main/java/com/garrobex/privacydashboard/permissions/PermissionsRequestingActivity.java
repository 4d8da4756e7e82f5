/*
 * Runs the runtime permission request for a PermissionsRequest and reports the outcome to its
 * caller. onCreate requests only the ungranted permissions; after the system dialog, if every
 * still-denied permission should show a rationale, it launches PermissionsExplainingActivity and,
 * on RESULT_OK from there, requests again. Every exit goes through the overridden finish, which
 * sorts the permissions into granted, denied and blocked lists for the result. The inProgress and
 * asked flags survive recreation through the saved state so that a rotation does not start a
 * second request.
 */
package com.garrobex.privacydashboard.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Pair;

import com.garrobex.privacydashboard.ActivityUtils;
import com.garrobex.privacydashboard.Telemetry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class PermissionsRequestingActivity extends Activity {
	private static final String TAG = PermissionsRequestingActivity.class.getSimpleName();

	private PermissionsRequest request;
	/**
	 * Set when the system request is started and cleared in finish; when restored as true,
	 * onCreate starts no new request.
	 */
	private boolean inProgress;
	/**
	 * Whether the user has seen the explanation or had already been asked before, judged by a
	 * rationale flag; reported in the result.
	 */
	private boolean asked;

	/**
	 * Splits permissions by shouldShowRequestPermissionRationale into (with rationale, without).
	 * The sets dedupe by Permission equality, and the output order follows the set, not the input.
	 */
	private Pair<Permission[],Permission[]> partitionByRationale(Activity context, Permission... permissions){
		Set<Permission> with = new HashSet<>(), without = new HashSet<>();
		for(Permission permission : permissions){
			if(context.shouldShowRequestPermissionRationale(permission.permissionName)){
				with.add(permission);
			}else{
				without.add(permission);
			}
		}
		return new Pair<>(with.toArray(new Permission[0]), without.toArray(new Permission[0]));
	}

	private Pair<Permission[],Permission[]> partitionByGranted(Context context, Permission... permissions){
		Set<Permission> with = new HashSet<>(), without = new HashSet<>();
		for(Permission permission : permissions){
			if(context.checkSelfPermission(permission.permissionName) == PackageManager.PERMISSION_GRANTED){
				with.add(permission);
			}else{
				without.add(permission);
			}
		}
		return new Pair<>(with.toArray(new Permission[0]), without.toArray(new Permission[0]));
	}

	/**
	 * Request code 2 is what onActivityResult matches to resume the flow.
	 */
	private void startExplanation(int titleRes, int explanationRes, Permission... permissions){
		this.asked = true;
		ArrayList<Permission> permissionList = new ArrayList<>();
		for(Permission permission : permissions){
			permissionList.add(permission);
		}
		ActivityUtils.startActivityForResultSafely(this, new Intent(this, PermissionsExplainingActivity.class)
		                                                               .putExtra("title", titleRes)
		                                                               .putExtra("explanation", explanationRes)
		                                                               .putParcelableArrayListExtra("permissions", permissionList), 2);
	}

	/**
	 * Request code 1 leads to onRequestPermissionsResult, which does not check the code.
	 */
	private void requestPermissionsNow(Permission... permissions){
		this.inProgress = true;
		// if a rationale should be shown for any of the permissions, the user has been asked before.
		Pair<Permission[],Permission[]> rationale = partitionByRationale(this, permissions);
		if(rationale.first.length != 0){
			this.asked = true;
		}
		String[] permissionNames = new String[permissions.length];
		int i = 0;
		for(Permission permission : permissions){
			permissionNames[i++] = permission.permissionName;
		}
		requestPermissions(permissionNames, 1);
	}

		@Override
		public void finish(){
			this.inProgress = false;
			ArrayList<String> granted = new ArrayList<>();
			ArrayList<String> deniedExplained = new ArrayList<>();
			ArrayList<String> deniedUnexplained = new ArrayList<>();
			// Classifies every permission of the original request, not just those asked this time,
			// so already granted ones appear in the granted list.
			Pair<Permission[],Permission[]> grantState = partitionByGranted(this, this.request.permissions);
			for(Permission permission : grantState.first){
				granted.add(permission.permissionName);
			}
			// split the denied permissions by whether a rationale should still be shown for them.
			Pair<Permission[],Permission[]> rationale = partitionByRationale(this, grantState.second);
			// denied, can still be requested
			for(Permission permission : rationale.first){
				deniedExplained.add(permission.permissionName);
			}
			// denied, blocked
			for(Permission permission : rationale.second){
				deniedUnexplained.add(permission.permissionName);
			}

			setResult(RESULT_OK, new Intent().putStringArrayListExtra("permissions_result_granted", granted)
			                                 .putStringArrayListExtra("permissions_result_denied", deniedExplained)
			                                 .putStringArrayListExtra("permissions_result_blocked", deniedUnexplained)
			                                 // indicate whether an explanation was shown to the user in order to make this request.
			                                 .putExtra("permissions_result_explained_or_should_have_explained", this.asked));
			super.finish();
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data){
			super.onActivityResult(requestCode, resultCode, data);
			switch(requestCode){
				case 2:
					if(resultCode == RESULT_OK){
						// Asks again for all permissions of the request, including any already
						// granted, not only the denied ones.
						requestPermissionsNow(this.request.permissions);
					}else{
						finish();
					}
					break;
			}
		}

		@Override
		protected void onCreate(Bundle savedInstanceState){
			super.onCreate(savedInstanceState);
			Parcelable rawRequest = getIntent().getParcelableExtra("permissions_request_payload");
			if(rawRequest instanceof PermissionsRequest){
				this.request = (PermissionsRequest)rawRequest;
			}
			if(savedInstanceState != null){
				this.inProgress = savedInstanceState.getBoolean("in_progress");
				this.asked = savedInstanceState.getBoolean("asked");
			}
			// When restored with a request underway, no new request is started here, so the
			// pending system result is not duplicated. If nothing is missing, finish reports
			// everything as granted.
			if(!this.inProgress){
				// immediately bail if all permissions are already provided.
				Pair<Permission[],Permission[]> ungranted = partitionByGranted(this, this.request.permissions);
				if(ungranted.second.length != 0){
					requestPermissionsNow(ungranted.second);
				}else{
					finish();
				}
			}
		}

		@Override
		protected void onPause() {
				super.onPause();
				Telemetry.endStayTimer();
		}

		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			// if permissions were denied and a rationale should be shown for every one of them, show the explanation screen.
			Pair<Permission[],Permission[]> ungranted = partitionByGranted(this, this.request.permissions);
			if(ungranted.second.length == 0){
				finish();
			}else{
				Pair<Permission[],Permission[]> rationale = partitionByRationale(this, ungranted.second);
				// Shows the explanation only when no denied permission lacks a rationale; if any
				// is blocked, the flow ends. Example: camera denied with a rationale and location
				// blocked leads to finish, not to the explanation.
				if(rationale.second.length == 0){
					startExplanation(this.request.titleRes, this.request.explanationRes, rationale.first);
				}else finish();
			}
		}

		@Override
		protected void onRestoreInstanceState(Bundle savedInstanceState){
			// Restores the same flags onCreate already read; both paths must use the keys written
			// in onSaveInstanceState.
			this.inProgress = savedInstanceState.getBoolean("in_progress");
			this.asked = savedInstanceState.getBoolean("asked");
			super.onRestoreInstanceState(savedInstanceState);
		}

		@Override
		protected void onResume() {
				super.onResume();
				Telemetry.startStayTimer(TAG);
		}

		@Override
		public void onSaveInstanceState(Bundle outState){
			outState.putBoolean("in_progress", this.inProgress);
			outState.putBoolean("asked", this.asked);
			super.onSaveInstanceState(outState);
		}
}
