/*
 * Shows the battery temperature in whole degrees Celsius from BatteryEventArgs, setting the value
 * directly on the thread that delivers the event.
 */
package com.belvemex.aCoDriver.gauges;

import android.content.Context;
import android.util.AttributeSet;

import com.belvemex.aCoDriver.R;
import com.belvemex.aCoDriver.data.event.BatteryEventArgs;
import com.belvemex.aCoDriver.data.event.EventArgs;

public class BatteryTemperatureGauge extends Gauge{

    public BatteryTemperatureGauge(Context context) {
        this(context, null);
    }

    public BatteryTemperatureGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Init runs here so the type, label and "-" placeholder are set as soon as the gauge is
        // built.
        Init();
    }

    @Override
    public boolean onEvent(final EventArgs e) {
        if (super.onEvent(e)) {
            return true;
        }

        BatteryEventArgs be = (BatteryEventArgs) e;

        // Integer division drops the last digit, so a temperature of 287 shows as "28°C".
        SetValue(String.format("%d\u00b0C", be.temperature / 10));

        return false;
    }

    @Override
    protected void Init() {
        type = GaugeType.BatteryTemperature;
        eventType = BatteryEventArgs.class;
        SetDescription(getContext().getString(R.string.gauge_text_temp));
        SetValue("-");
    }
}
