/*
 * Event payload carrying one integer battery temperature reading. The two-argument constructor
 * passes to the three-argument one with Normal importance.
 */
package com.belvemex.aCoDriver.data.event;

/**
 * Data Transfer Object for Battery Status Updates
 *
 */
public class BatteryEventArgs extends EventArgs {
	private static final long serialVersionUID = 679788827354055108L;
	
	public final int temperature;

	public BatteryEventArgs(Object source, EventImportance eventImportance, int temperature) {
		super(source, eventImportance);
		this.temperature = temperature;	
	}
	
	public BatteryEventArgs(Object source, int temperature) {
		this(source, EventImportance.Normal, temperature);
	}
}
