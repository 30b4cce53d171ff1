/*
 * Drives the running activity through its dialogs. Helpers dispatch a SystemEventArgs on
 * DataExchanger's event sink, poll the main looper until a new dialog shows, and compare its title
 * and message. Tests cover a camera that cannot open, fatal errors, the "show again" box, the FREE
 * countdown stored in preferences stopping the camera and sensors, the purchase offer, and
 * DialogHelper's queueing, HTML and toasts. Each test starts its own activity through AppHost, and
 * tearDown destroys it so the services are shut down between tests.
 */
package com.belvemex.aCoDriver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.graphics.drawable.LevelListDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.CheckBox;
import android.widget.TextView;

import com.belvemex.aCoDriver.data.DataExchanger;
import com.belvemex.aCoDriver.data.FeatureManager.FeatureType;
import com.belvemex.aCoDriver.data.event.SystemEventArgs;
import com.belvemex.aCoDriver.data.event.SystemEventValue.SystemEventTypes;
import com.belvemex.aCoDriver.gauges.GaugeManager;
import com.belvemex.aCoDriver.gauges.GaugeType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The activity's answers to system events, the FREE level's daily countdown and DialogHelper. */
@RunWith(RobolectricTestRunner.class)
public class EventDialogTest {

	/** Runs the app's posted work until a dialog other than old shows (null after ~3 s). */
	static AlertDialog awaitDialog(AlertDialog old) throws Exception {
		// Sixty rounds of 50 ms. The sleep lets the app's other threads post their work, and idle
		// runs it on the main looper.
		for (int i = 0; i < 60; i++) {
			Thread.sleep(50);
			AppHost.idle();
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// A dialog counts only if it differs from old and is showing. With old null and no
			// dialog yet, the first check fails and isShowing is not reached.
			if (d != old && d.isShowing())
				return d;
		}
		return null;
	}

	static AlertDialog on(SystemEventTypes type, Object value) throws Exception {
		// Taken before dispatch, so a dialog left from earlier is not mistaken for the answer.
		AlertDialog old = ShadowAlertDialog.getLatestAlertDialog();
		DataExchanger.eventSink.dispatchEvent(new SystemEventArgs(EventDialogTest.class, type, value));
		return awaitDialog(old);
	}

	/**
	 * Joins title and message with | so that one assertEquals checks both.
	 */
	static String text(AlertDialog d) {
		return shadowOf(d).getTitle() + "|" + shadowOf(d).getMessage();
	}

	static void click(AlertDialog d, int button) {
		d.getButton(button).performClick();
		AppHost.idle();
	}

	static Camera camera() {
		// Reads the camera manager's private camera field, the instance the app opened.
		return ReflectionHelpers.getField(DataExchanger.cameraManager, "camera");
	}

	/** Starts the app on a FREE level with today's countdown at the given seconds. */
	static ACoDriverActivity startWithSecondsLeft(int seconds) {
		// Stores the seconds left and the current time as the last run, so the FREE countdown
		// starts from the given value.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("remainingSecondsForToday", seconds).putLong("lastRunDate", System.currentTimeMillis()).commit();
		return AppHost.start();
	}

	@After
	public void tearDown() {
		// Skipped when the activity is already destroyed. Otherwise pausing, stopping and
		// destroying it shuts DataExchanger down before the next test.
		if (AppHost.controller != null && !AppHost.controller.get().isDestroyed())
			AppHost.controller.pause().stop().destroy();
	}

	/** A host whose camera can't be opened. */
	@Implements(Camera.class)
	public static class BrokenCamera extends ShadowCamera {
		@Implementation
		protected static Camera open() {
			// This message becomes the text of the error dialog.
			throw new RuntimeException("camera gone");
		}
	}

	@Test
	@Config(shadows = BrokenCamera.class)
	public void cameraThatCannotOpenShowsErrorClosedWithOkAndTheAppGoesOn() throws Exception {
		// Only the Location gauge is shown, so getGauge(Location) below finds its view.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(GaugeManager.DISPLAYED_GAUGES, "Location").commit();
		// Uses launch, not start, because start opens the camera itself and would throw under
		// BrokenCamera.
		ACoDriverActivity a = AppHost.launch();
		AlertDialog d = awaitDialog(null);
		assertEquals("Error|camera gone", text(d));
		click(d, DialogInterface.BUTTON_POSITIVE);
		assertFalse(d.isShowing());
		// A plain error leaves the activity running, and location updates still reach the gauge.
		assertFalse(a.isFinishing());

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(48.1);
		fix.setLongitude(11.5);
		for (int i = 0; i < 2; i++)
			shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		TextView latitude = DataExchanger.gaugeManager.getGauge(GaugeType.Location).findViewById(R.id.gauge_indicator);
		// Polls for up to about 3 s until the latitude shows with five decimals.
		for (int i = 0; i < 60 && !latitude.getText().toString().equals("48.10000"); i++) {
			Thread.sleep(50);
			AppHost.idle();
		}
		assertEquals("48.10000", latitude.getText().toString());
	}

	@Test
	public void fatalErrorOkFinishesTheActivity() throws Exception {
		ACoDriverActivity a = AppHost.start();
		AlertDialog d = on(SystemEventTypes.FATAL_DB_ERROR, "database broken");
		assertEquals("Error|database broken", text(d));
		// The fatal dialog finishes the activity only once OK is pressed.
		assertFalse(a.isFinishing());
		click(d, DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
	}

	@Test
	public void showAgainMessageStaysAwayOnceUnticked() throws Exception {
		ACoDriverActivity a = AppHost.start();
		AlertDialog d = on(SystemEventTypes.BAD_ORIENTATION, null);
		assertEquals(a.getString(R.string.warning) + "|" + a.getString(R.string.bad_orientation_message), text(d));
		CheckBox box = d.findViewById(R.id.checkboxStartupUpMessagesShowAgain);
		assertTrue(box.isChecked());
		// Unticks the box, which starts ticked. After OK, the same event waits the full 3 s and
		// yields null.
		box.performClick();
		click(d, DialogInterface.BUTTON_POSITIVE);
		assertNull(on(SystemEventTypes.BAD_ORIENTATION, null));
	}

	@Test
	public void countdownEndStopsTheServices() throws Exception {
		// One second left, so TIME_EXPIRED follows shortly after start.
		ACoDriverActivity a = startWithSecondsLeft(1);
		ShadowSensorManager sensors = shadowOf((SensorManager) a.getSystemService(Context.SENSOR_SERVICE));
		AlertDialog d = awaitDialog(null);
		assertEquals(a.getString(R.string.time_expired_title) + "|" + a.getString(R.string.time_expired_message), text(d));
		// By the time the dialog shows, the posted stop has released the camera and removed the
		// acceleration listener.
		assertTrue(shadowOf(camera()).isReleased());
		assertFalse(sensors.hasListener(DataExchanger.accelerationManager));
	}

	@Test
	public void spentCountdownEndsTheServicesAgainAfterPauseAndResume() throws Exception {
		// Zero seconds: the countdown is already spent at start.
		startWithSecondsLeft(0);
		assertNotNull(awaitDialog(null));
		Camera first = camera();
		assertTrue(shadowOf(first).isReleased());
		// Resuming opens a new camera. Because the countdown is still spent, that camera is
		// released again, polled for up to about 3 s.
		AppHost.controller.pause().resume();
		Camera second = camera();
		assertNotSame(first, second);
		for (int i = 0; i < 60 && !shadowOf(second).isReleased(); i++) {
			Thread.sleep(50);
			AppHost.idle();
		}
		assertTrue(shadowOf(second).isReleased());
	}

	@Test
	public void purchaseOfferLeavesLevelFreeAndSaysNoUpgrades() throws Exception {
		ACoDriverActivity a = startWithSecondsLeft(1);
		AlertDialog timeOut = awaitDialog(null);
		// Chooses the upgrade. The sale does not go through, so NO_COMMERCIAL_UPGRADES shows its
		// message and the level stays FREE.
		click(timeOut, DialogInterface.BUTTON_POSITIVE);
		AlertDialog d = awaitDialog(timeOut);
		assertNotNull(d);
		assertEquals(a.getString(R.string.upgrade) + "|" + a.getString(R.string.no_commercial_upgrades_message), text(d));
		assertEquals(FeatureType.FREE, DataExchanger.featureManager.getFeatures());
	}

	@Test
	public void timeExtensionDialogShowsAgainAfterOneClosedWithBackOrSuppressedByItsBox() throws Exception {
		ACoDriverActivity a = AppHost.start();
		// With this key false, a dialog that names it is not shown.
		PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("hiddenTimeout", false).commit();
		a.dialogHelper.ShowDialog("Time", "first", false, "OK", "", null, null, false, true, true, 0);
		// Closes the first dialog as Back would, without pressing a button.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		AppHost.idle();
		a.dialogHelper.ShowDialog("Time", "hidden", false, "OK", "", null, "hiddenTimeout", false, true, true, 0);
		a.dialogHelper.ShowDialog("Time", "third", false, "OK", "", null, null, false, true, true, 0);
		// The third dialog shows, so neither the cancelled first nor the suppressed second holds
		// it back.
		assertEquals("Time|third", text(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void secondDialogWaitsForTheFirstAndHtmlMessagesAndToastsShow() throws Exception {
		ACoDriverActivity a = AppHost.start();
		a.dialogHelper.ShowError("first");
		// Queued behind the error dialog, so it shows only once the first is closed.
		a.dialogHelper.ShowMessage("Tip", "<b>Drive</b> safely <img src='/agt_add_to_autorun.png'/>", false, true, 0);
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Error|first", text(first));
		click(first, DialogInterface.BUTTON_POSITIVE);
		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(first, second);
		assertTrue(second.isShowing());
		Spanned html = (Spanned) ((TextView) second.findViewById(R.id.dialog_html_text_view)).getText();
		// The bold tag is rendered rather than shown as text, and the img tag becomes an ImageSpan
		// holding a LevelListDrawable.
		assertTrue(html.toString().startsWith("Drive safely "));
		assertTrue(html.getSpans(0, html.length(), ImageSpan.class)[0].getDrawable() instanceof LevelListDrawable);

		a.dialogHelper.showToast("saved");
		assertEquals("saved", ShadowToast.getTextOfLatestToast());
	}
}
