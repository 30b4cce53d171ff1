/*
 * An immutable pair of a constraint type ordinal and its string value, built from each Constraint
 * in ReportPositionMessage.
 */
package com.belvemex.aCoDriver.data.transport;

public class ConstraintMessage {
    public final int type;
    public final String value;

    public ConstraintMessage(int type, String value) {
        this.type = type;
        this.value = value;
    }
}
