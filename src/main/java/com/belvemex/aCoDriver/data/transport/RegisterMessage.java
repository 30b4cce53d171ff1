/*
 * Carries the given serial number as id and the version code as version.
 */
package com.belvemex.aCoDriver.data.transport;

public class RegisterMessage {
    public String id;
    public int version;

    public RegisterMessage(String serialNo, int versionCode) {
        id = serialNo;
        version = versionCode;
    }
}
