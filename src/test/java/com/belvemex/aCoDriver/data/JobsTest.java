/*
 * Starts the app with its server connection off and sends it camera frames and GPS fixes. Checks
 * covered: gauges, projected position, the sign display, road and car warnings, saved images, the
 * coordinate converter and camera parameters. start registers a handler that turns each
 * DetectionEventArgs into a permit on processed. frame writes a text into the first luma bytes of
 * an NV21 frame, hands it to the camera callback and waits for that permit. tick moves the main
 * looper clock, while await, settle and the timer checks wait in real time. The started flag tells
 * finish whether the screen is still up.
 */
package com.belvemex.aCoDriver.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvemex.aCoDriver.ACoDriverActivity;
import com.belvemex.aCoDriver.AppHost;
import com.belvemex.aCoDriver.R;
import com.belvemex.aCoDriver.data.event.DetectionEventArgs;
import com.belvemex.aCoDriver.data.event.EventArgs;
import com.belvemex.aCoDriver.data.event.LocationEventArgs;
import com.belvemex.aCoDriver.gauges.GaugeManager;
import com.belvemex.aCoDriver.gauges.GaugeType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The app's jobs run the way its users run them: ACoDriverActivity started by AppHost, camera
 * frames through ShadowCamera (the stand-in detector reads the line in the frame's first luma
 * row), GPS fixes through ShadowLocationManager.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

	/**
	 * A road frame text shared by the road and car tests; frame writes it into the first luma
	 * bytes.
	 */
	private static final String ROAD = "road 640 360 200 700 600 400 1080 700 680 400 0 0 0 640 400";

	/**
	 * Gets one permit for each DetectionEventArgs dispatched; frame clears it and then waits for a
	 * single permit.
	 */
	private final Semaphore processed = new Semaphore(0);
	/**
	 * Set by start; a test that destroys the screen itself clears it, so that finish does not
	 * destroy the screen again.
	 */
	private boolean started;

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Starts the app and waits until the events of its start (the preview size among them) have
	 * been dispatched, which the first frames rely on.
	 */
	private ACoDriverActivity start() throws InterruptedException {
		// The connection is turned off before start, so the app starts without its server link.
		prefs().edit().putBoolean("doServerConnection", false).commit();
		ReflectionHelpers.setStaticField(LocationManager.class, "lastLocation", null); // a new process has no fix
		ACoDriverActivity activity = AppHost.start();
		started = true;
		// Compares the exact class, so subclasses of DetectionEventArgs release no permit.
		DataExchanger.eventSink.registerEventHandler(e -> {
			if (e.getClass() == DetectionEventArgs.class)
				processed.release();
			return false;
		});
		// settle lets the start events through, then tick advances the looper clock by a second.
		settle();
		tick(1000);
		return activity;
	}

	/** Waits until the events dispatched so far have reached every handler. */
	private static void settle() throws InterruptedException {
		// Each call adds a handler that stays registered, then dispatches a marker that only this
		// handler recognises by identity, and waits up to 10 s for it.
		Semaphore settled = new Semaphore(0);
		EventArgs marker = new EventArgs(JobsTest.class) {};
		DataExchanger.eventSink.registerEventHandler(e -> {
			if (e == marker)
				settled.release();
			return false;
		});
		DataExchanger.eventSink.dispatchEvent(marker);
		assertTrue(settled.tryAcquire(10, TimeUnit.SECONDS));
	}

	@After
	public void finish() {
		if (started)
			AppHost.controller.pause().stop().destroy();
	}

	private static void tick(long ms) {
		// Moves the main looper clock forward and runs whatever falls due, with no real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Up to 500 tries 10 ms apart, about 5 s of real time plus idling.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			AppHost.idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private static Camera camera() {
		return (Camera) ReflectionHelpers.getField(DataExchanger.cameraManager, "camera");
	}

	/** Hands a frame to the camera's callback and waits until ImageProcessor has reported it. */
	private void frame(String line) throws InterruptedException {
		// Discards permits left from earlier frames, so only a report for this frame counts.
		processed.drainPermits();
		// Sends a new frame up to 10 times and waits up to 1 s for a report after each, so it
		// gives up after about 10 s.
		for (int i = 0; i < 10; i++) {
			byte[] nv21 = new byte[1280 * 720 * 3 / 2];
			byte[] text = line.getBytes(StandardCharsets.US_ASCII);
			// The ASCII text fills the start of the Y plane, which is the first luma row of the
			// 1280x720 frame; the rest stays zero.
			System.arraycopy(text, 0, nv21, 0, text.length);
			shadowOf(camera()).invokePreviewCallback(nv21);
			if (processed.tryAcquire(1, TimeUnit.SECONDS))
				return;
		}
		fail("frame not processed: " + line);
	}

	static void fix(double lon, double lat) {
		// Each fix carries a 3 m accuracy, the wall-clock time and the elapsed-realtime time.
		Location location = new Location(android.location.LocationManager.GPS_PROVIDER);
		location.setLongitude(lon);
		location.setLatitude(lat);
		location.setAccuracy(3);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// The shadow of the system LocationManager passes the fix to the listeners the app
		// registered.
		shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		AppHost.idle();
	}

	/** Two fixes one second apart, the second at 11.5 E 48.1 N, about 30 m north of the first. */
	private static void drive() {
		// One degree of latitude is taken as 111,200 m, so 30 / 111200 degrees to the south places
		// the first fix about 30 m back.
		fix(11.5, 48.1 - 30 / 111200.0);
		tick(1000);
		fix(11.5, 48.1);
	}

	private static boolean played(int rawId) {
		// Asks the shadow of soundManager's private SoundPool whether the raw resource was played.
		return shadowOf((SoundPool) ReflectionHelpers.getField(DataExchanger.soundManager, "soundPool")).wasResourcePlayed(rawId);
	}

	private static String gaugeText(GaugeType type, int id) {
		return ((TextView) DataExchanger.gaugeManager.getGauge(type).findViewById(id)).getText().toString();
	}

	@Test
	public void gpsFixesReachGaugesWithProjectedCoordinatesAndBoxId() throws Exception {
		// Only the Speed and Location gauges are shown.
		prefs().edit().putString(GaugeManager.DISPLAYED_GAUGES, "Speed#Location").commit();
		start();
		drive();

		LocationEventArgs last = LocationManager.getLastPosition();
		// These are the converter test's reference figures for 11.5 E 48.1 N, within 1 m.
		assertEquals(4432769.18, last.easting, 1);
		assertEquals(2777405.51, last.northing, 1);
		assertEquals("886 555", last.boxid);
		float speed = last.location.getSpeed();
		// About 30 m in 1 s gives about 29 m/s; the gauge shows speed × 3.6 in km/h, about 104.
		assertEquals(29, speed, 1.5);
		await(() -> gaugeText(GaugeType.Location, R.id.gauge_indicator).equals("48.10000")
				&& gaugeText(GaugeType.Location, R.id.gauge_description).equals("11.50000")
				&& gaugeText(GaugeType.Speed, R.id.gauge_indicator).equals(String.format("%.0f", speed * 3.6f)));

		// one second later the position is projected one second's travel further north
		tick(1000);
		LocationEventArgs ahead = DataExchanger.locationManager.getProjectedPosition();
		assertEquals(last.northing + speed, ahead.northing, 1.5);
		// Latitude grows by the speed in metres divided by 111,200 m per degree; longitude stays
		// unchanged because the car is heading north.
		assertEquals(48.1 + speed / 111200, ahead.location.getLatitude(), 2e-5);
		assertEquals(11.5, ahead.location.getLongitude(), 2e-5);

		// after a resume the cached fix (2 s old at the next fix, 40 m behind it) gives the driven 20 m/s at once
		AppHost.controller.pause().resume();
		// settle and tick give the resumed screen its start events and a second of clock time
		// before the new fix.
		settle();
		tick(1000);
		// 40 / 111200 degrees is 40 m north of the cached fix; 20 m/s × 3.6 gives the 72 km/h
		// shown.
		fix(11.5, 48.1 + 40 / 111200.0);
		await(() -> gaugeText(GaugeType.Speed, R.id.gauge_indicator).equals("72"));
	}

	@Test
	public void withKnownSignsAndHazardsOffNoFixIsQueuedForTheDatabase() throws Exception {
		// With both off, the fixes from drive must leave the database manager's private
		// locationQueue empty.
		prefs().edit().putBoolean("doServerDetection", false).putBoolean("showHazards", false).commit();
		start();
		drive();
		settle();
		assertEquals(0, ((java.util.Collection<?>) ReflectionHelpers.getField(DataExchanger.databaseManager, "locationQueue")).size());
	}

	@Test
	public void signInFrameShowsLimitAndGpsOverspeedWarns() throws Exception {
		ACoDriverActivity activity = start();
		ImageView sign = activity.findViewById(R.id.imageViewSign);
		frame("sign 0 50");
		await(() -> sign.getDrawable() != null
				&& shadowOf(((BitmapDrawable) sign.getDrawable()).getBitmap()).getCreatedFromResId() == R.drawable.schild50);
		assertEquals(50, DataExchanger.speedManager.getCurrentLimit());
		// There has been no GPS fix yet, so no overspeed beep sounds.
		assertFalse(played(R.raw.beep_29));

		tick(100000); // overspeedWarnFrequency: at most one warning per 100 s of uptime
		// The roughly 104 km/h from drive is above the limit of 50, so the beep plays and the sign
		// blinks without end.
		drive();
		await(() -> played(R.raw.beep_29) && sign.getAnimation() != null && sign.getAnimation().getRepeatCount() == Animation.INFINITE);

		// a sign with OCR constraints (vehicles 1|2, valid for 200) goes beside the limit
		ViewGroup constraints = activity.findViewById(R.id.constraintContainer);
		frame("sign 1 60 4,3;1,FOR 200");
		// The sign's constraints appear as three views in the constraint container.
		await(() -> constraints.getChildCount() == 3);
		// The constrained 60 leaves the current limit at 50.
		assertEquals(50, DataExchanger.speedManager.getCurrentLimit());

		// the shown sign's text timer ends with the screen
		long timers = textTimers();
		// Destroying the screen must end one signTextViewTimer thread; started is cleared so that
		// finish does not destroy the screen again.
		AppHost.controller.pause().stop().destroy();
		started = false;
		await(() -> textTimers() == timers - 1);
	}

	private static long textTimers() {
		// Counts the live threads named signTextViewTimer across the JVM.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("signTextViewTimer")).count();
	}

	/** The resource the sign image was decoded from, 0 when it shows no sign. */
	private static int shownSign(ImageView sign) {
		BitmapDrawable drawable = (BitmapDrawable) sign.getDrawable();
		// Robolectric records which resource a decoded bitmap came from, and that id tells which
		// sign is shown.
		return drawable == null || drawable.getBitmap() == null ? 0 : shadowOf(drawable.getBitmap()).getCreatedFromResId();
	}

	@Test
	public void tappingTheSignResetsAndBringsBackTheLimitWhichAlsoExpiresAfterSpeedWarnTime() throws Exception {
		// A warn time of 1 makes the restored limit reset within the 3 s loop below.
		prefs().edit().putInt("speedWarnTime", 1).commit();
		ImageView sign = start().findViewById(R.id.imageViewSign);
		// The same down event is used for both taps.
		MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
		frame("sign 0 50");
		await(() -> shownSign(sign) == R.drawable.schild50);

		sign.dispatchTouchEvent(tap); // a shown sign: the limit is reset and the sign fades out
		assertEquals(0, DataExchanger.speedManager.getCurrentLimit());
		// Each poll moves the clock 100 ms, so the fade-out can finish and the image clear.
		await(() -> { tick(100); return shownSign(sign) == 0; });

		sign.dispatchTouchEvent(tap); // the empty sign: the last limit comes back
		assertEquals(50, DataExchanger.speedManager.getCurrentLimit());
		await(() -> shownSign(sign) == R.drawable.schild50);

		// speedWarnTime (1 s, on real time) after the limit came back it resets by itself
		for (int i = 0; i < 300 && DataExchanger.speedManager.getCurrentLimit() != 0; i++)
			Thread.sleep(10);
		// The loop above waits up to 300 × 10 ms = 3 s of real time, because this reset does not
		// follow the looper clock.
		assertEquals(0, DataExchanger.speedManager.getCurrentLimit());
		await(() -> { tick(100); return shownSign(sign) == 0; });
	}

	@Test
	public void hazardSignShowsItsLimitBlinkingSlowlyAndSoundsTheHazard() throws Exception {
		ACoDriverActivity activity = start();
		ImageView sign = activity.findViewById(R.id.imageViewSign);
		frame("sign 0 1050");
		// The hazard sign plays the hazard sound, shows the 50 limit and blinks with a 1000 ms
		// animation.
		await(() -> played(R.raw.hazard) && sign.getDrawable() != null
				&& shadowOf(((BitmapDrawable) sign.getDrawable()).getBitmap()).getCreatedFromResId() == R.drawable.schild50
				&& sign.getAnimation() != null && sign.getAnimation().getDuration() == 1000);
		assertEquals(50, DataExchanger.speedManager.getCurrentLimit());

		// seen without a GPS fix, the hazard can't be known to be ahead: the next limits are taken
		frame("sign 1 70");
		// Each poll moves the clock 100 ms, so a sign change that waits on animation time can take
		// place.
		await(() -> { tick(100); return shownSign(sign) == R.drawable.schild70; });
		frame("sign 0 80");
		await(() -> { tick(100); return shownSign(sign) == R.drawable.schild80; });
	}

	@Test
	public void pointsStraightAheadOrBehindAreInFrontOrBehind() throws Exception {
		start();
		drive(); // heading north
		LocationEventArgs last = LocationManager.getLastPosition();
		// The points use the same metric grid as the fix: 100 m north or south, and the same again
		// shifted 20 m west.
		int e = (int) last.easting, n = (int) last.northing;
		assertTrue(DataExchanger.locationManager.isInFront(e, n + 100));
		assertFalse(DataExchanger.locationManager.isInFront(e, n - 100));
		assertTrue(DataExchanger.locationManager.isInFront(e - 20, n + 100));
		assertFalse(DataExchanger.locationManager.isInFront(e - 20, n - 100));
	}

	@Test
	public void roadLinesRateTheRoadAndASolidLineCrossingSounds() throws Exception {
		start();
		for (int i = 0; i < 3; i++) {
			tick(400); // road detection runs at most every 300 ms
			frame(ROAD);
		}
		// Each of the three frames counts as one road detection.
		assertTrue(DataExchanger.laneManager.getRoadDetections() >= 3);
		// steep solid right line with its top at the centre: the car is crossing it
		for (int i = 0; i < 30 && !played(R.raw.beep1); i++) {
			// Up to 30 crossing frames are sent, each after 400 ms of clock time, until the beep
			// plays.
			tick(400);
			frame("road 640 360 100 700 600 400 800 700 630 400 0 1 0 640 400");
		}
		assertTrue(DataExchanger.laneManager.IsGoodRoad());
		assertTrue(played(R.raw.beep1));
	}

	@Test
	public void closeCarAtSpeedWarnsAndIsDrawnWithItsDistance() throws Exception {
		ACoDriverActivity activity = start();
		// drive first gives the car a speed of about 104 km/h; the frames then carry the road and,
		// after the |, a car.
		drive();
		for (int i = 0; i < 2; i++) {
			tick(400);
			frame(ROAD + "|car 440 300 400 200 1");
		}
		// A close car at that speed turns the distance warning on and plays its sound.
		assertTrue(DataExchanger.trafficManager.getActiveDistanceWarning());
		assertTrue(played(R.raw.ding_ling));

		AppHost.idle();
		// Draws the markings onto a 1280x720 bitmap, so that the shadow canvas records the texts
		// and rectangles drawn.
		Canvas canvas = new Canvas(Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888));
		DataExchanger.markingsView.draw(canvas);
		ShadowCanvas drawn = shadowOf(canvas);
		List<String> texts = new ArrayList<>(), rects = new ArrayList<>();
		// Collects every drawn text and rectangle so they can be searched and shown on failure.
		for (int i = 0; i < drawn.getTextHistoryCount(); i++)
			texts.add(drawn.getDrawnTextEvent(i).text);
		for (int i = 0; i < drawn.getRectPaintHistoryCount(); i++)
			rects.add(drawn.getDrawnRect(i).rect.toShortString());
		// The car label carries its distance, 8 m.
		assertTrue(texts.toString(), texts.contains(activity.getString(R.string.Car) + " 8m"));
		// scaled from the 1280x720 frame to the laid-out preview surface (320 wide: x / 4, y * 0.57)
		assertTrue(rects.toString(), rects.contains("[16.0,57.0][120.0,241.0]")); // left sign search box
		assertTrue(rects.toString(), rects.contains("[110.0,171.0][210.0,285.0]")); // the car
	}

	@Test
	public void savedRoadImageIsTheFrameAsPgmInADatedFolder() throws Exception {
		// With saving on, one frame after 400 ms of clock time must give exactly one image file.
		prefs().edit().putBoolean("saveRoadImages", true).commit();
		start();
		tick(400);
		frame("save me");

		File[] folders = new File(Environment.getExternalStorageDirectory(), "aCoDriverImages").listFiles();
		assertEquals(1, folders.length);
		// Folder name: a four-digit year, month and day, then the hour in one or two digits,
		// minutes and seconds.
		assertTrue(folders[0].getName(), folders[0].getName().matches("\\d{4}-\\d\\d-\\d\\d_\\d{1,2}-\\d\\d-\\d\\d"));
		File[] images = folders[0].listFiles();
		assertEquals(1, images.length);
		byte[] pgm = Files.readAllBytes(images[0].toPath());
		// The header is 16 bytes, so the file is 16 + 921,600 = 921,616 bytes: only the 1280x720
		// luma plane is saved.
		String header = "P5\n1280 720\n255\n";
		assertEquals(header.length() + 1280 * 720, pgm.length);
		// The 7 bytes after the header are the text that frame wrote into the luma plane.
		assertEquals(header + "save me", new String(pgm, 0, header.length() + 7, StandardCharsets.US_ASCII));
	}

	@Test
	public void converterGivesTheReferenceFigureAndRoundTrips() {
		// Same reference figures as in the GPS test, within 1 m.
		float[] position = DatabaseManager.getCartesianPositionArray(new float[] {11.5f, 48.1f});
		assertEquals(4432769.18, position[0], 1);
		assertEquals(2777405.51, position[1], 1);
		// Four points must come back to within 1e-5 degrees; clone gives the converter its own
		// copy, so lonLat keeps the original values to compare against.
		for (float[] lonLat : new float[][] {{11.5f, 48.1f}, {-9.1f, 38.7f}, {25f, 60.2f}, {10f, 52f}}) {
			float[] back = DatabaseManager.getPolarPositionArray(DatabaseManager.getCartesianPositionArray(lonLat.clone()));
			assertEquals(lonLat[0], back[0], 1e-5);
			assertEquals(lonLat[1], back[1], 1e-5);
		}
	}

	@Test
	public void cameraAppliesChosenSizeZoomExposureMeteringIsoFocusAndFrameRate() throws Exception {
		prefs().edit().putString("cameraPreviewSize", "640x480").putInt("cameraZoom", 50).putInt("cameraExposureCompensation", 50)
				.putString("cameraMetering", "spot").putString("cameraIso", "400").putString("cameraFocus", "infinity").commit();
		// The host camera is opened before the app to offer zoom with four ratios, indexes 0 to 3.
		Camera host = Camera.open();
		Camera.Parameters offered = host.getParameters();
		offered.set("zoom-supported", "true");
		offered.set("max-zoom", "3");
		offered.set("zoom-ratios", "100,125,150,200");
		host.setParameters(offered);
		host.release();
		start();

		Camera.Parameters applied = camera().getParameters();
		assertEquals(640, applied.getPreviewSize().width);
		assertEquals(480, applied.getPreviewSize().height);
		assertEquals(2, applied.getZoom()); // first ratio >= 150 %
		assertEquals(3, applied.getExposureCompensation()); // 50 % of max 6
		assertEquals("spot", applied.get("metering"));
		assertEquals("400", applied.get("iso"));
		assertEquals("infinity", applied.getFocusMode());
		// The range is in thousandths of a frame per second, so 15000 is 15 fps.
		int[] fps = new int[2];
		applied.getPreviewFpsRange(fps);
		assertEquals(15000, fps[0]); // maxFPS 15
		// An empty frame must still go through the camera callback and be reported with these
		// settings applied.
		frame("");

		// a camera whose ratios all stay below 150 % gets its largest zoom
		AppHost.controller.pause();
		Camera.Parameters small = camera().getParameters();
		small.set("max-zoom", "2");
		small.set("zoom-ratios", "100,120,140");
		camera().setParameters(small);
		AppHost.controller.resume();
		assertEquals(2, camera().getParameters().getZoom());
	}
}
