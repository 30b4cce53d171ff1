/*
 * Holds one position as longitude, latitude and altitude in boxed Doubles, so each may be null.
 */
package com.belvemex.aCoDriver.data.transport.SFM;

public class Location {
    public Double longitude;
    public Double latitude;
    public Double altitude;

    public Location(Double longitude, Double latitude, Double altitude) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.altitude = altitude;
    }
}
