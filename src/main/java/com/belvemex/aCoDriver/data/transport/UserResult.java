/*
 * A result that adds an Email; Code defaults to 0, which decodes as Failed.
 */
package com.belvemex.aCoDriver.data.transport;

public class UserResult extends OperationResult {
    public String Email;
    public UserResult(){
    }
}
