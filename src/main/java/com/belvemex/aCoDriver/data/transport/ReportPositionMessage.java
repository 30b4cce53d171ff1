/*
 * Flattens a ConsolidatedDetectionResult into a position report: the fix's accuracy, bearing,
 * speed and coordinates, plus the detected type, sign id, box id and field code, the constraints
 * and an optional location trace. Enum values travel as ordinals and coordinates as floats.
 */
package com.belvemex.aCoDriver.data.transport;

import com.belvemex.aCoDriver.data.ConsolidatedDetectionResult;
import com.belvemex.aCoDriver.data.Constraint;
import com.belvemex.aCoDriver.data.event.LocationEventArgs;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ReportPositionMessage {
    public float accuracy;
    public float bearing;
    public float latitude;
    public float longitude;
    public int typeId;
    public int signReportStatus;
    public String signId;
    public String boxId;
    public int speed;
    public int detectionFieldCode;
    public List<ConstraintMessage> constraints;
    public List<Location> locations;

    public ReportPositionMessage(){}

    public ReportPositionMessage(ConsolidatedDetectionResult detection) {
        this();
        accuracy = detection.location.getAccuracy();
        // Casting to float keeps about seven significant digits; near 48 degrees one float step is
        // about 4e-6 degrees.
        latitude = (float)detection.location.getLatitude();
        longitude = (float)detection.location.getLongitude();
        bearing = detection.location.getBearing();
        typeId = detection.typeId;
        // The sign status is sent as its ordinal, so the order of that enum is part of the wire format.
        signReportStatus = detection.signStatus.ordinal();
        signId = detection.signId == null ? null : detection.signId.toString();
        boxId = detection.boxid;
        // Speed is truncated toward zero, so 13.9 becomes 13.
        speed = (int)detection.location.getSpeed();
        detectionFieldCode = detection.detectionFieldCode;
        // Constraints is always a list, empty when the detection has none.
        constraints = new ArrayList<>();
        if(detection.constraints != null)
            for(Constraint c : detection.constraints)
                constraints.add(new ConstraintMessage(c.type.ordinal(), c.value));

        // Unlike constraints, locations stays null when the trace is null or empty.
        if(detection.locationTrace != null && detection.locationTrace.size() > 0){
            locations = new ArrayList<>();
            for (LocationEventArgs location : detection.locationTrace) {
                locations.add(new Location((float)location.location.getLatitude(), (float)location.location.getLongitude()));
            }
        }
    }

    /**
     * An inner, non-static class, so each Location keeps a reference to its enclosing message.
     */
    public class Location {
        public float lat;
        public float lon;
        public Location(float lat, float lon) { this.lat = lat; this.lon = lon; }
    }

    public String toString() {
        // Locale.US forces a dot as the decimal separator; a latitude of 48.1 prints as
        // Lat:48.100000.
        return String.format(Locale.US, "Lat:%1.6f Long:%2.6f Acc: %3.2f Bearing %4.2f",
                latitude, longitude, accuracy, bearing);
    }
}
