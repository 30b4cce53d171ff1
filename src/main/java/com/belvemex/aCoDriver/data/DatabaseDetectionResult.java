/*
 * Immutable record of a sign found in the database: its id, type, location with planar easting and
 * northing, box id and creation time.
 */
package com.belvemex.aCoDriver.data;

import android.location.Location;

import java.util.UUID;

/**
 * Detection Result from Database
 * 
 */
public class DatabaseDetectionResult {
	
	public final UUID signId;
	
	public final int typeId;
	
	public final Location location;
	
	public final float easting;
	
	public final float northing;
	
	public final String boxid;
	
	public final long timeStampUTC1970;

	/**
	 * The time stamp is taken from the wall clock at construction and is passed on into the
	 * consolidated result.
	 */
	public DatabaseDetectionResult(UUID sign_id, int category, Location loc, float easting, float northing, String boxid) {
		super();
		
		this.signId = sign_id;
		this.typeId = category;
		this.location = loc;
		this.easting = easting;
		this.northing = northing;
		this.boxid = boxid;
		this.timeStampUTC1970 = System.currentTimeMillis();
	}
}
