/*
 * Dims the activity window to a user-chosen brightness and brings it back on touch or on request.
 * A touch restores the brightness captured at construction and restarts a 30-second timer that
 * dims again. adjustScreenBrightness counts pending Normal requests, and dimming resumes only
 * after matching Dimmed calls bring the count back to zero. stop and shutdown cancel the timer and
 * restore the captured brightness.
 */
package com.belvemex.aCoDriver.data;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.belvemex.aCoDriver.System.Assert;
import com.belvemex.aCoDriver.System.Log;

import java.util.Timer;
import java.util.TimerTask;

public class DisplayDimManager implements IService,  View.OnTouchListener {

	
	public enum DisplayIntensities {
		Dimmed,
		Normal
	}
	
	private final String TAG = this.getClass().getSimpleName();
	
	private float dimmedDisplayIntensity;
	private float displayIntensityAtAppStart;
	private boolean autoDimDisplay;
	private int adjustCallCount = 0;
	
	private Activity context;
	private Timer displayTimer;
	
	/**
	 * context must be non-null here because getScreenBrightness reads its window. A negative
	 * captured value is the window's setting for no override, so restoring it hands brightness
	 * back to the system.
	 */
	public DisplayDimManager(Activity context) {
		
		this.context = context;
		displayIntensityAtAppStart = getScreenBrightness();
		Log.d(TAG, String.format("Dimming current intensity %f", displayIntensityAtAppStart));
	}
	
	public void start() {
		
		if(context != null) {
		
			final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			
			autoDimDisplay = sharedPreferences.getBoolean(PreferenceKeys.DISPLAY_DIM, PreferenceDefaultValues.DISPLAY_DIM);
			// The preference is stored as a percentage, so 30 becomes 0.3.
			dimmedDisplayIntensity = ((float)sharedPreferences.getInt(PreferenceKeys.DISPLAY_DIMMED_INTENSITY, PreferenceDefaultValues.DISPLAY_DIMMED_INTENSITY))/100;
			
			Log.d(TAG, String.format("Dimming dimmed intensity %f", dimmedDisplayIntensity));
			
			if(autoDimDisplay) 
				setScreenBrightness(dimmedDisplayIntensity);
		}
	}

	public void stop() {
		
		if(displayTimer != null) 
				displayTimer.cancel();
		
		setScreenBrightness(displayIntensityAtAppStart);
	}

	public void shutdown() {
		
		stop();
		// With the context cleared, pending timer callbacks and later brightness calls do nothing.
		context = null;
	}
	
	public boolean onTouch(View v, MotionEvent event) {
		
		if(autoDimDisplay) {
		
			Log.d(TAG, "Dimming Touch Event");
			
			if(displayTimer != null) 
				displayTimer.cancel();
	
			setScreenBrightness(displayIntensityAtAppStart);
			
			displayTimer = new Timer("DisplayTimer");
			
			Log.d(TAG, String.format("Dimming Start display timer adjustmentCount %d", adjustCallCount));
			
			// The timer thread only posts to the UI thread, which changes the window attributes;
			// the dim is skipped while a Normal request is still pending.
			displayTimer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					
					if(context != null)
						context.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								
								Log.d(TAG, String.format("DisplayTimer: Dimming adjustmentCount %d", adjustCallCount));
				
								if (autoDimDisplay && adjustCallCount == 0) {
									setScreenBrightness(dimmedDisplayIntensity);
								}
							}
						});
				}
			},30000);
		}
		// Returns false so the touch is not consumed and still reaches the view.
		return false;
	}

	public void adjustScreenBrightness(DisplayIntensities displayIntensity) {
		
		// Example: Normal makes the count 1 and restores brightness; a second Normal makes 2 with
		// no change; Dimmed makes 1 with no change; Dimmed makes 0 and dims if auto-dim is on.
		adjustCallCount = displayIntensity.equals(DisplayIntensities.Dimmed) ? adjustCallCount - 1 : adjustCallCount + 1;
		
		Assert.assertTrue(adjustCallCount >=0);
		
		Log.d(TAG, String.format("Event %s adjustmentCount: %d", displayIntensity.toString(), adjustCallCount));
		
		if((autoDimDisplay && displayIntensity.equals(DisplayIntensities.Dimmed) && adjustCallCount == 0) || (displayIntensity.equals(DisplayIntensities.Normal) && adjustCallCount == 1))
			setScreenBrightness(displayIntensity.equals(DisplayIntensities.Normal) ? displayIntensityAtAppStart : dimmedDisplayIntensity);

	}

	private void setScreenBrightness(float brightness) {
		
		if(context != null) {
		
			Log.d(TAG, String.format("Dimming set screenbrightness %f", brightness));
		
			final Window window = context.getWindow();
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.screenBrightness = brightness;
			window.setAttributes(lp);
		}	
	}
	
	private float getScreenBrightness() {
		
		final Window window = context.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		return lp.screenBrightness;
	}
}
