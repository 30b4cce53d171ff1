/*
 * Holds the application's manager services in shared static fields, starts, stops and shuts them
 * down in fixed orders, and serves as the meeting point for sign detections. Optical detections
 * arrive through AddDetectionImage and database detections through AddDatabaseDetectionResult, and
 * each list drops older nearby entries of the same type. GetDetectionResults waits until additions
 * have settled, pairs optical with database results in consolidateDetections and moves them into
 * the consolidated queue. It then returns the queued results, which stay queued until
 * CleanUpDetectionResult removes those marked processed. A frame counter guarded by frameLock
 * signals new camera frames to waiting threads.
 */
package com.belvemex.aCoDriver.data;

import android.location.Location;
import android.os.SystemClock;

import com.belvemex.aCoDriver.ACoDriverActivity;
import com.belvemex.aCoDriver.System.Assert;
import com.belvemex.aCoDriver.System.Log;
import com.belvemex.aCoDriver.data.event.EventSink;
import com.belvemex.aCoDriver.data.event.LocationEventArgs;
import com.belvemex.aCoDriver.detector.CameraManager;
import com.belvemex.aCoDriver.detector.ImageProcessor;
import com.belvemex.aCoDriver.gauges.GaugeManager;
import com.belvemex.aCoDriver.view.MarkingsView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * DataExchanger class - Has static Objects and Events of all Manager Services
 * 
 */
public abstract class DataExchanger {

	/**
	 * Count of frames posted since the last start(); it is only raised inside PostFrame while
	 * frameLock is held.
	 */
	public static long frameId = 0;
	
	public static StatisticManager statisticManager;
	 public static TrafficManager trafficManager;
	 public static LaneManager laneManager;
	 public static LocationManager locationManager;
	 public static ImageProcessor imageProcessor;
	 public static GaugeManager gaugeManager;
	 public static CameraManager cameraManager;
	 public static AccelerationManager accelerationManager;
	 public static SpeedManager speedManager;
	 public static ServerManager serverManager;
	 public static DatabaseManager databaseManager;
	 public static EventSink eventSink;
	 public static FeatureManager featureManager;
	 public static SoundManager soundManager;
	 public static MarkingsView markingsView;
	 public static DisplayDimManager displayDimManager;
	 
	 static {
		 // Only the event sink and lane manager are created at class load; the other manager
		 // fields stay null until assigned from outside, and start() and stop() dereference them
		 // without checks, so they must be set before either is called.
		 eventSink = new EventSink();
		 laneManager = new LaneManager();
	 }
	 
	 private static final String TAG = DataExchanger.class.getSimpleName();
	 
	 /**
	  * A thread waiting for a frame must hold this monitor, wait on it and compare frameId,
	  * because PostFrame signals through this object.
	  */
	 private final static Object frameLock = new Object();
	 private final static Object opticalDetectionResultLock = new Object();
	 private final static Object databaseDetectionResultLock = new Object();
	 private final static Object consolidatedDetectionLock = new Object();
	 
	 private static final ArrayList<OpticalDetectionResult> opticalDetectionResults = new ArrayList<OpticalDetectionResult>();
	 private static final ArrayList<DatabaseDetectionResult> databaseDetectionResults = new ArrayList<DatabaseDetectionResult>();
	 private static final ArrayList<ConsolidatedDetectionResult> consolidatedDetectionResults = new ArrayList<ConsolidatedDetectionResult>();
	 
	 /**
	  * Uptime stamps of detections that were new rather than replacements of a nearby entry of the
	  * same type.
	  */
	 private static final ArrayList<Long> databaseDetectionTimes = new ArrayList<Long>();
	 private static final ArrayList<Long> opticalDetectionTimes = new ArrayList<Long>();
	
	 /**
	  * Milliseconds without any new detection before GetDetectionResults stops waiting.
	  */
	 private static final int MIN_TIME_SINCE_LAST_DETECTION = 5000;
	 /**
	  * Floor of the match radius, in the units returned by getCartesianDistance; the summed
	  * location accuracies replace it when larger.
	  */
	 private static final int MIN_SIGN_DISTANCE = 50;
	 /**
	  * Largest heading difference, in degrees, at which an optical and a database detection can
	  * still be paired.
	  */
	 private static final int MAX_BEARING_DIFF = 60;
	 
	 /**
	  * GetDetectionResults sleeps this long per extension, at most MAX_DETECTION_TIME_EXTENSIONS
	  * times, so one call can block for up to 100 seconds.
	  */
	 private static final int EXTRA_WAIT_TIME = 10000;
	 private static final int MAX_DETECTION_TIME_EXTENSIONS = 10;
	 
	 private static final int MAX_RESULTS = 100;
	
	/**
	 * Raises frameId and wakes a single thread waiting on the frame lock; with several waiters
	 * only one is woken per frame.
	 */
	public static void PostFrame() {
		
		synchronized (getFrameLock()) {
			frameId++;
			getFrameLock().notify();
		}
	}

	public static Object getFrameLock() {
		return frameLock;
	}
	
	/**
	 * Adds straight to the consolidated queue; the size check runs before the lock is taken and
	 * accepts while the queue holds at most MAX_RESULTS entries, otherwise the result is dropped.
	 */
	public static void AddHazard(ConsolidatedDetectionResult dr) {
		
		if (consolidatedDetectionResults.size() <= MAX_RESULTS) {
			
			synchronized (consolidatedDetectionLock) {
				consolidatedDetectionResults.add(dr);
			}	
		}
	}
	
	/**
	 * Uses the projected position from the location manager, and the image is discarded when none
	 * is available. Every stored optical result of the same type within the match radius is
	 * removed first, so a sign seen on successive frames is kept once, as its latest sighting.
	 */
	public static void AddDetectionImage(byte[] img, int category, int category_subtype, final List<Constraint> constraints) {
		
		LocationEventArgs args = DataExchanger.locationManager.getProjectedPosition();
		
		if(args != null) {
		
			final OpticalDetectionResult odr = new OpticalDetectionResult(img, args, category, category_subtype, DataExchanger.locationManager.getCurrentGpsFixId(), constraints);
			
			Boolean replacedDetection = false;
			
			synchronized (opticalDetectionResultLock) {
				
				for(int i = opticalDetectionResults.size() -1; i >= 0; --i) {
					
					final OpticalDetectionResult cmp = opticalDetectionResults.get(i);
					// The match radius is the sum of both accuracies, floored at
					// MIN_SIGN_DISTANCE: accuracies 20 and 15 give 35, which is raised to 50,
					// while 40 and 30 give 70.
					final int minMaxDistance = (((int) cmp.position.location.getAccuracy())+((int) odr.position.location.getAccuracy())) < MIN_SIGN_DISTANCE ? MIN_SIGN_DISTANCE : ((int) cmp.position.location.getAccuracy())+((int) odr.position.location.getAccuracy());
					
					final int distance = LocationManager.getCartesianDistance(cmp.position.easting, odr.position.easting, cmp.position.northing, odr.position.northing);
				
					if((cmp.typeId == odr.typeId) && (distance < minMaxDistance)) {
					
						opticalDetectionResults.remove(i);
						replacedDetection = true;
					}
				}
				
				// The time is recorded only for a sign not seen before, so repeated sightings of
				// one sign add a single stamp.
				if(!replacedDetection) 
					opticalDetectionTimes.add(SystemClock.uptimeMillis());
			}
		
			// Called after the lock is released; AddOpticalDetectionResult takes the same lock
			// again for the insert.
			AddOpticalDetectionResult(odr);
		}
	}
	
	private static void AddOpticalDetectionResult(OpticalDetectionResult odr) {
		
		if (opticalDetectionResults.size() <= MAX_RESULTS) {
			
			Assert.assertFalse(opticalDetectionResults.contains(odr));
			
			synchronized (opticalDetectionResultLock) {
				
				opticalDetectionResults.add(odr);
			}
			// Refreshing this stamp keeps GetDetectionResults waiting while detections are still
			// arriving.
			lastDetectionAddedAt = SystemClock.uptimeMillis();
		}
	}
	
	/**
	 * An entry with the same sign id, or of the same type within the match radius, is replaced by
	 * the new result.
	 */
	public static void AddDatabaseDetectionResult(DatabaseDetectionResult ddr) {
		
		if (databaseDetectionResults.size() <= MAX_RESULTS) {
			
			Assert.assertFalse(databaseDetectionResults.contains(ddr));
			
			lastDetectionAddedAt = SystemClock.uptimeMillis();
		
			synchronized (databaseDetectionResultLock) {
			
				boolean replacedDetection = false;
				
				for(int i = databaseDetectionResults.size() -1; i >= 0; --i) {
					
					DatabaseDetectionResult cmp = databaseDetectionResults.get(i);
					final int minMaxDistance = (((int) cmp.location.getAccuracy())+((int) ddr.location.getAccuracy())) < MIN_SIGN_DISTANCE ? MIN_SIGN_DISTANCE : ((int) cmp.location.getAccuracy())+((int) ddr.location.getAccuracy());
				
					int distance = LocationManager.getCartesianDistance(cmp.easting, ddr.easting, cmp.northing, ddr.northing);
				
					if(cmp.signId.equals(ddr.signId) || ((cmp.typeId == ddr.typeId) && (distance < minMaxDistance))) {
					
						databaseDetectionResults.remove(i);
						replacedDetection = true;
					}
				}
			
				// The new result is added once the size check has passed, whether or not it
				// replaced older entries.
				databaseDetectionResults.add(ddr);

				if(!replacedDetection) 
					databaseDetectionTimes.add(SystemClock.uptimeMillis());
			}
		}
	}
	
	/**
	 * Uptime of the latest accepted detection; volatile so that the waiting loop in
	 * GetDetectionResults sees writes made by the adding threads.
	 */
	static private volatile long lastDetectionAddedAt;
	
	static List<ConsolidatedDetectionResult> GetDetectionResults(){

		// Example: if the last detection came 2 s ago, the loop sleeps 10 s, finds 12 s elapsed
		// and exits; under steady additions it gives up after 10 sleeps. An interrupt during a
		// sleep returns an empty list and leaves pending detections in their lists.
		int counter = 0;
		
		// wait short time and look if any detections have been posted in that short time span.
		// if yes repeat waiting and checking to make sure we have all detections.
		// quick and dirty - no exact synchronisation of threads
		while((SystemClock.uptimeMillis() - lastDetectionAddedAt) < MIN_TIME_SINCE_LAST_DETECTION && counter++ < MAX_DETECTION_TIME_EXTENSIONS ) {
			
			try {
				Thread.sleep(EXTRA_WAIT_TIME);
				continue;
				
			} catch (InterruptedException e) {
				return new ArrayList<ConsolidatedDetectionResult>();
			}
		}
		
		// Consolidation empties the optical and database lists, so this batch is the only
		// remaining copy of those detections.
		final ArrayList<ConsolidatedDetectionResult> retlist = consolidateDetections();
		
		synchronized (consolidatedDetectionLock) {
			
			// The batch is merged only while the queue holds fewer than MAX_RESULTS entries;
			// otherwise it is dropped.
			if (consolidatedDetectionResults.size() < MAX_RESULTS) {
				consolidatedDetectionResults.addAll(retlist);
			}
			// The same list is reused to collect the return value from the whole queue.
			retlist.clear();
			
			for(int i = consolidatedDetectionResults.size() -1; i >= 0; --i) {
				
				final ConsolidatedDetectionResult cmp = consolidatedDetectionResults.get(i);
				
				// Checks the pairing of status and fix id: database-only or manual results carry
				// gpsFixId -1, and optical or combined ones a fix id of 0 or more.
				Assert.assertTrue(((cmp.signStatus == ConsolidatedDetectionResult.SignStatus.DATABASE || cmp.signStatus == ConsolidatedDetectionResult.SignStatus.MANUAL) && cmp.gpsFixId == -1) || ((cmp.signStatus == ConsolidatedDetectionResult.SignStatus.OPTICAL || cmp.signStatus == ConsolidatedDetectionResult.SignStatus.BOTH) && cmp.gpsFixId >= 0));
				
				// Results whose GPS trace is not yet available are left for a later call instead
				// of being returned without a trace. Returned results stay queued too, until
				// CleanUpDetectionResult drops the processed ones.
				if (cmp.gpsFixId >= 0) {
					List<LocationEventArgs> trace = locationManager.getTrace(cmp.gpsFixId);
					
					if(trace == null) {
						continue;
					}
					cmp.locationTrace = trace;
				}
				retlist.add(cmp);
			}
		}
		
		return retlist;
	}
	
	/**
	 * Locks the database list before the optical list, and any code taking both must use this
	 * order to avoid deadlock. Each optical result becomes one consolidated entry, and every
	 * database result left unmatched becomes a DATABASE entry, so both lists end empty.
	 */
	private static ArrayList<ConsolidatedDetectionResult> consolidateDetections() {
		
		final ArrayList<ConsolidatedDetectionResult> retlist = new ArrayList<ConsolidatedDetectionResult>(); 
		
		synchronized (databaseDetectionResultLock) {
			
			synchronized (opticalDetectionResultLock) {
			
				for(int i = opticalDetectionResults.size() -1; i >= 0; --i) {
				
					final OpticalDetectionResult cmpOpt = opticalDetectionResults.get(i);
					
					ConsolidatedDetectionResult.SignStatus status = ConsolidatedDetectionResult.SignStatus.OPTICAL;
				
					UUID signId = null;
					
					int category = cmpOpt.typeId;
					int category_subtype = cmpOpt.detectionFieldCode;
					int gpsFixId = cmpOpt.gpsFixId;
				
					Location mLocation  = cmpOpt.position.location;
					float mEasting = cmpOpt.position.easting;
					float mNorthing = cmpOpt.position.northing;
					String mBoxId = cmpOpt.position.boxid;
				
					// Takes the first database result, scanning from the end, that matches in
					// type, heading and distance.
					for(int k = databaseDetectionResults.size() -1; k >= 0; --k) {
					
						final DatabaseDetectionResult cmpDb = databaseDetectionResults.get(k);
						
						final int optBearing = (int) cmpOpt.position.location.getBearing();
						final int dbBearing = (int) cmpDb.location.getBearing();
						final int compassDiff = Math.abs(optBearing - dbBearing);
						// Folds the difference to the shorter way round the compass: headings 350
						// and 10 differ by 340, which folds to 20.
						final int bearingDiff = compassDiff > 180 ? 360 - compassDiff : compassDiff;
						
						final int distance = LocationManager.getCartesianDistance(cmpOpt.position.easting, cmpDb.easting, cmpOpt.position.northing, cmpDb.northing);
						
						final int optAccuracy = (int) cmpOpt.position.location.getAccuracy();
						final int dbAccuracy = (int) cmpDb.location.getAccuracy();
						final int accuracy = optAccuracy + dbAccuracy;
						
						final int maxDistance = accuracy > MIN_SIGN_DISTANCE ? accuracy : MIN_SIGN_DISTANCE;
						
						if((bearingDiff < MAX_BEARING_DIFF) && (distance < maxDistance) && (cmpDb.typeId == cmpOpt.typeId)) {
							
							status = ConsolidatedDetectionResult.SignStatus.BOTH;
							signId = cmpDb.signId;
						
							// A lower accuracy value means a tighter fix, so the database position
							// is used unless the optical fix is strictly tighter.
							if(optAccuracy >= dbAccuracy) {
								
								mLocation  = cmpDb.location;
								mEasting = cmpDb.easting;
								mNorthing = cmpDb.northing;
								mBoxId = cmpDb.boxid;
							}
						
							// Removing the matched entry stops it from pairing with another
							// optical result or being reported again as database-only.
							databaseDetectionResults.remove(k);
							break;
						}
					}
					
					retlist.add(new ConsolidatedDetectionResult(signId, category, category_subtype, mLocation, gpsFixId, mEasting, mNorthing, mBoxId, status, cmpOpt.image, cmpOpt.constraints, cmpOpt.timeStampUTC1970));
				
					opticalDetectionResults.remove(i);
				}
				
				Assert.assertTrue(opticalDetectionResults.size() == 0);
			}
			
			for(int k = databaseDetectionResults.size() -1; k >= 0; --k) {
				
				final DatabaseDetectionResult cmpDb = databaseDetectionResults.get(k);
				
				retlist.add(new ConsolidatedDetectionResult(cmpDb.signId, cmpDb.typeId, cmpDb.location, cmpDb.easting, cmpDb.northing, cmpDb.boxid, ConsolidatedDetectionResult.SignStatus.DATABASE, cmpDb.timeStampUTC1970));
				
				databaseDetectionResults.remove(k);
			}
			
			Assert.assertTrue(databaseDetectionResults.size() == 0);
		}
		
		return retlist;
	}
	
	/**
	 * Unprocessed results stay queued and are returned again by the next GetDetectionResults.
	 */
	static void CleanUpDetectionResult() {

		synchronized (consolidatedDetectionLock) {
			
			for(int i = consolidatedDetectionResults.size() -1; i >= 0; --i) {
				
				if (consolidatedDetectionResults.get(i).processed) {
					consolidatedDetectionResults.remove(i);
				}
			}
		}
	}
	
	 /**
	  * Each manager is shut down only if it is set, and those from the traffic manager on only
	  * when a speed manager exists. The statistics manager is used without a null check when
	  * statistics are enabled.
	  */
	 public static void shutdown() {
		 Log.d(TAG, "Shutdown");
		 
		 if(ACoDriverActivity.CREATE_STATISTICS)
			 statisticManager.shutdown();
		 
		 if(DataExchanger.markingsView!= null)
			 DataExchanger.markingsView.shutdown();
		 
		 if(DataExchanger.databaseManager!= null)
			 DataExchanger.databaseManager.shutdown();
		 
		 if(DataExchanger.speedManager != null) {
			 DataExchanger.speedManager.shutdown();
			 
			 if(DataExchanger.trafficManager != null) {
				 DataExchanger.trafficManager.shutdown();
			 }
			 
			 if(DataExchanger.laneManager != null) {
				 DataExchanger.laneManager.shutdown();
			 }
		 
			 if(DataExchanger.accelerationManager != null)
				 DataExchanger.accelerationManager.shutdown();
			 
			 if(DataExchanger.imageProcessor != null)
				 DataExchanger.imageProcessor.shutdown();
			 
			 if(DataExchanger.cameraManager != null)
				 DataExchanger.cameraManager.shutdown();
			 
			 if(DataExchanger.gaugeManager != null)
				 DataExchanger.gaugeManager.shutdown();
			 
			 if(serverManager != null)
				 serverManager.shutdown();
			 
			 if(locationManager != null)
				 locationManager.shutdown();
			 
			 if(DataExchanger.eventSink != null)
				 DataExchanger.eventSink.shutdown();
			 
			 if(soundManager != null)
				 soundManager.shutdown();
			 
			 if(displayDimManager != null)
				 displayDimManager.shutdown();
		 }
	 }
	 
	 /**
	  * Resets the frame counter and starts every manager in a fixed order; each field must already
	  * be non-null.
	  */
	 public static void start() {
		 
		 frameId = 0;
		 
		 if(ACoDriverActivity.CREATE_STATISTICS)
			 statisticManager.start();
		 
		 markingsView.start();
		 soundManager.start();
		 databaseManager.start();
		 speedManager.start();
		 trafficManager.start();
		 laneManager.start();
		 gaugeManager.start();
		 eventSink.start();
		 serverManager.start();
		 locationManager.start();
		 imageProcessor.start();
		 cameraManager.start();
		 displayDimManager.start();	 
	 }
	 
	 /**
	  * Managers are stopped first, then the three detection queues are cleared, each under its own
	  * lock, so no detection carries over into the next start().
	  */
	 public  static void stop() {
		 
		 if(ACoDriverActivity.CREATE_STATISTICS)
			 statisticManager.stop();
		 
		 markingsView.stop();
		 databaseManager.stop();
		 speedManager.stop();
		 trafficManager.stop();
		 laneManager.stop();
		 imageProcessor.stop();
		 cameraManager.stop();
		 locationManager.stop();
		 serverManager.stop();
		 gaugeManager.stop();
		 eventSink.stop();
		 soundManager.stop(); 
		 displayDimManager.stop();
		 
		 synchronized (databaseDetectionResultLock) {
				databaseDetectionResults.clear();
			}
			
			synchronized (opticalDetectionResultLock) {
				opticalDetectionResults.clear();
			}
		
			synchronized (consolidatedDetectionLock) {
				consolidatedDetectionResults.clear();
			}
	 }
	 
	 /**
	  * Delegates to the camera manager.
	  */
	 public static byte[] getFrame() {
		return cameraManager.getFrameForProcessing();
	 }
}
