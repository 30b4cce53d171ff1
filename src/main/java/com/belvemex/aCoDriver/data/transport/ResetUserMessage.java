/*
 * Holds an email in a package-private field for a reset request.
 */
package com.belvemex.aCoDriver.data.transport;

public class ResetUserMessage {

    String email;

    public ResetUserMessage(String email) {
        this.email = email;
    }
}
