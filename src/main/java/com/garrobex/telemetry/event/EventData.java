/*
 * Wraps one TelemetryEvent with its event type and sends it through the Telemetry service,
 * stamping the send time on each attempt. Builders read and write attributes through it, and
 * toString renders those attributes as indented JSON.
 */
package com.garrobex.telemetry.event;

import android.os.RemoteException;
import android.os.UserHandle;

import com.garrobex.telemetry.Logger;
import com.garrobex.telemetry.ResultCode;
import com.garrobex.telemetry.Telemetry;
import com.garrobex.telemetry.TelemetryEvent;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EventData {

    protected long lastSentTime = 0L;
    protected TelemetryEvent event;
    protected EventTypes.EventType type;

    protected EventData(EventTypes.EventType type, AppInfo appInfo) {
        // OR-ing sets a high bit on the type's id; if getTelemetryId already carries that bit, OR
        // leaves it unchanged.
        this.event = new TelemetryEvent(0x40000000 | type.getTelemetryId());
        this.type = type;
        this.lastSentTime = 0L;
    }

    private void stampTime() {
        // Re-stamped on every send, so a resent event carries the later time; callers cannot set
        // "time" themselves because the base builder reserves it.
        event.setAttribute("time", String.valueOf(System.currentTimeMillis()));
    }

    protected ResultCode send() throws RemoteException {
        return send(null);
    }

    protected ResultCode send(UserHandle userHandle) throws RemoteException {
        try {
            stampTime();

            ResultCode result;
            if (userHandle == null) {
                result = Telemetry.send(event);
            } else {
                result = Telemetry.sendAsUser(event, userHandle);
            }

            // Updated only when the Telemetry call returns; a RemoteException is logged and
            // rethrown before reaching here.
            lastSentTime = System.currentTimeMillis();

            return result;
        } catch (RemoteException e) {
            Logger.logError("apiDDT", "Could not send Telemetry Event", e);
            throw e;
        }
    }
    
    public Object getAttribute(String key){
    	return this.event.getAttribute(key);
    }
    
    public void setAttribute(String key, Object value){
    	this.event.setAttribute(key, value);
    }
    
    public Map<String, Object> getAttributes(){
    	return this.event.getAttributes();
    }

    @Override
    public String toString(){
        JSONObject json = new JSONObject();
        Map<String, Object> attributes = this.event.getAttributes();
        for (String key : attributes.keySet()) {
            try {
                // A value JSONObject refuses, such as a non-finite double, is logged and left out
                // rather than failing the whole dump.
                json.put(key, attributes.get(key));
            } catch (JSONException e) {
                Logger.info("apiDDT", "Could not JSON encode key=" + key + ", value=" + attributes.get(key));
            }
        }

        try {
            return json.toString(4);
        } catch (JSONException e) {
            Logger.logError("apiDDT", "Could not encode Event", e);
        }
        // Empty text is returned only when the final indented encoding fails.
        return "";
    }
}
