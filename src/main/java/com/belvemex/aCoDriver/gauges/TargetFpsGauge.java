/*
 * Shows the target frame rate whenever the base onEvent does not claim the event.
 */
package com.belvemex.aCoDriver.gauges;

import android.content.Context;
import android.util.AttributeSet;

import com.belvemex.aCoDriver.data.event.EventArgs;
import com.belvemex.aCoDriver.data.event.TargetFPSEventArgs;

public class TargetFpsGauge extends Gauge {

	public TargetFpsGauge(Context context) {
		this(context, null);
	}

	public TargetFpsGauge(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Init runs here, after the base constructor, to set the type, event class and labels.
		this.Init();
	}

	@Override
	public boolean onEvent(EventArgs e) {

		// When the base returns false, the value is updated on the calling thread and false is
		// passed back; otherwise true is returned with no update.
		if (!super.onEvent(e)) {
			TargetFPSEventArgs args = (TargetFPSEventArgs) e;
			this.SetValue(String.format("%d", args.frameRate));
			return false;
		}

		return true;
	}

	@Override
	protected void Init() {
		this.type = GaugeType.TargetFPS;
		this.eventType = TargetFPSEventArgs.class;
		this.SetDescription("TFPS");
		this.SetValue("-");
	}

}
