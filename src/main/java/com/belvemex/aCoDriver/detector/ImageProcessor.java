/*
 * Runs sign and road detection on preview frames in a dedicated thread. start waits for any
 * earlier thread to finish, reads the frame-rate preferences, registers for location events and
 * launches the thread. Each loop pass waits on DataExchanger's frame lock for a newer frame id,
 * may throttle the camera frame rate by speed, runs SignDetector.detect and dispatches the
 * results. stop interrupts the thread; threadShutdown then stops the detector, frees it after
 * shutdown, and wakes any waiting start.
 */
package com.belvemex.aCoDriver.detector;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.belvemex.aCoDriver.System.Log;
import com.belvemex.aCoDriver.data.DataExchanger;
import com.belvemex.aCoDriver.data.IService;
import com.belvemex.aCoDriver.data.PreferenceDefaultValues;
import com.belvemex.aCoDriver.data.PreferenceKeys;
import com.belvemex.aCoDriver.data.event.DetectionEventArgs;
import com.belvemex.aCoDriver.data.event.EventArgs;
import com.belvemex.aCoDriver.data.event.IEventHandler;
import com.belvemex.aCoDriver.data.event.LocationEventArgs;
import com.belvemex.aCoDriver.data.event.TargetFPSEventArgs;

import java.util.LinkedList;
import java.util.Queue;

public class ImageProcessor implements Runnable, IService, IEventHandler {
	private final String TAG = this.getClass().getSimpleName();
	private static final int EXECUTIONTIME_QUEUE_SIZE = 20;
	private static final String PROCESSOR_THREAD_NAME = "ProcessorThread";
	
	private final int MIN_FRAME_RATE = 4;
	private final int TIME_BETWEEN_ROAD_DETECTIONS = 300;
	private final int FULL_FPS_SINCE_LAST_DETECTION_TIME = 500;
	
	/**
	 * Only the thread held here keeps looping; stop clears it, while currentProcessorThread stays
	 * set until threadShutdown so start can wait.
	 */
	private volatile Thread processorThread;
	private volatile Thread currentProcessorThread;
	Object currentProcessorThreadLock = new Object();
	private volatile boolean isShutDown = false;
	
	private Context context;
	private SignDetector signDetector;
	/**
	 * Four floats per result slot, for up to MAX_NUMBER_SIGN_RESULTS slots.
	 */
	private float [] results = new float [4*MAX_NUMBER_SIGN_RESULTS];
	private int[] detectionClasses = new int[MAX_NUMBER_SIGN_RESULTS];
	public static final int MAX_NUMBER_SIGN_RESULTS = 10;
	
	private boolean autoAdjustFrameRate;
	private int fpsToSpeedRatioPerCent;
	
	private volatile int lastSpeed;
	
	private long frameId = 0;
	private long lastRoadDetection = 0;

	private long throttleFramerateTime = 0;
	
	private final Queue<Long> executions = new LinkedList<Long>();
	
	public ImageProcessor(Context context)
	{
		signDetector = new SignDetector(context);
		this.context = context;
	}
	
	@Override
	public void shutdown() 
	{
		context = null;
		isShutDown = true;
		//shut all other threads down
		stop();
	}
	
	@Override
	public void start()
	{
		// Waits for the previous thread's threadShutdown notify; an interrupt abandons the start.
		synchronized (currentProcessorThreadLock) {
			if (currentProcessorThread != null)
			{
				try {
					currentProcessorThreadLock.wait();
				} catch (InterruptedException e) {
					return;
				}
			}
		}
		
		// Zero forces the first pass to wait for a fresh frame.
		frameId = 0;
		
		if (context != null)
		{
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			autoAdjustFrameRate = preferences.getBoolean(PreferenceKeys.AUTO_ADJUST_FRAMERATE, PreferenceDefaultValues.AUTO_ADJUST_FRAMERATE);
			fpsToSpeedRatioPerCent = preferences.getInt(PreferenceKeys.FPS_TO_SPEED_RATIO, PreferenceDefaultValues.FPS_TO_SPEED_RATIO);
			DataExchanger.eventSink.registerEventHandler(this);
			
			processorThread = new Thread(this, PROCESSOR_THREAD_NAME);
			currentProcessorThread = processorThread;
			processorThread.start();
		}
	}
	
	@Override
	public void stop()
	{
		DataExchanger.eventSink.unRegisterEventHandler(this);
		
		if(processorThread != null)
			processorThread.interrupt();
		
		processorThread = null;
	}
	
	@Override
	public void run()
	{
		signDetector.start();
		byte[] imageBytes;
		
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);		
		Log.i(TAG, "Starting processing thread");
		
		while(processorThread == Thread.currentThread())
		{
			synchronized (DataExchanger.getFrameLock())
			{
				try {
					if (DataExchanger.frameId == frameId || frameId == 0)
					{
						DataExchanger.getFrameLock().wait();
					}
					imageBytes = DataExchanger.getFrame();
					frameId = DataExchanger.frameId;
				} catch (InterruptedException e) {
					threadShutdown();
					return;
				}
			}
			
			long time = SystemClock.uptimeMillis();

			// Throttling runs only when enabled and no sign was seen in the last 500 ms; comparing
			// the difference with zero survives clock wraparound.
			if (autoAdjustFrameRate && throttleFramerateTime - time < 0)
			{
				// Example: speed 20 at ratio 50 gives 10 fps; speed 5 gives 2, raised to the floor
				// of 4.
				int targetFps = lastSpeed*fpsToSpeedRatioPerCent/100;
				targetFps = targetFps >= MIN_FRAME_RATE ? targetFps : MIN_FRAME_RATE;

				long currentT = SystemClock.uptimeMillis();
				long windowedT = executions.size() > 0 ? executions.peek()
						: 0;

				// Measured rate is entries over milliseconds since the oldest; 21 entries over
				// 3000 ms gives 7 fps. Above the target the frame is skipped unrecorded, so the
				// measured rate falls until the camera is asked.
				long diff = currentT - windowedT;
				windowedT = diff == 0 ? 0 : 1000L * executions.size() / diff;
				if (windowedT > targetFps)
					continue;
				
				DataExchanger.cameraManager.adjustPreviewFrameRate(targetFps);
				DataExchanger.eventSink.dispatchEvent(new TargetFPSEventArgs(this,targetFps));
			}

			time = SystemClock.uptimeMillis();
			// Road detection runs at most once every 300 ms.
			boolean doRoadDetection = time - lastRoadDetection > TIME_BETWEEN_ROAD_DETECTIONS;
			int signResults = signDetector.detect(imageBytes, results, detectionClasses, doRoadDetection);
			
			time = SystemClock.uptimeMillis();
			if(signResults > 0)
			{
				// A detected sign suspends throttling for 500 ms.
				throttleFramerateTime = time + FULL_FPS_SINCE_LAST_DETECTION_TIME;
			}

            DataExchanger.eventSink.dispatchEvent(new DetectionEventArgs(this, results, signResults, signDetector.getRoad(), signDetector.getCars(), signDetector.getDoSignDetection(), signDetector.getDoRoadDetection(), signDetector.getDoCarDetection(), doRoadDetection && signDetector.getDoCarDetection()));
			
			if(doRoadDetection)
				lastRoadDetection = time;

			if (autoAdjustFrameRate)
			{
				// Poll happens only past 20 entries, so the window holds at most 21 times.
				if (executions.size() > EXECUTIONTIME_QUEUE_SIZE)
					executions.poll();
				executions.offer(time);
			}
		}

		threadShutdown();
		Log.i(TAG, "Stopping processing thread");
	}
	
	/**
	 * Runs on the thread's own exit; full teardown only follows shutdown, then the notify wakes a
	 * waiting start.
	 */
	private void threadShutdown() {
		executions.clear();
		
		if (signDetector != null)
		{
			signDetector.stop();
		}
		
		if(isShutDown)
		{
			if (signDetector != null)
			{
				signDetector.shutdown();
			}
			
			results = null;
			signDetector = null;
		}
		
		synchronized (currentProcessorThreadLock) {
			currentProcessorThreadLock.notify();
			currentProcessorThread = null;
		}
	}

	public SignDetector getSignDetector()
	{
		return signDetector;
	}
	
	@Override
	public boolean onEvent(EventArgs e) {
		
		// Matches the exact class only; Location.getSpeed is in metres per second and the cast
		// drops the fraction.
		if(e.getClass() == LocationEventArgs.class)
		{
			LocationEventArgs l = (LocationEventArgs) e;
			//TODO: Check speed conversion!
			lastSpeed = (int) l.location.getSpeed();
			return true;
		}
		
		return false;
	}
	
	/**
	 * Averages 163840/width and 92160/height. Example: 1280x720 gives (128+128)>>1 = 128; 640x480
	 * gives (256+192)>>1 = 224. A zero dimension throws ArithmeticException.
	 */
	public static int getImageScaleFactor(int width, int height)
	{
		int scaleFactor = 640*256;
		
		int sWidth = width;
		int sHeight = height;
		sWidth = scaleFactor/sWidth;
		sHeight = scaleFactor*9/16/sHeight;
		sWidth += sHeight;
		
		sWidth >>= 1;
		
		return sWidth;
	}
}
