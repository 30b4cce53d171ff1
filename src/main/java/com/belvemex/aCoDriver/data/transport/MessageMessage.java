/*
 * Holds a lastId and a two-letter language code for a message request.
 */
package com.belvemex.aCoDriver.data.transport;

import com.belvemex.aCoDriver.System.Assert;

public class MessageMessage {
    public int lastId;
    public String language;

    public MessageMessage(int lastId, String language) {
        this.lastId = lastId;
        this.language = language;
        // A null language throws NullPointerException here, before Assert sees the length.
        Assert.assertTrue(language.length() == 2);
    }
}
