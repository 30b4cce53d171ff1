/*
 * Event payload carrying a target frame rate as an int. The shorter constructor sets importance to
 * Normal.
 */
package com.belvemex.aCoDriver.data.event;

/**
 * Data Transfer Object for Target FPS Updates
 *
 */
public class TargetFPSEventArgs extends EventArgs {
	private static final long serialVersionUID = 4777459326879364489L;
	
	public final int frameRate;
	public TargetFPSEventArgs(Object source, EventImportance eventImportance, int framerate) {
		super(source, eventImportance);
		this.frameRate = framerate;	
	}
	
	public TargetFPSEventArgs(Object source, int framerate) {
		this(source, EventImportance.Normal, framerate);
	}
}
