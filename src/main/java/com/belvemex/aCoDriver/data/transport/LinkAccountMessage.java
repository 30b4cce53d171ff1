/*
 * Pairs a final DeviceId with a Code; only Code can be changed after construction.
 */
package com.belvemex.aCoDriver.data.transport;

public class LinkAccountMessage {
    public final String DeviceId;
    public String Code;

    public LinkAccountMessage(String deviceId, String code) {
        Code = code;
        DeviceId = deviceId;
    }
}
