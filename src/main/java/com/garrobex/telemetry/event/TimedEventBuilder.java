/*
 * Adds a start/stop stopwatch to an event builder and writes its readings as "eventStart",
 * "eventEnd" and "eventDuration" when built. start and stop may alternate, and the elapsed time
 * sums each running span. Times come from SystemClock.elapsedRealtime, so readings are
 * milliseconds since boot rather than wall time.
 */
package com.garrobex.telemetry.event;

import android.os.SystemClock;

import com.garrobex.telemetry.Logger;
import com.garrobex.errors.ErrorCodeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class TimedEventBuilder extends EventBuilder {
	/**
	 * -1 marks a time not yet taken; the builder begins stopped.
	 */
	protected long startTime = -1L;
	protected long endTime = -1L;
	protected long resumeTime = -1L;
	protected long elapsedTime = 0L;
	protected boolean stopped = true;
	
	protected TimedEventBuilder(EventTypes.EventType type, AppInfo appInfo) {
		super(type, appInfo);
	}

    // Adds the time since the last start or resume to the elapsed time.
    private void updateElapsedTime() {
        if (resumeTime != -1L) {
            elapsedTime += (endTime - resumeTime);
        } else if (startTime != -1L) {
            elapsedTime += (endTime - startTime);
        }
    }

    @Override
    public List<String>  getReservedAttributes(){
        List<String>  ownReserved = Arrays.asList("eventStart".toLowerCase(),
                "eventEnd".toLowerCase(),
                "eventDuration".toLowerCase());
        List<String> reserved=super.getReservedAttributes();
        List<String> total = new ArrayList<String>(ownReserved.size() + reserved.size());
        total.addAll(ownReserved);
        total.addAll(reserved);
        Logger.verbose("apiDDT", "TimedEventBuilder.getReservedAttributes() " +
                " - # Total Reserved Attributes=" + total.size());
        return total;
    }

    public TimedEventBuilder buildTimedEvent() throws ErrorCodeException {
        // Runs the base validation directly rather than through the overridden validate, which
        // would lead back here.
        super.validate();
        // A timer that was never started adds no timing attributes.
        if (startTime != -1L) {
            // A still-running timer is measured up to now but not stopped; its run goes on from
            // now, so a later stop or build adds only the time after this one.
            if (!stopped) {
                endTime = SystemClock.elapsedRealtime();
                updateElapsedTime();
                resumeTime = endTime;
            }

            event.setAttribute("eventStart", startTime);
            event.setAttribute("eventEnd", endTime);
            event.setAttribute("eventDuration", elapsedTime);
        }
        Logger.debug("apiDDT", "TimedEventBuilder  - Completed build");
        return this;
    }

    @Override
    public EventBuilder validate() throws ErrorCodeException{
        return buildTimedEvent();
    }

	public final TimedEventBuilder start(){
		// A start while running is ignored, so it cannot reset the span being measured.
		if(!stopped){ return this; }
		// The first start records startTime and later ones resumeTime: start at 1000 and stop at
		// 1500 add 500; resume at 2000 and stop at 2300 add 300, for 800 in all.
		if(startTime == -1){
			this.startTime = SystemClock.elapsedRealtime();
		}else{
			this.resumeTime = SystemClock.elapsedRealtime();
		}
		this.stopped = false;
		return this;
	}
	
	public final TimedEventBuilder stop(){
		// A stop while stopped is ignored, so no span is counted twice.
		if(stopped){ return this; }
		this.endTime = SystemClock.elapsedRealtime();
        updateElapsedTime();
        this.stopped = true;
		return this;
	}
}
