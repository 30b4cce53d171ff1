/*
 * Base for database worker classes: it creates a jsqlite Database in its constructor, holds
 * per-run state and offers helpers that run one statement and report failures through the event
 * sink.
 */
package com.belvemex.aCoDriver.data;

import com.belvemex.aCoDriver.data.event.SystemEventArgs;
import com.belvemex.aCoDriver.data.event.SystemEventValue;

import java.io.File;

import jsqlite.Database;
import jsqlite.Stmt;

public abstract class DatabaseManagerThreadBase {

	public volatile Thread workerThread;
	
	protected File dbFile;
	
	protected String errorMessage = null;
	
	protected Database dbConnection;
	
	protected long lastSignUpdate;
	
	protected String lastDetectedSignId;
	
	protected String lastBoxId;
	
	protected long lastTimePositionChecked = 0;
	
	/**
	 * If the native SQLite library cannot be loaded, the link error is caught, its message kept in
	 * errorMessage and dbConnection left null.
	 */
	public DatabaseManagerThreadBase() {
		
		try {
		 
			dbConnection = new Database();
		}
		catch(UnsatisfiedLinkError ex) {
			 
			errorMessage = ex.getMessage();
		}
	}
	
	protected void postDBError(String msg) {
		
		// Errors are reported only while a worker thread is set.
		if(workerThread != null)
			DataExchanger.eventSink.dispatchEvent(new SystemEventArgs(this, SystemEventValue.SystemEventTypes.DB_ERROR, msg));
	}
	
	/**
	 * Runs one step; returns null on success, otherwise the error message, which is also posted as
	 * a DB_ERROR event.
	 */
	protected String executeSingleStmt(Stmt dbQuery) {
		String error = null;
		
		try {
			dbQuery.step();
			
		} catch (jsqlite.Exception ex) {
			
			error = ex.getMessage();
			postDBError(error);
		}
		return error;
	}
	
	/**
	 * Accepts null and ignores close failures.
	 */
	protected void tryCloseStmt(Stmt stmt) {
		if(stmt != null) {
			try {
				stmt.close();
			} catch (jsqlite.Exception e) {
			}
		}
	}
	
	protected abstract void cleanUpThreadVariables();
}
