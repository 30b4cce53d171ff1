package com.belvemex.aCoDriver.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.SparseIntArray;

import com.belvemex.aCoDriver.data.event.DetectionEventArgs;
import com.belvemex.aCoDriver.data.event.EventArgs;
import com.belvemex.aCoDriver.data.event.IEventHandler;
import com.belvemex.aCoDriver.data.event.LocationEventArgs;
import com.belvemex.aCoDriver.data.event.SystemEventArgs;
import com.belvemex.aCoDriver.detector.ImageProcessor;

/**
 * Manages and represents real world events. 
 * Observes real world events (detections, locations, system) and does the necessary actions.
 * 
 */
public class TrafficManager implements IService, IEventHandler {
	
	/**
	 * This is the number of consecutive qualifying frames needed before the warning counts as
	 * active.
	 */
	private final static int MINIMUM_ALERT_THRESHOLD = 2; // n time frames
	private final static int WARNING_SOUND_FREQUENCY = 3000; // ms
	private final String TAG = this.getClass().getSimpleName();
	
	/**
	 * Speed is kept in whole metres per second, truncated from Location.getSpeed().
	 */
	private int lastSpeed = 0;
	private long lastTimeWarningSoundPlayed = 0;
	private int safetyDistancePercent = PreferenceDefaultValues.SAFETY_DISTANCE_PERCENT;
	private int alertCount;
	private int lastAlertCarDistance = Integer.MAX_VALUE;
	private SharedPreferences defaultSharedPreferences;
	private int distanceCorrection;
	
	/* 
	 *   Tables to translate vehicle widths, scaled to 720 columns,
	 *   into vehicle distances.
	 * 
	 *                           
	 *                             VehicleDistance(AutoWidthInPixel(720)) 
	 *                                           ^
	 *                                           |           
	 *                                           |
	 * VehicleWidth (scaled to 720 columns) >--- 
	 */
	private SparseIntArray carDistanceTranslationTable;
	private SparseIntArray truckDistanceTranslationTable;
	private int imageScaleFactor;
	private int previewZoomInPercent;
	

	
	public TrafficManager(Context context) {
		this.carDistanceTranslationTable = new SparseIntArray();
		this.truckDistanceTranslationTable = new SparseIntArray();
		this.defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public boolean getActiveDistanceWarning() {
		return this.alertCount >= TrafficManager.MINIMUM_ALERT_THRESHOLD;
	}

	@Override
	public void start() {
		DataExchanger.eventSink.registerEventHandler(this);
		if (this.defaultSharedPreferences != null) {
			this.safetyDistancePercent = this.defaultSharedPreferences.getInt(PreferenceKeys.SAFETY_DISTANCE_PERCENT, PreferenceDefaultValues.SAFETY_DISTANCE_PERCENT);
			// A preference of 0 gives 100, which leaves widths unchanged, while 10 gives 90 and
			// shrinks scaled widths by 10%. Before start() the field is 0, so every scaled width
			// is 0.
			this.distanceCorrection = 100 - this.defaultSharedPreferences.getInt(PreferenceKeys.DISTANCE_CORRECTION, PreferenceDefaultValues.DISTANCE_CORRECTION);
		}
	}
	
	@Override
	public void shutdown() {
		this.stop();
		this.defaultSharedPreferences = null;
	}

	@Override
	public void stop() {
		DataExchanger.eventSink.unRegisterEventHandler(this);
	}

	@Override
	public boolean onEvent(EventArgs e) {
		
		int idx;
		int val;
		boolean handled = true;
		
		// The exact class comparison means subclasses of these event types are not handled.
		if (e.getClass() != DetectionEventArgs.class && e.getClass() != SystemEventArgs.class && e.getClass() != LocationEventArgs.class)
			return false;
		
		if (e.getClass() == SystemEventArgs.class) {
			SystemEventArgs systemEventArgs = ((SystemEventArgs)e);
			switch (systemEventArgs.systemEventType) {
				case PREVIEW_CAMERA_SIZE_CHANGED:
					/* Build a translation table to translate preview vehicle widths to real vehicle distances. */
					
					int[] previewDimensions = ((int[])systemEventArgs.value);
					int previewWidth = previewDimensions[0];
					int previewHeight = previewDimensions[1];
					this.previewZoomInPercent = previewDimensions[2];
					
					this.imageScaleFactor = ImageProcessor.getImageScaleFactor(previewWidth, previewHeight);
					
					// The tables are rebuilt on every preview size change. Until the first change
					// they are empty, and lookups return the SparseIntArray default of 0.
					this.carDistanceTranslationTable = new SparseIntArray(720);
					this.truckDistanceTranslationTable = new SparseIntArray(720);
					
					for (idx = 0; idx < 720; idx++) {
						//logarithmic width-to-distance model; car and truck use different offsets and bases
						val = (int)(Math.log((idx-90)/1050.0F)/Math.log(0.905));
						// Widths at or below 90 give a zero or negative log argument, which ends
						// as 0 or Integer.MAX_VALUE and is stored as -1. For example, width 195
						// gives ln(0.1)/ln(0.905) ≈ 23.07, stored as 23, and width 719 gives 5. A
						// wider vehicle means a smaller distance.
						this.carDistanceTranslationTable.put(idx, (val > 100 || val == 0) ? -1 : val);
						// The truck table turns -1 at widths of 150 and below. Width 151 gives 99
						// and width 719 gives 11.
						val = (int)(Math.log((idx-150.0F)/1350.0F)/Math.log(0.93));
						this.truckDistanceTranslationTable.put(idx,(val > 100 || val == 0) ? -1 : val);
					}
					break;
				default:
					handled = false;
			}
			
		} else if (e.getClass() == LocationEventArgs.class) {
			LocationEventArgs locationEventArgs = ((LocationEventArgs)e);
			this.lastSpeed = (int)locationEventArgs.location.getSpeed();
			
		} else {
			DetectionEventArgs detEventArgs = ((DetectionEventArgs)e);
			
			/* Handle only the active car distance detection. */
			if (!detEventArgs.activeCarDetection) {
				return false;
			}

			Rect carRect = detEventArgs.car;
			// carWidth also sets the tolerance below: the car's centre must lie within half its
			// width of the mean vanishing point on both axes, since >> binds tighter than <. The
			// distance limit is speed*18*percent/1000, so 25 m/s at 40% gives 18. Distances under
			// 3 and speeds under 3 m/s never alert.
			int carWidth = carRect.right - carRect.left;
			
			/* If an alert occurs, wait at least 3 seconds until the next alert sound. */

			
			if (detEventArgs.carDistance <= ((this.lastSpeed * 18 * this.safetyDistancePercent)/1000)
					&& detEventArgs.carDistance >= 3
					&& this.lastSpeed >= 3
					&& Math.abs(detEventArgs.meanVanishingPoint.x - ((carRect.right+carRect.left)>>1)) < carWidth >> 1
					&& Math.abs(detEventArgs.meanVanishingPoint.y - ((carRect.bottom+carRect.top)>>1)) < carWidth >> 1){
				/* Only count an alert frame if the car is not farther away
				 * than in the previously counted frame. */
				if (detEventArgs.carDistance <= lastAlertCarDistance) {
					// Frames that are farther but still within the limit neither count nor reset;
					// only leaving the condition resets the count.
					this.alertCount++;
					lastAlertCarDistance = detEventArgs.carDistance;
				}
				// The sound repeats at most once per WARNING_SOUND_FREQUENCY milliseconds while
				// the warning stays active.
				if (getActiveDistanceWarning() && SystemClock.uptimeMillis() - lastTimeWarningSoundPlayed > WARNING_SOUND_FREQUENCY) {
					DataExchanger.soundManager.playSound(SoundManager.SOUND_DISTANCE_TOO_LOW);
					lastTimeWarningSoundPlayed = SystemClock.uptimeMillis();
				}
			} else {
				this.alertCount = 0;
				lastAlertCarDistance = Integer.MAX_VALUE;
			}
			

			
			// Detection events are always reported as not handled, even when processed here.
			handled = false;
		}
		
		return handled;
	}
	
	/**
	 * Width 300 at zoom 0 with scale factor 128 gives 300*200/100 = 600, then 600*128 >> 7 = 600,
	 * then 600*100/100 = 600. At 100% zoom the same width gives 300. The factor is in 1/128 units
	 * because the shift applies after the multiply.
	 */
	private int getScaledVehicleWidth(int vehicleWidth) {
		/* 
		 * #1: Scale the vehicle width with the current zoom.
		 * #2: Normalize the width with the image scale factor.
		 * #3: Apply the distance correction and clamp to the lookup table size (720).
		 */
		int normalizedVehicleWidth = 
				(vehicleWidth * 200 / (this.previewZoomInPercent + 100) * this.imageScaleFactor >> 7)
				* this.distanceCorrection
				/ 100;
		// The clamp keeps the index within 0..719, the range the tables fill.
		if (normalizedVehicleWidth > 719) {
			normalizedVehicleWidth = 719;
		} else if (normalizedVehicleWidth < 0) {
			normalizedVehicleWidth = 0;
		}
		return normalizedVehicleWidth;
	}
	
	public int getCarDistance(int vehicleWidth) {
		// Returns -1 when no distance applies and 0 before any table exists.
		return this.carDistanceTranslationTable.get(getScaledVehicleWidth(vehicleWidth));
	}
	
	public int getTruckDistance(int vehicleWidth) {
		return this.truckDistanceTranslationTable.get(getScaledVehicleWidth(vehicleWidth));
	}

}
