/*
 * Shows the current GPS speed converted to the unit chosen in the speed manager. The unit is read
 * once in Init and used for both the label and the conversion factor.
 */
package com.belvemex.aCoDriver.gauges;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;

import com.belvemex.aCoDriver.R;
import com.belvemex.aCoDriver.data.DataExchanger;
import com.belvemex.aCoDriver.data.SpeedManager;
import com.belvemex.aCoDriver.data.event.EventArgs;
import com.belvemex.aCoDriver.data.event.LocationEventArgs;

public class SpeedGauge extends Gauge {

	/**
	 * Read once in Init, so a later change of unit does not reach this gauge until it is created
	 * again.
	 */
	private SpeedManager.SpeedUnit speedUnit;

	public SpeedGauge(Context context) {
		super(context);
	}

	public SpeedGauge(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onEvent(final EventArgs e) {

		// The update is posted to the UI thread; the cast assumes the event is a
		// LocationEventArgs.
		return super.onEvent(e) ? true : post(new Runnable() {

			@Override
			public void run() {
				// At 10 m/s, km/h gives 36 and mph gives 22.3, which "%.0f" shows as "22".
				Location location = ((LocationEventArgs) e).location;
				// Convert m/s to km/h or mph
				SpeedGauge.this.SetValue(String.format(
						"%.0f",
						location.getSpeed()
								* (SpeedGauge.this.speedUnit == SpeedManager.SpeedUnit.kmh ? 3.6f
										: 2.23f)));

			}
		});
	}

	@Override
	protected void Init() {
		this.eventType = LocationEventArgs.class;
		this.type = GaugeType.Speed;
		this.speedUnit = DataExchanger.speedManager.getSpeedUnit();
		this.SetDescription(this.speedUnit == SpeedManager.SpeedUnit.kmh ? getContext()
				.getString(R.string.gauge_text_km_h) : getContext().getString(
				R.string.gauge_text_mp_h));
	}

}
