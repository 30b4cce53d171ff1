/*
 * A result that adds an integer Id to the inherited Code and Message.
 */
package com.belvemex.aCoDriver.data.transport;

public class MessageResult extends OperationResult {
    public int Id;
}
