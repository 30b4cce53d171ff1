/*
 * An error result whose instances make Success() return false whatever Code holds, through the
 * instanceof test in OperationResult.
 */
package com.belvemex.aCoDriver.data.transport;

public class ErrorMessage extends OperationResult {
    public String Exception;
    public String StackTrace;

    public ErrorMessage(OperationResults result, String operationResult) {
        super(result, operationResult);
    }

}
