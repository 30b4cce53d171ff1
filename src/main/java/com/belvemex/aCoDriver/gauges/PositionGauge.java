/*
 * Shows the latitude as the main value and the longitude as the description, both from location
 * events. When the base onEvent returns false, the update is posted to the view's UI thread.
 */
package com.belvemex.aCoDriver.gauges;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;

import com.belvemex.aCoDriver.R;
import com.belvemex.aCoDriver.data.event.EventArgs;
import com.belvemex.aCoDriver.data.event.LocationEventArgs;

public class PositionGauge extends Gauge {

	public PositionGauge(Context context) {
		super(context);
	}

	public PositionGauge(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onEvent(final EventArgs e) {
		// Returns true if the base handled the event, otherwise whether the post was queued. The
		// cast assumes events that reach this point are LocationEventArgs, matching the eventType
		// set in Init.
		return super.onEvent(e) ? true : post(new Runnable() {

			@Override
			public void run() {
				Location location = ((LocationEventArgs) e).location;

				PositionGauge.this.SetBottomValue(getContext().getString(
						R.string.gauge_text_lat));
				// Five decimals are shown, so 48.137154 appears as "48.13715".
				PositionGauge.this.SetValue(String.format("%1.5f",
						location.getLatitude()));

				PositionGauge.this.SetDescription(String.format("%1.5f",
						location.getLongitude()));
				PositionGauge.this.SetTopText(getContext().getString(
						R.string.gauge_text_long));
			}
		});
	}

	@Override
	public void SetTextSize(TextSize textSize) {
		// Each size maps to a fixed number passed to the base method: 11, 14 or 18.
		switch (textSize) {
		case Small:
			this.SetTextSize(textSize, 11);
			break;
		case Medium:
			this.SetTextSize(textSize, 14);
			break;
		case Large:
			this.SetTextSize(textSize, 18);
			break;
		default:
			break;
		}
	}

	@Override
	protected void Init() {
		eventType = LocationEventArgs.class;
		type = GaugeType.Location;
		SetBottomValue(getContext().getString(R.string.gauge_text_lat), true);
		SetValue("-", true);
		SetTopText(getContext().getString(R.string.gauge_text_long), true);
		SetDescription("-", true);
	}

}
