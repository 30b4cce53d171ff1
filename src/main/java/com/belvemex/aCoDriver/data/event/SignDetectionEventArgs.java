/*
 * Event payload for one sign detection. The public constructors fill in defaults through two
 * private ones. Both constructors that take a location mark the sign as real, while the one taking
 * only the class marks it not real and leaves location null. Constraints stay null and confidence
 * is 1 unless the full public constructor supplies them.
 */
package com.belvemex.aCoDriver.data.event;

import com.belvemex.aCoDriver.data.Constraint;

import java.util.List;

public class SignDetectionEventArgs extends EventArgs {
	private static final long serialVersionUID = -8182798942978971875L;
	
	public final int detectionClass;	
	public final boolean isRealSign;
	public final List<Constraint> constraints;
	public final LocationEventArgs location;
	public final float confidence;
	
	public SignDetectionEventArgs(Object source, int detectionClass, List<Constraint> constraints, LocationEventArgs location, float confidence) {
		this(source, EventImportance.Normal, detectionClass, constraints, true, location, confidence);
	}
	
	public SignDetectionEventArgs(Object source, int detectionClass, LocationEventArgs location) {
		this(source, EventImportance.Normal, detectionClass, true, location);
	}
	
	public SignDetectionEventArgs(Object source, int detectionClass) {
		this(source, EventImportance.Normal, detectionClass, false, null);
	}
	
	private SignDetectionEventArgs(Object source, EventImportance eventImportance, int detectionClass, boolean isRealSign, LocationEventArgs location) {
		this(source, eventImportance, detectionClass, null, isRealSign, location, 1f);
	}
	
	private SignDetectionEventArgs(Object source, EventImportance eventImportance, int detectionClass, List<Constraint> constraints, boolean isRealSign, LocationEventArgs location, float confidence) {
		super(source, eventImportance);
		this.detectionClass = detectionClass;	
		this.isRealSign = isRealSign;
		this.location = location;
		// The constraints list is kept as passed, not copied, and may be null.
		this.constraints = constraints;
		this.confidence = confidence;
	}
}
