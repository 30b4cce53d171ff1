/*
 * Collects the names under which settings live in the default SharedPreferences, and each reader
 * passes a key together with the matching PreferenceDefaultValues constant. The stored string, not
 * the constant name, is what saved data is found under, so editing a string leaves values saved
 * under the old string unread. Several constants do not spell out their stored string. For
 * example, DO_CENTER_DETECTION is stored as "detectDigitalSigns", CAR_MODE as
 * "vehicleDetectionMode" and AUTO_RESET as "autoResetTime".
 */
package com.belvemex.aCoDriver.data;

/***
 * Class for containing all shared preference keys. 
 */
public class PreferenceKeys {

	// general
	public static final String SETTINGS = "settings";
	public static final String FEATURES = "features";
	
	// roadDetection
	public static final String DO_ROAD_DETECTION = "doRoadDetection";
	public static final String DO_CAR_DETECTION = "doCarDetection";
	public static final String DO_SIGN_DETECTION = "doSignDetection";
	/**
	 * The stored name differs from the constant name, so persisted values are found under
	 * "detectDigitalSigns".
	 */
	public static final String DO_CENTER_DETECTION = "detectDigitalSigns";
	public static final String DO_PREVIEW_BUG_WORKAROUND = "previewBugWorkaround";
	public static final String FPS_TO_SPEED_RATIO = "fpsToSpeedRatio";
	public static final String MAX_FPS = "maxFPS";
	
	/**
	 * The stored name is "vehicleDetectionMode", although the constant and its default are called
	 * CAR_MODE.
	 */
	public static final String CAR_MODE = "vehicleDetectionMode";
	/**
	 * SoundManager checks this key before every sound, with PreferenceDefaultValues.AUDIO_MODE as
	 * the fallback.
	 */
	public static final String AUDIO_MODE = "audioMode";

	// display
	public static final String CAMERA_ZOOM = "cameraZoom";
	public static final String CAMERA_FOCUS = "cameraFocus";
	public static final String CAMERA_ISO = "cameraIso";
	public static final String CAMERA_METERING = "cameraMetering";
	public static final String CAMERA_EXPOSURE_COMPENSATION = "cameraExposureCompensation";
	public static final String SAFETY_DISTANCE_PERCENT = "safetyDistancePercent";
	public static final String DISTANCE_CORRECTION = "distanceCorrection";
	

	// storage
	public static final String SAVE_ROAD_IMAGES = "saveRoadImages";

	// speedwarning
	public static final String SPEED_WARN_TIME = "speedWarnTime";
	/**
	 * Holds the enum name as text; SpeedManager.start maps "kmh" to km/h and every other string to
	 * mph.
	 */
	public static final String SPEED_UNIT = "speedUnit";
	public static final String MAX_OVER_SPEED = "maxOverSpeed";
	/**
	 * Stored as a String and parsed to an int in SpeedManager.start, so the saved text must be a
	 * plain integer number of milliseconds.
	 */
	public static final String OVERSPEED_WARN_FREQUENCY = "overspeedWarnFrequency";
	public static final String PLAY_OVERSPEED_SOUND = "playOverspeedSound";

	/**
	 * Read once in SoundManager.start; the vibration choice is cached until the next start.
	 */
	public static final String USE_VIBRATION = "useVibration";
	/**
	 * Persisted as "autoResetTime"; the matching default is PreferenceDefaultValues.AUTO_RESET.
	 */
	public static final String AUTO_RESET = "autoResetTime";
	public static final String AUTO_ADJUST_FRAMERATE = "autoFrameRate";
	
	public static final String DISPLAY_DIM = "displayDim";
	/**
	 * Stored as "displayIntensity", not "displayDimmedIntensity"; its default is
	 * PreferenceDefaultValues.DISPLAY_DIMMED_INTENSITY.
	 */
	public static final String DISPLAY_DIMMED_INTENSITY = "displayIntensity";
	
	/**
	 * The matching default constant is named SHOW_CAMERA_SELF_TEST_MESSAGES, so the two classes do
	 * not pair by name here.
	 */
	public static final String SHOW_SELF_TEST_MESSAGES = "showSelfTestMessages";
	public static final String SIGN_DETECTION_MODE="signDetectionMode";
	public static final String SHOW_SIGNS = "showSigns";
	public static final String DO_SERVER_DETECTION = "doServerDetection";
	public static final String SHOW_HAZARDS = "showHazards";
	public static final String HAZARD_WARNING_DISTANCE = "hazardWarningDistance";
	public static final String SHOW_DISTANCE_IN_METERS = "showDistanceInMeters";
	public static final String SHOW_ORIENTATION_MESSAGE = "orientationMessage";
	public static final String CAMERA_PREVIEW_SIZE = "cameraPreviewSize";
	public static final String FAKE_CAMERA_PREVIEW_SIZE="FAKEcameraPreviewSize";

	// server
	public static final String SERVER_CONNECTION_CLIENT_ID = "serverConnectionClientId";
	public static final String USER_NAME = "username";
	public static final String USER_PASSWORD = "userpassword";
	public static final String DO_SERVER_CONNECTION = "doServerConnection";
	public static final String WARNING ="dispatchWarning";
	
	// challenge
	public static final String CHALLENGE_KEY = "challengeKey";
	public static final String REMAINING_SECONDS_FOR_TODAY = "remainingSecondsForToday";
	public static final String TIME_EXTENSION_COUNT = "timeExtensionCount";
	public static final String HAS_RATED_APP = "hasRatedApp";
	
	public static final String LAST_RUN_DATE = "lastRunDate";
	// message
	public static final String LAST_MESSAGE_ID = "lastMessageId";
	/**
	 * The stored string drops the "No" that appears in the constant name, so code looking for the
	 * saved value must use "showCommercialUpgradesMessage".
	 */
	public static final String SHOW_NO_COMMERCIAL_UPGRADES = "showCommercialUpgradesMessage";
	
	
	/**
	 * The stored name carries the suffix "320", so a value saved under plain "showTipsOnStartup"
	 * is not read through this key.
	 */
	public static final String SHOW_TIPS_ON_STARTUP = "showTipsOnStartup320";
	public static final String LAST_TIP_ID = "lastTipId";
}
