/*
 * Builds STRUCTURED-type timed events described by a required category and action plus optional
 * label, source, property and value. The constructor turns a null category or action into empty
 * text and derives the description from them. The build runs the parent timed build, then rejects
 * an empty category or action with -5 and writes the fields as attributes; validate and
 * buildTimedEvent both route to that build.
 */
package com.garrobex.telemetry.event;

import com.garrobex.telemetry.Logger;
import com.garrobex.errors.ErrorCodeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StructuredEventBuilder extends TimedEventBuilder {
    protected String category;
    protected String action;
    private String label = null;
    private String source = null;
    protected String eventDescription;
    private String property = null;
    private Object value = null;

    public StructuredEventBuilder(AppInfo appInfo, String category, String action) {
        super(EventTypes.EventType.STRUCTURED, appInfo);

        this.action = action != null ? action : "";
        this.category = category != null ? category : "";

        // Each part gets a capitalized first letter: category "video" and action "play" give
        // "onVideoPlay"; an empty category gives "onPlay" before the build rejects it.
        this.eventDescription = "on" + capitalize(this.category) + capitalize(this.action);
    }

    private String capitalize(String word) {
        if (word == null || word.isEmpty()) {
            return "";
        }
        return Character.toUpperCase(word.charAt(0)) + word.substring(1);
    }

    public StructuredEventBuilder buildStructuredEvent() throws ErrorCodeException {
        super.buildTimedEvent();
        // Checked after the parent build, so base validation and timing attributes are already
        // done when this fails.
        if (action.isEmpty() || category.isEmpty()) {
            Logger.error("apiDDT", "StructedEvent action and category are requried");
            throw new ErrorCodeException(-5);
        }
        // Written after validation, so these keys get past the reserved check that would reject
        // them if a caller had set them.
        addAttribute("action", action);
        addAttribute("category", category);
        addAttribute("eventDesc", eventDescription);
        if (label != null) {
            addAttribute("label", label);
        }
        if (source != null) {
            addAttribute("source", source);
        }
        if (property != null) {
            addAttribute("property", property);
        }
        if (value != null) {
            addAttribute("value", value);
        }
        Logger.debug("apiDDT", "StructedEventBuilder  - Completed build");
        return this;
    }

    /**
     * Label and source are read only at build time, so set them before building.
     */
    public StructuredEventBuilder setLabel(String label) {
        this.label = label;
        return this;
    }

    public StructuredEventBuilder setSource(String source) {
        this.source = source;
        return this;
    }

    @Override
    public List<String> getReservedAttributes(){
        // Seven own entries plus ten from the parents gives seventeen.
        List<String> ownReserved = Arrays.asList("action".toLowerCase(),
                "category".toLowerCase(),
                "label".toLowerCase(),
                "source".toLowerCase(),
                "property".toLowerCase(),
                "value".toLowerCase(),
                "eventDesc".toLowerCase());
        List<String> reserved=super.getReservedAttributes();
        List<String> total = new ArrayList<String>(ownReserved.size() + reserved.size());
        total.addAll(ownReserved);
        total.addAll(reserved);
        Logger.verbose("apiDDT", "StructedEventBuilder.getReservedAttributes()  - # Total Reserved Attributes=" +
                total.size());
        return total;
    }

    @Override
    public TimedEventBuilder buildTimedEvent() throws ErrorCodeException{
        return buildStructuredEvent();
    }

    @Override
    public EventBuilder validate() throws ErrorCodeException{
        return buildStructuredEvent();
    }
}
