/*
 * Event payload for a speed limit in km/h. The two public constructors differ in isNewSign: the
 * first marks a new sign and sets isOverSpeed to false, and the second takes isOverSpeed and sets
 * isNewSign to false.
 */
package com.belvemex.aCoDriver.data.event;

import com.belvemex.aCoDriver.data.ConsolidatedDetectionResult;

/**
 * Data Transfer Object for Speed Limit Updates
 *
 */
public class SpeedLimitEventArgs extends EventArgs {
	private static final long serialVersionUID = -2155948895007469399L;
	
	public final int limitKmh;
	public final Boolean isOverSpeed;
	public final boolean isNewSign;
	public final boolean isHazard;
	public final ConsolidatedDetectionResult.SignStatus signStatus;

	public SpeedLimitEventArgs(Object source, int limitKmh, boolean isHazard, ConsolidatedDetectionResult.SignStatus signStatus) {
		this(source, limitKmh, false, true, isHazard, signStatus);
	}
	
	public SpeedLimitEventArgs(Object source, int limitKmh, Boolean isOverSpeed, boolean isHazard, ConsolidatedDetectionResult.SignStatus signStatus) {
		this(source, limitKmh, isOverSpeed, false, isHazard, signStatus);
	}
	
	/**
	 * isNewSign is a Boolean unboxed into a primitive field, so passing null throws
	 * NullPointerException. isOverSpeed stays boxed and may be null.
	 */
	protected SpeedLimitEventArgs(Object source, int limitKmh, Boolean isOverSpeed, Boolean isNewSign, boolean isHazard
			, ConsolidatedDetectionResult.SignStatus signStatus) {
		super(source);
		this.limitKmh = limitKmh;
		this.isOverSpeed = isOverSpeed;
		this.isNewSign = isNewSign;
		this.isHazard = isHazard;
		this.signStatus = signStatus;
	}
}
