/*
 * One entry of GetSignsResult.RoadSigns: id, type, status, position, bearing and accuracy.
 */
package com.belvemex.aCoDriver.data.transport;

public class RoadSignTo {
    public String Id;
    public int TypeId;
    public int Status;
    public float Latitude;
    public float Longitude;
    public float Bearing;
    public int Accuracy;
}
