/*
 * A result that adds an Imagetoken string and an integer Score.
 */
package com.belvemex.aCoDriver.data.transport;

public class PositionResult extends OperationResult {
    public String Imagetoken;
    public int Score;
}
