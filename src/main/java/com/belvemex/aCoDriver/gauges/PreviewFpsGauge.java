package com.belvemex.aCoDriver.gauges;

import android.content.Context;
import android.util.AttributeSet;

import com.belvemex.aCoDriver.System.Log;
import com.belvemex.aCoDriver.data.event.EventArgs;
import com.belvemex.aCoDriver.data.event.PreviewFPSEventArgs;

/**
 * Shows the camera preview frame rate.
 */
public class PreviewFpsGauge extends Gauge {

	public PreviewFpsGauge(Context context) {
		this(context, null);
	}

	public PreviewFpsGauge(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Init is called from the constructor here, before any event arrives.
		this.Init();
	}

	@Override
	public boolean onEvent(EventArgs e) {

		// Checks the exact class itself instead of calling the base onEvent, so subclasses of
		// PreviewFPSEventArgs are ignored.
		if (e.getClass() == PreviewFPSEventArgs.class) {
			PreviewFPSEventArgs args = (PreviewFPSEventArgs) e;

			Log.d(TAG, String.format("Received Framerate: %d", args.frameRate));
			// Updates the value on the thread that delivered the event, without post, and always
			// returns false.
			this.SetValue(String.format("%d", args.frameRate));
		}

		return false;
	}

	@Override
	protected void Init() {
		this.type = GaugeType.PreviewFPS;
		this.eventType = PreviewFPSEventArgs.class;
		this.SetDescription("PFPS");
		this.SetValue("-");
	}

}
