/*
 * Carries login, email and password for account creation; the password argument is stored
 * unchanged in the field named hash.
 */
package com.belvemex.aCoDriver.data.transport;

public class CreateUserMessage {
    public String login;
    public String email;
    public String hash;

    public CreateUserMessage(String login, String email, String password) {
        this.login = login;
        this.email = email;
        hash = password;
    }
}
