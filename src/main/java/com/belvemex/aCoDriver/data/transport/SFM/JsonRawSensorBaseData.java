/*
 * Builds a sensor record from one detection: a mapped type code, the record time, the device id as
 * vehicleId, and a Position carrying the fix's location, heading, speed, accuracy and time offset.
 * A data list then gets, in this order, the constraints, the sign status, the field code and the
 * raw type id. An optional WKT-style trace line goes last, and traceId is set only when such a
 * trace exists.
 */
package com.belvemex.aCoDriver.data.transport.SFM;

import android.os.Build;
import android.os.SystemClock;

import com.belvemex.aCoDriver.data.ConsolidatedDetectionResult;
import com.belvemex.aCoDriver.data.Constraint;
import com.belvemex.aCoDriver.data.event.LocationEventArgs;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class JsonRawSensorBaseData {
    private static final String CONSTRAINT = "CONSTRAINT";
    private static final String SOURCE = "DETECTION_SOURCE";
    private static final String LEFT_RIGHT_TOP_OF_VEHICLE = "LEFT_RIGHT_TOP_OF_VEHICLE";

    public String model = Build.MODEL;
    public Integer oemId = 42;
    public Integer type;
    public String vehicleId;
    public Position position;
    public Long time;
    public List<Datum> data = new ArrayList<>();
    public String traceId;

    public JsonRawSensorBaseData(ConsolidatedDetectionResult crs, String uniqueDeviceId) {
        // typeId 1 becomes 302, other values below 200 become 301, 200 or 300 become 303, 201 or
        // 301 become 304, and anything else becomes -1; so 150 gives 301 and 250 gives -1.
        type = crs.typeId == 1 ? 302 : crs.typeId < 200 ? 301 : ((crs.typeId == 200 || crs.typeId == 300) ? 303 : ((crs.typeId == 201 || crs.typeId == 301) ? 304 : -1));
        time = crs.timeStampUTC1970;
        vehicleId = uniqueDeviceId;

        android.location.Location location = crs.location;
        // Longitude is passed first, as in the trace line below. For the offset computed next: a
        // fix at uptime 5000, read at uptime 6000 and wall time 1,000,000, with a record time of
        // 999,500, gives 5000 - 6000 + 1,000,000 - 999,500 = -500.
        Location loc = new Location(location.getLongitude(),location.getLatitude(),location.getAltitude());
        // Accuracy is truncated to int. The time offset is the fix's time less the record's time in
        // ms; the app's fixes carry uptime (LocationManager), the record wall-clock time.
        position = new Position(loc, (double)location.getBearing(), (double)location.getSpeed(), "Sat" , (int)location.getAccuracy(), (int)(location.getTime() - SystemClock.uptimeMillis() + System.currentTimeMillis() - time));

        // A null list adds no CONSTRAINT datum, an empty list adds a single NONE, and otherwise
        // there is one TYPE:value entry per constraint.
        if(crs.constraints != null){
            if(crs.constraints.size() == 0)
                data.add(new Datum(CONSTRAINT, null, "NONE"));

            for (Constraint constraint : crs.constraints) {
                data.add(new Datum(CONSTRAINT, null, String.format("%s:%s", constraint.type.toString(), constraint.value)));
            }

        }
        // The sign status goes by name here, not by ordinal as in ReportPositionMessage.
        data.add(new Datum(SOURCE, null, crs.signStatus.toString()));
        data.add(new Datum(LEFT_RIGHT_TOP_OF_VEHICLE, null, crs.detectionFieldCode));
        data.add(new Datum("value", null, crs.typeId));

        // TRACE_GEOMETRY TRACE_ID
        if(crs.locationTrace != null && crs.locationTrace.size() > 0) {
            // Points are joined by commas, each written as lon lat alt with six decimals under
            // Locale.US, e.g. LINESTRING Z( 8.500000 47.300000 410.000000,8.510000 47.310000
            // 412.000000).
            StringBuilder traceGeometry = new StringBuilder();
            traceGeometry.append("LINESTRING Z( ");
            boolean isFirst = true;
            for(LocationEventArgs tracePoint : crs.locationTrace){
                traceGeometry.append(String.format(Locale.US, "%s%f %f %f", isFirst ? "" : ",", tracePoint.location.getLongitude(), tracePoint.location.getLatitude(), tracePoint.location.getAltitude()));
                isFirst = false;
            }
            traceGeometry.append(")");
            data.add(new Datum("TRACE_GEOMETRY", null, traceGeometry.toString()));
            // A fresh random id is made for each record; without a trace, traceId stays null.
            traceId = UUID.randomUUID().toString();
        }
    }
}
