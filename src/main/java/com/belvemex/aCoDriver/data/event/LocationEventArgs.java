/*
 * Event payload pairing an Android Location with a box id and with easting and northing values.
 */
package com.belvemex.aCoDriver.data.event;

import android.location.Location;

public class LocationEventArgs extends EventArgs {
	private static final long serialVersionUID = -1998837169677266906L;
	public final Location location;
	public final String boxid;
	public final float northing;
	public final float easting;

	/**
	 * The arguments come easting before northing, the reverse of the field order, so callers must
	 * keep this order.
	 */
	public LocationEventArgs(Object source, Location location, float easting, float northing, String boxid) {
		super(source);
		this.location = location;
		this.boxid = boxid;
		this.northing = northing;
		this.easting = easting;
	}
}
