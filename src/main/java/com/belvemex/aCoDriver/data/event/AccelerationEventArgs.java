/*
 * Event payload carrying an array of linear acceleration values. The array is stored as given, not
 * copied. The shorter constructor sets importance to Normal.
 */
package com.belvemex.aCoDriver.data.event;

public class AccelerationEventArgs extends EventArgs {
	private static final long serialVersionUID = -889652490027779238L;
	public final float[] linearAccelerations;
	
	public AccelerationEventArgs(Object source, EventImportance eventImportance, float[] results) {
		super(source, eventImportance);
		
		linearAccelerations = results;
	}
	
	public AccelerationEventArgs(Object source, float[] results) {
		this(source, EventImportance.Normal, results);
	}
}
