/*
 * Shows the accuracy of each location update in whole meters. Init binds the gauge to
 * LocationEventArgs and the accuracy label, and onEvent runs the base Gauge handling first, then
 * formats and sets the value through post.
 */
package com.belvemex.aCoDriver.gauges;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;

import com.belvemex.aCoDriver.R;
import com.belvemex.aCoDriver.data.event.EventArgs;
import com.belvemex.aCoDriver.data.event.LocationEventArgs;

/**
 * Gauge showing the location accuracy in meters
 */
public class AccuracyGauge extends Gauge {
    public AccuracyGauge(Context context) {
        super(context);
    }

    public AccuracyGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onEvent(final EventArgs e) {
        if (super.onEvent(e)) {
            return true;
        }

        // Returns what post returns, and the cast inside assumes a LocationEventArgs. An accuracy
        // of 12.6 shows as "13m".
        return post(new Runnable() {
            @Override
            public void run() {
                final LocationEventArgs le = (LocationEventArgs) e;
                Location loc = le.location;
                SetValue(String.format("%.0fm", loc.getAccuracy()));
            }
        });
    }

    @Override
    protected void Init() {
        eventType = LocationEventArgs.class;
        type = GaugeType.Accuracy;
        SetDescription(getContext().getString(R.string.gauge_text_acc));
    }

}
