/*
 * Builds and shows one summary page of sensor usage. newInstance reads a group's rows from the
 * event cursor, queries the stored track points for those events, and packs the start time,
 * durations, description, foreground flag and first known location into the fragment's arguments;
 * onCreateView later fills the layout from those arguments alone. When a location is shown and its
 * name is not in the static cache shared by all instances, a service is asked for the address. A
 * broadcast receiver, registered in onResume and unregistered in onPause, writes the reply into
 * the view and the cache. The host activity must implement Callback, which is told on attach if
 * the page was already marked visible.
 */
package com.garrobex.privacydashboard;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrobex.privacydashboard.content.DashboardContract;
import com.garrobex.privacydashboard.content.StorageUtils;
import com.garrobex.privacydashboard.widgets.EventTimeline;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;

public class UsageTrackerDataFragment extends Fragment {

	public interface Callback {
		public void onUserVisible();
	}

	private static final String TAG = UsageTrackerDataFragment.class.getSimpleName();

	/**
	 * Static, so looked-up addresses are shared by all pages and outlive rebuilt fragments; it is
	 * read with Location.toString() as the key and filled using the hash key the service sends
	 * back.
	 */
	private static Hashtable<String, String> locationNameCache;

	private BroadcastReceiver locationReceiver;
	/**
	 * Kept so onResume can re-bind the time without reading the arguments again.
	 */
	private long startDate = 0;
	/**
	 * Set by setUserVisibleHint, which can run before onAttach, where the flag is read.
	 */
	private boolean userVisible = false;

	/**
	 * Reads the cursor rows of the group's events (Group.getCursorPosition). Columns used: 0 event
	 * id, 1 start, 2 duration, 4 status text, 5 count.
	 */
	protected static UsageTrackerDataFragment newInstance(final long packageId, final int sensorType, final boolean sensitive,
	                                final EventTimeline.Group group, final Cursor cursor, final Context context) {
		if (locationNameCache == null) {
			locationNameCache = new Hashtable<String, String>();
		}

		UsageTrackerDataFragment fragment = new UsageTrackerDataFragment();

		// Start begins at the largest long and end at zero so the first event sets both; e.g.
		// events at 100 lasting 50 and at 120 lasting 10 give start 100 and end 150.
		long start = Long.MAX_VALUE;
		long end = 0;

		Location lastLocation = null;
		int usageCount = 0;
		// The group covers eventCount consecutive slots from its start, and getCursorPosition maps
		// each slot, counted from zero, to its cursor row.
		int eventCount = (int) group.getLength();
		int eventOffset = group.getStart();
		String[] selectionArgs = new String[eventCount];
		// Gets one "?," per event; the trailing comma is cut after the loop.
		StringBuffer idQMarks = new StringBuffer(eventCount);

		boolean isForeground = false;

		// Create status given sensor type
		SensorUtils.SensorStatus sensorStatus = SensorUtils.SensorStatus.create(sensorType, context);

		if (cursor != null) {
			for (int cursorIdx = eventOffset; cursorIdx < (eventCount + eventOffset); cursorIdx++) {
				cursor.moveToPosition(group.getCursorPosition(cursorIdx - eventOffset));

				long eventStart = cursor.getLong(1);
				long eventDuration = cursor.getLong(2);

				// Status text, duration and count feed the sensor-specific status before the
				// duration is clamped below, so a -1 duration reaches addTotal unchanged.
				sensorStatus.update(cursor.getString(4));
				sensorStatus.addTotal(eventDuration);
				sensorStatus.addCount(cursor.getInt(5));

				// For the time span, -1 counts as zero length, so such an event extends end only
				// to its start.
				if (eventDuration == -1) {
					eventDuration = 0;
				}

				if (eventStart < start) {
					start = eventStart;
				}

				long endDate = eventStart + eventDuration;
				if (endDate > end) {
					end = endDate;
				}

				long eventId = cursor.getLong(0);
				// After one foreground event is found the lookups stop; the page is foreground if
				// any event in the group was.
				if (!isForeground) {
					isForeground = StorageUtils.isEventForeground(context, eventId);
				}

				idQMarks.append("?,");
				// Index counted from zero keeps each id in step with its placeholder.
				selectionArgs[cursorIdx - eventOffset] = Long.toString(eventId);
			}
		}

		// Drops the last comma, e.g. three events turn "?,?,?," into "?,?,?", one placeholder per
		// selection argument.
		String idQMarksVal = 	idQMarks.substring(0,idQMarks.length()-1);
		String whereClause = "trackPoints_eventId IN (" + idQMarksVal +")";
		boolean isMapVisible = false;

		// Points come back ordered by time, so the first one with coordinates is the earliest
		// located point.
		Cursor trackPoints = context.getContentResolver().
				query(DashboardContract.TrackPoints.uri,
						new String[] {"trackPoints_eventId", "trackPoints_latitude", "trackPoints_longitude", "trackPoints_time", "trackPoints_count"},
						whereClause,
						selectionArgs,
						"trackPoints_time");

		if (trackPoints != null) {
			if (trackPoints.getCount() > 0) {
				int latitudeIndex = trackPoints.getColumnIndex("trackPoints_latitude");
				int longitudeIndex = trackPoints.getColumnIndex("trackPoints_longitude");
				int countIndex = trackPoints.getColumnIndex("trackPoints_count");
				trackPoints.moveToFirst();

				while (!trackPoints.isAfterLast()) {
					double latitude = trackPoints.getDouble(latitudeIndex);
					double longitude = trackPoints.getDouble(longitudeIndex);
					// Counts from every point, located or not, are summed into the status value.
					usageCount += trackPoints.getInt(countIndex);

					// A point at exactly 0,0 counts as having no location; only the first located
					// point is kept, and it alone makes the map visible.
					if ((lastLocation == null) && ((latitude != 0) || (longitude != 0))) {
						lastLocation = new Location("");
						lastLocation.setLatitude(latitude);
						lastLocation.setLongitude(longitude);
						isMapVisible = true;
					}

					trackPoints.moveToNext();
				}

				// The status value is set only when at least one track point exists.
				sensorStatus.setValue(usageCount);
			}

			trackPoints.close();
		}

		Bundle args = new Bundle();
		args.putInt("sensorType", sensorType);
		args.putLong("packageId", packageId);
		args.putBoolean("sensitivity", sensitive);
		args.putString("sensorName", SensorUtils.getSensorName(context, sensorType));
		args.putLong("startDate", start);
		// Span from the earliest event start to the latest event end.
		args.putLong("totalDuration", (end - start));
		args.putLong("sensorDuration", sensorStatus.getTotal());
		args.putString("description", sensorStatus.getCountText());
		args.putBoolean("isForeground", isForeground);

		String units = sensorStatus.getStatus();
		// Details are stored only when not blank; onCreateView falls back to the count text
		// otherwise.
		if (!DtekUtils.isBlank(units)) {
			args.putString("description_details", units);
		}

		args.putBoolean("isMapVisible", isMapVisible);
		args.putParcelable("lastLocation", lastLocation);
		fragment.setArguments(args);

		return fragment;
	}

	private void bindTime(final View root, final long dateInMs) {
		TextView view = (TextView) root.findViewById(R.id.time);
		if (view != null) {
			view.setText(DtekUtils.formatDateTime(getActivity().getApplicationContext(), dateInMs));
		}
	}

	private void bindLocation(final View root, final Location lastLocation) {
		String location = null;
		TextView addressText = (TextView) root.findViewById(R.id.location);

		// First check if we have a hit in the location cache
		if (locationNameCache != null) {
			// A cache hit shows the stored address at once and skips the service request.
			location = locationNameCache.get(lastLocation.toString());
		}

		if (location == null) {
			// The spinner and raw coordinates stay until the receiver gets a reply.
			ProgressBar progress = (ProgressBar) root.findViewById(R.id.location_progress);
			progress.setVisibility(View.VISIBLE);

			// Ask the location name service for the address
			Intent intent = new Intent(getActivity().getApplicationContext(), LocationNameService.class);
			intent.putExtra("location", lastLocation);
			getActivity().startService(intent);

			String coordinates = String.valueOf(lastLocation.getLatitude()) + ", " + String.valueOf(lastLocation.getLongitude());
			addressText.setText(coordinates);
		}
		else {
			addressText.setText(location);
		}
	}

	private void unregisterLocationReceiver() {
		if (locationReceiver != null) {
			// The field keeps the receiver after unregistering, so registerLocationReceiver reuses
			// the same object.
			getActivity().unregisterReceiver(locationReceiver);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_usage_tracker_data, container, false);

		TextView sensorAccessView;
		TextView durationView = (TextView) root.findViewById(R.id.duration);
		TextView locationView = (TextView) root.findViewById(R.id.location);
		TextView descriptionView = (TextView) root.findViewById(R.id.sensor_status);

		// Set privacy type (foreground, sensitive, background)
		sensorAccessView = (TextView) root.findViewById(R.id.sensor_access);

		View durationContainer = root.findViewById(R.id.duration_container);

		Bundle args = getArguments();
		this.startDate = args.getLong("startDate");
		bindTime(root, startDate);

		long sensorDuration = args.getLong("sensorDuration");
		long totalDuration = args.getLong("totalDuration");
		boolean isForegroundProcess = args.getBoolean("isForeground");
		boolean sensitivity = args.getBoolean("sensitivity");
		// Foreground wins over sensitive; the background label shows only when neither applies.
		sensorAccessView.setText((isForegroundProcess)
				? R.string.usage_tracker_activity_sensor_access_foreground
				: ((sensitivity)
				? R.string.usage_tracker_activity_sensor_access_sensitive
				: R.string.usage_tracker_activity_sensor_access_background));

		// Measured sensor time is preferred and shown as at least one second, e.g. 300 ms becomes
		// 1000; with none recorded the event span is used.
		long duration = (sensorDuration > 0) ? Math.max(sensorDuration, 1000) : totalDuration;
		CharSequence durationCharSequence = null;
		try {
			// formatDuration is found by reflection; if the call fails the string stays null and
			// the duration row keeps its layout visibility.
			Method formatDuration = DateUtils.class.getMethod("formatDuration", long.class);
			durationCharSequence = (CharSequence) formatDuration.invoke(new DateUtils(), duration);
		}
		catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
			DtekUtils.logError(TAG, "unable to invoke checkOpNoThrow", e);
		}

		if (durationCharSequence != null) {
			durationContainer.setVisibility(View.VISIBLE);
			durationView.setText(durationCharSequence);
		}

		Location lastLocation = args.getParcelable("lastLocation");
		if (lastLocation != null) {
			bindLocation(root, lastLocation);
		}
		else {
			locationView.setText(R.string.usage_tracker_activity_no_location);
		}

		String description = args.getString("description_details");
		if (DtekUtils.isBlank(description)) {
			description = args.getString("description");
		}

		descriptionView.setText(description);

		return root;
	}

	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);

		// The cast throws ClassCastException if the host does not implement Callback.
		Callback callback = (Callback) context;

		// Fires only if setUserVisibleHint() stored a true visibility flag before attach.
		if (userVisible && (callback != null)) {
			callback.onUserVisible();
		}
	}

	void registerLocationReceiver() {
		// Only pages with a location register, since only they can start the name service.
		if (isMapVisible()) {
			if (locationReceiver == null) {
				locationReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(final Context context, final Intent intent) {
						Bundle data = intent.getExtras();

						if (data != null) {
							String locationAddress = data.getString("location");
							String locationHash = data.getString("locationHashKey");
							int result = data.getInt("result");

							// On success the address is cached under the hash key only if the key
							// is new, and shown only when non-empty; any other result just hides
							// the spinner.
							if (result == Activity.RESULT_OK) {
								if (getView() != null) {
									ProgressBar progress = (ProgressBar) getView().findViewById(R.id.location_progress);
									progress.setVisibility(View.GONE);
									if (locationNameCache != null) {
										String locationInCache = locationNameCache.get(locationHash);
										if ((locationInCache == null) && (locationAddress != null)) {
											locationNameCache.put(locationHash, locationAddress);
										}
									}

									if ((locationAddress != null) && !locationAddress.isEmpty()) {
										final TextView view = (TextView) getView().findViewById(R.id.location);
										view.setText(locationAddress);
									}
								}
							}
							else {
								ProgressBar progress = (ProgressBar) getView().findViewById(R.id.location_progress);
								progress.setVisibility(View.GONE);
							}
						}
					}
				};
			}

			// Only senders holding the internal-data permission can deliver this action.
			getActivity().registerReceiver(locationReceiver, new IntentFilter("com.garrobex.privacydashboard.ACTION_LOCATION_ADDRESS"),
					"com.garrobex.privacydashboard" + ".ACCESS_INTERNAL_DATA", null);
		}
	}

	public boolean isMapVisible() {
		Bundle args = getArguments();
		// Relies on the arguments set by newInstance.
		return args.getBoolean("isMapVisible");
	}

	@Override
	public void setUserVisibleHint(final boolean isVisibleToUser) {
		this.userVisible = isVisibleToUser;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The registration here is undone in onPause().
		registerLocationReceiver();

		View view = getView();

		if (view != null) {
			// Formats the start time again each time the page resumes.
			bindTime(view, startDate);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		unregisterLocationReceiver();
	}
}
