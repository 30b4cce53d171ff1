/*
 * Event payload carrying a camera preview frame rate as an int. The shorter constructor sets
 * importance to Normal.
 */
package com.belvemex.aCoDriver.data.event;

/**
 * Data Transfer Object for Camera Preview FPS Updates
 *
 */
public class PreviewFPSEventArgs extends EventArgs {
	private static final long serialVersionUID = 4777459326879364489L;
	
	public final int frameRate;
	public PreviewFPSEventArgs(Object source, EventImportance eventImportance, int frameRate) {
		super(source, eventImportance);
		this.frameRate = frameRate;	
	}
	
	public PreviewFPSEventArgs(Object source, int frameRate) {
		this(source, EventImportance.Normal, frameRate);
	}
}
