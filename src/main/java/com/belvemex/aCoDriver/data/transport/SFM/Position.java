/*
 * Holds one position for the sensor record: location, heading, speed, a quality label, accuracy
 * and a time offset, all boxed so any may be null.
 */
package com.belvemex.aCoDriver.data.transport.SFM;

public class Position {
    public Location location;
    public Double heading;
    public Double speed;
    public String quality;
    public Integer accuracy;
    public Integer timeOffset;

    public Position(Location location, Double heading, Double speed, String quality, Integer accuracy, Integer timeOffset) {
        this.location = location;
        this.heading = heading;
        this.speed = speed;
        this.quality = quality;
        this.accuracy = accuracy;
        this.timeOffset = timeOffset;
    }
}
