/*
 * Event payload carrying one integer challenge score in the public field Score. The shorter
 * constructor sets importance to Normal.
 */
package com.belvemex.aCoDriver.data.event;

/**
 * Data Transfer Object for Challenge Score Updates
 *
 */
public class ChallengeEventArgs extends EventArgs {
	private static final long serialVersionUID = 6097990123211880337L;
	public final int Score;	
	
	public ChallengeEventArgs(Object source, EventImportance eventImportance, int score) {
		super(source, eventImportance);
		Score = score;	
	}
	
	public ChallengeEventArgs(Object source, int score) {
		this(source, EventImportance.Normal, score);
	}
}
