/*
 * Runs user tasks on the real main screen started by AppHost, and on the settings, gauge picker
 * and gauge dialogs it opens. The activity field and the settings controller are shared between
 * the tests and their helpers. openPreferences pauses the main screen and builds the settings
 * screen, and choose destroys that screen and resumes the main one, so the two are used in pairs.
 * waitFor and waitForFrames poll a condition between AppHost.idle() calls. Touch helpers dispatch
 * MotionEvents and advance the main looper clock so that long presses fire. Private state such as
 * the camera, button status and speed warn time is read through ReflectionHelpers.
 */
package com.belvemex.aCoDriver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.belvemex.aCoDriver.data.DataExchanger;
import com.belvemex.aCoDriver.data.DatabaseManager;
import com.belvemex.aCoDriver.data.FeatureManager;
import com.belvemex.aCoDriver.data.SpeedManager;
import com.belvemex.aCoDriver.data.event.SystemEventArgs;
import com.belvemex.aCoDriver.data.event.SystemEventValue.SystemEventTypes;
import com.belvemex.aCoDriver.gauges.Gauge;
import com.belvemex.aCoDriver.gauges.GaugeType;
import com.belvemex.aCoDriver.view.SeekBarPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Feature level, camera size, database start and stop, settings, gauges and the button bar, run through the app. */
@RunWith(RobolectricTestRunner.class)
public class UserJobsTest {

	/**
	 * Set by each test from AppHost.start(); tearDown checks it to see whether the main screen
	 * still needs shutting down.
	 */
	private ACoDriverActivity activity;
	/**
	 * Controller of the settings screen built by openPreferences; choose destroys it, so every
	 * choose needs a fresh openPreferences first.
	 */
	private ActivityController<PreferencesActivity> settings;

	@After
	public void tearDown() {
		// Tests that never started the screen, or destroyed it themselves, are skipped so the
		// lifecycle does not run twice.
		if (activity != null && !activity.isDestroyed())
			AppHost.controller.pause().stop().destroy();
	}

	@Test
	public void featureManagerStaysFreeAndADeclinedPurchaseTellsNoUpgrades() throws Exception {
		activity = AppHost.start();
		List<Object> events = new CopyOnWriteArrayList<>();
		// Stores each SystemEventArgs by its event type and any other event as it is, so waitFor
		// can look for NO_COMMERCIAL_UPGRADES; the copy-on-write list lets the handler add while
		// the test thread reads.
		DataExchanger.eventSink.registerEventHandler(e -> events.add(e instanceof SystemEventArgs ? ((SystemEventArgs) e).systemEventType : e));
		assertEquals(FeatureManager.FeatureType.FREE, DataExchanger.featureManager.getFeatures());

		// The test expects this purchase flow to end without a purchase: a NO_COMMERCIAL_UPGRADES
		// event, the features left at FREE, and a dialog with the matching message.
		DataExchanger.featureManager.showPurchaseOptionUserClick();
		waitFor("NO_COMMERCIAL_UPGRADES", () -> events.contains(SystemEventTypes.NO_COMMERCIAL_UPGRADES));
		assertEquals(FeatureManager.FeatureType.FREE, DataExchanger.featureManager.getFeatures());
		waitFor("upgrade message", () -> dialogSays(R.string.no_commercial_upgrades_message));
	}

	@Test
	public void chosenPreviewSizeReachesTheCameraAndAutoPicksTheBestUpTo720p() throws Exception {
		// 1920x1080 is added to the host camera's offered sizes before start, so Auto has a size
		// above 720p to pass over and must choose 1280x720.
		addPreviewSize(1920, 1080);
		activity = AppHost.start();
		assertPreviewSize(1280, 720);

		// openPreferences pauses the main screen; choose resumes it, so the camera is opened again
		// with the chosen size.
		ListPreference sizes = (ListPreference) openPreferences(null).findPreference("cameraPreviewSize");
		// Auto is the first entry and the camera's sizes follow, each written as WIDTHxHEIGHT.
		assertEquals("Auto", sizes.getEntryValues()[0]);
		List<CharSequence> values = List.of(sizes.getEntryValues());
		assertTrue(values.toString(), values.contains("640x480") && values.contains("1920x1080"));
		choose(sizes, "640x480");
		assertPreviewSize(640, 480);

		// A new settings screen is built because choose destroyed the previous one.
		choose((ListPreference) openPreferences(null).findPreference("cameraPreviewSize"), "Auto");
		assertPreviewSize(1280, 720);
	}

	@Test
	public void returningToTheMainScreenWhileTheDatabaseIsBeingMaintainedDoesNotHang() throws Exception {
		// Holding the maintenance lock keeps the database writer waiting, as a slow maintenance would.
		synchronized (ReflectionHelpers.getStaticField(DatabaseManager.class, "dbMaintenanceLock")) {
			// Start and pause both run while the lock is held, so the pause reaches the writer
			// while it is still blocked.
			activity = AppHost.start();
			AppHost.controller.pause();
		}
		// Resume runs after the lock is released and must return well within the watchdog's time.
		assertResumesWithoutWaitingForTheWriter();
	}

	@Test
	public void databaseThatCannotBeOpenedIsAFatalErrorAndResumeDoesNotWaitForItsWriter() throws Exception {
		// Plain text written over the file the app opens as its database makes that open fail at
		// start.
		File db = new File(RuntimeEnvironment.getApplication().getDir("db", android.content.Context.MODE_PRIVATE), "db.sqlite");
		Files.writeString(db.toPath(), "not a database");
		activity = AppHost.start();
		// Polls until the latest alert's message begins with "DB Maintenance failed", which is the
		// app's fatal-error report.
		waitFor("the fatal error", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("DB Maintenance failed"));
		AppHost.controller.pause();
		assertResumesWithoutWaitingForTheWriter();
	}

	/**
	 * Resumes the main screen and fails if this takes 9 s or more; after 10 s a watchdog
	 * interrupts the test thread, so a resume stuck in an interruptible wait ends instead of
	 * hanging the run.
	 */
	private static void assertResumesWithoutWaitingForTheWriter() throws InterruptedException {
		Thread main = Thread.currentThread();
		Thread watchdog = new Thread(() -> {
			try {
				Thread.sleep(10000);
				main.interrupt();
			} catch (InterruptedException e) {
			}
		});
		long begin = System.nanoTime();
		watchdog.start();
		AppHost.controller.resume();
		// The interrupt ends the watchdog's sleep through the empty catch, and join waits until it
		// has exited so it cannot interrupt code that runs later.
		watchdog.interrupt();
		watchdog.join();
		// Clears an interrupt the watchdog may have delivered just before it was stopped, so the
		// next sleep or wait in the run is not disturbed.
		Thread.interrupted();
		// 9_000_000_000 ns is 9 s, below the watchdog's 10 s, so a resume that only ended because
		// of the interrupt still fails here.
		assertTrue("resume waited for the stopped database writer", System.nanoTime() - begin < 9_000_000_000L);
	}

	@Test
	public void settingsButtonOpensPreferencesWhoseValuesReachTheirReaders() throws Exception {
		activity = AppHost.start();
		// A long press on the settings field offers a choice between settings and gauges.
		longPress(activity.findViewById(R.id.status_bar_field_settings));
		waitFor("settings or gauges dialog", () -> dialogSays(R.string.settings_or_gauges));
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.settings), choice.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		assertEquals(activity.getString(R.string.gauges), choice.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// The negative button is Settings, as checked above; Robolectric records the activity
		// start rather than launching it, and getNextStartedActivity reads that record.
		choice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.idle();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(PreferencesActivity.class.getName(), next.getComponent().getClassName());

		// The settings screen is built from the intent the app asked to start.
		PreferencesActivity preferences = openPreferences(next);
		// More than 20 rows shows that the whole preference list was loaded.
		assertTrue(preferences.getListView().getAdapter().getCount() > 20);
		ListPreference fps = (ListPreference) preferences.findPreference("maxFPS");
		assertEquals(List.of("15", "10"), List.of(fps.getEntryValues()).stream().map(String::valueOf).toList());
		assertEquals("15", fps.getValue());

		SeekBarPreference warnTime = (SeekBarPreference) preferences.findPreference("speedWarnTime");
		// Builds the preference's row directly, so its SeekBar and label can be inspected without
		// scrolling a list.
		View row = warnTime.getView(null, preferences.getListView());
		SeekBar bar = find(row, SeekBar.class).get(0);
		assertEquals(180, bar.getMax());
		// At its maximum of 180 the bar's row must show the infinity sign.
		warnTime.onProgressChanged(bar, 180, true);
		assertTrue(texts(row).contains("\u221E"));

		// choose closes the settings and resumes the main screen, and after that SpeedManager
		// holds both the unit and the warn time.
		choose((ListPreference) preferences.findPreference("speedUnit"), "mph");
		assertEquals(SpeedManager.SpeedUnit.mph, DataExchanger.speedManager.getSpeedUnit());
		// The seek value 180 reaches SpeedManager multiplied by 1000, as 180000.
		assertEquals(180000, (int) ReflectionHelpers.getField(DataExchanger.speedManager, "speedWarnTime"));
	}

	@Test
	public void chosenGaugeShowsBatteryTemperatureAndKeepsItsPlaceAcrossARestart() throws Exception {
		activity = AppHost.start();
		AppHost.controller.pause();
		// With the main screen paused, the gauge picker runs as its own activity on top of it.
		ActivityController<GaugeSelectActivity> select = Robolectric.buildActivity(GaugeSelectActivity.class).setup();
		ListView list = select.get().getListView();
		// Looks for the picker row whose item equals the BatteryTemperature label; if there are
		// several, the last match is used.
		int row = -1;
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i).equals(activity.getString(R.string.BatteryTemperature)))
				row = i;
		// Clicking the row picks the gauge; after the picker is destroyed and the main screen
		// resumed, the gauge must sit in gaugeLayout.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		select.pause().stop().destroy();
		AppHost.controller.resume();
		AppHost.idle();

		Gauge gauge = DataExchanger.gaugeManager.getGauge(GaugeType.BatteryTemperature);
		assertEquals(activity.findViewById(R.id.gaugeLayout), gauge.getParent());
		SystemClock.sleep(1000);
		// Battery temperature is in tenths of a degree Celsius: 287 is 28.7 °C, which the gauge
		// shows as 28°C.
		activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 287));
		TextView value = gauge.findViewById(R.id.gauge_indicator);
		waitFor("28\u00b0C shown", () -> value.getText().toString().equals("28\u00b0C"));

		// Down at (5,5), a move to (35,25) and up drag the gauge; its new margins are then read as
		// the moved place.
		touch(gauge, MotionEvent.ACTION_DOWN, 5, 5);
		touch(gauge, MotionEvent.ACTION_MOVE, 35, 25);
		touch(gauge, MotionEvent.ACTION_UP, 35, 25);
		ViewGroup.MarginLayoutParams moved = (ViewGroup.MarginLayoutParams) gauge.getLayoutParams();
		int left = moved.leftMargin, top = moved.topMargin;

		// A full destroy and a new start must restore those margins from what the app saved.
		AppHost.controller.pause().stop().destroy();
		activity = AppHost.start();
		Gauge again = DataExchanger.gaugeManager.getGauge(GaugeType.BatteryTemperature);
		ViewGroup.MarginLayoutParams kept = (ViewGroup.MarginLayoutParams) again.getLayoutParams();
		assertEquals(left + "," + top, kept.leftMargin + "," + kept.topMargin);
	}

	@Test
	public void gaugeLongPressEditsItsLookOkKeepsItCancelRestoresIt() throws Exception {
		// Only the BatteryTemperature gauge is shown from the first start.
		prefs().edit().putString("DISPLAYED_GAUGES", "BatteryTemperature").commit();
		activity = AppHost.start();
		Gauge gauge = DataExchanger.gaugeManager.getGauge(GaugeType.BatteryTemperature);
		// held while dragged toward the top left, it is moved and not edited
		touch(gauge, MotionEvent.ACTION_DOWN, 35, 25);
		touch(gauge, MotionEvent.ACTION_MOVE, 5, 5);
		// One second held down is as long as longPress uses, but after the move the settings
		// dialog must not open.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertFalse(ShadowDialog.getLatestDialog() instanceof com.belvemex.aCoDriver.gauges.GaugeSettingsDialog);
		touch(gauge, MotionEvent.ACTION_UP, 5, 5);
		AppHost.idle();

		// A long press without moving opens GaugeSettingsDialog.
		AlertDialog dialog = openGaugeSettings(gauge);
		// Spinner position 2 gives TextSize.Large and position 0 gives Small, as the assertions
		// after each round show.
		select(dialog, 2);
		((CheckBox) dialog.findViewById(R.id.gauge_settings_checkbox_gradient)).performClick();
		// Clicking the gradient box once turns the gradient off, as checked after Ok; the
		// background gets its red channel inverted.
		int background = pickColor(dialog, R.id.gauge_settings_button_background_color, gauge.GetBackgroundColor());
		// Ok keeps the edits and closes the dialog.
		dialog.findViewById(R.id.gauge_settings_button_ok).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(Gauge.TextSize.Large, gauge.GetTextSize());
		assertEquals(background, gauge.GetBackgroundColor());
		assertFalse(gauge.GetHasGradient());

		// Second round: each edit appears on the gauge at once, and Cancel must put back the
		// values kept by the first round.
		int text = gauge.GetTextColor();
		dialog = openGaugeSettings(gauge);
		select(dialog, 0);
		((CheckBox) dialog.findViewById(R.id.gauge_settings_checkbox_gradient)).performClick();
		// The new text colour is on the gauge while the dialog is still open.
		assertEquals(pickColor(dialog, R.id.gauge_settings_button_text_color, text), gauge.GetTextColor());
		assertNotEquals(background, pickColor(dialog, R.id.gauge_settings_button_background_color, background));
		assertEquals(Gauge.TextSize.Small, gauge.GetTextSize());
		assertTrue(gauge.GetHasGradient());
		// Cancel must restore the size, both colours and the gradient to their state before the
		// dialog opened.
		dialog.findViewById(R.id.gauge_settings_button_cancel).performClick();
		assertEquals(Gauge.TextSize.Large, gauge.GetTextSize());
		assertEquals(background, gauge.GetBackgroundColor());
		assertEquals(text, gauge.GetTextColor());
		assertFalse(gauge.GetHasGradient());
	}

	@Test
	public void buttonBarLongPressTogglesShortPressHintsAndSwitchesAudioForAWhile() throws Exception {
		activity = AppHost.start();
		View sign = activity.findViewById(R.id.status_bar_field_signs);
		// A 100 ms press counts as short: the sign field only tells the user to keep it pressed
		// and leaves sign detection on.
		press(sign, 100);
		assertEquals(activity.getString(R.string.main_ui_button_keep_pressed), ShadowToast.getTextOfLatestToast());
		assertTrue(prefs().getBoolean("doSignDetection", true));

		// A long press turns sign detection off, stores that in preferences and shows a toast.
		longPress(sign);
		assertFalse(prefs().getBoolean("doSignDetection", true));
		assertEquals("Sign detection off", ShadowToast.getTextOfLatestToast());
		// The status reads DISABLED straight away and changes to OFF only as frames arrive, so
		// waitForFrames feeds it frames.
		assertEquals("DISABLED", status(sign));
		waitForFrames("sign button OFF", () -> status(sign).equals("OFF"));
		// Compares the gradient colours of the background with those of the grey resource, because
		// they are separate drawable objects.
		assertLooks(sign, R.drawable.status_field_background_grey_gradient);
		longPress(sign);
		assertTrue(prefs().getBoolean("doSignDetection", false));
		waitForFrames("sign button ONLINE", () -> status(sign).equals("ONLINE"));
		assertLooks(sign, R.drawable.status_field_background_green_gradient);
		// The road and car fields switch the same way, each off after one long press.
		longPress(activity.findViewById(R.id.status_bar_field_road));
		longPress(activity.findViewById(R.id.status_bar_field_cars));
		assertFalse(prefs().getBoolean("doRoadDetection", true) || prefs().getBoolean("doCarDetection", true));

		View audio = activity.findViewById(R.id.status_bar_field_audio_control);
		// The audio field works the other way round: a short press turns audio off and the toast
		// is short_click_message filled in with 5.
		press(audio, 100);
		assertFalse(prefs().getBoolean("audioMode", true));
		assertTrue(ShadowToast.showedToast(String.format(activity.getString(R.string.short_click_message), 5)));
		waitFor("audio button OFF", () -> status(audio).equals("OFF"));
		// A second short press turns audio back on.
		press(audio, 100);
		assertTrue(prefs().getBoolean("audioMode", false));
		waitFor("audio button ONLINE", () -> status(audio).equals("ONLINE"));
	}

	// ---- helpers

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Tries the condition up to 1000 times, with a 20 ms sleep and an AppHost.idle() between
	 * tries, which is about 20 s of real time plus idling; the final check fails with the given
	 * description.
	 */
	private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			AppHost.idle();
		}
		assertTrue(what, condition.getAsBoolean());
	}

	/** Waits while the camera delivers (empty) preview frames to the detector. */
	private static void waitForFrames(String what, BooleanSupplier condition) throws InterruptedException {
		// An all-zero 1280x720 NV21 frame: 921,600 luma bytes plus 460,800 chroma bytes, 1,382,400
		// in all.
		byte[] frame = new byte[1280 * 720 * 3 / 2];
		waitFor(what, () -> {
			// Each try first hands one more frame to the camera's preview callback, then checks
			// the condition.
			shadowOf(camera()).invokePreviewCallback(frame);
			return condition.getAsBoolean();
		});
	}

	private static Camera camera() {
		// Read again on every call, because pausing releases the camera and the field can then
		// point to another Camera.
		return ReflectionHelpers.getField(DataExchanger.cameraManager, "camera");
	}

	/**
	 * Opens the host camera before the app does, adds a size to its offered preview sizes and
	 * releases it; the app's later open must see the added size.
	 */
	private static void addPreviewSize(int width, int height) {
		Camera camera = Camera.open();
		Camera.Parameters parameters = camera.getParameters();
		shadowOf(parameters).addSupportedPreviewSize(width, height);
		camera.setParameters(parameters);
		camera.release();
	}

	private static void assertPreviewSize(int width, int height) {
		// Compared as a single WIDTHxHEIGHT string, so a failure shows both numbers.
		Camera.Size size = camera().getParameters().getPreviewSize();
		assertEquals(width + "x" + height, size.width + "x" + size.height);
	}

	/** Pauses the main screen and opens the settings on top of it. */
	private PreferencesActivity openPreferences(Intent intent) {
		// The main screen is paused first, so the resume in choose brings it back with the new
		// settings.
		AppHost.controller.pause();
		// A null intent builds the settings as a plain start.
		settings = Robolectric.buildActivity(PreferencesActivity.class, intent).setup();
		AppHost.idle();
		return settings.get();
	}

	/** Picks a value as the list dialog stores it, leaves the settings and resumes the main screen. */
	private void choose(ListPreference list, String value) {
		// setValue stores any string, so this check limits tests to values the list offers.
		assertTrue(List.of(list.getEntryValues()).contains(value));
		// Stores the value in shared preferences as the list dialog would, without showing the
		// dialog.
		list.setValue(value);
		settings.pause().stop().destroy();
		AppHost.controller.resume();
		AppHost.idle();
	}

	private static boolean dialogSays(int message) {
		// True only while the latest alert is showing and its message equals the given string
		// resource.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing()
				&& RuntimeEnvironment.getApplication().getString(message).equals(String.valueOf(shadowOf(dialog).getMessage()));
	}

	private static void touch(View view, int action, float x, float y) {
		// Down time and event time are both set to now; the same event form serves every action.
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		// The event came from the MotionEvent pool, so it is returned there after dispatch.
		event.recycle();
	}

	/**
	 * Keeps the finger down for the given time on the main looper clock, so long-press callbacks
	 * due within that time run before the up event.
	 */
	private static void press(View view, long millis) {
		touch(view, MotionEvent.ACTION_DOWN, 5, 5);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		touch(view, MotionEvent.ACTION_UP, 5, 5);
		AppHost.idle();
	}

	private static void longPress(View view) {
		// 1000 ms is long enough for every long-press action these tests use.
		press(view, 1000);
	}

	private static String status(View button) {
		// Calls the button's getStatus by reflection and turns the result into text such as
		// DISABLED, OFF or ONLINE.
		return String.valueOf((Object) ReflectionHelpers.callInstanceMethod(button, "getStatus"));
	}

	private static void assertLooks(View button, int drawable) {
		AppHost.idle();
		GradientDrawable expected = (GradientDrawable) button.getContext().getDrawable(drawable);
		assertArrayEquals(expected.getColors(), ((GradientDrawable) button.getBackground()).getColors());
	}

	/**
	 * Long-presses the gauge and returns the GaugeSettingsDialog that opens; otherwise it fails
	 * and shows the latest dialog.
	 */
	private static AlertDialog openGaugeSettings(Gauge gauge) {
		longPress(gauge);
		Object dialog = ShadowDialog.getLatestDialog();
		assertTrue(String.valueOf(dialog), dialog instanceof com.belvemex.aCoDriver.gauges.GaugeSettingsDialog && ((AlertDialog) dialog).isShowing());
		return (AlertDialog) dialog;
	}

	private static void select(AlertDialog dialog, int size) {
		((Spinner) dialog.findViewById(R.id.gauge_size_spinner)).setSelection(size);
		AppHost.idle();
	}

	/** Opens the colour picker from the button, moves its red slider and accepts with Ok. */
	private static int pickColor(AlertDialog dialog, int button, int color) {
		// The colour button opens a second dialog, the picker, which becomes the latest dialog.
		dialog.findViewById(button).performClick();
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotEquals(dialog, picker);
		// Index 1 among the picker's SeekBars, in tree order, is the red slider this helper moves.
		SeekBar red = find(picker.getWindow().getDecorView(), SeekBar.class).get(1);
		// Inverts the slider: 200 becomes 55.
		red.setProgress(255 - red.getProgress());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		// Returns the given colour with only its red inverted, so red 200 becomes 55 while alpha,
		// green and blue stay the same; this matches the picker only if its slider started at that
		// colour's red value.
		return android.graphics.Color.argb(android.graphics.Color.alpha(color), 255 - android.graphics.Color.red(color),
				android.graphics.Color.green(color), android.graphics.Color.blue(color));
	}

	/**
	 * Depth-first with each parent before its children, so list indexes follow the order of the
	 * view tree.
	 */
	private static <T extends View> List<T> find(View root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root))
			found.add(type.cast(root));
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				found.addAll(find(((ViewGroup) root).getChildAt(i), type));
		return found;
	}

	/**
	 * Collects the text of every TextView under root, root included.
	 */
	private static List<String> texts(View root) {
		List<String> texts = new ArrayList<>();
		for (TextView view : find(root, TextView.class))
			texts.add(view.getText().toString());
		return texts;
	}
}
