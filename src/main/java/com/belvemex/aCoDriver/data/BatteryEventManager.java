/*
 * Forwards the battery temperature from each received broadcast to DataExchanger.eventSink as
 * BatteryEventArgs; the extra is in tenths of a degree Celsius, and 0 is sent when it is absent.
 */
package com.belvemex.aCoDriver.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belvemex.aCoDriver.data.event.BatteryEventArgs;

public class BatteryEventManager extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		int temperature = intent.getIntExtra(
				android.os.BatteryManager.EXTRA_TEMPERATURE, 0);

		DataExchanger.eventSink.dispatchEvent(new BatteryEventArgs(this,
				temperature));
	}

}
