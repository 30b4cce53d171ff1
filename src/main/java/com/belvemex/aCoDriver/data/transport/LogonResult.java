/*
 * A logon outcome that adds a Token to the inherited Code and Message.
 */
package com.belvemex.aCoDriver.data.transport;

public class LogonResult extends OperationResult {

    public String Token;

    public LogonResult(OperationResults result, String error) {
        super(result, error);
    }
}
