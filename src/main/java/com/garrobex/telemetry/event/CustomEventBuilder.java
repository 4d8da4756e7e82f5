/*
 * Builds CUSTOM-type timed events that may carry a free-text description under "eventDesc". Its
 * build runs the parent timed build, which in turn runs base validation, and then adds the
 * description. validate and buildTimedEvent are overridden to route here, so either entry point
 * gives the same checks and attributes.
 */
package com.garrobex.telemetry.event;

import com.garrobex.telemetry.Logger;
import com.garrobex.errors.ErrorCodeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CustomEventBuilder extends TimedEventBuilder{
    private String eventDescription = null;

    public CustomEventBuilder(AppInfo appInfo, String eventDescription) {
        super(EventTypes.EventType.CUSTOM, appInfo);
        this.eventDescription = eventDescription;
    }

    public CustomEventBuilder buildCustomEvent() throws ErrorCodeException {
        super.buildTimedEvent();
        if (eventDescription != null) {
            // Added after the parent build, so validation, which rejects reserved keys such as
            // this one, has already run.
            addAttribute("eventDesc", eventDescription);
        }
        Logger.debug("apiDDT", "CustomEventBuilder  - Completed build");
        return this;
    }

    @Override
    public List<String> getReservedAttributes(){
        // Lowercased because reserved checks compare against lowercased keys; this one own entry
        // plus the ten from the parents gives eleven.
        List<String> ownReserved = Arrays.asList("eventDesc".toLowerCase());
        List<String> reserved=super.getReservedAttributes();
        List<String> total = new ArrayList<String>(ownReserved.size() + reserved.size());
        total.addAll(ownReserved);
        total.addAll(reserved);
        Logger.verbose("apiDDT", "CustomEventBuilder.getReservedAttributes() " +
                " - # Total Reserved Attributes=" + total.size());
        return total;
    }

    @Override
    public TimedEventBuilder buildTimedEvent() throws ErrorCodeException{
        return buildCustomEvent();
    }

    @Override
    public EventBuilder validate() throws ErrorCodeException{
        return buildCustomEvent();
    }
}
