/*
 * Event payload naming a system event type with an optional value of any type. The two-argument
 * constructor leaves value null, and importance is always Normal.
 */
package com.belvemex.aCoDriver.data.event;

/**
 * Data Transfer Object for System Events
 *
 */
public class SystemEventArgs extends EventArgs {
	private static final long serialVersionUID = 7467850174358290948L;
	
	public final SystemEventValue.SystemEventTypes systemEventType;
	public final Object value;

	public SystemEventArgs(Object source, SystemEventValue.SystemEventTypes eventType) {
		this(source, eventType, null);
	}
	
	public SystemEventArgs(Object source, SystemEventValue.SystemEventTypes eventType, Object value) {
		super(source);
		this.systemEventType = eventType;
		this.value = value;
	}
}
