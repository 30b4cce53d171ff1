/*
 * Keeps the gauges shown in one container view and remembers across runs which are shown. addGauge
 * builds the gauge for a type, registers it with the shared event sink, adds it to the view and
 * loads its settings; removeGauge undoes each step and saves the settings. start reads a
 * '#'-joined list of type names from the default shared preferences and adds or removes gauges to
 * match it, while stop writes that list and every gauge's settings back. Each type appears at most
 * once.
 */
package com.belvemex.aCoDriver.gauges;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.belvemex.aCoDriver.data.DataExchanger;
import com.belvemex.aCoDriver.data.IService;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class GaugeManager implements IService {

	private SharedPreferences preferences;
	/**
	 * Shown gauges in the order they were added, which is also the order stop writes them out;
	 * addGauge keeps at most one per type.
	 */
	private Vector<Gauge> gauges;
	private Context context;
	private ViewGroup controlView;
	/**
	 * Preference key for the '#'-separated type names, for example "Speed#FPS".
	 */
	public static final String DISPLAYED_GAUGES = "DISPLAYED_GAUGES";

	public GaugeManager(Context context, ViewGroup controlView) {
		this.gauges = new Vector<Gauge>();
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		this.controlView = controlView;
		this.context = context;
	}

	/**
	 * Linear scan that returns the first gauge whose type matches, or null when that type is not
	 * shown; addGauge and removeGauge use the null result as their guard.
	 */
	public synchronized Gauge getGauge(GaugeType gaugeType) {
		Gauge ret = null;

		for (Gauge gauge : this.gauges) {
			if (gauge.getType() == gaugeType) {
				ret = gauge;
				break;
			}
		}
		return ret;
	}

	public synchronized boolean IsGaugeVisible(GaugeType gaugeType) {		
		Gauge ret = this.getGauge(gaugeType);		
		return ret != null;
	}

	/**
	 * Each GaugeType value has a case here; the gauge is only constructed, not registered or
	 * attached to any view.
	 */
	public Gauge getNewGaugeByType(Context context, GaugeType gaugeType) {
		Gauge gauge = null;
		switch (gaugeType) {
		case Speed:
			gauge = new SpeedGauge(context);
			break;
		case FPS:
			gauge = new FPSGauge(context);
			break;
		case Location:
			gauge = new PositionGauge(context);
			break;
		case Accuracy:
			gauge = new AccuracyGauge(context);
			break;
		case Altitude:
			gauge = new AltitudeGauge(context);
			break;
		case BatteryTemperature:
			gauge = new BatteryTemperatureGauge(context);
			break;
		case PreviewFPS:
			gauge = new PreviewFpsGauge(context);
			break;
		case TargetFPS:
			gauge = new TargetFpsGauge(context);
			break;
		case Bearing:
			gauge = new BearingGauge(this.context);
			break;
		case Score:
			gauge = new ScoreGauge(this.context);
			break;
		}
		return gauge;
	}

	public synchronized void addGauge(GaugeType gaugeType) {
		// Check if gauge is already added

		if (getGauge(gaugeType) == null) {
			// The gauge is built with the manager's own context, not a caller's.
			Gauge gauge = getNewGaugeByType(this.context, gaugeType);
			// Add gauge
			DataExchanger.eventSink.registerEventHandler(gauge);
			gauges.add(gauge);
			controlView.addView(gauge);

			// Settings are loaded after the view is added, so the saved colours and text size
			// override whatever the constructor set.
			gauge.LoadPreferences(preferences);
		}
	}

	public synchronized void removeGauge(GaugeType gaugeType) {
		Gauge gauge = getGauge(gaugeType);
		// Check if gauge is added
		if (gauge != null) {
			DataExchanger.eventSink.unRegisterEventHandler(gauge);
			gauges.remove(gauge);
			// save Settings
			SharedPreferences.Editor editor = preferences.edit();
			gauge.SavePreferences(editor);
			editor.commit();
			// remove gauge from view
			controlView.removeView(gauge);

		}
	}

	@Override
	public void shutdown() {
		// stop runs first so the saved list still names the current gauges before the list is
		// cleared.
		stop();
		gauges.clear();
	}

	@Override
	public void start() {
		// An empty or missing value splits to a single empty string, which matches no type, so
		// every gauge that is currently shown is removed.
		String[] splittedGauges = preferences.getString(DISPLAYED_GAUGES, "")
				.split("#");
		List<String> gaugeNames = Arrays.asList(splittedGauges);

		// For "Speed#FPS" this adds Speed and FPS if they are absent and removes any other gauge
		// that is shown.
		for (GaugeType gaugeType : GaugeType.values()) {
			if (gaugeNames.contains(gaugeType.toString()) && getGauge(gaugeType) == null)
				this.addGauge(gaugeType);

			if (!gaugeNames.contains(gaugeType.toString()) && getGauge(gaugeType) != null)
				this.removeGauge(gaugeType);
		}
	}

	@Override
	public void stop() {

		String displayedGauges = "";
		SharedPreferences.Editor editor = preferences.edit();

		for (Gauge gauge : gauges) {
			// The separator goes only before entries after the first: Speed then FPS gives
			// "Speed", then "Speed#FPS".
			displayedGauges = displayedGauges
					+ (displayedGauges.length() == 0 ? "" : "#");
			displayedGauges = displayedGauges + gauge.getGaugeType().toString();

			// Store the gauges settings
			gauge.SavePreferences(editor);
		}

		// Store gauge list to preferences
		editor.putString(DISPLAYED_GAUGES, displayedGauges);
		// The list and all the gauge settings are written in one commit.
		editor.commit();
	}

}
