/*
 * Turns a list of Permission objects into one row per permission group, showing the group's label
 * and icon with an explanation string. Rows are built once in the constructor into a new list, so
 * later changes to the passed list are not reflected.
 */
package com.garrobex.privacydashboard.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.privacydashboard.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class PermissionsAdapter extends BaseAdapter{

	private PackageManager packageManager;
	private LayoutInflater inflater;
	private List<Pair<PermissionGroupInfo, Integer>> items;

	public PermissionsAdapter(Activity context, List<Permission> permissions){
		this.packageManager = context.getPackageManager();
		this.inflater = context.getLayoutInflater();
		this.items = buildItems(permissions);
	}

	/**
	 * Keeps only the first permission seen for each group name, so its explanationRes is the one
	 * shown and later permissions of the same group are dropped. Example: one camera permission
	 * followed by two location permissions yields two rows, camera and location, with the first
	 * location permission's explanation.
	 */
	private List<Pair<PermissionGroupInfo,Integer>> buildItems(List<Permission> permissions){
		List<Pair<PermissionGroupInfo,Integer>> itemList = new ArrayList<>();
		Set<String> groups = new HashSet<>();
		for(Permission permission : permissions){
			if(!groups.contains(permission.groupInfo.name)){
				groups.add(permission.groupInfo.name);
				itemList.add(new Pair<>(permission.groupInfo, permission.explanationRes));
			}
		}
		return itemList;
	}

	@Override
	public int getCount(){
		return this.items.size();
	}

	@Override
	public Object getItem(int position){
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position){
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent){
		// Inflates with attachToRoot false, so the row is not added to parent here; callers add it
		// themselves.
		if(view == null){
			view = this.inflater.inflate(R.layout.permission_info, parent, false);
		}
		ImageView icon = view.findViewById(R.id.permission_info_icon);
		TextView name = view.findViewById(R.id.permission_info_name);
		TextView explanation = view.findViewById(R.id.permission_info_explanation);

		Pair<PermissionGroupInfo,Integer> item = (Pair<PermissionGroupInfo,Integer>)getItem(position);
		name.setText(item.first.loadLabel(this.packageManager));
		explanation.setText(item.second);
		icon.setImageDrawable(item.first.loadIcon(this.packageManager));

		return view;
	}
}
