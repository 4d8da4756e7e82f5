/*
 * Carries one permission to be requested: its name, a string resource explaining it, and the
 * platform's PermissionInfo and PermissionGroupInfo for it. It is Parcelable so whole requests can
 * travel inside intent extras between the requesting and explaining screens. Equality is by
 * permission name, explanation resource, info name and group name, which is what lets the hash
 * sets elsewhere drop duplicates.
 */
package com.garrobex.privacydashboard.permissions;

import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class Permission implements Parcelable{

	public final String permissionName;
	public final int explanationRes;
	public final PermissionInfo info;
	public final PermissionGroupInfo groupInfo;

	public Permission(String permissionName, int explanationRes, PermissionInfo info, PermissionGroupInfo groupInfo){
		this.permissionName = permissionName;
		this.explanationRes = explanationRes;
		this.info = info;
		this.groupInfo = groupInfo;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one side without the
	 * other shifts every later field.
	 */
	protected Permission(Parcel in){
		this.permissionName = in.readString();
		this.explanationRes = in.readInt();
		this.info = in.readParcelable(PermissionInfo.class.getClassLoader());
		this.groupInfo = in.readParcelable(PermissionGroupInfo.class.getClassLoader());
	}

		@Override
		public void writeToParcel(Parcel dest, int flags){
			dest.writeString(this.permissionName);
			dest.writeInt(this.explanationRes);
			dest.writeParcelable(this.info, flags);
			dest.writeParcelable(this.groupInfo, flags);
		}

		@Override
		public boolean equals(Object obj){
			if(!(obj instanceof Permission)) return false;
			Permission other = ((Permission)obj);
			// The group part treats two null groups as equal, since groupInfo is null when the
			// group lookup failed while the request was being built.
			return this.permissionName.equals(other.permissionName)
				&& this.explanationRes == other.explanationRes
				&& ((this.info.name == null && other.info.name == null)
				  || (this.info.name != null && this.info.name.equals(other.info.name)))
				&& ((this.groupInfo == null && other.groupInfo == null)
				  || (this.groupInfo != null && other.groupInfo != null
                  && ((this.groupInfo.name == null && other.groupInfo.name == null)
				    || (this.groupInfo.name != null && this.groupInfo.name.equals(other.groupInfo.name)))));
		}

		@Override
		public int hashCode(){
			// Hashes the same fields equals compares, so equal permissions land in the same
			// bucket; a null group contributes null to the hash.
			return Objects.hash(this.permissionName, this.explanationRes, this.info.name, this.groupInfo == null ? this.groupInfo : this.groupInfo.name);
		}

		@Override
		public int describeContents(){
			return 0;
		}

		public static final Creator<Permission> CREATOR = new Creator<Permission>(){
			@Override
			public Permission createFromParcel(Parcel in){
				return new Permission(in);
			}

			@Override
			public Permission[] newArray(int size){
				return new Permission[size];
			}
		};
}
