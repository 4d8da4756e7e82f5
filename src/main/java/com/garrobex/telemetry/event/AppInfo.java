/*
 * Immutable pair of application name and version that event builders read when they create an
 * event.
 */
package com.garrobex.telemetry.event;

public class AppInfo {
	private final String version;
	private final String name;
	
	public AppInfo(String name, String version){
		this.version = version;
		this.name = name;
	}
	
	public String getName(){
		return name;
	}
	
	public String getVersion(){
		return version;
	}
}
