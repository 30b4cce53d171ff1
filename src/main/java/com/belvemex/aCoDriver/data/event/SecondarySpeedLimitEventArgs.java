/*
 * Event payload pairing a speed limit in km/h with a list of Constraint objects.
 */
package com.belvemex.aCoDriver.data.event;

import com.belvemex.aCoDriver.data.Constraint;

import java.util.ArrayList;
import java.util.List;

public class SecondarySpeedLimitEventArgs extends EventArgs {
	private static final long serialVersionUID = 3497709633509533829L;
	
	public final List<Constraint> constraints;
	
	public final int limitKmh;

	public SecondarySpeedLimitEventArgs(Object source, int limitKmh, List<Constraint> constraints) {
		super(source);
		
		this.limitKmh = limitKmh;
		// The list is copied into a new ArrayList, so later changes to the caller's list do not
		// show here. A null argument gives an empty list.
		this.constraints = new ArrayList<Constraint>();
		if (constraints != null)
			this.constraints.addAll(constraints);
	}
	
}
