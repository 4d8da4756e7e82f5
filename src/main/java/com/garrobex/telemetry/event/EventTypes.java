/*
 * Lists the event kinds a builder can produce, each with a numeric code and the description that
 * EventBuilder writes as the event's "eventid" attribute.
 */
package com.garrobex.telemetry.event;

import com.garrobex.telemetry.TelemetryEvent;

public final class EventTypes {
	public enum EventType {
	    CUSTOM(1, "onCustomEvent"),
	    APPLICATION_START(2, "onApplicationStart"),
	    APPLICATION_END(3, "onApplicationEnd"),
	    APPLICATION_FOREGROUND(4, "onApplicationForeground"),
	    APPLICATION_BACKGROUND(5, "onApplicationBackground"),
	    APPLICATION_ERROR(6, "onApplicationError"),
	    APPLICATION_INSTALLED(7, "onApplicationInstalled"),
	    APPLICATION_UNINSTALLED(8, "onApplicationUninstalled"),
	    APPLICATION_CHANGED(9, "onApplicationChanged"),
	    STRUCTURED(10, "onStructuredEvent"),
	    ACTIVITY_START(11, "onActivityStart"),
	    ACTIVITY_END(12, "onActivityEnd"),
	    ACTIVITY_PAUSE(13, "onActivityPause"),
	    SESSION_START(14, "sessionStartEvent"),
	    SESSION_END(15, "sessionEndEvent"),
	    /**
	     * OR with the high bit leaves Integer.MAX_VALUE as it is, since 0x7FFFFFFF already has
	     * that bit set.
	     */
	    INVALID(Integer.MAX_VALUE, "invalid");
	
	    private TelemetryEvent telemetry;
	    private String description;
        
        EventType(int code, String description){
        	this.description = description;
        	// Each constant builds one TelemetryEvent at class load to hold its id; CUSTOM, for
        	// example, passes 1 OR 0x40000000, that is 0x40000001.
        	this.telemetry = new TelemetryEvent(0x40000000 | code);
        }

        public int getTelemetryId() {
            return this.telemetry.getEventId();
        }
        
        public String getDescription(){
        	return description;
        }

	}
}
