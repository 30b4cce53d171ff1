/*
 * Opens the device camera, configures its preview from shared preferences, and runs a buffered
 * preview whose frames are handed to a processing thread. The preferences cover preview size,
 * metering, exposure, frame rate, ISO, zoom and focus. surfaceChanged records the surface size and
 * then either restarts the camera or finishes setup, and start opens the camera before calling
 * trySetupCameraAndStartPreview, whose finally block unlocks the event sink. Four equal byte
 * buffers rotate: two queued in the camera, one held as lastFrame and one as
 * currentlyProcessedFrame, with the swaps guarded by previewBufferLock. stop releases the camera
 * and zeroes the cached frame-rate window, so the next setup picks a range afresh.
 */
package com.belvemex.aCoDriver.detector;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.belvemex.aCoDriver.ACoDriverActivity;
import com.belvemex.aCoDriver.System.Assert;
import com.belvemex.aCoDriver.System.Log;
import com.belvemex.aCoDriver.data.DataExchanger;
import com.belvemex.aCoDriver.data.IService;
import com.belvemex.aCoDriver.data.PreferenceDefaultValues;
import com.belvemex.aCoDriver.data.PreferenceKeys;
import com.belvemex.aCoDriver.data.event.SystemEventArgs;
import com.belvemex.aCoDriver.data.event.SystemEventValue;

import java.util.List;

public class CameraManager implements Camera.PreviewCallback, SurfaceHolder.Callback, IService{
	
	private final String TAG = this.getClass().getSimpleName();
	
	private Display display;
	private SurfaceHolder previewHolder;
	private Camera camera;
	/**
	 * Set true only after startPreview succeeds and cleared first in stop; other threads read it,
	 * hence volatile.
	 */
	private volatile boolean inPreview = false;
	private volatile boolean isCameraOpen = false;
	private Context context;
	
	private int previewSurfaceWidth = 0;
	private int previewSurfaceHeight = 0;
	private int previewZoomInPercent = 0;
	private int exposureCompensation;
	private String metering;
	private String iso;
	private String previewSizeString;
	
	/**
	 * Cached target-fps window (lower, upper] for which the current fps range is kept; both zero
	 * means any positive target forces a new choice.
	 */
	private int frameRateLowerBound = 0;
	private int frameRateUpperBound = 0;
	
	/**
	 * Four equal buffers sized from the chosen preview; null whenever no preview is set up.
	 */
	private byte[][] previewImageBuffer = null;
	private byte [] tempFrame;
	private byte [] lastFrame;
	private byte [] currentlyProcessedFrame;
	
	private SharedPreferences defaultSharedPreferences;
	
	/**
	 * Guards the lastFrame and currentlyProcessedFrame swaps between the camera callback and
	 * getFrameForProcessing.
	 */
	private Object previewBufferLock = new Object();
	
	private static final String METERING_AVERAGE = "average";
	private static final String METERING_CENTER = "center";
	private static final String METERING_SPOT = "spot";
	
	public static final int MINIMUM_PREVIEW_HEIGHT = 480;
	public static final int MINIMUM_PREVIEW_WIDTH = 640;
	public static final int OPTIMAL_PREVIEW_HEIGHT = 720;
	public static final int OPTIMAL_PREVIEW_WIDTH = 1280;
	
	/**
	 * -1 means no setup has applied a rotation, so VerifyRotation always sees a mismatch and
	 * restarts the camera.
	 */
	private int currentRotation = -1;
	
	public static final String PREVIEW_SIZE_DELIMITER = "x";
	
	public CameraManager(SurfaceHolder previewHolder, Display display, Context context)
	{
		this.display = display;
		this.previewHolder = previewHolder;
		this.previewHolder.addCallback(this);
		previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		this.defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		this.context = context;
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {		
		previewSurfaceWidth = width;
		previewSurfaceHeight = height;
		
		// Listeners get the new surface size even when setup below ends up doing nothing.
		DataExchanger.eventSink.dispatchEvent(new SystemEventArgs(this, SystemEventValue.SystemEventTypes.PREVIEW_SURFACE_SIZE_CHANGED, new int[] {previewSurfaceWidth, previewSurfaceHeight}));
		// A running preview is fully reopened so preferences are reread; otherwise the camera may
		// be open from start() but waiting for a nonzero size.
		if(inPreview)
		{
			this.stop();
			this.start();
		}
        else
        	trySetupCameraAndStartPreview(width, height);
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {}

	@Override
	public void shutdown()
	{
		// stop runs while context is still set; clearing the preferences afterwards makes any
		// later start() a no-op.
		stop();
		previewImageBuffer = null;
		defaultSharedPreferences = null;
		context = null;
	}
	
	@Override
	public void start()
	{
		if (defaultSharedPreferences != null)
		{
			previewZoomInPercent = defaultSharedPreferences.getInt(PreferenceKeys.CAMERA_ZOOM, PreferenceDefaultValues.CAMERA_ZOOM);
			exposureCompensation = defaultSharedPreferences.getInt(PreferenceKeys.CAMERA_EXPOSURE_COMPENSATION, PreferenceDefaultValues.CAMERA_EXPOSURE_COMPENSATION);
			metering = defaultSharedPreferences.getString(PreferenceKeys.CAMERA_METERING, PreferenceDefaultValues.CAMERA_METERING);
			iso = defaultSharedPreferences.getString(PreferenceKeys.CAMERA_ISO, PreferenceDefaultValues.CAMERA_ISO);
			previewSizeString = defaultSharedPreferences.getString(PreferenceKeys.CAMERA_PREVIEW_SIZE, PreferenceDefaultValues.CAMERA_PREVIEW_SIZE);
			
			// Try to open the camera up to four times
			for (int i = 0; i <= 3; i++)
			{
				try
				{
					camera = Camera.open();
					// Openness is tracked separately because stop releases the camera without
					// clearing the reference.
					isCameraOpen = true;
					Log.i(TAG, String.format("Camera opened Id: %s", this.hashCode()));
				}
				catch (Exception e)
				{
					Log.w(TAG, "Camera open failed with exception", e);
					if (camera != null)
					{
						camera.release();
						camera = null;
						isCameraOpen = false;
					}
					
					// Only the fourth failed attempt reports an error.
					if (i == 3)
					{
						DataExchanger.eventSink.dispatchEvent(new SystemEventArgs(this, SystemEventValue.SystemEventTypes.CAMERA_ERROR, e.getMessage()));
						// No preview will start to unlock the events, so the app goes on without the camera.
						DataExchanger.eventSink.UnLock();
					}
				}
				
				if(camera != null)
					break;
			}
			
			// Reached even after four failed opens; setup then returns at once because the camera
			// is not open, and it also waits if the surface size is still zero.
			this.trySetupCameraAndStartPreview(previewSurfaceWidth, previewSurfaceHeight);
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public void stop() {
		Log.d(TAG, "Stop called");

		currentRotation = -1;
		
		// Cleared before release so the frame-rate runnable and surfaceChanged treat the preview
		// as gone.
		inPreview = false;
		
		if (camera != null)
		{
			try
			{
				// The callback is detached before stopPreview so no frame lands in buffers about
				// to be dropped; each call's exception is swallowed so release still runs.
				camera.setPreviewCallbackWithBuffer(null);
			}
			catch (Exception ignored)
			{
			}
			try
			{
				camera.stopPreview();
			}
			catch (Exception ignored)
			{
			}
			camera.release();
			isCameraOpen = false;
			Log.i(TAG, String.format("Camera released Id:%s",this.hashCode()));
		}
		// Zeroed so the next adjustPreviewFpsRange call always picks a range.
		frameRateLowerBound = frameRateUpperBound = 0;
		previewImageBuffer = null;	
	}
	
	/**
	 * Returns the largest-area supported size that fits within width by height, keeping the first
	 * on equal area; null if parameters, the list or every size is out. Example with limit
	 * 1280x720 and sizes 1920x1080, 1280x720, 640x480: 1920x1080 is too big, then 1280x720 beats
	 * 640x480.
	 */
	public static Camera.Size getBestPreviewSize(int width, int height,
			Camera.Parameters parameters) {
		Camera.Size result = null;
		if (parameters != null){
			List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
			if (previewSizes != null){
				for (Camera.Size size : previewSizes) {
					if (size.width <= width && size.height <= height) {
						if (result == null) {
							result = size;
						} else {
							int resultArea = result.width * result.height;
							int newArea = size.width * size.height;

							if (newArea > resultArea)
								result = size;
						}
					}
				}
			}
		}
		return result;
	}
	
	private void trySetupCameraAndStartPreview(int width, int height) {
		Log.i(TAG,"setupCamera");
        // Needs an open camera, a surface and a nonzero size; returning here skips the finally, so
        // the event sink stays locked until a later call completes.
        if (camera == null || !isCameraOpen || previewHolder.getSurface() == null || width == 0 || height == 0) {

            return;
        }
        
        try
        {
        	Camera.Parameters cameraParameters = camera.getParameters();
			
			Camera.Size bestCameraPreviewSize;
			
			// "Auto" caps the size at 1280x720; otherwise the text is split at the first "x", so
			// "800x600" gives 800 and 600. A value without "x" or with non-digits throws, and the
			// catch reports it.
			if (previewSizeString.equals("Auto"))
			{
				
				bestCameraPreviewSize = getBestPreviewSize(OPTIMAL_PREVIEW_WIDTH, OPTIMAL_PREVIEW_HEIGHT, cameraParameters);
				
			}
			else
			{
				int optimalWidth = Integer.parseInt(previewSizeString.substring(0, previewSizeString.indexOf(PREVIEW_SIZE_DELIMITER)));
				int optimalHeight = Integer.parseInt(previewSizeString.substring(previewSizeString.indexOf(PREVIEW_SIZE_DELIMITER)+1, previewSizeString.length()));
				
				bestCameraPreviewSize = getBestPreviewSize(optimalWidth, optimalHeight, cameraParameters);
			}
        
	        // Sizes below 640x480 start no preview and send no error, though the finally still
	        // unlocks events.
	        if (bestCameraPreviewSize != null && bestCameraPreviewSize.width >= MINIMUM_PREVIEW_WIDTH && bestCameraPreviewSize.height >= MINIMUM_PREVIEW_HEIGHT)
	        {
	        	camera.setParameters(cameraParameters);
	        	cameraParameters.setPreviewSize(bestCameraPreviewSize.width, bestCameraPreviewSize.height);
	        	camera.setParameters(cameraParameters);
	        	
	        	// Records currentRotation and may flip the display orientation; it does not edit
	        	// the parameters.
	        	setRotation(bestCameraPreviewSize.width, bestCameraPreviewSize.height, cameraParameters);
	        	camera.setParameters(cameraParameters);
	            
	            // Re-read so later edits start from the settings the camera accepted.
	            cameraParameters = camera.getParameters();
	            
	            // These keys are set as raw strings; a metering value other than the three
	            // constants leaves them untouched.
	            if (metering.equals(METERING_AVERAGE))
	            {
	            	cameraParameters.set("metering","matrix");
	            	cameraParameters.set("meter-mode","meter-average");
	            	
	            }
	            else if (metering.equals(METERING_CENTER))
	            {
	            	cameraParameters.set("metering", "center");
	            	cameraParameters.set("meter-mode", "meter-center");
	            	
	            }
	            else if (metering.equals(METERING_SPOT))
	            {
	            	cameraParameters.set("metering", "spot");
	            	cameraParameters.set("meter-mode", "meter-spot");
	            }
	            
        		int EV;
            	// Maps a signed percentage onto the camera's EV index range with integer division.
            	// Example: -50 with minimum -12 gives -12*50/100 = -6; +30 with maximum 6 gives
            	// 180/100 = 1.
            	if (exposureCompensation < 0)
            	{
            		int minEV = cameraParameters.getMinExposureCompensation();
            		
            		EV = (minEV*Math.abs(exposureCompensation))/100;
            	}
            	else if(exposureCompensation > 0)
            	{
            		int maxEV = cameraParameters.getMaxExposureCompensation();
            		
            		EV = (maxEV*exposureCompensation)/100;
            	}
            	else
            		EV = 0;
            	
            	cameraParameters.setExposureCompensation(EV);
            	
            	setDefaultPreviewFrameRate(cameraParameters);
            	
            	// "auto" leaves the camera's ISO setting as is.
            	if (!iso.equals("auto"))
            	{
            		cameraParameters.set("iso",iso);
            	}
	            
            	//Zoom
	            if (cameraParameters.isZoomSupported())
	            {
	            	List<Integer> zoomRatios = cameraParameters.getZoomRatios();
	            	int percent = 100+previewZoomInPercent;
	            	int i = 0;
	            	// Picks the first zoom ratio at or above 100 plus the zoom percentage. With
	            	// the default 50 the target is 150, which is a ratio of 1.5x. If no ratio is
	            	// that large, the last (largest) one is taken.
	            	for (i=0; i<zoomRatios.size()-1 && percent>zoomRatios.get(i); i++);
	            	// setZoom takes the index into the ratio list, not the ratio.
	            	cameraParameters.setZoom(i);
	            }
	            
	            camera.setParameters(cameraParameters);
	            
	            List<String> focusModes = cameraParameters.getSupportedFocusModes();
				// A stored focus preference wins; otherwise the fixed order in
				// getPreferredFocusMode applies; if both are null the focus mode is left
				// unchanged.
				String preferredFocusMode = defaultSharedPreferences.getString(PreferenceKeys.CAMERA_FOCUS, null);
				if (preferredFocusMode == null)
					preferredFocusMode = getPreferredFocusMode(focusModes);
				if (preferredFocusMode != null)
					cameraParameters.setFocusMode(preferredFocusMode);
				
	            camera.setParameters(cameraParameters);
	            
	            DataExchanger.eventSink.dispatchEvent(new SystemEventArgs(this, SystemEventValue.SystemEventTypes.PREVIEW_CAMERA_SIZE_CHANGED, new int [] {bestCameraPreviewSize.width, bestCameraPreviewSize.height, previewZoomInPercent}));
	            
	    		// Buffer size is bits per pixel times pixels over eight. Example: NV21 at 12 bits
	    		// and 1280x720 gives 12*921600/8 = 1,382,400 bytes.
	    		int bitsPerPixel = ImageFormat.getBitsPerPixel(cameraParameters.getPreviewFormat());
	            // 2 buffers are handed to the camera as callback buffers,
	            // the other 2 hold the last received frame and the frame currently being processed.
	            previewImageBuffer = new byte[2*2][ bitsPerPixel * bestCameraPreviewSize.width * bestCameraPreviewSize.height / 8];
	            camera.addCallbackBuffer(previewImageBuffer[0]);
	            camera.addCallbackBuffer(previewImageBuffer[1]);
	            
	            lastFrame = previewImageBuffer[2];
	            currentlyProcessedFrame = previewImageBuffer[3];
	            
	            // The callback and buffers are in place before startPreview so the first frames
	            // are delivered.
	            camera.setPreviewCallbackWithBuffer(this);		            
			    camera.setPreviewDisplay(previewHolder);
			    camera.startPreview();
			    inPreview = true;
	        }
        }
        catch (Exception e)
        {
        	// Any failure in setup, such as a rejected parameter or a bad size string, is
        	// reported; inPreview stays false.
        	DataExchanger.eventSink.dispatchEvent(new SystemEventArgs(this, SystemEventValue.SystemEventTypes.CAMERA_ERROR, e.getMessage()));
        }
        finally
        {
        	// Runs on every path through the try; the early-out checks above return before it, so
        	// the events stay locked until the preview starts or start() reports a failed open.
        	DataExchanger.eventSink.UnLock();
        }
    }
	
	/**
	 * Picks infinity, then fixed, then continuous-video focus, or null if none is listed; a null
	 * list throws NullPointerException, which setup's catch reports.
	 */
	public static String getPreferredFocusMode(List<String> focusModes)
	{
		if(focusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY))
		{
			return Camera.Parameters.FOCUS_MODE_INFINITY;
		}
		else if  (focusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED))
		{
			return Camera.Parameters.FOCUS_MODE_FIXED;
		}
		else if  (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
		{
			return Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
		}
		else
		{
			return null;
		}
	}
	
	private void setDefaultPreviewFrameRate(Camera.Parameters parameters) {
		// MAX_FPS is stored as text; a non-numeric value throws NumberFormatException.
		adjustPreviewFpsRange(parameters, Integer.parseInt(defaultSharedPreferences.getString(PreferenceKeys.MAX_FPS, PreferenceDefaultValues.MAX_FPS)));
	}
	
	/**
	 * Returns false when the target lies inside the cached window; otherwise it takes the first
	 * range whose minimum is at least target*1000, or the last range, relying on ascending order.
	 * A target of zero or less takes the first range. Example with 15000, 24000 and 30000 minimums
	 * and target 20: index 1 is chosen, the window becomes (15, 24], a later 22 changes nothing,
	 * and 25 picks index 2 with window (24, MAX_VALUE].
	 */
	private boolean adjustPreviewFpsRange(Camera.Parameters parameters,
			int targetFrameRate) {
		if (targetFrameRate > frameRateLowerBound
				&& targetFrameRate <= frameRateUpperBound)
			return false;

		List<int[]> ranges = parameters.getSupportedPreviewFpsRange();
		int bestip = 0;
		int[] bestrange = ranges.get(0);
		if (targetFrameRate > 0) {
			for (int ip = 0; ip < ranges.size(); ip++) {
				int[] range = ranges.get(ip);
				bestrange = range;
				bestip = ip;
				if (range[0] >= (targetFrameRate * 1000)) {
					break;
				}
			}
		}

		frameRateLowerBound = (bestip == 0 ? 0 : ranges.get(bestip - 1)[0] / 1000);
		frameRateUpperBound = (bestip == ranges.size() - 1 ? Integer.MAX_VALUE : ranges.get(bestip)[0] / 1000);

		parameters.setPreviewFpsRange(bestrange[0], bestrange[1]);
		return true;
	}
	
	/**
	 * Posts the change to the UI thread, so context must be an Activity; parameters change only
	 * during preview and only when the range changes. A RuntimeException is rethrown only in debug
	 * builds and otherwise dropped.
	 */
	void adjustPreviewFrameRate(final int fps)
	{
		((Activity)context).runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(inPreview)
				{
					try
					{
						Camera.Parameters cp = camera.getParameters();
						if (adjustPreviewFpsRange(cp, fps))
						{
							camera.setParameters(cp);
						}
					}
					catch (RuntimeException e)
					{
						if (ACoDriverActivity.DEBUG)
						{
							throw new RuntimeException(e);
						}
					}
				}
			}
		});
	}
	
	/**
	 * Returns at once if the display rotation is unchanged; otherwise it blocks until the UI
	 * thread has restarted the camera. Must be called off the UI thread, since runOnUiThread would
	 * run the restart inline before wait() and nothing would then notify.
	 */
	public int VerifyRotation()
	{
		if(currentRotation == display.getRotation())
		{
			return currentRotation;
		}
		else
		{
			final Object waitLock = new Object();
			
			// The caller holds waitLock until wait() releases it, so the runnable's notify cannot
			// fire before the wait begins.
			synchronized(waitLock)
			{
				((Activity)context).runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						synchronized(waitLock)
						{
							stop();
							start();
							waitLock.notify();
						}
					}
				});
				
				try {
					waitLock.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			
			// Stays -1 if the restart did not reach setRotation.
			return currentRotation;
		}
	}
	
	/**
	 * Rotations 0 and 90 keep the preview as is; 180 and 270 flip it by 180 degrees and send
	 * BAD_ORIENTATION.
	 */
	private void setRotation(int width, int height, Camera.Parameters parameters)
	{
		int degrees = 0;
		
		currentRotation = display.getRotation();
		
		switch (currentRotation) {
		case Surface.ROTATION_0:
			degrees = 0;
			break;
		case Surface.ROTATION_90:
			degrees = 0;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 180;
			break;
		}
		
		// Upside-down orientations: flip the preview and report it
		if (degrees != 0)
		{
			camera.setDisplayOrientation(degrees);
			DataExchanger.eventSink.dispatchEvent(new SystemEventArgs(this, SystemEventValue.SystemEventTypes.BAD_ORIENTATION));
		}
	}
	
	/**
	 * The filled buffer becomes lastFrame and the previous lastFrame goes back to the camera
	 * queue, so all four buffers stay in circulation.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {

	    synchronized(previewBufferLock)
	    {
	        camera.addCallbackBuffer(lastFrame);
	        lastFrame = data;
	    }

	    if(data != null)
	    {
	        DataExchanger.PostFrame();
	    }

	}
	
	/**
	 * Return the frame picture which will be analyzed
	 * 
	 * @return byte[] raw preview frame
	 */
	public byte[] getFrameForProcessing()
	{
		// Swaps the newest frame into currentlyProcessedFrame; the previously returned array
		// becomes lastFrame and is handed back to the camera on the next frame, so a caller must
		// finish with one frame before asking for the next.
		Assert.assertTrue("Must be in Preview", inPreview);
		Assert.assertNotNull("PreviewBuffer must not be null", previewImageBuffer);

	    synchronized(previewBufferLock)
	    {
	        tempFrame = currentlyProcessedFrame;
	        currentlyProcessedFrame = lastFrame;
	        lastFrame = tempFrame;
	        tempFrame = null;

	        return currentlyProcessedFrame;
	    }
	}
}
