/*
 * Feeds a view pager one page per group of an event timeline, each page a UsageTrackerDataFragment
 * built from the shared cursor, sensor type and package. The sensitivity flag is worked out from
 * stored settings whenever a data set arrives, and every page gets the same value. instantiateItem
 * and destroyItem keep a position-to-fragment map so callers can reach live pages through
 * getFragment. updateData swaps all inputs, clears that map and makes the pager rebuild every
 * page.
 */
package com.garrobex.privacydashboard;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.garrobex.privacydashboard.content.StorageUtils;
import com.garrobex.privacydashboard.widgets.EventTimeline;

public class UsageTrackerAdapter extends FragmentStatePagerAdapter {

	private int sensorType = 1;
	private boolean sensitive = false;
	private long packageId = -1;
	private EventTimeline usageData = null;
	private Cursor cursor = null;
	private Context context = null;
	private SparseArray<UsageTrackerDataFragment> fragments = new SparseArray<>();

	public UsageTrackerAdapter(final FragmentManager fm, final int sensorType, final long packageId,
	                           final EventTimeline usageData, final Cursor cursor, final Context context) {
		super(fm);
		this.sensorType = sensorType;
		this.packageId = packageId;
		this.usageData = usageData;
		this.cursor = cursor;
		this.context = context;
		// A page is sensitive only when the sensor is marked sensitive (value 1) and the package
		// is not marked trusted (any value but 1); e.g. sensor 1 with package 0 gives true, and
		// package 1 gives false.
		this.sensitive = StorageUtils.getSensorSensitivity(context, sensorType) == 1
				&& StorageUtils.getPackageTrusted(context, packageId) != 1;
	}

	// POSITION_NONE forces all fragments to be rebuilt
	@Override
	public int getItemPosition(final Object object) {
		return PagerAdapter.POSITION_NONE;
	}

	@Override
	public Fragment getItem(final int position) {
		if (usageData != null) {
			// The group at the page's index tells the fragment which cursor rows to summarize;
			// positions run from 0 to getCount() minus one.
			UsageTrackerDataFragment fragment = UsageTrackerDataFragment
					.newInstance(packageId, sensorType, sensitive, usageData.groups.get(position), cursor, context);
			// Retaining keeps the fragment instance across activity re-creation.
			fragment.setRetainInstance(true);
			return fragment;
		}
		return null;
	}

	@Override
	public Object instantiateItem(final ViewGroup container, final int position) {
		Object object = super.instantiateItem(container, position);

		// Records the fragment the superclass returns, whether newly built by getItem or reused,
		// so getFragment can find it.
		fragments.put(position, (UsageTrackerDataFragment)object);

		return object;
	}
	public void updateData(final int sensorType, final long packageId, final EventTimeline usageData,
	                       final Cursor cursor, final Context context) {
		this.sensorType = sensorType;
		this.packageId = packageId;
		this.usageData = usageData;
		this.cursor = cursor;
		this.context = context;
		// Read again as in the constructor, since the sensor or the package may have changed.
		this.sensitive = StorageUtils.getSensorSensitivity(context, sensorType) == 1
				&& StorageUtils.getPackageTrusted(context, packageId) != 1;
		// The position map is cleared before new data arrives, and the pager hears of every
		// change, a drop to no data included.
		this.fragments.clear();
		notifyDataSetChanged();
	}

	@Override
	public void destroyItem(final ViewGroup container, final int position, final Object object) {
		super.destroyItem(container, position, object);
		// Dropping the entry keeps getFragment from handing out a fragment the pager has torn
		// down.
		fragments.remove(position);
	}

	@Override
	public int getCount() {
		// No timeline means zero pages.
		return (usageData != null) ? usageData.groups.size() : 0;
	}

	public UsageTrackerDataFragment getFragment(final int position) {
		// Returns null for positions that are not currently instantiated.
		return fragments.get(position);
	}
}
