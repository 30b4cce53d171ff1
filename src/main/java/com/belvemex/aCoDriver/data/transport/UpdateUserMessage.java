/*
 * Carries email, password and an update flag; passing a null doUpdate throws NullPointerException
 * when it is unboxed into the boolean field.
 */
package com.belvemex.aCoDriver.data.transport;

public class UpdateUserMessage {
    public String email;
    public String password;
    public boolean doUpdate;

    public UpdateUserMessage(String email, String password, Boolean doUpdate)
    {
        this.email = email;
        this.password = password;
        this.doUpdate = doUpdate;
    }
}
