/*
 * An immutable request pairing a boxId with a revision number; both fields are final.
 */
package com.belvemex.aCoDriver.data.transport;

public class GetSignsMessage {
    public final String boxId;
    public final long revision;

    public GetSignsMessage(String boxId, long revision)
    {
        this.boxId = boxId;
        this.revision = revision;
    }
}
