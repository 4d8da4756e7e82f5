package com.garrobex.privacydashboard.events;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.Context;
import android.util.Log;

import com.garrobex.internal.app.PrivacyEvent;
import com.garrobex.privacydashboard.ClientService;
import com.garrobex.privacydashboard.DtekUtils;
import com.garrobex.privacydashboard.SensorUtils;
import com.garrobex.privacydashboard.events.aggregation.EventAggregator;
import com.garrobex.privacydashboard.content.StorageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Turns incoming privacy events into content-provider operations and applies them as one batch per
 * processEvents call. Not synchronized, and the lists are reused between calls.
 */
public class EventBatcher {
    private static final String logTag = EventBatcher.class.getSimpleName();
    private final Context context;
    /**
     * Each entry records the position of its event's first insert operation, so the batch results
     * can be matched back to events.
     */
    private ArrayList<PendingEvent> indexedEvents = new ArrayList<>(50);
    private ArrayList<ContentProviderOperation> operations = new ArrayList<>(100);
    private HashMap<String, EventAggregator> aggregatorsByPackage = new HashMap<>(50);

    public EventBatcher(Context context) {
        this.context = context;
    }

    /**
     * Returns true when the event is consumed, either staged for insert or a state 0 event already
     * in the database. Returns false when its state is not stored or no package id could be
     * obtained.
     */
    private boolean stageEvent(PrivacyEvent event) {
        // Only state 0 events and state 2 events of a duration that is still unknown are stored
        if (event.state == 2 && event.duration == -1 || event.state == 0) {
            // Load the ID if exists.
            StorageUtils.loadEventId(context, event);
            // A state 0 event already in the DB is not re-added.
            if (event.state == 0 && event.id != -1) {
                DtekUtils.logDebug(logTag, "Event exists in DB, eventID = " + event.id, Log.DEBUG);
                return true; // ignore
            }

            // The package row is created only when the lookup misses. If both return -1, the event
            // is not staged.
            long pkgId = StorageUtils.getPackageId(context, event.uid, event.packageName);

            if (pkgId == -1) {
                pkgId = StorageUtils.addPackage(context, event.uid, event.packageName);
            }

            if (pkgId != -1) {
                int index = operations.size();
                StorageUtils.addEventInsertOperations(operations, pkgId, event);
                indexedEvents.add(new PendingEvent(index, event));
                return true;
            }
        }
        return false;
    }

    // Writes the operations collected by the per-package aggregators
    public void flush() {
        // Clearing first means operations staged by processEvents but never applied are discarded
        // here.
        operations.clear();
        for (Map.Entry<String, EventAggregator> entry : aggregatorsByPackage.entrySet()) {
            entry.getValue().addPendingOperations(operations);
        }

        if (operations.size() > 0) {
            StorageUtils.applyOperations(context, operations);
        }
    }

    public void processEvents(List<PrivacyEvent> events) {
        operations.clear();
        indexedEvents.clear();

        // Handled and unsupported events are removed from the caller's list. What remains
        // afterwards was neither aggregated nor stored.
        for (Iterator<PrivacyEvent> iter = events.iterator(); iter.hasNext(); ) {
            PrivacyEvent event = iter.next();
            // Sensor numbers 6 to 8 are treated as the camera sensor
            if ((event.sensor == 6) ||
                    (event.sensor == 7) ||
                    (event.sensor == 8)) {
                try {
                    event.sensor = SensorUtils.SENSOR_CAMERA_ID;
                } catch (NoClassDefFoundError ncdfe) {
                    // ignored
                }
            }

            // Remove event if not supported sensor
            if (!SensorUtils.isSupportedSensor(event.sensor)) {
                iter.remove();
                continue;
            }
            DtekUtils.logEvent(logTag, "processIncomingEvent: event: ", event, Log.VERBOSE);
            if (event.location != null) {
                DtekUtils.logDebug(logTag, "processIncomingEvent: location: [" + event.location.latitude + "," +
                        event.location.longitude + "]", Log.VERBOSE);
            }

            // try to aggregate events
            if (routeEvent(event)) {
                iter.remove();
                ClientService.getStats().addPreProcessedEvents(1);
            }
        }

        if (operations.size() > 0) {
            ContentProviderResult[] results = StorageUtils.applyOperations(context, operations);
            if (results != null) {
                for (PendingEvent pendingEvent : indexedEvents) {
                    // Skips events whose operation index falls outside a short result array.
                    if (pendingEvent.index < results.length) {
                        try {
                            int insertedEventId = (int) ContentUris.parseId(results[pendingEvent.index].uri);
                            pendingEvent.event.id = insertedEventId;
                            if (pendingEvent.event.isLocationRequired()) {
                                LocationTracker.getInstance(context).attachLocation(pendingEvent.event);
                            }
                            NotificationHelper.getInstance(context).enqueueEventId(insertedEventId);
                        } catch (UnsupportedOperationException | NumberFormatException e) {
                            DtekUtils.logError(logTag, "processEvents() batch result parse failed", e);
                        }
                    }
                }
                // Cleared only when results came back. After a null result the lists stay until
                // the next processEvents call clears them.
                operations.clear();
                indexedEvents.clear();
            }
        }
    }

    /**
     * Returns true when the caller need not keep the event.
     */
    public boolean routeEvent(PrivacyEvent event) {
        EventAggregator.AggregationResult result = null;
        if (EventAggregator.isAggregatable(event)) {
            EventAggregator aggregator = aggregatorsByPackage.get(event.packageName);
            if (aggregator == null) {
                // There is one aggregator per package name, kept until clearAggregators, and flush
                // writes whatever each one has pending.
                aggregator = new EventAggregator();
                aggregatorsByPackage.put(event.packageName, aggregator);
            }
            result = aggregator.aggregate(context, event);
        }
        // An aggregated event is still stored when the aggregator requires it. Events that cannot
        // be aggregated are always sent to staging.
        if (result != null && result.aggregated && !result.storeRequired) {
            return true;
        } else {
            return stageEvent(event);
        }
    }

    public void clearAggregators() {
        aggregatorsByPackage.clear();
    }

    public class PendingEvent {
        public int index;
        public PrivacyEvent event;

        public PendingEvent(int index, PrivacyEvent event) {
            this.index = index;
            this.event = event;
        }
    }
}
