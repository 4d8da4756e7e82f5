/*
 * Bundles a title resource, an explanation resource and a set of permissions into one Parcelable
 * request that is passed to PermissionsRequestingActivity. The Builder collects permissions and
 * returns null from build when anything needed is missing, so callers get either a complete
 * request or none.
 */
package com.garrobex.privacydashboard.permissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.garrobex.privacydashboard.DtekUtils;

import java.util.HashSet;
import java.util.Set;

public class PermissionsRequest implements Parcelable{

	public final int titleRes;
	public final int explanationRes;
	public final Permission[] permissions;

	private PermissionsRequest(int titleRes, int explanationRes, Permission... permissions){
		this.titleRes = titleRes;
		this.explanationRes = explanationRes;
		this.permissions = permissions;
	}

	/**
	 * Reads explanationRes before titleRes, the same order writeToParcel uses; the fields are
	 * declared in the other order, so keep the two methods in step rather than following the
	 * declarations.
	 */
	protected PermissionsRequest(Parcel in){
		this.explanationRes = in.readInt();
		this.titleRes = in.readInt();
		this.permissions = in.createTypedArray(Permission.CREATOR);
	}

		@Override
		public void writeToParcel(Parcel dest, int flags){
			dest.writeInt(this.explanationRes);
			dest.writeInt(this.titleRes);
			dest.writeTypedArray(this.permissions, flags);
		}

		@Override
		public int describeContents(){
			return 0;
		}

		public static final Creator<PermissionsRequest> CREATOR = new Creator<PermissionsRequest>(){
			@Override
			public PermissionsRequest createFromParcel(Parcel in){
				return new PermissionsRequest(in);
			}

			@Override
			public PermissionsRequest[] newArray(int size){
				return new PermissionsRequest[size];
			}
		};

	public static class Builder{

		private int titleRes = 0;
		private int explanationRes = 0;
		/**
		 * A set, so adding an equal Permission twice keeps one; equality includes the explanation
		 * resource, so the same name with two different explanations is kept twice.
		 */
		private Set<Permission> permissions = new HashSet<>();

		private Builder(){
		}

		public static Builder builder(){
			return new Builder();
		}

		public Builder setTitleRes(int titleRes){
			this.titleRes = titleRes;
			return this;
		}

		public Builder addPermission(Context context, String permissionName, int explanationRes){
			PermissionInfo info = null;
			PermissionGroupInfo groupInfo = null;
			// If the permission is unknown, info stays null and nothing is added; if only the
			// group lookup fails, the permission is added with a null groupInfo.
			try{
				info = context.getPackageManager().getPermissionInfo(permissionName, 0);
				groupInfo = context.getPackageManager().getPermissionGroupInfo(info.group, 0);
			}catch(PackageManager.NameNotFoundException ex){
				DtekUtils.logError(PermissionsRequest.class.getSimpleName(), String.format("could not retrieve permission info for %s", permissionName), ex);
			}
			if(info != null){
				this.permissions.add(new Permission(permissionName, explanationRes, info, groupInfo));
			}
			return this;
		}

		public Builder setExplanationRes(int explanationRes){
			this.explanationRes = explanationRes;
			return this;
		}

		public PermissionsRequest build(){
			// Zero stands for an unset resource id. Example: a title and explanation are set but
			// every addPermission failed, so size is 0 and null is returned.
			if(this.titleRes == 0 || this.explanationRes == 0 || this.permissions.isEmpty()){
				DtekUtils.logDebug(PermissionsRequest.class.getSimpleName(), String.format("could not create permissions request: %d, %d, %d", this.titleRes, this.explanationRes, this.permissions.size()), Log.VERBOSE);
				return null;
			}
			return new PermissionsRequest(this.titleRes, this.explanationRes, this.permissions.toArray(new Permission[0]));
		}
	}
}
