/*
 * Tracks the current speed limit from sign detections and the vehicle speed from location updates,
 * and raises overspeed warnings. start registers the manager with DataExchanger.eventSink and
 * loads its thresholds; onEvent then receives SignDetectionEventArgs and LocationEventArgs and
 * sends SpeedLimitEventArgs and SecondarySpeedLimitEventArgs back to the same sink. Plain limit
 * signs set currentLimitKmh and are merged with nearby earlier sightings to rate the source as
 * database, optical or both. A timer clears that limit after the warn time. Signs with constraints
 * are only forwarded as secondary limits, with their own reset timer. Timer callbacks run on the
 * Timer threads, not on the event thread.
 */
package com.belvemex.aCoDriver.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.belvemex.aCoDriver.data.event.EventArgs;
import com.belvemex.aCoDriver.data.event.IEventHandler;
import com.belvemex.aCoDriver.data.event.LocationEventArgs;
import com.belvemex.aCoDriver.data.event.SecondarySpeedLimitEventArgs;
import com.belvemex.aCoDriver.data.event.SignDetectionEventArgs;
import com.belvemex.aCoDriver.data.event.SpeedLimitEventArgs;
import com.belvemex.aCoDriver.detector.SignDetector;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class SpeedManager implements IService, IEventHandler {

	final String TAG = this.getClass().getSimpleName();
	/**
	 * Marks "no limit"; getCurrentLimit reports it as 0 and checkOverspeed never warns against it.
	 */
	public static final int UNLIMITED = -1;
	/**
	 * At or above this warn time no reset timers are created, so a limit stays until it is
	 * replaced or reset by hand.
	 */
	public static final int UNLIMITED_SPEED_WARN_TIME = 3 * 60 * 1000;	//	= 3 min

	
	public static enum SpeedUnit {
		kmh, mph
	}

	/**
	 * Allowed margin in m/s, rounded when start converts it from the chosen unit.
	 */
	private int maxOverSpeed = 0;
	/**
	 * Milliseconds after start (the stored value is in seconds, so 90 becomes 90000); it is the
	 * delay of both reset timers.
	 */
	private int speedWarnTime;
	private SharedPreferences defaultSharedPreferences;
	/**
	 * Whole m/s, truncated from Location.getSpeed.
	 */
	private int lastSpeed;

	/**
	 * Uptime of the last overspeed sound; volatile because reset timers and event threads both
	 * reach this state, and 0 lets the next overspeed warn at once.
	 */
	private volatile long lastWarningTime = 0;
		
	/**
	 * Holds the detection class modulo 1000, so class 1050 becomes a limit of 50.
	 */
	private int currentLimitKmh = UNLIMITED;
	
	/**
	 * Holds the full class including the thousands digit, so a hazard variant never matches the
	 * plain sign of the same limit.
	 */
	private int lastLimitKmh = UNLIMITED; // used to find out whether the sign we saw last a longer time ago is the same again. 
	
	private SpeedUnit speedUnit = SpeedUnit.kmh;

	private LocationEventArgs lastSignPosition;
	private boolean isHazard = false;
	
	/**
	 * Together with lastConstraintSignDisplayed, suppresses weaker repeats of the same constraint
	 * sign for 5 seconds.
	 */
	SignDetectionEventArgs lastConstraintSignDetection;
	private long lastConstraintSignDisplayed;
	private Timer constraintResetTimer;
	private Timer speedResetTimer;
	private ConsolidatedDetectionResult.SignStatus signStatus = ConsolidatedDetectionResult.SignStatus.INVALID;
	/**
	 * Set when the database or the sign detector reported the current sign; the two flags combine
	 * into signStatus.
	 */
	private boolean hasDbDetection = false;
	private boolean hasVisualDetection = false;
	private long timeLastSign;
	private int warnFrequency;
	private boolean playSound;

	// ------------------------------------------------
	// Construction & lifecycle
	// ------------------------------------------------

	public SpeedManager(Context context)
	{
		this.defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Override
	public void shutdown() {
		this.stop();
	}

	@Override
	public void start() {
		DataExchanger.eventSink.registerEventHandler(this);
		// load preferences values first time
		this.speedWarnTime = this.defaultSharedPreferences.getInt(PreferenceKeys.SPEED_WARN_TIME,PreferenceDefaultValues.SPEED_WARN_TIME) * 1000; // stored in seconds
		
		String speedUnitString = this.defaultSharedPreferences.getString(PreferenceKeys.SPEED_UNIT,PreferenceDefaultValues.SPEED_UNIT);
		// Any stored value other than "kmh" selects mph; the unit then picks the divisor for the
		// margin below, e.g. 10 km/h / 3.6 = 2.78 rounds to 3 m/s, and 10 mph / 2.23 = 4.48 rounds
		// to 4 m/s.
		if (speedUnitString.equals(SpeedUnit.kmh.toString()))
		{
			this.speedUnit = SpeedUnit.kmh;
		}
		else
		{
			this.speedUnit = SpeedUnit.mph;
		}
		
		// get max over speed in the chosen unit and convert to m/s
		this.maxOverSpeed = (int)Math.round((float)this.defaultSharedPreferences.getInt(PreferenceKeys.MAX_OVER_SPEED,PreferenceDefaultValues.MAX_OVER_SPEED)/ (this.speedUnit.equals(SpeedUnit.kmh)?3.6:2.23));
		
		// A stored value that is not an integer makes Integer.parseInt throw NumberFormatException
		// out of start.
		this.warnFrequency = Integer.parseInt(this.defaultSharedPreferences.getString(PreferenceKeys.OVERSPEED_WARN_FREQUENCY,PreferenceDefaultValues.OVERSPEED_WARN_FREQUENCY));
		this.playSound = this.defaultSharedPreferences.getBoolean(PreferenceKeys.PLAY_OVERSPEED_SOUND, PreferenceDefaultValues.PLAY_OVERSPEED_SOUND);
	}

	@Override
	public void stop() {
		// Cancelling both timers prevents pending resets from dispatching after stop; the timer
		// fields keep their old objects.
		DataExchanger.eventSink.unRegisterEventHandler(this);
	
		if (this.speedResetTimer!=null)
			this.speedResetTimer.cancel();
		
		if (this.constraintResetTimer !=null)
			this.constraintResetTimer.cancel();
		
	}

	// ------------------------------------------------
	// Methods
	// ------------------------------------------------

	/***
	 * returns the distance to the last detected limit sign or -1 if none was detected
	 */
	public int getDistanceToLastSign(){
		// Gives -1 when no sign position is known and 0 when a sign is known but there is no
		// current fix.
		int lastSignDistance = -1;
		
		if (this.lastSignPosition != null)
		{
			lastSignDistance = 0;
			LocationEventArgs currentPosition = LocationManager.getLastPosition();
			if (currentPosition!=null){
				
				// calculate the distance between both points
				lastSignDistance = LocationManager.getCartesianDistance(this.lastSignPosition.easting,currentPosition.easting, this.lastSignPosition.northing, currentPosition.northing);
			}
		}
		
		return lastSignDistance;
	}
	
		
	@Override
	public boolean onEvent(EventArgs eventData) {
		
		boolean isHandled = false;
		
		// check whether we have speed limit data which was set by the sign detector or database
		if (eventData.getClass() == SignDetectionEventArgs.class)
		{
			// The exact class test means subclasses of SignDetectionEventArgs are not handled
			// here.
			SignDetectionEventArgs args = (SignDetectionEventArgs)eventData;
			
			// Classes 1 to 4000 are handled; 1000 to 2999 count as hazards, and only classes whose
			// value modulo 1000 is below 200 without constraints set the main limit.
			if (args.detectionClass > 0 && args.detectionClass <= 4000)
			{
				// Classes 1000 to 2999 are hazards: 1050 is a hazard limit of 50, while 3050 gives
				// a plain limit of 50.
				boolean newHazardWarn= args.detectionClass >= 1000 && args.detectionClass <3000;
				
				// A class such as 250 with no constraints fails the modulo test and is forwarded
				// as a secondary limit instead.
				if ((args.constraints == null || args.constraints.size() == 0 ) && args.detectionClass % 1000 < 200){
					// Detections with isRealSign false skip source tracking and position
					// bookkeeping, yet still set the limit, restart the timer and dispatch.
					if (args.isRealSign) {
	
							// Ignores a non-hazard sign while the previous hazard sign is still
							// ahead; a hazard seen without a position can't be known to be ahead.
							if (this.isHazard && !newHazardWarn && isLastSignInFront())
								return true;
							
							// The same class within 50 m of the previous sign counts as a
							// confirmation and adds its source to the existing flags; otherwise
							// the flags restart with only this source.
							if (this.lastSignPosition!=null && args.location!=null && args.detectionClass == this.lastLimitKmh && 
									LocationManager.getCartesianDistance(this.lastSignPosition.easting, args.location.easting, this.lastSignPosition.northing, args.location.northing) < 50) {
								if (args.getSource().getClass() == DatabaseManager.class)
									this.hasDbDetection = true;
	
								if (args.getSource().getClass() == SignDetector.class)
									this.hasVisualDetection = true;
							}
							else {
								if (args.getSource().getClass() == DatabaseManager.class) {
									this.hasVisualDetection = false;
									this.hasDbDetection = true;
								}
								else if (args.getSource().getClass() == SignDetector.class) {
									this.hasDbDetection = false;
									this.hasVisualDetection = true;
								}
								else {
									this.hasDbDetection = false;
									this.hasVisualDetection = false;
								}
							}
							// For example, a database hit followed by an optical hit of the same
							// class 30 m away yields BOTH.
							this.signStatus = (this.hasDbDetection && this.hasVisualDetection) ?  ConsolidatedDetectionResult.SignStatus.BOTH :
								this.hasDbDetection ? ConsolidatedDetectionResult.SignStatus.DATABASE : 
								this.hasVisualDetection ? ConsolidatedDetectionResult.SignStatus.OPTICAL : ConsolidatedDetectionResult.SignStatus.INVALID;
							long now=SystemClock.uptimeMillis();
							// The warning time is kept only if the same class arrives within 5 s
							// of the last warning, so a repeated sighting does not warn again at
							// once; a new sign resets it to 0.
							this.lastWarningTime = (args.detectionClass == this.lastLimitKmh && now-this.lastWarningTime < 5000) ? this.lastWarningTime : 0;
							this.lastSignPosition=args.location;
							this.timeLastSign = now;
							this.lastLimitKmh = args.detectionClass;
							this.isHazard = newHazardWarn;
						}
					// The modulo strips the hazard digit, so hazard class 2120 sets a limit of
					// 120.
					this.currentLimitKmh =args.detectionClass%1000;		
					// Rechecks the new limit against the last known speed instead of waiting for
					// the next location update.
					this.checkOverspeed(this.lastSpeed);
					// A new Timer is created for each sign after the old one is cancelled, so each
					// limit lasts for a full warn time.
					if (this.speedResetTimer!=null)
						this.speedResetTimer.cancel();
					// The hazard sound plays for every hazard sign, whether or not the car is over
					// the limit.
					if (newHazardWarn==true && this.playSound) {
						DataExchanger.soundManager.playSound(SoundManager.SOUND_HAZARD);
					}
					if (this.speedWarnTime<UNLIMITED_SPEED_WARN_TIME) {
						this.speedResetTimer=new Timer("SpeedResetTimer");
						this.speedResetTimer.schedule(
								new TimerTask() { @Override public void run() {SpeedManager.this.resetSpeedLimit();}
								}, 
								this.speedWarnTime);
					}
					// This event is sent after the one from checkOverspeed, so listeners see it
					// last.
					DataExchanger.eventSink.dispatchEvent(new SpeedLimitEventArgs(args.getSource(),currentLimitKmh, newHazardWarn, this.signStatus));
					
				}
				else {
					// The filter runs only once a timer exists, which also means
					// lastConstraintSignDetection is set; with the unlimited warn time no timer is
					// made, so every constraint detection is forwarded.
					if(this.constraintResetTimer!=null) {
						//	Report this detection only if of another sign type or higher confidence or at least 5 seconds have passed.
						if ((args.detectionClass == this.lastConstraintSignDetection.detectionClass && args.confidence < this.lastConstraintSignDetection.confidence) && SystemClock.uptimeMillis() - this.lastConstraintSignDisplayed < 5000)
							return true;
						// A detection that gets this far replaces the pending reset, so the new
						// sign lasts a full warn time.
						this.constraintResetTimer.cancel();	//	cancel timer published some time earlier
					}
					if (this.speedWarnTime<UNLIMITED_SPEED_WARN_TIME) {
						this.constraintResetTimer=new Timer("ConstraintResetTimer");
						this.constraintResetTimer.schedule(new TimerTask()                                                       {@Override public void run() {SpeedManager.this.resetConstraintLimit();}}, this.speedWarnTime);
					}
					this.lastConstraintSignDetection=args;
					this.lastConstraintSignDisplayed=SystemClock.uptimeMillis();
					DataExchanger.eventSink.dispatchEvent(new SecondarySpeedLimitEventArgs(args.getSource(),args.detectionClass ,args.constraints));
				}
			}

			// Any SignDetectionEventArgs counts as handled, even when its class is outside 1 to
			// 4000.
			isHandled = true;
		}
		else if(eventData.getClass() == LocationEventArgs.class){

			// For example, a reported 13.9 m/s is stored as 13.
			this.lastSpeed = (int)((LocationEventArgs)eventData).location.getSpeed();
			this.checkOverspeed(this.lastSpeed);
			
			isHandled = true;
		}
		return isHandled;
	}
	
	private void checkOverspeed(int speed){
		long now = SystemClock.uptimeMillis();
		// Integer arithmetic converts km/h to m/s: a limit of 50 gives 500 / 36 = 13, plus a
		// margin of 3, so speeds above 16 m/s warn; limits below 5 never warn.
		boolean overspeedWarn = (this.currentLimitKmh>=5 && this.currentLimitKmh!=UNLIMITED && speed>this.currentLimitKmh * 10/36 + this.maxOverSpeed);
		if (overspeedWarn){
			// check if a warning should be played
			if ((now-this.lastWarningTime) > this.warnFrequency && this.playSound)
			{
				// Sounds are rate-limited by warnFrequency, while the warning event below is sent
				// on every check.
				this.lastWarningTime = now;
				// The hazard sound replaces the overspeed sound only while the last sign is a
				// hazard that is still ahead.
				DataExchanger.soundManager.playSound(this.isHazard && isLastSignInFront()?SoundManager.SOUND_HAZARD:SoundManager.SOUND_OVERSPEED);
			}
			DataExchanger.eventSink.dispatchEvent(new SpeedLimitEventArgs(this,this.currentLimitKmh,true, false, this.signStatus));
		}
		else
		{
			DataExchanger.eventSink.dispatchEvent(new SpeedLimitEventArgs(this,this.currentLimitKmh,false, false, this.signStatus));
		}
	}
	
	public SpeedUnit getSpeedUnit()
	{
		return this.speedUnit; 
	}

	public float getLastSpeed() {
		return this.lastSpeed;
	}
	
	public static String formatSpeed(float speed)
	{
		// Converts m/s for display, e.g. 13.9 m/s × 3.6 prints "50 km/h"; the static method uses
		// the unit of DataExchanger.speedManager, not of any particular instance.
		return String.format(Locale.US, "%.0f %s", speed * (DataExchanger.speedManager.getSpeedUnit() == SpeedUnit.kmh ? 3.6f : 2.23f),DataExchanger.speedManager.getSpeedUnit() == SpeedUnit.kmh ? "km/h":"mp/h" );
	}
	
	public long getTimeLastSign(){
		return this.timeLastSign;
	}
	
	public void ShowLastSpeedLimit(){
		// Feeds lastLimitKmh back through onEvent with this manager as the event source.
		this.onEvent(new SignDetectionEventArgs(this,this.lastLimitKmh));
	}
	
	public int getCurrentLimit(){
		// Callers get 0 instead of -1 when no limit is set.
		return this.currentLimitKmh==UNLIMITED?0:this.currentLimitKmh;
	}
	
	public boolean isLastSignInFront(){
		// A sign without a position never counts as ahead, so an unlocated hazard neither blocks
		// later signs nor switches the warning sound.
		return this.lastSignPosition==null?false:DataExchanger.locationManager.isInFront((int)this.lastSignPosition.easting,(int)this.lastSignPosition.northing);
	}
	
	public void ResetSpeedLimit(){
		// The public variant cancels the timer first; the private reset is also what the timer
		// task calls.
		if (this.speedResetTimer!=null)
			this.speedResetTimer.cancel();	//	De-schedule timer wherever you can.
		this.resetSpeedLimit();
	}
	
	private void resetSpeedLimit(){
		this.currentLimitKmh=SpeedManager.UNLIMITED;
		// Clearing isHazard stops a passed hazard from blocking later non-hazard signs.
		this.isHazard=false;
		DataExchanger.eventSink.dispatchEvent(new SpeedLimitEventArgs(this,UNLIMITED, false, this.signStatus));
	}
	
	public void ResetConstraintLimit(){
		if (this.constraintResetTimer!=null)
			this.constraintResetTimer.cancel();	//	De-schedule timer wherever you can.
		this.resetConstraintLimit();
	}
	
	private void resetConstraintLimit(){
		// Sending UNLIMITED with null constraints clears the secondary limit that listeners are
		// showing.
		DataExchanger.eventSink.dispatchEvent(new SecondarySpeedLimitEventArgs(this,UNLIMITED, null));
	}
	

}
