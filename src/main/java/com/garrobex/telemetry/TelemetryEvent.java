package com.garrobex.telemetry;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One telemetry event: a numeric event id and its attributes, kept in the order they were set.
 * Values must be Serializable (String, Long, Integer, Boolean), as they travel to the telemetry
 * service inside a Bundle.
 */
public class TelemetryEvent {

    private final int eventId;
    private final Map<String, Object> attributes = new LinkedHashMap<>();

    public TelemetryEvent(int eventId) {
        this.eventId = eventId;
    }

    public int getEventId() {
        return eventId;
    }

    /**
     * Sets or replaces one attribute; a replaced attribute keeps its position.
     */
    public void setAttribute(String key, Object value) {
        attributes.put(key, value);
    }

    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    /**
     * Read-only view of the attributes in insertion order.
     */
    public Map<String, Object> getAttributes() {
        return Collections.unmodifiableMap(attributes);
    }

    @Override
    public String toString() {
        return "TelemetryEvent{id=" + eventId + ", attributes=" + attributes + "}";
    }
}
