/*
 * Holds login credentials; the pw argument goes into hash unchanged.
 */
package com.belvemex.aCoDriver.data.transport;

public class LoginMessage {
    public String hash;
    public String login;

    public LoginMessage(String user, String pw) {
        hash = pw;
        login = user;
    }
}
