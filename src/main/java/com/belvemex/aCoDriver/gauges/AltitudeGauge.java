/*
 * Shows the altitude of each location update, rounded to whole meters. Init binds the gauge to
 * LocationEventArgs and the altitude label, and onEvent passes each event to SetValue through post
 * once the base Gauge handling returns false.
 */
package com.belvemex.aCoDriver.gauges;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;

import com.belvemex.aCoDriver.R;
import com.belvemex.aCoDriver.data.event.EventArgs;
import com.belvemex.aCoDriver.data.event.LocationEventArgs;

/**
 * Gauge showing the current altitude in meter above sea level
 */
public class AltitudeGauge extends Gauge {

    public AltitudeGauge(Context context) {
        super(context);
    }

    public AltitudeGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onEvent(final EventArgs e) {
        // A true result from the base handling is passed straight back, and nothing is posted.
        if (super.onEvent(e)) {
            return true;
        }

        return post(new Runnable() {
            @Override
            public void run() {
                final LocationEventArgs le = (LocationEventArgs)e;
                Location loc = le.location;
                // No decimals are kept, so 352.4 shows as "352m".
                SetValue(String.format("%.0fm", loc.getAltitude()));
            }
        });
    }

    @Override
    protected void Init() {
        eventType = LocationEventArgs.class;
        type = GaugeType.Altitude;
        SetDescription(getContext().getString(R.string.gauge_text_alt));
    }
}
