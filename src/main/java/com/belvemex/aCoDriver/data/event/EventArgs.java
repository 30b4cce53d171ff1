/*
 * Common base for every event payload. It extends java.util.EventObject, so source must be
 * non-null, and it adds an importance level that defaults to Normal.
 */
package com.belvemex.aCoDriver.data.event;

import java.util.EventObject;

public abstract class EventArgs extends EventObject {
	private static final long serialVersionUID = 7743738666209221422L;
	
	public enum EventImportance {
		Low,
		Normal,
		High
	}
	
	public final EventImportance importance;
	
	public EventArgs(Object source, EventImportance importance) {
		super(source);
		this.importance = importance;
	}
	
	public EventArgs(Object source) {
		this(source, EventImportance.Normal);
	}
}
