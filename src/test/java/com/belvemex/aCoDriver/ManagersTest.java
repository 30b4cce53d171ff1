/*
 * Starts the activity through AppHost with preferences set beforehand, then checks the managers it
 * builds by their visible effects: sounds played and vibration, window brightness, the
 * acceleration log file and the statistics file. Private manager fields are read through
 * reflection. tearDown resets CREATE_STATISTICS and destroys any live activity, because
 * DataExchanger's managers and that flag are static and would carry over to the next test.
 */
package com.belvemex.aCoDriver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.belvemex.aCoDriver.data.DataExchanger;
import com.belvemex.aCoDriver.data.SoundManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Sounds, display dimming, the acceleration log and the statistics: the managers the activity starts, run through the app. */
@RunWith(RobolectricTestRunner.class)
public class ManagersTest {

	static SharedPreferences.Editor prefs() {
		// Returns an editor; callers must commit before the app sees the change.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
	}

	@After
	public void tearDown() {
		ACoDriverActivity.CREATE_STATISTICS = false;
		if (AppHost.controller != null && !AppHost.controller.get().isDestroyed())
			AppHost.controller.pause().stop().destroy();
	}

	@Test
	public void warningsSoundAndVibrateAndAudioOffIsSilent() {
		// Set before start, so the app sees it from its first sound.
		prefs().putBoolean("useVibration", true).commit();
		ACoDriverActivity a = AppHost.start();
		ShadowSoundPool pool = shadowOf((android.media.SoundPool) ReflectionHelpers.getField(DataExchanger.soundManager, "soundPool"));
		DataExchanger.soundManager.playSound(SoundManager.SOUND_HAZARD);
		assertTrue(pool.wasResourcePlayed(R.raw.hazard));
		// The hazard sound also vibrates for 1000 ms.
		assertEquals(1000, shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		pool.clearPlayed();
		// Changed after start, yet the next sound is silent, so audioMode is honoured without a
		// restart.
		prefs().putBoolean("audioMode", false).commit();
		DataExchanger.soundManager.playSound(SoundManager.SOUND_OVERSPEED);
		assertFalse(pool.wasResourcePlayed(R.raw.beep_29));
	}

	@Test
	public void displayDimsToTheIntensityAndStopRestores() {
		prefs().putBoolean("displayDim", true).putInt("displayIntensity", 40).commit();
		ACoDriverActivity a = AppHost.start();
		// An intensity of 40 gives a screen brightness of 40 / 100 = 0.4.
		assertEquals(0.4f, a.getWindow().getAttributes().screenBrightness, 0.001f);
		AppHost.controller.pause();
		// -1 is the window's "no override" brightness value, so pausing hands brightness back to
		// the system.
		assertEquals(-1f, a.getWindow().getAttributes().screenBrightness, 0.001f);
	}

	@Test
	public void accelerationIsListenedToLoggedAndCalibrated() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// Added before start so that the acceleration manager finds the sensor and registers on
		// it.
		shadowOf(sensors).addSensor(accelerometer);
		AppHost.start();
		assertTrue(shadowOf(sensors).hasListener(DataExchanger.accelerationManager, accelerometer));

		// Timestamps 1, 2 and 3 come back in the last column of each log line.
		send(sensors, accelerometer, 0f, 0f, 9.8f, 1);
		send(sensors, accelerometer, 2f, 0.5f, 9.8f, 2);
		DataExchanger.accelerationManager.calibrate();
		send(sensors, accelerometer, 2f, 0.5f, 9.8f, 3);
		File log = ReflectionHelpers.getField(DataExchanger.accelerationManager, "accelerationLogFile");
		List<String> lines = Files.readAllLines(log.toPath());
		// Three raw, three adjusted and three calibration columns, then the timestamp.
		assertEquals("aX;aY;aZ;bX;bY;bZ;cX;cY;cZ;timestamp;", lines.get(0));
		// the first reading only seeds; deltas under the noise of 1.5 count as 0
		assertEquals(3, lines.size());
		String[] moved = lines.get(1).split(";");
		// The raw reading leads the line: 8 + 1 + 8 + 1 + 8 = 26 characters for 2, 0.5 and 9.8 at
		// six decimals.
		assertEquals("2.000000;0.500000;9.800000", lines.get(1).substring(0, 26));
		// The x delta of 2 against the seed passes the noise limit. Only its size is checked, not
		// its sign.
		assertEquals(2f, Math.abs(Float.parseFloat(moved[3])), 0.001f);
		// The y delta of 0.5 and the z delta of 0 drop to 0, and the calibration columns stay 0
		// before calibrate.
		assertEquals("0.000000;0.000000;0.000000;0.000000;0.000000;2", String.join(";", List.of(moved).subList(4, 10)));
		// After calibrate, the calibration columns hold 2, 0.5 and 9.8, and the same reading gives
		// 0 in all adjusted columns.
		assertTrue(lines.get(2).endsWith("0.000000;0.000000;0.000000;2.000000;0.500000;9.800000;3;"));

		AppHost.controller.pause();
		// Pausing unregisters the listener.
		assertFalse(shadowOf(sensors).hasListener(DataExchanger.accelerationManager));
	}

	static void send(SensorManager sensors, Sensor sensor, float x, float y, float z, long time) {
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {x, y, z}).setTimestamp(time).build());
	}

	@Test
	public void statisticsAreWrittenWhenSwitchedOn() throws Exception {
		// Gives the app the process id of the JVM running the test.
		ShadowProcess.setPid((int) ProcessHandle.current().pid());
		ACoDriverActivity.CREATE_STATISTICS = true;
		ACoDriverActivity a = AppHost.start();
		File file = new File(a.getExternalFilesDir(null), "statistics.txt");
		assertTrue(file.exists());
		// the first sample is the baseline; the next one, taken on resume, is written
		for (int i = 0; i < 40 && (long) ReflectionHelpers.getField(DataExchanger.statisticManager, "totalBefore") == 0; i++)
			Thread.sleep(50);
		AppHost.controller.pause().resume();
		String text = "";
		for (int i = 0; i < 40 && !text.contains("[PERFORMANCE_V]"); i++) {
			Thread.sleep(50);
			text = new String(Files.readAllBytes(file.toPath()));
		}
		String[] lines = text.split("\n");
		assertTrue(lines[0].startsWith("[PERFORMANCE] MemTotal (kB)"));
		assertTrue(lines[1].startsWith("[PERFORMANCE_V] "));
		// The value line has 11 comma-separated fields.
		assertEquals(11, lines[1].split(",").length);

		// samples close the files they read, and one that can't be written is skipped
		AppHost.controller.pause();
		// Counts this process's open file descriptors. If each read left one open, ten reads would
		// reach open + 10.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 10; i++)
			ReflectionHelpers.callInstanceMethod(DataExchanger.statisticManager, "read");
		assertTrue(new File("/proc/self/fd").list().length < open + 10);
		// Replaces the file with a directory of the same name, so the next sample can't be
		// written; read must still return without throwing.
		assertTrue(file.delete() && file.mkdir());
		ReflectionHelpers.callInstanceMethod(DataExchanger.statisticManager, "read");
	}
}
