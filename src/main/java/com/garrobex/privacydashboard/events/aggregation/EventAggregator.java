package com.garrobex.privacydashboard.events.aggregation;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.garrobex.internal.app.PrivacyEvent;
import com.garrobex.privacydashboard.DtekUtils;
import com.garrobex.privacydashboard.content.StorageUtils;
import com.garrobex.privacydashboard.tracking.location.TrackPointCounter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Merges bursts of one-shot events of one package into a single stored event. EventBatcher keeps
 * one aggregator per package name. The first event of a sensor and foreground flag starts a group
 * and is stored as its anchor; later events of the same kind within the aggregation window only
 * raise the anchor's quantity and add their payload and location. The changes are written by
 * addPendingOperations when EventBatcher flushes. Not synchronized: used from the service's
 * handler thread only.
 */
public class EventAggregator {
    private static final String TAG = EventAggregator.class.getSimpleName();

    /**
     * Events later than this after the anchor start a new group.
     */
    private static final long AGGREGATION_WINDOW_MILLIS = 60 * 1000L;

    /**
     * The open group per sensor and foreground flag.
     */
    private final HashMap<String, EventGroup> openGroups = new HashMap<>();
    /**
     * Groups with changes not yet written, including groups closed since the last flush.
     */
    private final ArrayList<EventGroup> pendingGroups = new ArrayList<>();
    private Context context;

    /**
     * Only one-shot events (state 0) are merged. Timed events are stored and updated one by one.
     */
    public static boolean isAggregatable(PrivacyEvent event) {
        return event.state == 0;
    }

    /**
     * Offers an event to the aggregator. The result tells the caller whether the event was taken
     * and, if so, whether it still has to be stored as the anchor of a new group.
     */
    public AggregationResult aggregate(Context context, PrivacyEvent event) {
        this.context = context;
        AggregationResult result = new AggregationResult();
        String key = event.sensor + ":" + event.isForeground;
        EventGroup group = openGroups.get(key);

        if (group != null && event.time == group.anchor.time) {
            // The anchor itself delivered again: left to the caller, which finds it stored.
            return result;
        }

        if (group == null || event.time < group.anchor.time
                || event.time - group.anchor.time > AGGREGATION_WINDOW_MILLIS) {
            // Starts a new group. The previous one stays in pendingGroups until it is flushed.
            group = new EventGroup(event);
            openGroups.put(key, group);
            result.aggregated = true;
            result.storeRequired = true;
            return result;
        }

        group.add(event);
        if (!pendingGroups.contains(group)) {
            pendingGroups.add(group);
        }
        DtekUtils.logDebug(TAG, "Event merged, sensor = " + event.sensor + ", quantity = " + group.quantity, Log.DEBUG);
        result.aggregated = true;
        result.storeRequired = false;
        return result;
    }

    /**
     * Appends the updates of every changed group (quantity, payload list and the track points
     * counted since the last call) and marks the groups as written.
     */
    public void addPendingOperations(ArrayList<ContentProviderOperation> operations) {
        for (Iterator<EventGroup> iter = pendingGroups.iterator(); iter.hasNext(); ) {
            EventGroup group = iter.next();
            StorageUtils.addEventOperations(context, operations, group.anchor, group.tracks,
                    StorageUtils.PayloadParser.toJsonList(group.payloads), group.quantity);
            // The provider adds the counts to points it already holds, so only new counts are sent.
            group.tracks.clear();
            iter.remove();
        }
    }

    /**
     * Outcome of {@link #aggregate(Context, PrivacyEvent)}.
     */
    public static class AggregationResult {
        /**
         * True when the aggregator took the event.
         */
        public boolean aggregated = false;
        /**
         * True when the event starts a group and must be stored by the caller.
         */
        public boolean storeRequired = false;
    }

    /**
     * One stored anchor event and what was merged into it.
     */
    private static class EventGroup {
        final PrivacyEvent anchor;
        int quantity = 1;
        final ArrayList<PrivacyEvent.PayloadData> payloads = new ArrayList<>();
        final ArrayList<Pair<PrivacyEvent.Location, TrackPointCounter>> tracks = new ArrayList<>();

        EventGroup(PrivacyEvent anchor) {
            this.anchor = anchor;
            if (anchor.payload != null) {
                payloads.add(anchor.payload);
            }
        }

        /**
         * Counts the event, keeps its payload and counts its location; identical locations share
         * one counter.
         */
        void add(PrivacyEvent event) {
            quantity++;
            if (event.payload != null) {
                payloads.add(event.payload);
            }
            PrivacyEvent.Location location = event.location;
            if (location != null) {
                for (Pair<PrivacyEvent.Location, TrackPointCounter> track : tracks) {
                    if (track.first.latitude == location.latitude
                            && track.first.longitude == location.longitude
                            && track.first.time == location.time) {
                        track.second.increment();
                        return;
                    }
                }
                tracks.add(new Pair<>(location, new TrackPointCounter()));
            }
        }
    }
}
