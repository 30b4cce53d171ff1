/*
 * Receives GPS fixes as an Android LocationListener, converts them to DatabaseManager's cartesian
 * grid, derives speed and bearing, and publishes them through DataExchanger's event sink. start
 * registers for GPS updates and seeds state from the cached fix; stop and shutdown remove the
 * listener. Each fix is restamped with SystemClock uptime, so getLastPosition and
 * getProjectedPosition reject fixes older than five seconds. Projection extrapolates along the
 * bearing with fixed-point sine and cosine tables. Fixes that moved far enough enter a numbered
 * history read by getTrace under traceLock, while the latest fix lives in a static field guarded
 * by locationLock.
 */
package com.belvemex.aCoDriver.data;

import android.app.Activity;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.SparseIntArray;

import com.belvemex.aCoDriver.System.Log;
import com.belvemex.aCoDriver.data.event.LocationEventArgs;
import com.belvemex.aCoDriver.data.event.PreviewFPSEventArgs;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

public class LocationManager implements LocationListener, IService {

    /**
     * Guards lastLocation and the projection that reads it.
     */
    private static final Object locationLock = new Object();
    /**
     * Guards the locations history shared by onLocationChanged and getTrace.
     */
    private static final Object traceLock = new Object();
    private final String TAG = this.getClass().getSimpleName();
    /**
     * The oldest entry goes only when size exceeds 100 before a put, so the map can reach 101
     * fixes.
     */
    private static final int MAX_LOCATIONS = 100;
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 0;
    private static final int TRACE_LENGTH = 20;
    /**
     * Maximum fix age in ms, measured on the uptime clock stamped into fixes.
     */
    private static final int LOCATION_MAX_AGE = 5000;
    /**
     * Fixed-point scale of the trig tables: sin 90 degrees is stored as 100000.
     */
    private static final int SCALING_FACTOR = 100000;
    /**
     * Key for the next stored fix; it grows only when a fix enters the history, so keys stay
     * contiguous.
     */
    private int gpsFixId = 0;
    private android.location.LocationManager locationManager;
    private Activity activity;
    /**
     * Latest fix, static so getLastPosition works without an instance.
     */
    private static volatile LocationEventArgs lastLocation;
    /**
     * Last fix that moved far enough to be stored; speed and bearing of new fixes are measured
     * against it.
     */
    private LocationEventArgs lastKnownLocation;
    // Map of number, location
    private TreeMap<Integer, LocationEventArgs> locations = new TreeMap<>();
    /**
     * Cartesian distance between the last projected and actual position, added to the accuracy of
     * later fixes and projections.
     */
    private int projectionError = 0;
    private final SparseIntArray cosinusLookupTable = new SparseIntArray(360);
    private final SparseIntArray revCosinusLookupTable = new SparseIntArray(360);
    private final SparseIntArray sinusLookupTable = new SparseIntArray(360);

    public LocationManager(android.location.LocationManager locationManager, Activity activity) {
        this.locationManager = locationManager;
        this.activity = activity;
        // Fills degrees 0 through 360 inclusive, so a bearing rounded up to 360 still has an
        // entry.
        for (int i = 0; i <= 360; i++) {
            float val = (float) Math.cos(Math.toRadians(i));
            cosinusLookupTable.put(i, (int) (SCALING_FACTOR * val));
            sinusLookupTable.put(i, (int) (SCALING_FACTOR * Math.sin(Math.toRadians(i))));
            if (i <= 180) {
                // Maps truncated cos*100 to a degree for 0..180; degrees sharing a key leave the
                // later one, e.g. key 99 ends as 8, and some keys such as 2 get no entry.
                revCosinusLookupTable.put((int) (100 * val), i);
            }
        }
    }

    /**
     * @return a list of LocationEventArgs containing TRACE_LENGTH / 2 locations before and after the atGPSFix number - or null
     */
    public List<LocationEventArgs> getTrace(int atGPSFix) {
        synchronized (traceLock) {
            List<LocationEventArgs> result = null;

            // Check if the trace is long enough and reaches past the requested fix
            if (locations.size() < TRACE_LENGTH || atGPSFix + TRACE_LENGTH / 2 > locations.lastKey()) {
                return result;
            }

            // Set center fix point to limited max. range
            if (atGPSFix - TRACE_LENGTH / 2 < locations.firstKey())
                atGPSFix = locations.firstKey() + TRACE_LENGTH / 2;

            result = new ArrayList<>(TRACE_LENGTH);

            // Twenty keys from centre-10 to centre+9; contiguous keys mean none is missing.
            for (int i = atGPSFix - TRACE_LENGTH / 2; i < atGPSFix + TRACE_LENGTH / 2; i++) {
                result.add(locations.get(i));
            }
            return result;
        }
    }

    public LocationEventArgs getProjectedPosition() {
        return getProjectedPosition(true);
    }

    public android.location.LocationManager getLocationManager() {
        return locationManager;
    }

    private LocationEventArgs getProjectedPosition(Boolean isHighPrecisionNeeded) {
        return getProjectedPosition(isHighPrecisionNeeded, -1);
    }

    LocationEventArgs getProjectedPosition(Boolean isHighPrecisionNeeded, int projectionDistanceInMeters) {
        synchronized (locationLock) {
            LocationEventArgs projectedLocation = null;
            if (!isValidPosition())
                return projectedLocation;

            long now = SystemClock.uptimeMillis();
            long timeSinceLastLocationUpdate = now - lastLocation.location.getTime();

            // Use the given distance, otherwise project by speed and elapsed time
            int projectionDistance = projectionDistanceInMeters >= 0 ?
                    projectionDistanceInMeters : (int) (lastLocation.location.getSpeed() * timeSinceLastLocationUpdate / 1000);

            // With bearing 90 and distance 10, easting grows by 100000*10/100000 = 10 and northing
            // by 0.
            int projectionEasting = sinusLookupTable.get(Math.round(lastLocation.location.getBearing())) * projectionDistance / SCALING_FACTOR;
            int projectionNorthing = cosinusLookupTable.get(Math.round(lastLocation.location.getBearing())) * projectionDistance / SCALING_FACTOR;
            int projectedNorthing = projectionNorthing + (int) lastLocation.northing;
            int projectedEasting = projectionEasting + (int) lastLocation.easting;

            String projectedBoxId = DatabaseManager.getBoxIdForCartesianPosition(projectedEasting, projectedNorthing);
            // The low-precision result has a null location and carries only cartesian coordinates
            // and box id.
            if (!isHighPrecisionNeeded) {
                projectedLocation = new LocationEventArgs(this, null, projectedEasting, projectedNorthing, projectedBoxId);
            } else {
                float[] cartesianLocation = new float[]{projectedEasting, projectedNorthing};
                // Converts in place back to longitude at index 0 and latitude at index 1.
                DatabaseManager.getPolarPositionArray(cartesianLocation);
                Location l = new Location("Projected Location");
                l.setLongitude(cartesianLocation[0]);
                l.setLatitude(cartesianLocation[1]);
                l.setBearing(lastLocation.location.getBearing());
                // Accuracy widens by the last measured projection error.
                l.setAccuracy(lastLocation.location.getAccuracy() + projectionError);
                l.setTime(now);
                l.setSpeed(lastLocation.location.getSpeed());
                l.setAltitude(lastLocation.location.getAltitude());

                projectedLocation = new LocationEventArgs(this, l, projectedEasting, projectedNorthing, projectedBoxId);
            }
            return projectedLocation;
        }
    }

    public int getCurrentGpsFixId() {
        return gpsFixId;
    }

    public boolean IsGpsProviderEnabled() {
        return locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Puts fix times on the uptime clock that isValidPosition and the cached fix from start
        // also use.
        location.setTime(SystemClock.uptimeMillis());
        float[] cartesianLocation = new float[]{(float) location.getLongitude(), (float) location.getLatitude()};
        // Converts in place to easting at index 0 and northing at index 1.
        DatabaseManager.getCartesianPositionArray(cartesianLocation);
        String boxId = DatabaseManager.getBoxIdForCartesianPositionArray(cartesianLocation);
        float easting = cartesianLocation[0];
        float northing = cartesianLocation[1];
        // The first fix only seeds lastKnownLocation: nothing is dispatched and lastLocation stays
        // as it was.
        if (lastKnownLocation == null) {
            lastKnownLocation = new LocationEventArgs(this, location, easting, northing, boxId);
        } else {
            if (lastLocation != null) {
                // Projecting the previous fix to this arrival time, before lastLocation is
                // replaced, estimates where this fix was expected.
                LocationEventArgs projectedLoc = getProjectedPosition(false);
                if (projectedLoc != null) {
                    // Calculate projection error
                    projectionError = getCartesianDistance(projectedLoc.easting, easting, projectedLoc.northing, northing);
                    DataExchanger.eventSink.dispatchEvent(new PreviewFPSEventArgs(new Object(), projectionError));
                }
            }
            int distanceInMeters = getCartesianDistance(easting, lastKnownLocation.easting, northing, lastKnownLocation.northing);
            long timeDiffinMs = location.getTime() - lastKnownLocation.location.getTime();
            // Integer m/s from the distance to the last stored fix: 30 over 1500 ms gives
            // 30000/1500 = 20; a zero interval keeps the previous speed.
            float speedInMetersPerSeconds = (timeDiffinMs == 0) ? lastKnownLocation.location.getSpeed() : (distanceInMeters * 1000 / timeDiffinMs);
            location.setSpeed(speedInMetersPerSeconds);
            location.setBearing(lastKnownLocation.location.bearingTo(location));
            // add projection error to accuracy
            location.setAccuracy(location.getAccuracy() + projectionError);
            LocationEventArgs locationEvent = new LocationEventArgs(this, location, easting, northing, boxId);

            // Stored only when the move exceeds both accuracies by more than 5: distance 30 with
            // accuracies 8 and 10 leaves 12 and is stored, so jitter inside the error circles
            // neither enters the trace nor moves the speed reference.
            if (distanceInMeters - location.getAccuracy() - lastKnownLocation.location.getAccuracy() > 5) {
                lastKnownLocation = locationEvent;
                synchronized (traceLock) {
                    if (locations.size() > MAX_LOCATIONS) {
                        locations.remove(locations.firstKey());
                    }
                    locations.put(gpsFixId++, lastKnownLocation);
                }

            }
            // Every fix after the first is dispatched and becomes lastLocation, whether stored or
            // not.
            DataExchanger.eventSink.dispatchEvent(locationEvent);
            synchronized (locationLock) {
                lastLocation = locationEvent;
            }
        }
    }

    /**
     * Arguments are both eastings, then both northings; coordinates are rounded before the int
     * version runs.
     */
    public static int getCartesianDistance(float eastingA, float eastingB, float northingA, float northingB) {
        return getCartesianDistance(Math.round(eastingA),Math.round(eastingB),Math.round(northingA),Math.round(northingB));
    }

    /**
     * Euclidean distance rounded to an int, e.g. (0,0) to (3,4) gives 5; squares are summed as
     * int, so each axis difference must stay under 32768.
     */
    static int getCartesianDistance(int eastingA, int eastingB, int northingA, int northingB) {
        return Math.round((float) Math.sqrt((eastingA - eastingB) * (eastingA - eastingB)
                + (northingA - northingB) * (northingA - northingB)));
    }

    public static LocationEventArgs getLastPosition() {
        synchronized (locationLock) {
            if (!isValidPosition())
                return null;

            return lastLocation;
        }
    }

    /**
     * False when no fix exists or the latest is more than 5000 ms old on the uptime clock.
     */
    private static boolean isValidPosition() {
        return lastLocation != null && (SystemClock.uptimeMillis() - lastLocation.location.getTime()) <= LOCATION_MAX_AGE;
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.i(TAG, String.format("Localisationprovider %1s disabled", provider));
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.i(TAG, String.format("Localisationprovider %1s enabled", provider));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.i(TAG, String.format(Locale.US, "Localisationprovider %1s status change %2d", provider, status));
    }

    @Override
    public void shutdown() {
        this.stop();
        // A null manager makes later start calls do nothing.
        locationManager = null;
    }

    @Override
    public void start() {
        if (locationManager != null) {
            Log.d(TAG, "Start GPS");
            if (IsGpsProviderEnabled()) {
                locationManager.requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER, 0, 0, this);
                Location currentLocation = locationManager.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
                if (currentLocation != null) {
                    // Puts the cached fix on the uptime clock of fresh fixes, keeping its age.
                    currentLocation.setTime(SystemClock.uptimeMillis() - (SystemClock.elapsedRealtimeNanos() - currentLocation.getElapsedRealtimeNanos()) / 1000000);
                    float[] cartesianLocation = new float[]{(float) currentLocation.getLongitude(), (float) currentLocation.getLatitude()};
                    DatabaseManager.getCartesianPositionArray(cartesianLocation);
                    String boxId = DatabaseManager.getBoxIdForCartesianPositionArray(cartesianLocation);
                    lastKnownLocation = new LocationEventArgs(this, currentLocation, cartesianLocation[0], cartesianLocation[1], boxId);
                    DataExchanger.eventSink.dispatchEvent(lastKnownLocation);
                    lastLocation = lastKnownLocation;
                }
            }
        }
    }

    @Override
    public void stop() {
        Log.d(TAG, "Stop GPS updates");
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    /**
     * Searches outward from the key, trying +1 before -1 at each step, until a stored key turns
     * up; key 2 has no entry, resolves to 3 and gives 88.
     */
    int getInverseCosinus(int cosinusValue) {
        int bearing = this.revCosinusLookupTable.get(cosinusValue, -1);
        for (int i = 1; bearing < 0; i++) {
            bearing = this.revCosinusLookupTable.get(cosinusValue + i, -1);
            if (bearing >= 0)
                break;
            bearing = this.revCosinusLookupTable.get(cosinusValue - i, -1);
        }
        return bearing;
    }

    /**
     * Compass bearing 0..360 from the last fix to the point, or -1 without a fresh fix or when the
     * point coincides with it.
     */
    int getBearingToCartesianPosition(int easting, int northing) {
        int result = -1;
        LocationEventArgs last = getLastPosition();
        if (last != null) {
            int eastingDiff = easting - (int) last.easting;
            int northingDiff = northing - (int) last.northing;
            int cartDistance = getCartesianDistance((int) last.easting, easting, (int) last.northing, northing);
            // Compensate the carDistance
            if (eastingDiff < 0) cartDistance *= -1;
            if (cartDistance != 0) {
                result = getInverseCosinus(100 * northingDiff / cartDistance);
                if (eastingDiff < 0) {
                    result += 180;
                }
            }
        }
        return result;
    }

    int getRelativeBearing(int easting, int northing) {
        int relativeBearing = -1;
        //get absolute bearing for the given cartesian coordinates
        int absoluteBearing = getBearingToCartesianPosition(easting, northing);

        if (absoluteBearing >= 0) {
            LocationEventArgs last = getLastPosition();
            if (last != null) {
                // get absolute bearing for the vehicle
                relativeBearing = Math.abs(((int) last.location.getBearing()) - absoluteBearing);
                if (relativeBearing > 180) {
                    relativeBearing = 360 - relativeBearing;
                }
            }
        }
        return relativeBearing;
    }

    public boolean isInFront(int easting, int northing) {
        boolean result = false;

        int relativeBearing = getRelativeBearing(easting, northing);
        // An unavailable bearing of -1 also passes this test.
        if (relativeBearing < 90) {
            result = true;
        }
        return result;
    }
}
