/*
 * Base result of server operations: Code stores an OperationResults ordinal and Message the text.
 * Success() and getServerStatus() decode Code back through OperationResults.values(), so the
 * enum's order must match whatever produces these codes.
 */
package com.belvemex.aCoDriver.data.transport;

import com.belvemex.aCoDriver.data.ServerManager;

public class OperationResult {
    public int Code;
    public String Message;

    /**
     * Leaves Code at 0, which decodes as Failed, until a caller or deserializer sets it.
     */
    public OperationResult(){ }

    public OperationResult(OperationResults result, String error)
    {
        Message = error;
        Code = result.ordinal();
    }

    public Boolean Success()
    {
        // An ErrorMessage is never a success; otherwise only Failed, NotLoggedIn, NoConnection,
        // ServerError and Incompatible count as failures, so Code 9 (NoEncryption) returns true.
        return !(this instanceof ErrorMessage) && getOperationResult() != OperationResults.NotLoggedIn &&
                getOperationResult() != OperationResults.Failed && getOperationResult() != OperationResults.NoConnection &&
                getOperationResult() != OperationResults.ServerError && getOperationResult() != OperationResults.Incompatible;
    }

    public OperationResults getOperationResult()
    {
        // Throws ArrayIndexOutOfBoundsException when Code is negative or 13 or more.
        return OperationResults.values()[Code];
    }

    public ServerManager.ServerStatus getServerStatus()
    {
        ServerManager.ServerStatus serverStatus;
        // A success maps to LoggedIn, so the switch runs only for failure codes or for an
        // ErrorMessage; an ErrorMessage with Code 1 (Success) lands on ServerUnvailable.
        if(Success())
            serverStatus = ServerManager.ServerStatus.LoggedIn;
        else
            switch (getOperationResult())
            {
                case Failed:
                case NotLoggedIn:
                    serverStatus = ServerManager.ServerStatus.NotLoggedIn;
                    break;
                case NoEncryption:
                    serverStatus = ServerManager.ServerStatus.NoEnryption;
                    break;
                case NoConnection:
                case ServerError:
                case NoModifications:
                case Modified:
                case AccountBusy:
                case Success:
                case SuccessWithWarning:
                    serverStatus = ServerManager.ServerStatus.ServerUnvailable;
                    break;
                case Incompatible:
                    serverStatus = ServerManager.ServerStatus.Incompatible;
                    break;
                default:
                    serverStatus = ServerManager.ServerStatus.ServerUnvailable;
            }
        return serverStatus;
    }
}
