package com.belvemex.aCoDriver;

/**
 * Immutable pairing of a self-test status level (OK, ERROR or FATALERROR) with its text
 * description.
 */
public class SelfTestMessage {
	
	public final SelfTestErrorType statusType;
	public final String description;

	public enum SelfTestErrorType {
		OK,
		ERROR,
		FATALERROR
	}
	
	public SelfTestMessage(SelfTestErrorType statusType, String description) {
		this.statusType = statusType;
		this.description = description;
	}
}
