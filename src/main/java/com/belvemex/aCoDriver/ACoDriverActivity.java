/*
 * Runs the main screen. onCreate builds the managers and the markings view into DataExchanger's
 * static fields, registers this activity as an event handler and as a battery receiver, and fills
 * the static version and language values. onResume starts DataExchanger, the acceleration manager
 * and the feature manager. onPause stops DataExchanger and the acceleration manager, and onDestroy
 * unregisters the receiver and shuts DataExchanger down. onEvent turns system events into dialogs
 * through DialogHelper, stops the services when time runs out, and on the first login fetches a
 * server tip and message on its own thread.
 */
package com.belvemex.aCoDriver;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.belvemex.aCoDriver.data.AccelerationManager;
import com.belvemex.aCoDriver.data.BatteryEventManager;
import com.belvemex.aCoDriver.data.DataExchanger;
import com.belvemex.aCoDriver.data.DatabaseManager;
import com.belvemex.aCoDriver.data.DisplayDimManager;
import com.belvemex.aCoDriver.data.FeatureManager;
import com.belvemex.aCoDriver.data.LocationManager;
import com.belvemex.aCoDriver.data.PreferenceKeys;
import com.belvemex.aCoDriver.data.ServerManager;
import com.belvemex.aCoDriver.data.SoundManager;
import com.belvemex.aCoDriver.data.SpeedManager;
import com.belvemex.aCoDriver.data.StatisticManager;
import com.belvemex.aCoDriver.data.TrafficManager;
import com.belvemex.aCoDriver.data.event.EventArgs;
import com.belvemex.aCoDriver.data.event.IEventHandler;
import com.belvemex.aCoDriver.data.event.SystemEventArgs;
import com.belvemex.aCoDriver.detector.CameraManager;
import com.belvemex.aCoDriver.detector.ImageProcessor;
import com.belvemex.aCoDriver.gauges.GaugeManager;
import com.belvemex.aCoDriver.view.DialogHelper;
import com.belvemex.aCoDriver.view.MarkingsView;

import java.util.Locale;

/**
 * The main screen: camera preview, markings overlay, sign view, button bar and gauges. It creates
 * every manager, hands it to DataExchanger and starts, stops and shuts them down with its own
 * life cycle.
 */
public class ACoDriverActivity extends Activity implements IEventHandler {

	public static boolean DEBUG = false;
	/**
	 * Read only in onCreate, so it must be set before the activity is created; while it is false
	 * no StatisticManager is built.
	 */
	public static boolean CREATE_STATISTICS = false;
	/**
	 * Filled in onCreate from the app's own package info; when that lookup fails these keep their
	 * previous values, "" and 0 at first.
	 */
	public static String VERSION_NAME = "";
	public static int VERSION_CODE = 0;
	/**
	 * Two-letter language code sent to the server.
	 */
	public static String LANGUAGE = "en";

	/**
	 * Public so other code and the tests can show dialogs and toasts through the activity's
	 * helper.
	 */
	public DialogHelper dialogHelper;

	private BatteryEventManager batteryEventManager;

	/**
	 * Per activity instance, so the tip and message are fetched on the first SM_LOGGED_IN only,
	 * and again after the activity is recreated.
	 */
	private boolean fetchedServerMessages;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// A NameNotFoundException for the app's own package is ignored, leaving the version fields
		// as they were.
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			VERSION_NAME = packageInfo.versionName;
			VERSION_CODE = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		String language = Locale.getDefault().getLanguage();
		// Locale.getLanguage can return a three-letter code such as fil. Only two-letter codes
		// replace LANGUAGE, so such locales keep the previous value, en at first.
		if (language.length() == 2)
			LANGUAGE = language;

		dialogHelper = new DialogHelper(this);

		// Managers live in DataExchanger's static fields, where the rest of the app reaches them.
		// Each new activity replaces the instances of the previous one.
		DataExchanger.featureManager = new FeatureManager();
		DataExchanger.soundManager = new SoundManager(this);
		DataExchanger.displayDimManager = new DisplayDimManager(this);
		DataExchanger.speedManager = new SpeedManager(this);
		DataExchanger.trafficManager = new TrafficManager(this);
		DataExchanger.locationManager = new LocationManager((android.location.LocationManager) getSystemService(LOCATION_SERVICE), this);
		DataExchanger.databaseManager = new DatabaseManager(this);
		DataExchanger.serverManager = new ServerManager(this);
		DataExchanger.imageProcessor = new ImageProcessor(this);
		// The camera manager gets the holder of the cameraSurface view and this window's default
		// display.
		DataExchanger.cameraManager = new CameraManager(((SurfaceView) findViewById(R.id.cameraSurface)).getHolder(), getWindowManager().getDefaultDisplay(), this);
		DataExchanger.gaugeManager = new GaugeManager(this, (ViewGroup) findViewById(R.id.gaugeLayout));
		DataExchanger.accelerationManager = new AccelerationManager((SensorManager) getSystemService(SENSOR_SERVICE), this);
		if (CREATE_STATISTICS)
			DataExchanger.statisticManager = new StatisticManager(this);
		DataExchanger.markingsView = (MarkingsView) findViewById(R.id.markingsView);

		// Registered after the managers are set, since onEvent reaches featureManager,
		// serverManager and accelerationManager through DataExchanger.
		DataExchanger.eventSink.registerEventHandler(this);

		batteryEventManager = new BatteryEventManager();
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery
		// state at once; onDestroy unregisters it.
		registerReceiver(batteryEventManager, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	@Override
	protected void onResume() {
		super.onResume();
		DataExchanger.start();
		// Acceleration is started and stopped beside DataExchanger.start and stop.
		DataExchanger.accelerationManager.start();
		// Runs on each resume, so the bought level is read again and FEATURES_CHANGED is sent
		// every time the screen returns.
		DataExchanger.featureManager.start();
	}

	@Override
	protected void onPause() {
		// Services stop before super.onPause. The feature manager is not stopped here.
		DataExchanger.stop();
		DataExchanger.accelerationManager.stop();
		super.onPause();
	}

	/**
	 * Answers the system events that the user has to learn about. Runs on the event dispatcher
	 * thread; DialogHelper shows its dialogs on the UI thread.
	 */
	@Override
	public boolean onEvent(EventArgs eventArgs) {
		// Only exact SystemEventArgs are handled; any other class, subclasses included, returns
		// false at once. Every path in this method returns false.
		if (eventArgs.getClass() != SystemEventArgs.class)
			return false;
		SystemEventArgs args = (SystemEventArgs) eventArgs;
		switch (args.systemEventType) {
		case CAMERA_ERROR:
		case DB_ERROR:
			// For these events value carries the dialog text. A plain error leaves the activity
			// running, while the fatal ones below finish it once OK is pressed.
			dialogHelper.ShowError((String) args.value);
			break;
		case FATAL_DB_ERROR:
		case INCOMPATIBLE_DEVICE:
			dialogHelper.ShowFatalError((String) args.value);
			break;
		case BAD_ORIENTATION:
			// The preference key lets the user untick "show again"; after that, this event shows
			// no dialog.
			dialogHelper.ShowMessage(getString(R.string.warning), getString(R.string.bad_orientation_message), PreferenceKeys.SHOW_ORIENTATION_MESSAGE, R.drawable.symbol_exclamation);
			break;
		case NO_COMMERCIAL_UPGRADES:
			dialogHelper.ShowMessage(getString(R.string.upgrade), getString(R.string.no_commercial_upgrades_message), PreferenceKeys.SHOW_NO_COMMERCIAL_UPGRADES, R.drawable.symbol_information);
			break;
		case TIME_EXPIRED:
			// onEvent runs on the dispatcher thread, so stopping the camera and sensors is posted
			// to the UI thread. The dialog below is requested without waiting for that stop.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					DataExchanger.stop();
					DataExchanger.accelerationManager.stop();
					// The answer to the time-out dialog (NO_COMMERCIAL_UPGRADES) still comes as an event.
					DataExchanger.eventSink.UnLock();
				}
			});
			// The positive button offers the purchase. showPurchaseOptionUserClick either reads
			// the level again through start or dispatches NO_COMMERCIAL_UPGRADES, which the case
			// above turns into a message.
			dialogHelper.ShowDialog(getString(R.string.time_expired_title), getString(R.string.time_expired_message), false,
					getString(R.string.upgrade), getString(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE)
								DataExchanger.featureManager.showPurchaseOptionUserClick();
						}
					}, null, false, false, true, R.drawable.symbol_exclamation);
			break;
		case SM_LOGGED_IN:
			// Once set, later logins in the same activity fetch nothing.
			if (!fetchedServerMessages) {
				fetchedServerMessages = true;
				// Server calls run on their own thread, off the dispatcher and UI threads. The tip
				// is requested before the message, and each non-null answer becomes a dialog.
				new Thread(new Runnable() {
					@Override
					public void run() {
						showServerMessage(DataExchanger.serverManager.GetTip());
						showServerMessage(DataExchanger.serverManager.GetMessage());
					}
				}, "ServerMessages").start();
			}
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * A null answer means there is nothing to show.
	 */
	private void showServerMessage(String message) {
		if (message != null)
			dialogHelper.ShowMessage(getString(R.string.app_name), message, false, true, R.drawable.symbol_information);
	}

	@Override
	protected void onDestroy() {
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(batteryEventManager);
		// Runs after onPause has already stopped the services.
		DataExchanger.shutdown();
		super.onDestroy();
	}
}
