/*
 * Shows the bearing of each location update in whole degrees. Init binds the gauge to
 * LocationEventArgs and the bearing label, and onEvent posts the update once the base Gauge
 * handling returns false, returning what post returns.
 */
package com.belvemex.aCoDriver.gauges;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;

import com.belvemex.aCoDriver.R;
import com.belvemex.aCoDriver.data.event.EventArgs;
import com.belvemex.aCoDriver.data.event.LocationEventArgs;

public class BearingGauge extends Gauge {
    public BearingGauge(Context context) {
        super(context);
    }

    public BearingGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void Init() {
        eventType = LocationEventArgs.class;
        type = GaugeType.Bearing;
        SetDescription(getContext().getString(R.string.gauge_text_bearing));
    }

    @Override
    public boolean onEvent(final EventArgs e) {
        if (super.onEvent(e)) {
            return true;
        }

        return post(new Runnable() {
            @Override
            public void run() {
                final LocationEventArgs le = (LocationEventArgs) e;
                Location loc = le.location;
                // Width 2 with no decimals, so 5.4 shows as " 5°" and 270.3 as "270°".
                SetValue(String.format("%2.0f\u00b0", loc.getBearing()));
            }
        });
    }
}
