/*
 * Holds one optical detection in final fields: the image bytes, the position and GPS fix id it was
 * taken at, type and detection-field codes, and constraints, plus the wall-clock time at
 * construction.
 */
package com.belvemex.aCoDriver.data;

import com.belvemex.aCoDriver.data.event.LocationEventArgs;

import java.util.List;

public class OpticalDetectionResult {
    public final byte[] image;
    public final LocationEventArgs position;
    public final int typeId;
    public final int detectionFieldCode;
    public final long timeStampUTC1970;
    public final int gpsFixId;
    public final List<Constraint> constraints;

    /**
     * gpsFixId follows detectionFieldCode in the parameter list.
     */
    public OpticalDetectionResult(byte[] img, LocationEventArgs position, int typeId, int detectionFieldCode, int gpsFixId, List<Constraint> constraints) {
        this.image = img;
        this.position = position;
        this.typeId = typeId;
        this.gpsFixId = gpsFixId;
        this.detectionFieldCode = detectionFieldCode;
        this.constraints = constraints;
        this.timeStampUTC1970 = System.currentTimeMillis();
    }
}
