/*
 * Collects attributes for one telemetry event, checks them and hands the event to EventData for
 * sending. The caller adds attributes, then calls validate, which rejects caller keys that a
 * builder reserves, writes the builder's own reserved keys and checks their values and the funnel
 * rules. Only after a validate that throws nothing does send go out. Subclasses widen the reserved
 * list by overriding getReservedAttributes and add build steps through validate.
 */
package com.garrobex.telemetry.event;

import android.os.RemoteException;
import android.os.UserHandle;

import com.garrobex.telemetry.Logger;
import com.garrobex.telemetry.ResultCode;
import com.garrobex.errors.ErrorCodeException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EventBuilder {
	private String appName;
	private String appVersion;
	private String eventId;
	/**
	 * Shared with subclasses, which write timing and typed attributes straight onto it.
	 */
	protected EventData event;
	private String funnel = null;
	private Integer funnelStep = null;
	private Boolean funnelExited = null;
	/**
	 * Set only at the end of a validate that threw nothing; until then send returns INVALID.
	 */
	private boolean built = false;
	
	protected EventBuilder(EventTypes.EventType type, AppInfo appInfo){
		this.appName = appInfo.getName();
		this.appVersion = appInfo.getVersion();
		this.eventId = type.getDescription();
		this.event = new EventData(type, appInfo);
	}
	
	private void validateAttributes() throws ErrorCodeException{
		List<String> reserved=getReservedAttributes();
		Map<String, Object> attributes=event.getAttributes();
		if(attributes != null){
			for(Map.Entry<String, Object> attribute : attributes.entrySet()){
				String key = attribute.getKey();
				// A null value becomes the text "null", which isJson rejects, so it is not parsed.
				String value = String.valueOf(attributes.get(key));
				// Matching ignores case: a caller key "AppName" lowers to "appname" and fails with
				// -8.
				if(reserved.contains(key.toLowerCase())){
					Logger.error("apiDDT", "Event is invalid: " +
                           "A reserved attribute was set on the event. " +
                           "This is not allowed.");
					throw new ErrorCodeException(-8);
				}

				// Only values that start with "{" and end with "}" are parsed; text such as "{x"
				// passes unchecked.
				if(isJson(value)){
					try {
						new JSONObject(value);
					}catch (JSONException e){
                        Logger.error("apiDDT", "value " + value + " is not valid JSON");
						throw new ErrorCodeException(-5);
					}
				}
			}
		}
	}

    private boolean isJson(String value){
        if(value != null && value.startsWith("{") && value.endsWith("}")){
            return true;
        }
        return false;
    }

	/**
	 * Writes through addAttribute, which skips nulls, so an unset name or version leaves its key
	 * absent and the checks in validate then fail.
	 */
	private void setReservedAttributes() {
		addAttribute("appname", appName);
		addAttribute("appversion", appVersion);
		addAttribute("eventid", eventId);
		if (funnel != null) {
			addAttribute("funnel", funnel);
		}
		if (funnelStep != null) {
			addAttribute("funnelstep", funnelStep);
		}
		if (funnelExited != null) {
			addAttribute("funnelExited", funnelExited);
		}
        Logger.debug("apiDDT", "EventBuilder - Completed setReservedAttributesOnEvent");
	}	
	
	public EventBuilder addAttribute(String key, Object value) {
		if(value == null) return this;
		event.setAttribute(key, value);
		return this;
	}

	public ResultCode send(UserHandle userHandle) throws RemoteException {
		// A null handle takes the plain send path, and any other handle takes the per-user one.
		if(!built) return ResultCode.INVALID;
        if (userHandle == null) {
            return event.send();
        } else {
            return event.send(userHandle);
        }
	}
	
	public List<String>  getReservedAttributes(){
		// Entries are lowercase so they match the lowered keys in validateAttributes; "time" is
		// listed though EventData, not this builder, writes it at send time.
		List<String>  reserved = Arrays.asList(
				"appname".toLowerCase(),
				"appversion".toLowerCase(),
				"eventid".toLowerCase(),
				"time".toLowerCase(),
				"funnel".toLowerCase(),
				"funnelstep".toLowerCase(),
				"funnelExited".toLowerCase());

		Logger.verbose("apiDDT", "EventBuilder.getReservedAttributes() " +
                " - # Total Reserved Attributes=" + reserved.size());

		return reserved;
	}
	
	public EventBuilder validate() throws ErrorCodeException{
        // Caller keys are checked before setReservedAttributes runs, so the builder's own reserved
        // keys are not yet among them.
        validateAttributes();

        setReservedAttributes();
        String appName = (String) event.getAttribute("appname");

        if (appName == null || appName.isEmpty()) {
            Logger.error("apiDDT", "Event is invalid: " +
                   "Null or empty application name in event");
            throw new ErrorCodeException(-2);
        }

        String appver = (String) event.getAttribute("appversion");

        if (appver == null || appver.isEmpty()) {
            Logger.error("apiDDT", "Event is invalid: " +
                   "Null or empty application version in event");
            throw new ErrorCodeException(-3);
        }

        // Funnel rules: a funnel name, if present, must be non-empty; a step needs a name; an
        // exited flag needs both a name and a step. Each breach fails with -6.
        Boolean exited = (Boolean) event.getAttribute("funnelExited");
        Integer step = (Integer) event.getAttribute("funnelstep");
		String funnel = (String) event.getAttribute("funnel");

        if(funnel != null && funnel.isEmpty()){
            Logger.error("apiDDT", "Event is invalid: " +
                   "The funnel name is empty in event");
            throw new ErrorCodeException(-6);
        }

        if (step != null && funnel == null) {
            Logger.error("apiDDT", "Event is invalid: " +
                   "The funnel step was set, but funnel name is not set or is empty in event");
            throw new ErrorCodeException(-6);
        }

        if (exited != null && (funnel == null || step == null)) {
            Logger.error("apiDDT", "Event is invalid: " +
                    "Funnel exited is set but funnel name or step is not");
            throw new ErrorCodeException(-6);
        }
		built = true;
		return this;
    }

	/**
	 * Calling this sends the event through the plain path and reports whether the result is an
	 * error.
	 */
	public final boolean isNotSent() throws RemoteException {
		return send(null).isError();
	}

    @Override
    public String toString(){
        return event.toString();
    }
}
