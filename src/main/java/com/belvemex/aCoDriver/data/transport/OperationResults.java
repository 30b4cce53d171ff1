/*
 * Result kinds sent as ordinals, from Failed at 0 to Incompatible at 12; reordering or inserting
 * entries changes what every code means.
 */
package com.belvemex.aCoDriver.data.transport;

public enum OperationResults
{
    Failed,
    Success,
    SuccessWithWarning,
    SuccessSendImages,
    ServerError,
    NotLoggedIn,
    NoModifications,
    Modified,
    NoConnection,
    NoEncryption,
    AccountBusy,
    EmailUsed,
    Incompatible
}
