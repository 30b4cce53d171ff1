package com.belvemex.aCoDriver.data.transport.SFM;

/**
 * One named sensor value; the value is a string or a number.
 */
public class Datum {
    public String type;
    public String unit;
    public Object value;

    /**
     * Nothing is checked; each argument is stored as given.
     */
    public Datum(String type, String unit, Object value) {
        this.type = type;
        this.unit = unit;
        this.value = value;
    }
}
