/*
 * Runs the app under Robolectric against a SignServer on a free local port, feeds it GPS fixes,
 * touches and looper time, and checks what reaches the server, the app's db.sqlite and the UI.
 * Each test calls start() first: it seeds the server, resets two static fields, writes serverUrl
 * and any extra string preferences, starts the activity and records every SystemEventArgs type
 * into events. The await helpers poll on wall-clock time for up to 15 s while running the main
 * looper, so results that other threads post can reach the UI. The lon field moves east with every
 * drive() and gives tests a base for placing signs ahead.
 */
package com.belvemex.aCoDriver.data;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvemex.aCoDriver.ACoDriverActivity;
import com.belvemex.aCoDriver.AppHost;
import com.belvemex.aCoDriver.R;
import com.belvemex.aCoDriver.data.event.SystemEventArgs;
import com.belvemex.aCoDriver.data.event.SystemEventValue.SystemEventTypes;
import com.belvemex.aCoDriver.data.transport.OperationResult;
import com.belvemex.aCoDriver.data.transport.UserResult;
import com.belvemex.aCoDriver.gauges.GaugeType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.SignServer;

/** The server and database jobs of ServerManager and DatabaseManager, run in the app against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

	/**
	 * METRES_PER_DEGREE_LON turns metres driven east into degrees of longitude; for example, 25 m
	 * adds 25 / 74370 ≈ 0.000336°.
	 */
	private static final double LAT = 48.1, METRES_PER_DEGREE_LON = 74370;
	private SignServer server;
	private ACoDriverActivity activity;
	/**
	 * JUnit makes a new instance for each test method, so every test starts from longitude 11.5.
	 */
	private double lon = 11.5;
	/**
	 * Copy-on-write lets the event handler add entries while the test thread runs contains() or
	 * toString() over the list.
	 */
	private final List<SystemEventTypes> events = new CopyOnWriteArrayList<>();

	@After
	public void tearDown() {
		// The maintenance test destroys the activity itself and clears this field, so the
		// controller is not destroyed a second time.
		if (activity != null)
			AppHost.controller.pause().stop().destroy();
		if (server != null)
			server.stop();
	}

	/** Starts the stand-in (seeded with the JSON unless null) and the app pointed at it. */
	private void start(String seedJson, String... stringPrefs) throws Exception {
		String seed = null;
		if (seedJson != null) {
			File file = File.createTempFile("seed", ".json");
			file.deleteOnExit();
			// Single quotes in the test literals become double quotes here, so the JSON in the
			// tests needs no escaping.
			Files.writeString(file.toPath(), seedJson.replace('\'', '"'));
			seed = file.toString();
		}
		// Port 0 makes the server bind a free port, which getUrl() then reports.
		server = SignServer.start(0, seed);
		// statics outlive a test while Robolectric's clock starts anew
		ReflectionHelpers.setStaticField(DataExchanger.class, "lastDetectionAddedAt", 0L);
		ReflectionHelpers.setStaticField(LocationManager.class, "lastLocation", null);
		// The URL and the key/value pairs must be stored before AppHost.start() so the app reads
		// them at startup; an odd number of stringPrefs throws at i + 1.
		android.content.SharedPreferences.Editor editor = prefs().edit().putString("serverUrl", server.getUrl());
		for (int i = 0; i < stringPrefs.length; i += 2)
			editor.putString(stringPrefs[i], stringPrefs[i + 1]);
		editor.commit();
		activity = AppHost.start();
		// The handler is registered only after startup, so events raised earlier are not in the
		// list; tests clear it before the step they check.
		DataExchanger.eventSink.registerEventHandler(e -> {
			if (e instanceof SystemEventArgs)
				events.add(((SystemEventArgs) e).systemEventType);
			return false;
		});
	}

	/** A seed file's JSON with one sign in the box at signLon. */
	private static String oneSign(String box, String id, int type, float signLon) {
		// For example, box "b", type 50 yields {"signs": {"b": [{"Id": …, "TypeId": 50,
		// "Latitude": 48.1, …}]}} once start() swaps the quotes.
		return "{'signs': {'" + box + "': [{'Id': '" + id + "', 'TypeId': " + type + ", 'Latitude': " + LAT
				+ ", 'Longitude': " + signLon + ", 'Bearing': 90, 'Accuracy': 5}]}}";
	}

	private static File db() {
		return new File(RuntimeEnvironment.getApplication().getDir("db", Context.MODE_PRIVATE), "db.sqlite");
	}

	private static String revision(String box) {
		// Gives "" while the box has no row or the file is busy, so a test's equals("1") stays
		// false until the app writes the box.
		return query(db(), "select revision from boxes where id = ?", box);
	}

	private static android.content.SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Polls (running the main looper) until done, for at most 15 s. */
	private static void await(String what, BooleanSupplier done) throws InterruptedException {
		// The deadline uses real time because Robolectric's clock only moves when the looper is
		// idled.
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(50);
			AppHost.idle();
		}
	}

	private String status(int buttonId) {
		// The cast selects String.valueOf(Object), so the status is compared by its string form,
		// and a null status gives "null".
		return String.valueOf((Object) ((com.belvemex.aCoDriver.view.MainUiButton) activity.findViewById(buttonId)).getStatus());
	}

	/** Also waits for the activity's fetch of tip and message after the login, so that it can't meet a stopped server. */
	private void awaitOnline() throws InterruptedException {
		await("the satellite button ONLINE", () -> status(R.id.status_bar_field_satellite).equals("ONLINE"));
		// Waits until no thread named ServerMessages is alive, so a later server.stop() cannot cut
		// off that fetch.
		await("the start's tip and message", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("ServerMessages")));
	}

	/** Drives east along LAT: one GPS fix every `metres`, `ms` apart on the app's clock. */
	private void drive(int fixes, double metres, long ms) {
		for (int i = 0; i < fixes; i++) {
			lon += metres / METRES_PER_DEGREE_LON;
			JobsTest.fix(lon, LAT);
			// idleFor moves the app's clock ahead by ms and runs the tasks that fall due, which
			// spaces the fixes ms apart.
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
		}
	}

	/** Keeps driving, one fix per poll, until done: the database threads skip fixes that come too fast. */
	private void awaitDriving(String what, double metres, BooleanSupplier done) throws InterruptedException {
		await(what, () -> {
			// Each poll sends one fix 2 s later on the app's clock, after a 50 ms real sleep in
			// await().
			drive(1, metres, 2000);
			return done.getAsBoolean();
		});
	}

	private static void longPress(View button) {
		long down = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// Idling 600 ms between ACTION_DOWN and ACTION_UP lets the view's pending long-press run
		// before the finger lifts.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
		button.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
		AppHost.idle();
	}

	/** Polls until done, waking the UploadWorker each time as its 30 s timer would (a wake-up is lost while it runs). */
	private static void awaitUpload(String what, BooleanSupplier done) throws InterruptedException {
		// Notifying requires holding the monitor; without synchronized, notifyAll() throws
		// IllegalMonitorStateException.
		Object lock = ReflectionHelpers.getField(DataExchanger.serverManager, "uploadWorkerLock");
		await(what, () -> {
			synchronized (lock) {
				lock.notifyAll();
			}
			return done.getAsBoolean();
		});
	}

	private static String scoreText() {
		return ((TextView) DataExchanger.gaugeManager.getGauge(GaugeType.Score).findViewById(R.id.gauge_indicator)).getText().toString();
	}

	@Test
	public void deviceRegistersAndSatelliteFailsWhenServerIsDown() throws Exception {
		start(null);
		awaitOnline();

		server.stop();
		View satellite = activity.findViewById(R.id.status_bar_field_satellite);
		longPress(satellite); // connection off
		await("the satellite button OFF", () -> status(R.id.status_bar_field_satellite).equals("OFF"));
		// Clearing here keeps earlier connection events from satisfying the wait below.
		events.clear();
		// The server is already stopped, so turning the connection on makes registration fail, and
		// the button must end as FAILED with no login.
		longPress(satellite); // on again: registers with the stopped server
		await("a failed connection", () -> events.contains(SystemEventTypes.SM_CONNECTION_FAILED));
		AppHost.idle();
		assertEquals("FAILED", status(R.id.status_bar_field_satellite));
		assertFalse(events.contains(SystemEventTypes.SM_LOGGED_IN));
	}

	@Test
	public void detectionAndHazardAreReportedWithTraceImageAndScore() throws Exception {
		start(null, "DISPLAYED_GAUGES", "Score");
		awaitOnline();
		// 12 fixes of 25 m, 1 s apart, move the car 300 m before the two detections and 300 m
		// after them.
		drive(12, 25, 1000);
		// The images begin with the JPEG start-of-image bytes 0xFF 0xD8; 50 and 80 are the values
		// the test expects as sign types on the server.
		DataExchanger.AddDetectionImage(new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2, 3 }, 50, 0, new ArrayList<Constraint>());
		DataExchanger.AddDetectionImage(new byte[] { (byte) 0xFF, (byte) 0xD8, 4, 5, 6 }, 80, 0, new ArrayList<Constraint>());
		drive(12, 25, 1000);
		String box = LocationManager.getLastPosition().boxid;

		// two signs answered in one round: both scores of 10 count
		awaitUpload("the image uploads", () -> server.getImageCount() == 2);
		await("the score", () -> scoreText().equals("20"));
		SignServer.Sign optical = server.getSigns(box).get(0);
		assertEquals(50, optical.TypeId);
		assertEquals(20, optical.locations.size());

		longPress(activity.findViewById(R.id.status_bar_field_warning));
		// The warning button's report adds a third sign to the same box, so the score rises by
		// another 10 to 30.
		awaitUpload("the hazard report", () -> server.getSigns(box).size() == 3);
		SignServer.Sign hazard = server.getSigns(box).get(2);
		assertEquals(2000, hazard.TypeId);
		assertNull(hazard.locations);
		await("the summed score", () -> scoreText().equals("30"));
		assertEquals(2, server.getImageCount());
	}

	@Test
	public void accountCallsGiveTheServersAnswers() throws Exception {
		start("{'tips': [{'Id': 1, 'Message': 'tip 1'}, {'Id': 2, 'Message': 'tip 2'}],"
				+ " 'messages': [{'Id': 1, 'Message': 'msg 1'}, {'Id': 2, 'Message': 'msg 2'}]}");
		awaitOnline();
		// the activity fetches the first tip and message after logging in
		await("the start's tip and message", () -> prefs().getInt("lastTipId", -1) == 1 && prefs().getInt("lastMessageId", -1) == 1);
		ServerManager sm = DataExchanger.serverManager;
		assertEquals("tip 2", sm.GetTip());
		assertNull(sm.GetTip());
		assertEquals("msg 2", sm.GetMessage());
		assertNull(sm.GetMessage());

		OperationResult created = sm.CreateUser("anna", "secret", "anna@example.org");
		assertTrue(created.Success());
		// CreateUser returns the link code as its Message, and LinkAccount binds that code to this
		// device.
		assertEquals("Linked to anna", sm.LinkAccount(created.Message).Message);
		assertEquals("anna@example.org", ((UserResult) sm.GetUser()).Email);

		OperationResult wrong = sm.Login("anna", "wrong");
		assertFalse(wrong.Success());
		assertEquals("Unknown login or wrong password", wrong.Message);
		assertTrue(sm.Login("anna", "secret").Success());
		assertEquals("Updated", sm.UpdateUser("new@example.org", "secret2", false).Message);
		assertEquals("new@example.org", ((UserResult) sm.GetUser()).Email);
		assertTrue(sm.Login("anna", "secret2").Success());
		assertEquals("Password reset sent", sm.resetPassword("new@example.org").Message);
		// After UpdateUser the old address belongs to no user, so the reset is refused.
		assertEquals("Unknown email", sm.resetPassword("anna@example.org").Message);
		// A non-ASCII address must survive the request body's charset on the way to the server and
		// back.
		assertEquals("Updated", sm.UpdateUser("jiří@example.org", "secret2", false).Message);
		assertEquals("jiří@example.org", ((UserResult) sm.GetUser()).Email);
	}

	@Test
	public void fetchedBoxLandsInDatabaseAndItsSignIsShownWhenDrivenPast() throws Exception {
		// The sign lies 200 m east of the start; getBoxIdForPosition takes longitude before
		// latitude.
		float signLon = (float) (lon + 200 / METRES_PER_DEGREE_LON);
		String box = DatabaseManager.getBoxIdForPosition(signLon, (float) LAT);
		String signId = "00000000-0000-0000-0000-000000000050";
		start(oneSign(box, signId, 50, signLon));
		awaitOnline();
		// Two fixes are enough for the app to fetch the sign's box; its revision is 1 because the
		// seed adds a single sign.
		drive(2, 40, 2000);
		await("the box in db.sqlite", () -> revision(box).equals("1"));
		assertEquals("50 " + box, query(db(), "select type || ' ' || boxId from roadsigns where id = ?", signId));

		awaitDriving("the sign in SignView", 40, () -> signResource() == R.drawable.schild50);
	}

	@Test
	public void hazardAheadInDatabaseIsShown() throws Exception {
		float hazardLon = (float) (lon + 300 / METRES_PER_DEGREE_LON);
		String box = DatabaseManager.getBoxIdForPosition(hazardLon, (float) LAT);
		// Type 2000 is the type the warning button's report carries in the hazard test above.
		start(oneSign(box, "00000000-0000-0000-0000-000000002000", 2000, hazardLon)); // as a warning button stored it
		awaitOnline();
		drive(2, 40, 2000);
		await("the box in db.sqlite", () -> revision(box).equals("1"));
		awaitDriving("the hazard in SignView", 40, () -> signResource() == R.drawable.schild_gefahr);
	}

	@Test
	public void changedBoxIsUpdatedPartiallyAfterFifteenMinutes() throws Exception {
		float signLon = (float) (lon + 500 / METRES_PER_DEGREE_LON);
		String box = DatabaseManager.getBoxIdForPosition(signLon, (float) LAT);
		String oldId = "00000000-0000-0000-0000-000000000001", newId = "00000000-0000-0000-0000-000000000002";
		start(oneSign(box, oldId, 50, signLon));
		awaitOnline();
		drive(2, 10, 2000);
		await("the box in db.sqlite", () -> revision(box).equals("1"));
		server.removeSign(box, oldId);
		// Deleting the sign makes revision 2 and adding the new one makes revision 3, so a partial
		// update must bring the box to 3.
		server.addSign(box, newId, 70, (float) LAT, signLon, 90, 5);
		// Sixteen minutes on the app's clock pass the fifteen-minute wait in the test's name, so
		// the next fixes trigger a refresh.
		shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(16));
		awaitDriving("the update in db.sqlite", 10, () -> revision(box).equals("3"));
		// query() gives "" when no row matches, so the deleted sign's row must be gone.
		assertEquals("", query(db(), "select type from roadsigns where id = ?", oldId));
		assertEquals("70", query(db(), "select type from roadsigns where id = ?", newId));
	}

	@Test
	public void hazardReportFailedWhileServerWasDownIsSentLater() throws Exception {
		start(null);
		awaitOnline();
		// Three fixes 2 s apart move the app's clock 6 s.
		drive(3, 25, 2000); // the clock past 5 s, so that GetDetectionResults does not wait
		String box = LocationManager.getLastPosition().boxid;
		longPress(activity.findViewById(R.id.status_bar_field_warning));
		events.clear(); // before the stop: a box fetch meeting the stopping server may fail first
		server.stop();
		awaitUpload("the failed report", () -> events.contains(SystemEventTypes.SM_CONNECTION_FAILED));
		// Restarting on the same port keeps the app's serverUrl valid, and a null seed leaves the
		// new server empty.
		server = SignServer.start(new java.net.URI(server.getUrl()).getPort(), null);
		Object lock = ReflectionHelpers.getField(DataExchanger.serverManager, "connectionLock");
		synchronized (lock) {
			lock.notifyAll(); // what the connection's 30 s timer would do
		}
		awaitOnline();
		awaitUpload("the hazard report", () -> server.getSigns(box).size() == 1);
	}

	@Test
	public void lostSessionRegistersAgainAndBoxIsFetched() throws Exception {
		start(null);
		awaitOnline();
		server.stop();
		// The new server keeps no sessions, so the app's old token draws a 401 with NOT_LOGGED_IN,
		// and the app must register again before it can fetch the box.
		server = SignServer.start(new java.net.URI(server.getUrl()).getPort(), null);
		String box = DatabaseManager.getBoxIdForPosition((float) lon, (float) LAT);
		// A null id makes addSign choose a random UUID, giving the box revision 1.
		server.addSign(box, null, 50, (float) LAT, (float) lon, 90, 5);
		events.clear();
		awaitDriving("the box in db.sqlite", 10, () -> revision(box).equals("1"));
		assertTrue(events.toString(), events.contains(SystemEventTypes.SM_NOT_LOGGED_IN));
	}

	private int signResource() {
		ImageView sign = activity.findViewById(R.id.imageViewSign);
		// Returns the resource id the shown bitmap was decoded from, or 0 when no bitmap is shown.
		return sign.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) sign.getDrawable()).getBitmap() != null
				? shadowOf(((BitmapDrawable) sign.getDrawable()).getBitmap()).getCreatedFromResId() : 0;
	}

	/** The first column of the first row, "" for none or while the file is busy. */
	private static String query(File db, String sql, String... values) {
		// Each call opens its own JDBC connection; setString indexes are 1-based, so values[0]
		// fills the first '?'.
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db); PreparedStatement s = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++)
				s.setString(i + 1, values[i]);
			try (ResultSet r = s.executeQuery()) {
				return r.next() ? r.getString(1) : "";
			}
		} catch (java.sql.SQLException e) {
			// A busy or locked file also ends up here, so callers poll until the expected value
			// appears.
			return "";
		}
	}

	@Test
	public void maintenanceEvictsOldestBoxPastRecordLimitVacuumsAndSwitchesJournalModes() throws Exception {
		File db = db();
		// Starts from the app's bundled database asset, replacing any file a previous test left
		// behind.
		Files.copy(RuntimeEnvironment.getApplication().getAssets().open("db.sqlite"), db.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db);
				PreparedStatement box = c.prepareStatement("insert into boxes (id, revision, lastUpdated) values (?, 1, ?)");
				PreparedStatement sign = c.prepareStatement("insert into roadsigns (id, type, boxId) values (?, 50, ?)")) {
			// One transaction with batched inserts writes the 100001 sign rows quickly.
			c.setAutoCommit(false);
			// Each row is box id, lastUpdated and sign count; box "2 2" has the later lastUpdated,
			// so 95001 + 5000 = 100001 rows must lose the 5000 of the older box "1 1".
			String[][] boxes = { { "2 2", "2024-01-01T00:00:00", "95001" }, { "1 1", "2020-01-01T00:00:00", "5000" } };
			for (String[] b : boxes) {
				box.setString(1, b[0]);
				box.setString(2, b[1]);
				box.executeUpdate();
				for (int i = 0; i < Integer.parseInt(b[2]); i++) {
					sign.setString(1, b[0] + "/" + i);
					sign.setString(2, b[0]);
					sign.addBatch();
				}
				sign.executeBatch();
			}
			c.commit();
		}
		start(null);
		// The journal mode turns to WAL only after maintenance, so the counts below are checked on
		// the finished result.
		await("WAL after maintenance", () -> query(db, "pragma journal_mode").equals("wal"));
		assertEquals("95001", query(db, "select count(*) from roadsigns"));
		assertEquals("2 2", query(db, "select group_concat(id) from boxes"));
		// A free-list count of 0 shows the file was vacuumed after the eviction.
		assertEquals("0", query(db, "pragma freelist_count"));

		AppHost.controller.pause().stop().destroy();
		// Clearing the field keeps tearDown from destroying the activity again.
		activity = null;
		// Stopping the activity must return the file to the DELETE journal mode.
		await("DELETE after stop", () -> query(db, "pragma journal_mode").equals("delete"));
	}

	@Test
	public void storedTipIsShownAtStartAsHtmlMessage() throws Exception {
		start("{'tips': [{'Id': 7, 'Message': '<b>Brake</b> early'}]}");
		awaitOnline();
		await("the tip dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.app_name), shadowOf(dialog).getTitle().toString());
		TextView html = shadowOf(dialog).getView().findViewById(R.id.dialog_html_text_view);
		assertNotNull(html);
		// The <b> markup is rendered rather than shown, so only the plain text remains.
		assertEquals("Brake early", html.getText().toString());
	}
}
