/*
 * Keeps a local SQLite road-sign database (queried through jsqlite with spatial functions) in step
 * with the server, and matches incoming positions against it on two threads. start() copies the
 * bundled database from assets if it is missing, then launches a writer (DatabaseUpdater) and a
 * reader (the outer run()); onEvent feeds accepted location events into one queue for each thread.
 * The writer first evicts the oldest boxes, vacuums and switches to WAL journaling under
 * dbMaintenanceLock, then sets maintenanceDone and notifies the reader, which only then opens its
 * own read-only connection. After that the writer downloads sign updates per 5000-unit box while
 * the reader looks up nearby signs and dispatches SignDetectionEventArgs. stop() interrupts both
 * threads; the writer's cleanup joins the reader, restores DELETE journaling and releases
 * currentWriterThreadLock so the next start() can proceed.
 */
package com.belvemex.aCoDriver.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.belvemex.aCoDriver.ACoDriverActivity;
import com.belvemex.aCoDriver.System.Assert;
import com.belvemex.aCoDriver.System.Log;
import com.belvemex.aCoDriver.data.event.EventArgs;
import com.belvemex.aCoDriver.data.event.IEventHandler;
import com.belvemex.aCoDriver.data.event.LocationEventArgs;
import com.belvemex.aCoDriver.data.event.SignDetectionEventArgs;
import com.belvemex.aCoDriver.data.event.SystemEventArgs;
import com.belvemex.aCoDriver.data.event.SystemEventValue;
import com.belvemex.aCoDriver.data.transport.GetSignsResult;
import com.belvemex.aCoDriver.data.transport.OperationResult;
import com.belvemex.aCoDriver.data.transport.RoadSignTo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import jsqlite.Stmt;

/**
 * Acts as the reader thread itself. Its inherited workerThread field is the reader thread and also
 * serves as the loop's run flag, which stop() clears.
 */
public class DatabaseManager extends DatabaseManagerThreadBase implements IService,IEventHandler,Runnable {

	private final String TAG = getClass().getSimpleName();
	
	private static final String JOURNALING_DELETE = "DELETE";
	private static final String JOURNALING_WAL = "WAL";

	/**
	 * Set when a native library fails to load or initialise; start() then reports
	 * INCOMPATIBLE_DEVICE instead of launching threads. The trailing number tells the two sites
	 * apart: 2 for loading here, 1 for nativeInit in the constructor.
	 */
	private static String unsatisfiedLinkError = null;

	static
	{
		try
		{
			System.loadLibrary("jsqlite");
			System.loadLibrary("LocationConverter");
		}
		catch(UnsatisfiedLinkError ex)
		{
			unsatisfiedLinkError = String.format(Locale.US, "%s at %d",ex.getMessage() , 2);
		}
	}

	/**
	 * Writer side. Because it extends the same base class, names such as workerThread,
	 * dbConnection and lastTimePositionChecked inside it resolve to its own inherited fields, not
	 * the reader's, so the two threads keep separate connections, throttles and run flags.
	 */
	private class DatabaseUpdater extends DatabaseManagerThreadBase implements Runnable{

		/**
		 * Neighbour box fetched most recently; it is updated only after a successful update, so
		 * the same adjacent box is not requested again on every check.
		 */
		String lastUpdateBoxId = "";

		/**
		 * Guarded by this object's monitor; the reader waits on it until the first maintenance has
		 * finished.
		 */
		boolean maintenanceDone = false;

		/**
		 * Row limit for roadsigns enforced by doDatabaseMaintenance, which removes whole boxes
		 * oldest-first until the count is at or below it.
		 */
		private static final int MAX_LOCAL_ROADSIGNS = 100000;

		private Stmt deleteRoadSignsOfBoxStmt;
		private Stmt selectRevisionFromBoxesStmt;
		private Stmt insertUpdateBoxesStmt;
		private Stmt deleteRoadsignStmt;
		private Stmt insertUpdateRoadsignStmt = null;
		/**
		 * Reader thread that cleanUpThreadVariables joins before changing the journal mode and
		 * closing the connection.
		 */
		public Thread readerThread;
		private Stmt beginTransactionStmt;
		private Stmt commitTransactionStmt;
		private Stmt rollbackTransactionStmt;

		public DatabaseUpdater(File dbFile) {

			Assert.assertNotNull(dbFile);

			insertUpdateBoxesStmt = null;

			this.dbFile = dbFile;
		}

		@Override
		public void run() {

			if (this.errorMessage != null)
			{
				return;
			}
				
			
			Log.d(TAG,String.format("Instance %d trying to do mainteance", this.hashCode()));

			// dbMaintenanceLock is static, so at most one writer across all DatabaseManager
			// instances runs maintenance at a time.
			synchronized (DatabaseManager.dbMaintenanceLock) {
				// stop() may have run before this thread got the lock; no connection is open yet,
				// but cleanup still joins the reader and releases a waiting start().
				if (workerThread == null) {
					cleanUpThreadVariables();
					return;
				}

				try {
					// read/write, no mutex
					this.dbConnection.open(dbFile.toString(), 32770);
					doDatabaseMaintenance();
				}
				catch (jsqlite.Exception ex)
				{
					// Undoes the eviction transaction if maintenance fails partway through; a
					// failed open leaves nothing to undo.
					if (rollbackTransactionStmt != null)
						this.executeSingleStmt(rollbackTransactionStmt);

					try {
						this.dbConnection.close();
					} catch (jsqlite.Exception e) {
					}

					// maintenanceDone stays false here, so the reader keeps waiting until stop()
					// interrupts it, and the cleanup's join waits that long too.
					DataExchanger.eventSink.dispatchEvent(new SystemEventArgs(this, SystemEventValue.SystemEventTypes.FATAL_DB_ERROR, String.format("DB Maintenance failed\n%s", ex.getMessage())));

					// Once the reader has stopped, the next start() need not wait for this writer.
					cleanUpThreadVariables();
					return;
				}

				// stop() may have been called during maintenance. In that case the reader is never
				// notified, but the writer still cleans up, so the next start() does not wait for it.
				if (workerThread == null) {
					cleanUpThreadVariables();
					return;
				}
			}

			Log.d(TAG,String.format("Instance %d mainteance done. Inform the reader", this.hashCode()));

			//If everything is ok, we inform the reader that it can start querying the database
			synchronized (this)
			{
				// maintenanceDone is set before notify and the reader re-checks it in a loop, so a
				// reader that only begins waiting after this point still proceeds.
				maintenanceDone = true;
				this.notify();
			}

			try {
				// Maintenance prepared these three on the same connection without closing them;
				// they are closed before being prepared again so those handles are not leaked.
				tryCloseStmt(this.beginTransactionStmt);
				tryCloseStmt(this.commitTransactionStmt);
				tryCloseStmt(this.rollbackTransactionStmt);
				try {
					// "begin immediate" takes SQLite's write lock at BEGIN, so a lock conflict
					// shows up when the transaction starts rather than partway through an update.
					this.beginTransactionStmt = this.dbConnection.prepare("begin immediate transaction");
					this.commitTransactionStmt = this.dbConnection.prepare("commit transaction");
					this.rollbackTransactionStmt = this.dbConnection.prepare("rollback transaction");

					// Upsert keyed on id. ?5 and ?6 are longitude and latitude spliced into WKT as
					// an EPSG:4326 point and transformed to EPSG:3035 for the position column; xx
					// and yy hold the integer cartesian coordinates that the reader's range filter
					// uses.
					this.insertUpdateRoadsignStmt = this.dbConnection.prepare("insert or replace into roadsigns(id,type,accuracy,bearing,position,boxId,xx,yy) values (?1,?2,?3,?4,transform(GeomFromText('POINT('||?5||' '||?6||')',4326),3035),?7,?8,?9)");
					this.deleteRoadsignStmt = this.dbConnection.prepare("delete from roadsigns where id = ?1");
					this.deleteRoadSignsOfBoxStmt = getDeleteRoadSignsOfBoxStmt();

					this.selectRevisionFromBoxesStmt = this.dbConnection.prepare("select revision from boxes where id = ?1");
					this.insertUpdateBoxesStmt = this.dbConnection.prepare("insert or replace into boxes (id, revision,lastUpdated ) values (?1,?2,?3)");
				} catch (jsqlite.Exception ex) {
					// Without these statements the update loop cannot run; the finally block below
					// still performs the writer cleanup.
					this.postDBError(String.format("Failed to compile queries. Location Manager Updater stopped.\n%s", ex.getMessage()));
					return;
				}

				LocationEventArgs position = null;

				doLoadTest(false);

				while (workerThread != null) {

					try {
						// Blocks until a position arrives; stop() interrupts this thread to end
						// the wait.
						position = DatabaseManager.this.updaterLocationQueue.take();

					} catch (InterruptedException e) {
						//...we return...
						return;
					}

					long now = SystemClock.uptimeMillis();

					// Positions that arrive within 1500 ms of the last check are taken off the
					// queue and dropped, which limits server and database work.
					if ((now - lastTimePositionChecked) >= 1500L) {

						lastTimePositionChecked = now;

						// The current box is refreshed when it differs from the last box fetched,
						// or once MS_BETWEEN_SIGN_UPDATES (15 minutes) has passed.
						if (position.boxid.equals(lastBoxId) == false || (now - lastSignUpdate) > MS_BETWEEN_SIGN_UPDATES) {

							Boolean success = getSignsAndUpdateDb(position.boxid);

							if (workerThread == null) {
								return;
							}

							// On failure neither the time nor the box is recorded, so the same box
							// is retried at the next check 1.5 s later; the neighbour prefetch is
							// skipped for this position.
							if (success == false) {
								continue;
							}

							lastSignUpdate = now;
							lastBoxId = position.boxid;
						}

						// Offset from the box centre on each axis, e.g. easting 12300 gives 12300
						// % 5000 = 2300 and 2500 - 2300 = 200. An absolute offset above
						// MAX_DISTANCE_TO_CENTER means the position lies within 1000 units of a
						// box edge.
						int longDist = BOX_LENGTH / 2 - ((int) position.easting % BOX_LENGTH);
						int latDist = BOX_LENGTH / 2 - ((int) position.northing % BOX_LENGTH);

						if (Math.abs(latDist) > MAX_DISTANCE_TO_CENTER || Math.abs(longDist) > MAX_DISTANCE_TO_CENTER) {
							int[] requestPosition = new int[2];
							requestPosition[0] = ((int) position.easting / BOX_LENGTH);
							requestPosition[1] = ((int) position.northing / BOX_LENGTH);

							String requestBoxId;

							// The axis with the larger offset decides. A negative offset means the
							// upper half of the box, so the next box up is fetched: northing 29500
							// leaves 4500, latDist is -2000, and with easting 12300 the request
							// becomes box "2 6".
							if (Math.abs(latDist) > Math.abs(longDist)) {
								if (latDist < 0) {
									requestBoxId = getBoxIdForCartesianBoxNo(requestPosition[0], (requestPosition[1] + 1));
								} else {
									requestBoxId = getBoxIdForCartesianBoxNo(requestPosition[0], (requestPosition[1] - 1));
								}
							} else {
								if (longDist < 0) {
									requestBoxId = getBoxIdForCartesianBoxNo((requestPosition[0] + 1), requestPosition[1]);
								} else {
									requestBoxId = getBoxIdForCartesianBoxNo((requestPosition[0] - 1), requestPosition[1]);
								}
							}

							// A neighbour fetched successfully last time is skipped; a failed
							// fetch leaves lastUpdateBoxId unchanged, so it is tried again.
							if (requestBoxId.equals(lastUpdateBoxId) == false) {
								if (getSignsAndUpdateDb(requestBoxId)) {
									lastUpdateBoxId = requestBoxId;
								}
							}
						}
					}
				}
			}
			finally
			{
				// Runs on every exit from the loop, including interruption, statement compile
				// failure and stop().
				cleanUpThreadVariables();
			}
		}

		@SuppressWarnings("ConstantConditions")
		private void doLoadTest(Boolean doLoadTest) {

			if (doLoadTest == false)
			{
				return;
			}

			this.executeSingleStmt(this.beginTransactionStmt);

			boolean loadSuccess = true;

			for(int counter = 0; counter < 10000; ++counter){

				Location location = new Location("DEBUG");
				location.setLongitude(0 + (Math.random() * 20));
				location.setLatitude(35 + (Math.random() * 15));

				UUID randomUUID = UUID.randomUUID();

				try
				{
					float[] cartesianPosition = new float[2];
					cartesianPosition[0] = (float)location.getLongitude();
					cartesianPosition[1] = (float)location.getLatitude();

					DatabaseManager.getCartesianPositionArray(cartesianPosition);

					String boxId = DatabaseManager.getBoxIdForCartesianPositionArray(cartesianPosition);

					this.insertUpdateRoadsignStmt.reset();
					this.insertUpdateRoadsignStmt.bind(1,randomUUID.toString());
					this.insertUpdateRoadsignStmt.bind(2,10);
					this.insertUpdateRoadsignStmt.bind(3,10);
					this.insertUpdateRoadsignStmt.bind(4,10.0);
					this.insertUpdateRoadsignStmt.bind(5,(float)location.getLongitude());
					this.insertUpdateRoadsignStmt.bind(6,(float)location.getLatitude());
					this.insertUpdateRoadsignStmt.bind(7,boxId);
					this.insertUpdateRoadsignStmt.bind(8,(int) cartesianPosition[0]);
					this.insertUpdateRoadsignStmt.bind(9,(int) cartesianPosition[1]);

					this.insertUpdateRoadsignStmt.step();
				}
				catch (jsqlite.Exception ex)
				{
					this.postDBError(ex.getMessage());

					// Rolls back the whole batch and skips the box registration commit.
					this.executeSingleStmt(this.rollbackTransactionStmt);
					loadSuccess = false;
					break;
				}
			}

			try {

				Stmt boxIdStmt = this.dbConnection.prepare("select distinct boxid from roadsigns");

				while(boxIdStmt.step()) {

					String boxId = boxIdStmt.column_string(0);

					final DateFormat iso8601format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
					Date date = new Date();
					final String nowAsString = iso8601format.format(date);

					this.insertUpdateBoxesStmt.reset();
					this.insertUpdateBoxesStmt.bind(1, boxId);
					this.insertUpdateBoxesStmt.bind(2, -1);
					this.insertUpdateBoxesStmt.bind(3, nowAsString);

					if (this.executeSingleStmt(this.insertUpdateBoxesStmt) != null) {
						return;
					}
				}
			}
			catch (jsqlite.Exception ex)
			{
				this.executeSingleStmt(this.rollbackTransactionStmt);
				this.postDBError(ex.getMessage());
				loadSuccess = false;
			}

			// Commits only if both the sign inserts and the box registration succeeded.
			if (loadSuccess)
			{
				this.executeSingleStmt(this.commitTransactionStmt);
			}
		}

		/**
		 * Evicts old boxes inside one immediate transaction, then vacuums and switches to WAL. Any
		 * SQL error is thrown so that run() can roll back and report it.
		 */
		private void doDatabaseMaintenance() throws jsqlite.Exception {

			Log.d(TAG,String.format("Instance %d starting mainteance", this.hashCode()));

			this.beginTransactionStmt = this.dbConnection.prepare("begin immediate transaction");
			this.commitTransactionStmt = this.dbConnection.prepare("commit transaction");
			this.rollbackTransactionStmt = this.dbConnection.prepare("rollback transaction");

			this.beginTransactionStmt.step();

			Stmt countStmt = this.dbConnection.prepare("select count(*) from roadsigns");

			// Ordered oldest lastUpdated first. The cursor is stepped once per eviction round and
			// never reset, so each round removes the next-oldest box.
			final Stmt lastUsedBox = this.dbConnection.prepare("select id from boxes order by lastUpdated asc");
			final Stmt deleteRoadSignsOfBox = this.getDeleteRoadSignsOfBoxStmt();
			final Stmt deleteBox = this.dbConnection.prepare("delete from boxes where id = ?1");

			String lastUsedBoxId;

            //noinspection ConstantConditions
            if (countStmt.step() == false) {
				Assert.fail("count roadsigns returned null");
			}

			int records = countStmt.column_int(0);

			Log.d(TAG,String.format("Roadsigns has %d records",records));

			lastUsedBox.reset();

			// Example: with 100250 rows the oldest box is deleted; if it held 300 signs the count
			// drops to 99950 and the loop ends. Boxes are removed whole, so the result can fall
			// well below the limit.
			while (records > MAX_LOCAL_ROADSIGNS) {

				Log.v(TAG,String.format("Deleting roadsigns. %d left",records));

                //noinspection ConstantConditions
				if (lastUsedBox.step() == false) {
					Assert.fail("last used box query returned null");
				}

				lastUsedBoxId = lastUsedBox.column_string(0);

				deleteRoadSignsOfBox.reset();
				deleteRoadSignsOfBox.clear_bindings();
				deleteRoadSignsOfBox.bind(1, lastUsedBoxId);
				deleteRoadSignsOfBox.step();

				deleteBox.reset();
				deleteBox.clear_bindings();
				deleteBox.bind(1, lastUsedBoxId);
				deleteBox.step();

				countStmt.reset();

                //noinspection ConstantConditions
                if (countStmt.step() == false) {
					Assert.fail("count roadsigns returned null");
				}

				records = countStmt.column_int(0);
			}

			// Committed before vacuum, because SQLite cannot run VACUUM inside an open
			// transaction.
			this.commitTransactionStmt.step();

			countStmt.close();
			lastUsedBox.close();
			deleteBox.close();
			deleteRoadSignsOfBox.close();

			//then we optimize the DB
			Log.d(TAG,"Compressing db");

			Stmt optimizeStmt = this.dbConnection.prepare("vacuum");
			optimizeStmt.step();
			optimizeStmt.close();

			// stop() is checked between steps so that a stopped writer does not switch to WAL.
			if (workerThread == null)
			{
				this.dbConnection.close();
				return;
			}

			// WAL lets the reader's read-only connection query the database while this connection
			// writes.
			this.setDBToJournalingMode(DatabaseManager.JOURNALING_WAL);

			// If stopped during the switch, DELETE mode is restored before the connection is
			// closed.
			if (workerThread == null)
			{
				this.setDBToJournalingMode(DatabaseManager.JOURNALING_DELETE);
				this.dbConnection.close();
				return ;
			}
		}

		/**
		 * Shared by maintenance and the update loop so that both delete a box's signs with the
		 * same SQL.
		 */
		private Stmt getDeleteRoadSignsOfBoxStmt() throws jsqlite.Exception
		{
			return this.dbConnection.prepare("delete from roadsigns where boxid = ?1");
		}

		@Override
		protected void cleanUpThreadVariables() {

			Log.d(TAG,"Writer shutting down");

			tryCloseStmt(this.insertUpdateRoadsignStmt);
			tryCloseStmt(this.deleteRoadsignStmt);
			tryCloseStmt(this.deleteRoadSignsOfBoxStmt);
			tryCloseStmt(this.selectRevisionFromBoxesStmt);
			tryCloseStmt(this.insertUpdateBoxesStmt);
			tryCloseStmt(this.beginTransactionStmt);
			tryCloseStmt(this.commitTransactionStmt);
			tryCloseStmt(this.rollbackTransactionStmt);

			lastDetectedSignId = null;

			try {
				// Waits for the reader to finish before the journal mode is changed and the
				// connection is closed; an interrupt left by stop() must not cut the wait short.
				Thread.interrupted();
				readerThread.join();
				readerThread = null;
			} catch (InterruptedException e) {
			}

			try {

				this.setDBToJournalingMode(DatabaseManager.JOURNALING_DELETE);

			}
			catch (jsqlite.Exception e) {
				Log.w(TAG, "set jounal mode to delete failed: " + e.getMessage());
				this.postDBError(String.format("Failed to set delete journal mode.\n%s", e.getMessage()));
			}
			finally {

				try {
					this.dbConnection.close();
					Log.d(TAG, "DB Updater Connection closed");
				} catch (jsqlite.Exception e) {
				}
			}

			// start() checks currentWriterThread under this same lock, so it either sees null or
			// is woken by this notify.
			synchronized(currentWriterThreadLock)
			{
				currentWriterThreadLock.notify();
				currentWriterThread = null;
			}
		}

		private void setDBToJournalingMode(String journalMode) throws jsqlite.Exception {

			Assert.assertTrue("Must be WAL or DELETE", journalMode.equals(DatabaseManager.JOURNALING_DELETE) || journalMode.equals(DatabaseManager.JOURNALING_WAL));

			final String sql = String.format("PRAGMA journal_mode=%s",journalMode);
			Log.d(TAG,sql);

			Stmt stmt = this.dbConnection.prepare(sql);

			if (stmt.step()) {

				final String mode = stmt.column_string(0);

				Assert.assertEquals(journalMode.toLowerCase(Locale.US),mode.toLowerCase(Locale.US));

				Log.d(TAG, "DB Journal mode set to " + mode);
			}
			else
			{
				// A missing result row is only logged; the caller goes on as if the mode had been
				// set.
				Log.w(TAG, "Setting Journal returned null");
			}

			tryCloseStmt(stmt);
		}

		/**
		 * Returns true when the box is already current or was updated and committed, and false on
		 * any server, mode or SQL failure, rolling back whatever transaction it opened. Example:
		 * stored revision 7, server reply revision 9 in FULL mode: the box row becomes revision 9,
		 * all signs with that boxid are deleted and the reply's signs inserted, all in one
		 * transaction.
		 */
		private boolean getSignsAndUpdateDb(String requestBoxId) {

			Log.d(TAG,String.format("Checking boxid %s",requestBoxId));

			final long maxRevision;

			try {

				this.selectRevisionFromBoxesStmt.reset();
				this.selectRevisionFromBoxesStmt.clear_bindings();
				this.selectRevisionFromBoxesStmt.bind(1, requestBoxId);

				if (this.selectRevisionFromBoxesStmt.step()) {
					maxRevision = Long.parseLong(this.selectRevisionFromBoxesStmt.column_string(0));
				}
				else
				{
					// -1 marks a box never fetched and is sent to the server as the known
					// revision.
					maxRevision = -1;
				}
			}
			catch (jsqlite.Exception ex)
			{
				this.postDBError(ex.getMessage());
				return false;
			}

			OperationResult operationResult = DataExchanger.serverManager.GetSignsEncrypted(requestBoxId,maxRevision);

				// Any result of another class counts as failure; the exact class is compared, so
				// subclasses are not accepted either.
				if (operationResult.getClass() != GetSignsResult.class) {
					return false;
				}

				GetSignsResult getSignsResult = (GetSignsResult)operationResult;

				// The server's revision is not newer, so nothing is written; returning true lets
				// the caller record the fetch time.
				if (getSignsResult.Revision <= maxRevision) {
					//we have the lastest snap shot of the signs
					return true;
				}
				
				Log.d(TAG,String.format("Updating BoxId: %s with %d records Mode: %d",
						requestBoxId,getSignsResult.RoadSigns == null ? -1 : getSignsResult.RoadSigns.size(),getSignsResult.Mode));

				// Mode maps to UpdateMode by ordinal: 0 INVALID, 1 PARTIAL, 2 FULL.
				UpdateMode updateMode = UpdateMode.values()[getSignsResult.Mode];

				if (updateMode == UpdateMode.INVALID)
				{
					return false;
				}

				// Throughout this class a non-null result from executeSingleStmt is treated as
				// failure.
				if (this.executeSingleStmt(this.beginTransactionStmt) != null)
				{
					return false;
				}

				try {
					final DateFormat iso8601format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
					Date date = new Date();
					final String nowAsString = iso8601format.format(date);

					// The box row is written first, in the same transaction as the sign changes,
					// so the revision and its signs commit or roll back together.
					this.insertUpdateBoxesStmt.reset();
					this.insertUpdateBoxesStmt.clear_bindings();
					this.insertUpdateBoxesStmt.bind(1, requestBoxId);
					this.insertUpdateBoxesStmt.bind(2, getSignsResult.Revision);
					this.insertUpdateBoxesStmt.bind(3, nowAsString);

					if (this.executeSingleStmt(this.insertUpdateBoxesStmt) != null) {
						this.executeSingleStmt(this.rollbackTransactionStmt);
						return false;
					}
				}
				catch (jsqlite.Exception ex)
				{
					//noinspection ConstantConditions
					this.executeSingleStmt(this.rollbackTransactionStmt);

					this.postDBError(ex.getMessage());
					return false;
				}

				// FULL replaces everything stored for the box; PARTIAL applies only the changes
				// listed in the reply.
				if (updateMode == UpdateMode.FULL) {
					try {
						this.deleteRoadSignsOfBoxStmt.reset();
						this.deleteRoadSignsOfBoxStmt.clear_bindings();
						this.deleteRoadSignsOfBoxStmt.bind(1, requestBoxId);

						if (this.executeSingleStmt(this.deleteRoadSignsOfBoxStmt) != null) {
							this.executeSingleStmt(this.rollbackTransactionStmt);
							return false;
						}
					} catch (jsqlite.Exception ex) {
						//noinspection ConstantConditions
						this.executeSingleStmt(this.rollbackTransactionStmt);

						this.postDBError(ex.getMessage());
						return false;
					}
				}

				// A null sign list is treated as empty, so a FULL reply with no signs clears the
				// box.
				for(RoadSignTo sign : getSignsResult.RoadSigns == null ? new ArrayList<RoadSignTo>() : getSignsResult.RoadSigns) {

					// If stop() happens in the middle of an update, the partial changes are
					// discarded.
					if (workerThread == null) {
						this.executeSingleStmt(this.rollbackTransactionStmt);
						return false;
					}

					// Any status other than 1 or 2 aborts the whole update.
					switch (sign.Status) {
						// create or update
						case 1: {

							float[] cartesianPosition = new float[2];
							cartesianPosition[0] = sign.Longitude;
							cartesianPosition[1] = sign.Latitude;

							DatabaseManager.getCartesianPositionArray(cartesianPosition);

							try {
								this.insertUpdateRoadsignStmt.reset();
								this.insertUpdateRoadsignStmt.clear_bindings();

								this.insertUpdateRoadsignStmt.bind(1, sign.Id);
								this.insertUpdateRoadsignStmt.bind(2, sign.TypeId);
								this.insertUpdateRoadsignStmt.bind(3, sign.Accuracy);
								this.insertUpdateRoadsignStmt.bind(4, sign.Bearing);
								this.insertUpdateRoadsignStmt.bind(5, sign.Longitude);
								this.insertUpdateRoadsignStmt.bind(6, sign.Latitude);
								// The stored boxId is computed from the sign's own position, not
								// from requestBoxId, so a sign in the reply can be stored under a
								// different box.
								this.insertUpdateRoadsignStmt.bind(7, DatabaseManager.getBoxIdForCartesianPositionArray(cartesianPosition));
								this.insertUpdateRoadsignStmt.bind(8, (int) cartesianPosition[0]);
								this.insertUpdateRoadsignStmt.bind(9, (int) cartesianPosition[1]);
							} catch (jsqlite.Exception ex) {
								this.executeSingleStmt(this.rollbackTransactionStmt);
								this.postDBError(ex.getMessage());
								return false;
							}

							if (this.executeSingleStmt(this.insertUpdateRoadsignStmt) != null) {
								this.executeSingleStmt(this.rollbackTransactionStmt);
								return false;
							}
							break;
						}
						// delete
						case 2: {
							try {
								this.deleteRoadsignStmt.reset();
								this.deleteRoadsignStmt.clear_bindings();
								this.deleteRoadsignStmt.bind(1, sign.Id);
							} catch (jsqlite.Exception ex) {
								this.executeSingleStmt(this.rollbackTransactionStmt);
								this.postDBError(ex.getMessage());
								return false;
							}

							if (this.executeSingleStmt(this.deleteRoadsignStmt) != null) {
								this.executeSingleStmt(this.rollbackTransactionStmt);
								return false;
							}
							break;
						}
						default: {
							this.postDBError(String.format(Locale.US,"Unknown sign update status: %d",sign.Status));
							this.executeSingleStmt(this.rollbackTransactionStmt);
							return false;
						}
					}
				}

				// Commit failure is treated like any other failure: rolled back and reported as
				// false.
				if (this.executeSingleStmt(this.commitTransactionStmt) != null) {
					this.executeSingleStmt(this.rollbackTransactionStmt);
					return false;
				}

				return true;
		}
	}

	/**
	 * Indexed by the server's Mode value through values(), so the declaration order matters.
	 */
	private enum UpdateMode {INVALID, PARTIAL,FULL};

	/**
	 * Edge length of a box in cartesian units; box numbers are the integer quotients of easting
	 * and northing by it.
	 */
	private static final int BOX_LENGTH = 5000;
	/**
	 * Distance from the box centre beyond which the writer prefetches the neighbouring box, i.e.
	 * within 1000 units of an edge.
	 */
	private static final int MAX_DISTANCE_TO_CENTER = 1500;
	/**
	 * 900000 ms, i.e. 15 minutes.
	 */
	private static final int MS_BETWEEN_SIGN_UPDATES = 1000 * 60 * 15;

	/**
	 * Box id text: x and y box numbers separated by a space, e.g. "2 5".
	 */
	private static final String REQUEST_BOX_STRING_FORMAT = "%d %d";

	private static final Object dbMaintenanceLock = new Object();

	private final String dbName = "db.sqlite";
	private Context context;

	/**
	 * Non-null from start() until the writer's cleanup clears it under currentWriterThreadLock.
	 */
	private volatile Thread currentWriterThread;
	ArrayList<Long> avgDetectionTime = new ArrayList<Long>(100);

	volatile DatabaseUpdater databaseUpdater;
	/**
	 * onEvent adds each accepted event to both queues, and each thread takes only from its own, so
	 * neither consumes the other's positions.
	 */
	private LinkedBlockingQueue<LocationEventArgs> locationQueue = new LinkedBlockingQueue<LocationEventArgs>();
	private LinkedBlockingQueue<LocationEventArgs> updaterLocationQueue = new LinkedBlockingQueue<LocationEventArgs>();
	/**
	 * Reader's previously handled position; together with the current one it spans the
	 * sign-detection search box.
	 */
	protected LocationEventArgs lastPosition;
	/**
	 * These three settings are read from preferences on every start().
	 */
	private boolean doSignDetection = false;
	private boolean showHazards = false;
	private int hazardWarningDistance = 0;

	Object currentWriterThreadLock = new Object();


	private native static void nativeGetPolarFromCartesianPosition (float[] cartesianPosition);
	private native static void nativeGetCartesianPositionFromPolar (float[] polarPosition);
	private native static void nativeInit();


	/**
	 * Projects longitude/latitude in place; the same array, now holding easting/northing, is
	 * returned.
	 */
	static float[] getCartesianPositionArray(float[] polarPosition)
	{
		nativeGetCartesianPositionFromPolar(polarPosition);
		return polarPosition;
	}

	/**
	 * Inverse of getCartesianPositionArray, also in place on the passed array.
	 */
	static float[] getPolarPositionArray(float[] cartesianPosition)
	{
		nativeGetPolarFromCartesianPosition(cartesianPosition);
		return cartesianPosition;
	}

	static String getBoxIdForCartesianPositionArray(float[] cartesianPosition)
	{
		return getBoxIdForCartesianPosition((int)cartesianPosition[0], (int)cartesianPosition[1]);
	}

	/**
	 * Example: easting 12300 and northing 27800 give box numbers 2 and 5, so the id is "2 5".
	 */
	static String getBoxIdForCartesianPosition(int easting, int northing) {
		return getBoxIdForCartesianBoxNo(easting / BOX_LENGTH, northing / BOX_LENGTH);
	}

	private static String getBoxIdForCartesianBoxNo(int xBoxNo, int yBoxNo) {
		return String.format(Locale.US, REQUEST_BOX_STRING_FORMAT,
				xBoxNo,
				yBoxNo);
	}

	/**
	 * Builds a box id from longitude and latitude by projecting them first.
	 */
	static String getBoxIdForPosition(float lon, float lat)
	{
		float[] cartesianPosition = new float[2];
		cartesianPosition[0] = lon;
		cartesianPosition[1] = lat;

		getCartesianPositionArray(cartesianPosition);

		return DatabaseManager.getBoxIdForCartesianPositionArray(cartesianPosition);
	}

	/**
	 * A nativeInit failure is recorded the same way as a load failure and reported by start().
	 */
	public DatabaseManager(Context context) {

		this.context = context;

		try
		{
			DatabaseManager.nativeInit();
		}
		catch(UnsatisfiedLinkError ex)
		{
			DatabaseManager.unsatisfiedLinkError = String.format(Locale.US, "%s at %d",ex.getMessage() , 1);
		}
	}
	
	@Override
	public void shutdown() {

		// context is cleared after stop(), so a later start() returns without launching anything.
		this.stop();
		this.context = null;
	}
	@Override
	public void start()
	{
		// Blocks while the previous run's writer is still shutting down; an interrupt abandons
		// this start.
		synchronized(currentWriterThreadLock)
		{
			if (this.currentWriterThread != null)
			{
				//we wait, until the writer thread has finished shutting down the previous run
				try {
					currentWriterThreadLock.wait();
				} catch (InterruptedException e) {
					return;
				}
			}
		}

		if (DatabaseManager.unsatisfiedLinkError != null) {
			DataExchanger.eventSink.dispatchEvent(new SystemEventArgs(this, SystemEventValue.SystemEventTypes.INCOMPATIBLE_DEVICE, unsatisfiedLinkError));
			return;
		}

		if (this.context == null) {
			return;
		}

		DataExchanger.eventSink.registerEventHandler(this);

		// Debug builds keep the database in external app storage; others use the private "db"
		// directory.
		if (ACoDriverActivity.DEBUG) {
			this.dbFile = new File(this.context.getExternalFilesDir(null), this.dbName);
		} else {
			this.dbFile = new File(this.context.getDir("db", Context.MODE_PRIVATE), this.dbName);
		}

		// On first run the database bundled in the assets is copied into place.
		if (this.dbFile.exists() == false) {
			try {
				InputStream is = this.context.getAssets().open(this.dbName);
				copyFile(is,this.dbFile);
			}
			catch (IOException e)
			{
				// A partial copy would pass for the database on the next start.
				this.dbFile.delete();
				DataExchanger.eventSink.dispatchEvent(new SystemEventArgs(this, SystemEventValue.SystemEventTypes.FATAL_DB_ERROR, e.getMessage()));
				return;
			}
		}

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

		this.doSignDetection = preferences.getBoolean(PreferenceKeys.DO_SERVER_DETECTION, PreferenceDefaultValues.DO_SERVER_DETECTION);
		this.showHazards = preferences.getBoolean(PreferenceKeys.SHOW_HAZARDS, PreferenceDefaultValues.SHOW_HAZARDS);
		this.hazardWarningDistance = preferences.getInt(PreferenceKeys.HAZARD_WARNING_DISTANCE, PreferenceDefaultValues.HAZARD_WARNING_DISTANCE);

		// Threads run only when at least one feature is enabled; otherwise workerThread stays null
		// and onEvent queues nothing.
		if (this.doSignDetection || this.showHazards) {

			// The reader is created first so the updater can be handed it for the join in its
			// cleanup; both threads start only after all fields are set.
			workerThread = new Thread(this, "DatabaseReader");
			this.databaseUpdater = new DatabaseUpdater(this.dbFile);
			this.databaseUpdater.readerThread = workerThread;

			Thread updaterThread = new Thread(this.databaseUpdater, "DatabaseWriter");
			this.databaseUpdater.workerThread = updaterThread;

			this.currentWriterThread = updaterThread;

			workerThread.start();
			updaterThread.start();
		}

	}

	@Override
	public void stop()
	{
		// Clearing the workerThread fields is the loops' stop signal, and interrupt wakes threads
		// blocked in take() or wait(). databaseUpdater is dropped here, but its thread still runs
		// its own cleanup.
		DataExchanger.eventSink.unRegisterEventHandler(this);

		if (workerThread != null) {
			workerThread.interrupt();
			workerThread = null;
		}

		if (this.databaseUpdater != null && this.databaseUpdater.workerThread != null) {
			this.databaseUpdater.workerThread.interrupt();
			this.databaseUpdater.workerThread = null;
			this.databaseUpdater = null;
		}
	}

	/**
	 * Copies the stream in 4096 byte chunks. Both streams are closed, also on failure.
	 */
	public void copyFile(InputStream in, File dst) throws FileNotFoundException,
			IOException {
		try (InputStream input = in; FileOutputStream out = new FileOutputStream(dst)) {

			// Transfer bytes from in to out
			byte[] buf = new byte[4096];
			int len;
			while ((len = input.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		}
	}
	
	@Override
	public boolean onEvent(EventArgs e) {
		
		// Only the exact LocationEventArgs class is queued; subclasses are ignored. Each event
		// goes to both the reader and the writer queue, while the threads that take them run.
		if (e.getClass() == LocationEventArgs.class && workerThread != null)
		{
			locationQueue.add((LocationEventArgs)e);
			updaterLocationQueue.add((LocationEventArgs)e);
		}
		
		return false;
	}

	/**
	 * Prepared once per reader run and closed in cleanUpThreadVariables.
	 */
	private Stmt selectClosestRoadSignStmt;

	@Override
	public void run() {

		if (this.errorMessage != null)
		{
			DataExchanger.eventSink.dispatchEvent(new SystemEventArgs(this, SystemEventValue.SystemEventTypes.INCOMPATIBLE_DEVICE, this.errorMessage));
			return;
		}

		//We have to wait until db mainteance has been done for the first time, before we can start querying
		try {
			Log.d(TAG,"Reader Thread waiting for db maintenace to be done");
			// Local copy, because stop() may clear databaseUpdater while this thread is waiting on
			// it.
			DatabaseUpdater updater = this.databaseUpdater;
			synchronized (updater)
			{
				while (!updater.maintenanceDone)
					updater.wait();
			}

		}
		catch (InterruptedException ex)
		{
			return;
		}

		Log.d(TAG,"Reader Thread starting");

		// stop() may have happened while maintenance ran; the connection is not opened in that
		// case.
		if (workerThread == null) {
			return;
		}

		try
		{
			try
			{
				// read-only, no mutex
				this.dbConnection.open(dbFile.toString(), 32769);
			}
			catch (jsqlite.Exception ex)
			{
				this.postDBError(String.format("Failed to open db. Location Manager Query stopped.\n%s", ex.getMessage()));
				return;
			}

			try {
				// Matches signs inside the bounding box of two points, widened by 35 units each
				// way through xx and yy. The bearing difference is folded to 0–180 (sign 350,
				// heading 10: 340 > 180 gives 20) and must be under 60, the type must fall in
				// either range, and rows come nearest first by Manhattan distance to ?12/?13. Only
				// the first row is read.
				this.selectClosestRoadSignStmt = this.dbConnection.prepare("select id,type,x(position),y(position), bearing, accuracy,boxid from roadsigns rs " +
					"where " +
					"xx between ?1 - 35 and ?2 + 35 " +
					"and yy between ?3 - 35 and ?4 + 35 " +
					"and case when abs(rs.bearing - ?5 ) > 180 then 360 - abs(rs.bearing - ?6) else abs(rs.bearing - ?7) END < 60 " +
					"and ( type between ?8 and ?9 or type between ?10 and ?11 ) " +
					"order by abs(?12 - x(position)) + abs(?13 - y(position))"
				);
			}
			catch (jsqlite.Exception ex)
			{
				this.postDBError(String.format("Failed to compile query. Location Manager Query stopped.\n%s", ex.getMessage()));
				return;
			}

			LocationEventArgs position = null;

			while (workerThread != null) {

				try {
					position = locationQueue.take();
				} catch (InterruptedException e) {
					//...we return...
					return;
				}

				long now = SystemClock.uptimeMillis();

				// Same 1500 ms throttle as the writer, kept in this thread's own
				// lastTimePositionChecked.
				if ((now - lastTimePositionChecked) >= 1500L) {

					lastTimePositionChecked = now;

					// The first accepted position only seeds lastPosition, because the
					// sign-detection search needs two points.
					if (lastPosition == null) {
						lastPosition = position;
						continue;
					}

					try {
						boolean hasRecords = false;

						LocationEventArgs projectedPosition = null;

						// The hazard search spans from the current position to the projected
						// position that the location manager returns for hazardWarningDistance,
						// over types 1000–2999.
						if (this.showHazards)
						{
							projectedPosition = DataExchanger.locationManager.getProjectedPosition(false, this.hazardWarningDistance);

							if (projectedPosition != null) {

							this.selectClosestRoadSignStmt.reset();
							this.selectClosestRoadSignStmt.clear_bindings();

							this.selectClosestRoadSignStmt.bind(1, position.easting < projectedPosition.easting ? position.easting : projectedPosition.easting);
							this.selectClosestRoadSignStmt.bind(2, position.easting > projectedPosition.easting ? position.easting : projectedPosition.easting);
							this.selectClosestRoadSignStmt.bind(3, position.northing < projectedPosition.northing ? position.northing : projectedPosition.northing);
							this.selectClosestRoadSignStmt.bind(4, position.northing > projectedPosition.northing ? position.northing : projectedPosition.northing);
							this.selectClosestRoadSignStmt.bind(5, position.location.getBearing());
							this.selectClosestRoadSignStmt.bind(6, position.location.getBearing());
							this.selectClosestRoadSignStmt.bind(7, position.location.getBearing());
							this.selectClosestRoadSignStmt.bind(8, 1000);
							this.selectClosestRoadSignStmt.bind(9, 2999);
							this.selectClosestRoadSignStmt.bind(10, 1000);
							this.selectClosestRoadSignStmt.bind(11, 2999);
							this.selectClosestRoadSignStmt.bind(12, position.easting);
							this.selectClosestRoadSignStmt.bind(13, position.northing);

							hasRecords = this.selectClosestRoadSignStmt.step();
						}
						}

						// Runs only when the hazard search found nothing; it covers the stretch
						// since lastPosition, over types 0–999 and 3000–3999.
						if (hasRecords  == false && this.doSignDetection) {

							this.selectClosestRoadSignStmt.reset();
							this.selectClosestRoadSignStmt.clear_bindings();

							this.selectClosestRoadSignStmt.bind(1, (position.easting < lastPosition.easting ? position.easting : lastPosition.easting));
							this.selectClosestRoadSignStmt.bind(2, (position.easting > lastPosition.easting ? position.easting : lastPosition.easting));
							this.selectClosestRoadSignStmt.bind(3, (position.northing < lastPosition.northing ? position.northing : lastPosition.northing));
							this.selectClosestRoadSignStmt.bind(4, (position.northing > lastPosition.northing ? position.northing : lastPosition.northing));
							this.selectClosestRoadSignStmt.bind(5, position.location.getBearing());
							this.selectClosestRoadSignStmt.bind(6, position.location.getBearing());
							this.selectClosestRoadSignStmt.bind(7, position.location.getBearing());
							this.selectClosestRoadSignStmt.bind(8, 0);
							this.selectClosestRoadSignStmt.bind(9, 999);
							this.selectClosestRoadSignStmt.bind(10, 3000);
							this.selectClosestRoadSignStmt.bind(11, 3999);
							this.selectClosestRoadSignStmt.bind(12, position.easting);
							this.selectClosestRoadSignStmt.bind(13, position.northing);

							hasRecords = this.selectClosestRoadSignStmt.step();
						}

						if (hasRecords) {
							String signId = this.selectClosestRoadSignStmt.column_string(0);

							if (workerThread == null) {
								return;
							}

							// The sign dispatched last is not reported again, however many checks
							// in a row find it.
							if (signId.equals(this.lastDetectedSignId) == false)
							{
								int signType = this.selectClosestRoadSignStmt.column_int(1);

								float signPosEasting = (float) this.selectClosestRoadSignStmt.column_double(2);
								float signPosNorthing = (float) this.selectClosestRoadSignStmt.column_double(3);
								int signBearing = (int) this.selectClosestRoadSignStmt.column_double(4);
								int accuracy = this.selectClosestRoadSignStmt.column_int(5);
								String boxid = this.selectClosestRoadSignStmt.column_string(6);

								float[] positionArray = new float[2];
								positionArray[0] = signPosEasting;
								positionArray[1] = signPosNorthing;

								// The database returns projected coordinates; they are converted
								// back to longitude/latitude for the Location.
								nativeGetPolarFromCartesianPosition(positionArray);

								Location signLocation = new Location("database");
								signLocation.setLongitude(positionArray[0]);
								signLocation.setLatitude(positionArray[1]);
								signLocation.setBearing(signBearing);
								signLocation.setAccuracy(accuracy);

								// The result is both recorded in DataExchanger and broadcast as a
								// sign detection event.
								DataExchanger.AddDatabaseDetectionResult(new DatabaseDetectionResult(UUID.fromString(signId),signType,signLocation, signPosEasting, signPosNorthing, boxid));

								DataExchanger.eventSink.dispatchEvent(new SignDetectionEventArgs(this, signType, new LocationEventArgs(this, signLocation, signPosEasting, signPosNorthing, boxid)));

								this.lastDetectedSignId = signId;
							}
						}
					} catch (jsqlite.Exception ex) {
						this.postDBError(ex.getMessage());
						// continue skips updating lastPosition, so the next search still starts
						// from the older point.
						continue;
					}

					lastPosition = position;
				}
			}
		}
		catch (NumberFormatException e)
		{
			this.postDBError(e.getMessage());
		}
		finally
		{
			cleanUpThreadVariables();
		}
	}

	@Override
	protected void cleanUpThreadVariables() {

		tryCloseStmt(this.selectClosestRoadSignStmt);

		lastPosition = null;
		lastDetectedSignId = null;

		try {
			this.dbConnection.close();
			Log.d(TAG, "DB Reader Connection closed");
		} catch (jsqlite.Exception e) {
		}
	}
}
