/*
 * Extends the database detection result with the detection field code, image bytes, GPS fix id,
 * constraints, sign status and timestamp, plus a mutable processed flag and location trace. The
 * constructor checks, through the DEBUG-only Assert, that the presence of sign id and image fits
 * the status.
 */
package com.belvemex.aCoDriver.data;

import android.location.Location;

import com.belvemex.aCoDriver.System.Assert;
import com.belvemex.aCoDriver.data.event.LocationEventArgs;

import java.util.List;
import java.util.UUID;

public class ConsolidatedDetectionResult extends DatabaseDetectionResult {
	public final int detectionFieldCode; // identifies search field
	public final byte[] image;
	public final int gpsFixId;

	public final List<Constraint> constraints;

	public final SignStatus signStatus;
	public final long timeStampUTC1970;

	public boolean processed = false;
	public List<LocationEventArgs> locationTrace;

	public enum SignStatus {
		/**
		 * !!! O R D E R of the enums is important. Place new items at the END !!!
		 */
		INVALID, // invalid status
		DATABASE, // sign from database
		OPTICAL, // sign known by visual clues
		BOTH, // optically detected sign found in database
		MANUAL; // manually added sign (no image)
	}

	public ConsolidatedDetectionResult(UUID signId, int type,
			int detectionFieldCode, Location position, int gpsFixId,
			float eastingInBox, float northingInBox, String boxId,
			SignStatus status, byte[] image, List<Constraint> constraints,
			long timeStampUTC1970) {
		super(signId, type, position, eastingInBox, northingInBox, boxId);
		this.gpsFixId = gpsFixId;
		this.signStatus = status;
		this.image = image;
		this.detectionFieldCode = detectionFieldCode;
		this.constraints = constraints;
		this.timeStampUTC1970 = timeStampUTC1970;

		// Rules: MANUAL has neither id nor image, OPTICAL has no id, DATABASE and BOTH need an id,
		// DATABASE has no image, and OPTICAL and BOTH need an image.
		Assert.assertFalse(status.equals(SignStatus.MANUAL)
				&& ((signId != null) || (image != null)));
		Assert.assertFalse((this.signId != null) && status.equals(SignStatus.OPTICAL));
		Assert.assertFalse((this.signId == null) && (status.equals(SignStatus.DATABASE) || status
				.equals(SignStatus.BOTH)));
		Assert.assertFalse((this.image != null) && (status.equals(SignStatus.DATABASE)));
		Assert.assertFalse((this.image == null) && (status.equals(SignStatus.OPTICAL) || status
				.equals(SignStatus.BOTH)));
	}

	public ConsolidatedDetectionResult(UUID signId, int type,
			Location location, float eastingInBox, float northingInBox,
			String boxId, SignStatus status, long timeStampUTC1970) {
		// Uses field code 0, GPS fix id -1 and no image or constraints, so passing OPTICAL or BOTH
		// here fails the image check in debug.
		this(signId, type, 0, location, -1, eastingInBox, northingInBox, boxId, status, null, null,
				timeStampUTC1970);
	}

}
