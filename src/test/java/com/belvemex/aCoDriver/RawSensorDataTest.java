/*
 * Builds JsonRawSensorBaseData from ConsolidatedDetectionResult values and checks the fields it
 * fills. These are the SFM type taken from the sign type id, the detection time, the fix's offset
 * to it, position, heading, speed and accuracy. They also include the ordered data list of
 * constraints, detection source, side, value and trace geometry. The helpers build fixes and
 * database-sourced detections, and flatten the data list to type=value strings.
 */
package com.belvemex.aCoDriver;

import static org.junit.Assert.*;

import android.location.Location;
import android.os.SystemClock;

import com.belvemex.aCoDriver.data.ConsolidatedDetectionResult;
import com.belvemex.aCoDriver.data.ConsolidatedDetectionResult.SignStatus;
import com.belvemex.aCoDriver.data.Constraint;
import com.belvemex.aCoDriver.data.event.LocationEventArgs;
import com.belvemex.aCoDriver.data.transport.SFM.Datum;
import com.belvemex.aCoDriver.data.transport.SFM.JsonRawSensorBaseData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The SFM raw sensor record built from a consolidated detection. */
@RunWith(RobolectricTestRunner.class)
public class RawSensorDataTest {

	static Location at(double lon, double lat, double alt) {
		Location l = new Location("gps");
		l.setLongitude(lon);
		l.setLatitude(lat);
		l.setAltitude(alt);
		return l;
	}

	/**
	 * Keeps the order of the data list, which the assertions compare as a whole.
	 */
	static List<String> data(JsonRawSensorBaseData d) {
		List<String> out = new ArrayList<>();
		for (Datum datum : d.data)
			out.add(datum.type + "=" + datum.value);
		return out;
	}

	static ConsolidatedDetectionResult database(int typeId, List<Constraint> constraints) {
		// A DATABASE detection at 0, 0, 0 with no trace and detection time 5.
		return new ConsolidatedDetectionResult(java.util.UUID.randomUUID(), typeId, 0, at(0, 0, 0), -1, 0, 0, "b", SignStatus.DATABASE, null, constraints, 5L);
	}

	@Test
	public void opticalDetectionWithConstraintsAndTrace() {
		Location l = at(11.5, 48.25, 520);
		l.setBearing(90);
		l.setSpeed(13.5f);
		l.setAccuracy(12.7f);
		l.setTime(SystemClock.uptimeMillis() - 2500); // the app's fixes carry uptime
		// A detection 2000 ms ago and a fix 2500 ms ago give an offset of -500 ms.
		long detected = System.currentTimeMillis() - 2000;
		ConsolidatedDetectionResult crs = new ConsolidatedDetectionResult(null, 80, 2, l, 7, 0, 0, "b", SignStatus.OPTICAL, new byte[1],
				List.of(new Constraint("1,AFTER 200"), new Constraint("4,4")), detected);
		// The two trace fixes become one LINESTRING Z of longitude, latitude and altitude at six
		// decimals, and a trace id is set.
		crs.locationTrace = List.of(new LocationEventArgs(this, at(1, 2, 3), 0, 0, "b"), new LocationEventArgs(this, at(4, 5, 6), 0, 0, "b"));
		JsonRawSensorBaseData d = new JsonRawSensorBaseData(crs, "device");

		assertEquals(301, (int) d.type);
		assertEquals(detected, (long) d.time);
		assertEquals(-500, d.position.timeOffset, 50); // the fix came half a second before the detection
		assertEquals("device", d.vehicleId);
		assertEquals(List.of(11.5, 48.25, 520.0), List.of(d.position.location.longitude, d.position.location.latitude, d.position.location.altitude));
		assertEquals(List.of(90.0, 13.5), List.of(d.position.heading, d.position.speed));
		// An accuracy of 12.7 is truncated to 12.
		assertEquals(12, (int) d.position.accuracy);
		assertEquals(List.of("CONSTRAINT=VALID_AFTER:200", "CONSTRAINT=VEHICLE:4", "DETECTION_SOURCE=OPTICAL", "LEFT_RIGHT_TOP_OF_VEHICLE=2", "value=80",
				"TRACE_GEOMETRY=LINESTRING Z( 1.000000 2.000000 3.000000,4.000000 5.000000 6.000000)"), data(d));
		assertNotNull(d.traceId);
	}

	@Test
	public void signTypesMapToSfmTypes() {
		// Pairs of sign type id and expected SFM type; 250 gives -1, and the earlier test's 80
		// gives 301.
		int[][] cases = {{1, 302}, {0, 301}, {130, 301}, {200, 303}, {300, 303}, {201, 304}, {301, 304}, {250, -1}};
		for (int[] c : cases)
			assertEquals("typeId " + c[0], c[1], (int) new JsonRawSensorBaseData(database(c[0], null), "d").type);
	}

	@Test
	public void noConstraintsAndNoTrace() {
		JsonRawSensorBaseData empty = new JsonRawSensorBaseData(database(50, List.of()), "d");
		// An empty constraint list yields CONSTRAINT=NONE, and without a trace no trace id is set.
		assertEquals(List.of("CONSTRAINT=NONE", "DETECTION_SOURCE=DATABASE", "LEFT_RIGHT_TOP_OF_VEHICLE=0", "value=50"), data(empty));
		assertNull(empty.traceId);
		// A null constraint list yields no CONSTRAINT entry at all.
		assertEquals(List.of("DETECTION_SOURCE=DATABASE", "LEFT_RIGHT_TOP_OF_VEHICLE=0", "value=50"), data(new JsonRawSensorBaseData(database(50, null), "d")));
	}
}
