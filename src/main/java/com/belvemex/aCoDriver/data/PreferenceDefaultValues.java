/*
 * Holds the fallback values that are passed with the matching PreferenceKeys string to the
 * SharedPreferences getters, so a setting the user never stored still resolves to a value. Most
 * constants share their name with a key in PreferenceKeys. A few settings are stored as strings
 * and converted by the reader. For example, SpeedManager turns the overspeed warning interval into
 * an int and multiplies the 90-second warn time by 1000, giving 90000 ms.
 */
package com.belvemex.aCoDriver.data;

import java.util.Date;

public class PreferenceDefaultValues {

	/**
	 * CAMERA_ISO and CAMERA_METERING both refer to this value, so changing it changes both
	 * defaults; CAMERA_PREVIEW_SIZE uses its own literal and is not tied to it.
	 */
	public static final String DEFAULT = "auto";
	
	// roadDetection
	public static final boolean DO_ROAD_DETECTION = true;
	public static final boolean DO_CAR_DETECTION = true;
	public static final boolean DO_SIGN_DETECTION = true;
	public static final boolean DO_CENTER_DETECTION = false;
	public static final boolean DO_PREVIEW_BUG_WORKAROUND = false;
	public static final int FPS_TO_SPEED_RATIO = 30;
	/**
	 * Kept as a String because the setting is stored as text rather than as an int.
	 */
	public static final String MAX_FPS = "15";
	
	public static final boolean CAR_MODE = true;
	/**
	 * SoundManager.playSound reads this setting on every call, so turning audio off silences the
	 * next sound without a restart.
	 */
	public static final boolean AUDIO_MODE = true;
	public static final boolean DAY_MODE = true;

	// storage
	public static final boolean SAVE_ROAD_IMAGES = false;

	// display
	public static final int CAMERA_ZOOM = 50;
	public static final int FEATURES = 0;
	
	// speedwarning
	public static final int SPEED_WARN_TIME = 90;
	/**
	 * SpeedManager compares this with SpeedUnit.kmh.toString(); any other stored string selects
	 * mph.
	 */
	public static final String SPEED_UNIT = "kmh";
	/**
	 * Expressed in the chosen speed unit; with km/h, 10 / 3.6 = 2.78 rounds to a margin of 3 m/s.
	 */
	public static final int MAX_OVER_SPEED = 10;
	/**
	 * Parsed with Integer.parseInt and compared with uptime differences in milliseconds, so 100000
	 * allows at most one overspeed sound every 100 seconds.
	 */
	public static final String OVERSPEED_WARN_FREQUENCY = "100000";
	public static final boolean PLAY_OVERSPEED_SOUND = true;
	
	public static final int SAFETY_DISTANCE_PERCENT = 40;
	/**
	 * Read only when SoundManager starts, so a change takes effect after the next start.
	 */
	public static final boolean USE_VIBRATION = false;
	public static final int AUTO_RESET = 5;
	public static final boolean AUTO_ADJUST_FRAMERATE = true;
	public static final boolean DISPLAY_DIM = false;
	public static final int DISPLAY_DIMMED_INTENSITY = 25;
	public static final boolean SHOW_CAMERA_SELF_TEST_MESSAGES = true;
	public static final boolean SHOW_SIGNS = true;
	public static final String SIGN_DETECTION_MODE="3";
	public static final boolean DO_SERVER_DETECTION = true;
	public static final boolean SHOW_HAZARDS = true;
	public static final int HAZARD_WARNING_DISTANCE = 350;
	public static final int DISTANCE_CORRECTION = 0;
	public static final String CAMERA_ISO = DEFAULT;
	public static final String CAMERA_METERING = DEFAULT;
	public static final int CAMERA_EXPOSURE_COMPENSATION = 0;
	public static final boolean SHOW_DISTANCE_IN_METERS = true;
	public static final boolean SHOW_ORIENTATION_MESSAGE = true;
	public static final String CAMERA_PREVIEW_SIZE = "Auto";

	// server
	public static final String SERVER_CONNECTION_CLIENT_ID = "";
	public static final String USER_NAME = "";
	public static final String USER_PASSWORD = "";
	
	// challenge
	public static final int EXTRA_TIME_FOR_RATING  = 3600;
	public static final int REMAINING_SECONDS_FOR_TODAY = 900;
	public static final int TIME_EXTENSION_COUNT = 3;
	public static final boolean HAS_RATED_APP = false;
	
	public static final Date LAST_RUN_DATE = new Date(2000, 1, 1);
	// message
	public static final boolean SHOW_TIPS_ON_STARTUP = true;
	public static final int LAST_TIP_ID = -1;
	public static final int LAST_MESSAGE_ID = -1;

	
	
}
