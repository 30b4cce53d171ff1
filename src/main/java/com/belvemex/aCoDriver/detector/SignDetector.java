/*
 * Wraps native sign, road and car detection and connects it to the app's event bus. The
 * constructor copies classifier and OCR assets into private storage. start() then reads settings,
 * passes those file paths and the detection rectangles to native code, and registers for system
 * events. detect() runs once per frame; the native call fills the road and cars arrays in place,
 * and each sign hit becomes constraints, a stored image and a SignDetectionEventArgs. onEvent
 * handles feature, preview-size and preference changes by updating flags or recomputing the
 * rectangles, and detect, stop and shutdown do nothing until start() has fully succeeded.
 */
package com.belvemex.aCoDriver.detector;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Surface;

import com.belvemex.aCoDriver.ACoDriverActivity;
import com.belvemex.aCoDriver.R;
import com.belvemex.aCoDriver.System.Log;
import com.belvemex.aCoDriver.data.Constraint;
import com.belvemex.aCoDriver.data.DataExchanger;
import com.belvemex.aCoDriver.data.FeatureManager;
import com.belvemex.aCoDriver.data.GetRemovableDevice;
import com.belvemex.aCoDriver.data.IService;
import com.belvemex.aCoDriver.data.LocationManager;
import com.belvemex.aCoDriver.data.PreferenceDefaultValues;
import com.belvemex.aCoDriver.data.PreferenceKeys;
import com.belvemex.aCoDriver.data.event.EventArgs;
import com.belvemex.aCoDriver.data.event.IEventHandler;
import com.belvemex.aCoDriver.data.event.SignDetectionEventArgs;
import com.belvemex.aCoDriver.data.event.SystemEventArgs;
import com.belvemex.aCoDriver.data.event.SystemEventValue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.opencv.core.Rect;

/**
 * Native JNI interface class for sign detection
 *
 */
public class SignDetector  implements IService,IEventHandler {

    private final String TAG = this.getClass().getSimpleName();
    private static final String CLASSIFIER_TEXT_1_XML = "trained_classifierNM1.xml";
    private static final String CLASSIFIER_TEXT_2_XML = "trained_classifierNM2.xml";
    private static final String TRAIN_DATA_TEXT = "eng.traineddata";
    private static final String TEXT_DIR = "a";
    /**
     * Sizes the per-detection arrays (ids, confidences, fields) that nativeDetect fills and
     * detect() reads by index up to the returned count.
     */
    private static final int MAX_NUM_DETECTIONS = 10;
    private static final int MIN_PATCH_SIZE = 24;
    /**
     * The ROI constants are fractions of the preview width or height; setImageParameters
     * multiplies them and truncates to int.
     */
    private static final float ROI_WIDTH_PCT = 0.325f;
    private static final float ROI_HEIGHT_PCT = 0.45f;
    private static final float ROI_X_OFFSET_PCT = 0.05f;
    /**
     * Only the vertical offset depends on carMode: 14% of the preview height in car mode, 20%
     * otherwise.
     */
    private static final float ROI_Y_OFFSET_CAR_PCT = 0.14f;
    private static final float ROI_Y_OFFSET_TRUCK_PCT = 0.20f;
    private static final int COMPRESSION_RATE = 100;
    /**
     * Static but reassigned by every constructor call, so the most recently built detector decides
     * where road images go.
     */
    private static String ROAD_IMAGE_SAVE_DIRECTORY; //Not final, depends on if a removable device is connected
    /**
     * Holds the load failure message rather than letting the static initializer throw, so the
     * class still loads and start() can report the failure as an event.
     */
    private static String unsatisfiedLinkError = null;
    private int previewHeight;
    private int previewWidth;
    private int previewZoomInPercent;
    private SharedPreferences defaultSharedPreferences;
    /**
     * Sixteen ints filled in place by nativeDetect; getRoad returns this same array, so callers
     * see each frame's values without copying.
     */
    private int[] road = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Also filled by nativeDetect; detect() writes index 5 itself from indices 2 and 4, and
     * tryResetCars sets indices 0 to 3 to -1.
     */
    private int[] cars = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private int[] detectionFields = new int[MAX_NUM_DETECTIONS]; // tells if the detection was done on left or right sign roi
    ArrayList<Long> avgDetectionTime=new ArrayList<>();
    private float[] detectionConfidences = new float[MAX_NUM_DETECTIONS];
    private long[] detectionIds = new long[MAX_NUM_DETECTIONS];
    private boolean carMode;
    private String roadSaveDirName = "";
    private boolean saveRoadImages = false;
    private long beforeDetect;
    private Context context;
    private boolean doPreviewBugWorkaround;
    private boolean doSignDetection;
    private boolean doRoadDetection;

    /**
     * Returns the live array, not a snapshot; it changes on the next detect() call.
     */
    public int[] getRoad() {
        return this.road;
    }

    public int[] getCars() {
        return this.cars;
    }

    private boolean doCarDetection;
    /**
     * Volatile so that a flag set by start() or cleared by shutdown() is visible to whichever
     * thread calls detect().
     */
    private volatile boolean isSuccessfullyStarted = false;
    private int scaleFactor;
    private int detectionRatioPercent = 0;
    private long detectionTime;
    private boolean doCenterDetection;
    private final File trainedDataTextFile;
    private final File classifierTextFile1;
    private final File classifierTextFile2;
    private final File tessdata;
    private Rect rightDetectionRect;
    private Rect leftDetectionRect;
    private Rect centerDetectionRect;

    static {
        try {
            System.loadLibrary("lept");
            System.loadLibrary("tess");
            System.loadLibrary("aCoDriver");
        } catch (UnsatisfiedLinkError ex) {
            // The trailing 1 marks a failure in this static loader; start() reports its own catch
            // with 2.
            unsatisfiedLinkError = String.format(Locale.US, "%s at %d", ex.getMessage(), 1);
        }
    }

    /**
     * Throws RuntimeException if any asset cannot be opened or copied, so the detector cannot
     * exist without all three files on disk.
     */
    SignDetector(Context context) {
        defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.context = context;
        String removableDirectory = GetRemovableDevice.getDirectory();
        // Falls back to primary external storage when GetRemovableDevice reports no removable
        // directory.
        if (removableDirectory == null)
            removableDirectory = Environment.getExternalStorageDirectory().getPath();
        ROAD_IMAGE_SAVE_DIRECTORY = new File(removableDirectory, "aCoDriverImages").getAbsolutePath();
        try {
            // The three assets are copied again on every construction, overwriting earlier copies,
            // because native initialisation reads them by file path.
            final File ocrDir = context.getDir(TEXT_DIR, Context.MODE_PRIVATE);
            InputStream is = context.getAssets().open(CLASSIFIER_TEXT_1_XML);
            this.classifierTextFile1 = new File(ocrDir, CLASSIFIER_TEXT_1_XML);
            copyFile(is, classifierTextFile1);

            is = context.getAssets().open(CLASSIFIER_TEXT_2_XML);
            this.classifierTextFile2 = new File(ocrDir, CLASSIFIER_TEXT_2_XML);
            copyFile(is, classifierTextFile2);

            is = context.getAssets().open(TRAIN_DATA_TEXT);
            // The trained data goes into a tessdata subfolder, and nativeStart receives that
            // folder's path rather than the file's path.
            this.tessdata = new File(ocrDir, "tessdata");
            this.tessdata.mkdirs();

            this.trainedDataTextFile = new File(tessdata, TRAIN_DATA_TEXT);
            copyFile(is, trainedDataTextFile);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "Failed to load cascade. Exception thrown: " + e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Copies a file from the assets folder from the app to the local storage,
     * because cascade init is done via file path.
     */
    private void copyFile(InputStream is, File output) throws FileNotFoundException, IOException {
        // Creates or truncates the output and copies in 4096-byte chunks until read returns -1;
        // both streams are closed only after a complete copy.
        FileOutputStream os = new FileOutputStream(output);
        byte[] buffer = new byte[4096];
        int bytesRead;
        while ((bytesRead = is.read(buffer)) != -1) {
            os.write(buffer, 0, bytesRead);
        }
        is.close();
        os.close();
    }

    /**
     * Initializes the detector filter with the specified classifier and tessdata files.
     */
    @Override
    public void start() {
        try {
            // When the libraries failed to load, the detector never registers or starts, so
            // isSuccessfullyStarted stays false and detect, stop and shutdown do nothing.
            if (unsatisfiedLinkError != null) {
                DataExchanger.eventSink.dispatchEvent(new SystemEventArgs(this, SystemEventValue.SystemEventTypes.INCOMPATIBLE_DEVICE, unsatisfiedLinkError));
                return;
            }
            if (context != null) {
                // Registers before nativeStart, so onEvent can run while the rest of start() is
                // still setting fields.
                DataExchanger.eventSink.registerEventHandler(this);
                nativeStart(this.classifierTextFile1.getAbsolutePath(), this.classifierTextFile2.getAbsolutePath(), this.tessdata.getAbsolutePath());
                // Feature flags must be set before tryResetRoad and tryResetCars, which clear the
                // arrays only when the matching flag is false.
                mainSystemFeaturesAndSettingsCheck();
                doPreviewBugWorkaround = defaultSharedPreferences.getBoolean(PreferenceKeys.DO_PREVIEW_BUG_WORKAROUND, PreferenceDefaultValues.DO_PREVIEW_BUG_WORKAROUND);
                doCenterDetection = defaultSharedPreferences.getBoolean(PreferenceKeys.DO_CENTER_DETECTION, PreferenceDefaultValues.DO_CENTER_DETECTION);
                tryResetRoad();
                tryResetCars();
                // carMode must be read before setImageParameters because it selects the vertical
                // ROI offset.
                carMode = defaultSharedPreferences.getBoolean(PreferenceKeys.CAR_MODE, PreferenceDefaultValues.CAR_MODE);
                // On a first start before any PREVIEW_CAMERA_SIZE_CHANGED event, width and height
                // are still zero, so the rectangles sent here are all zero-sized.
                setImageParameters();
                prepareSaveRoadImages();
                // Set last, so any exception above leaves the detector inert.
                isSuccessfullyStarted = true;
            }
        } catch (UnsatisfiedLinkError ex) {
            DataExchanger.eventSink.dispatchEvent(new SystemEventArgs(this, SystemEventValue.SystemEventTypes.INCOMPATIBLE_DEVICE, String.format("%s at %d", ex.getMessage(), 2)));
        }
    }

    /**
     * Prepares the internal values of the SignDetector class for saving road images
     */
    private void prepareSaveRoadImages() {
        // Each call that finds the setting on creates a new timestamped subfolder, so re-enabling
        // the preference starts a fresh folder.
        saveRoadImages = defaultSharedPreferences.getBoolean(PreferenceKeys.SAVE_ROAD_IMAGES, PreferenceDefaultValues.SAVE_ROAD_IMAGES);
        if (saveRoadImages) {
            File baseDirectory = new File(ROAD_IMAGE_SAVE_DIRECTORY);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_H-mm-ss", Locale.US);
            String formattedDateString = dateFormat.format(new Date());
            File completePath = new File(baseDirectory, formattedDateString);
            // mkdirs failure is ignored; the path is still handed to native code.
            if (!completePath.exists()) {
                completePath.mkdirs();
            }
            roadSaveDirName = completePath.getAbsolutePath();

            ((ACoDriverActivity) context).dialogHelper.showToast(String.format(context.getString(R.string.save_images_message), roadSaveDirName));
        }
    }

    private void mainSystemFeaturesAndSettingsCheck() {
        // Sign detection is disabled under the EXTENDED feature tier, while road and car detection
        // are disabled under MAIN, even if the preference is on.
        doSignDetection = defaultSharedPreferences.getBoolean(PreferenceKeys.DO_SIGN_DETECTION, PreferenceDefaultValues.DO_SIGN_DETECTION) && DataExchanger.featureManager.getFeatures() != FeatureManager.FeatureType.EXTENDED;
        doRoadDetection = defaultSharedPreferences.getBoolean(PreferenceKeys.DO_ROAD_DETECTION, PreferenceDefaultValues.DO_ROAD_DETECTION) && DataExchanger.featureManager.getFeatures() != FeatureManager.FeatureType.MAIN;
        doCarDetection = defaultSharedPreferences.getBoolean(PreferenceKeys.DO_CAR_DETECTION, PreferenceDefaultValues.DO_CAR_DETECTION) && DataExchanger.featureManager.getFeatures() != FeatureManager.FeatureType.MAIN;
    }

    @Override
    public void stop() {
        // The flag is not cleared here, so detect() keeps calling native code after stop() until
        // shutdown() runs.
        if (isSuccessfullyStarted) {
            DataExchanger.eventSink.unRegisterEventHandler(this);
            nativeStop();
        }
    }

    @Override
    public void shutdown() {
        if (isSuccessfullyStarted) {
            // stop() only runs while the flag is true, so the flag is cleared after it. After this
            // the context is null, and start() becomes a no-op.
            stop();
            isSuccessfullyStarted = false;
            context = null;
        }
    }

    /**
     * Detects objects in the provided YUV image.

     * @param yuv             input image in YUV format
     * @param results         output array of resulting detected object positions (x0, y0, x1, y1, ... multiplexed)
     * @param detectionClasses array with current detection object classes
     * @return count of results detected or 0 if the detector is not initialized
     */
    int detect(byte[] yuv, float[] results, int[] detectionClasses, Boolean timeToDetectRoad) {
        // Returns zero without touching the output arrays when start() has not succeeded.
        int numResults = 0;
        if (!isSuccessfullyStarted) return numResults;
        int currentRotation = DataExchanger.cameraManager.VerifyRotation();
        beforeDetect = SystemClock.uptimeMillis();
        // The first argument is 1 only for ROTATION_270. Road, car and image saving run only on
        // frames where timeToDetectRoad is true, while sign detection runs on every frame;
        // timeToDetectRoad is always unboxed here, so passing null throws NullPointerException.
        numResults = nativeDetect(currentRotation == Surface.ROTATION_270 ? 1 : 0, doCenterDetection ? 1 : 0, yuv, results, detectionIds, detectionClasses, detectionConfidences, detectionFields,
                getDoSignDetection() ? 1 : 0,
                road, (getDoRoadDetection() && timeToDetectRoad) ? 1 : 0,
                cars, (timeToDetectRoad && getDoCarDetection()) ? 1 : 0,
                roadSaveDirName, (saveRoadImages && timeToDetectRoad) ? 1 : 0);

        // A negative cars[0], such as the -1 written by tryResetCars, skips the distance step.
        // Otherwise cars[4] == 1 selects the car distance and any other value the truck distance,
        // both computed from cars[2] and stored in cars[5].
        if (this.cars[0] >= 0)
            this.cars[5] = this.cars[4] == 1 ? DataExchanger.trafficManager.getCarDistance(this.cars[2]) : DataExchanger.trafficManager.getTruckDistance(this.cars[2]);
        detectionTime = SystemClock.uptimeMillis() - beforeDetect;
        Log.d(TAG, String.format("%d detections", numResults));
        String constraintsString;
        // detectionIds, detectionConfidences and detectionFields are read at the same index i as
        // detectionClasses, so all four line up per detection.
        for (int i = 0; i < numResults; ++i) {
            Log.d(TAG, String.format("detection %d:%d with confidence %f", i, detectionClasses[i], detectionConfidences[i]));
            // Negative classes are logged but produce no constraints, image or event.
            if (detectionClasses[i] >= 0) {
                constraintsString = getConstraintsInLastDetectionImageAtIndex(detectionIds[i]);
                Log.d(TAG, String.format("OCR string: %s", constraintsString));
                String[] singleConstraintStrings = constraintsString.split(Constraint.ConstraintsDelimiter);
                List<Constraint> signConstraints = new ArrayList<>(singleConstraintStrings.length);
                for (String singleConstraintString : singleConstraintStrings) {
                    // Adjacent delimiters or a leading or trailing delimiter produce empty pieces,
                    // which are dropped rather than parsed as constraints.
                    if (singleConstraintString.length() != 0) {
                        Constraint constraint = new Constraint(singleConstraintString);
                        signConstraints.add(constraint);
                    }
                }
                byte[] lastDetectionJpg = getLastDetectionImageAtIndex(detectionIds[i]);
                // A detection whose native image is null or empty is not stored and dispatches no
                // event, even though its constraints were parsed.
                if (lastDetectionJpg != null && lastDetectionJpg.length != 0) {
                    DataExchanger.AddDetectionImage(lastDetectionJpg, detectionClasses[i], detectionFields[i], signConstraints);
                    DataExchanger.eventSink.dispatchEvent(new SignDetectionEventArgs(this, detectionClasses[i], signConstraints,
                            LocationManager.getLastPosition(), detectionConfidences[i]));
                }
            }
        }
        return numResults;
    }

    @Override
    public boolean onEvent(EventArgs e) {
        // Exact class comparison, so subclasses of SystemEventArgs are ignored.
        if (e.getClass() == SystemEventArgs.class) {
            SystemEventArgs args = (SystemEventArgs) e;
            switch (args.systemEventType) {
                case FEATURES_CHANGED:
                    mainSystemFeaturesAndSettingsCheck();
                    break;
                case PREVIEW_CAMERA_SIZE_CHANGED:
                    // The payload is read as [width, height, zoomPercent]; the rectangles are
                    // recomputed from it immediately.
                    int[] cameraPreviewSize = (int[]) args.value;
                    Log.v(TAG, "Setting native params");
                    this.previewWidth = cameraPreviewSize[0];
                    this.previewHeight = cameraPreviewSize[1];
                    this.previewZoomInPercent = cameraPreviewSize[2];
                    scaleFactor = ImageProcessor.getImageScaleFactor(previewWidth, previewHeight);
                    setImageParameters();
                    break;
                case PREFERENCE_CHANGED:
                    sharedPreferenceChanged((String) args.value);
                    break;
            }
        }
        // Returns false for every event, including those it handled.
        return false;
    }

    public boolean getDoSignDetection() {
        return doSignDetection;
    }

    public boolean getDoRoadDetection() {
        return doRoadDetection;
    }

    public boolean getDoCarDetection() {
        return doCarDetection;
    }



    /**
     * If we turn the options of no interest, then ensure we also update our own
     */
    private void tryResetCars() {
        if (!doCarDetection) {
            // Only indices 0 to 3 are reset; later indices keep their last values.
            for (int i = 0; i < 4; i++) {
                cars[i] = -1;
            }
        }
    }

    /**
     * If we turn the options of no interest, then ensure we also update our own
     */
    private void tryResetRoad() {
        if (!doRoadDetection) {
            // Zeroes indices 0 to 13 of the sixteen; the last two keep their last values.
            for (int i = 0; i < 14; i++) {
                road[i] = 0;
            }
        }
    }


    /**
     * Example for a 1280x720 preview in car mode: the side boxes are 416 wide and 324 high at y =
     * 100, the left one at x = 64 and the right one at x = 1280 - 416 - 64 = 800. The center box
     * is at x = 537, y = 0, 204 wide and 302 high.
     */
    private void setImageParameters() {
        int roiwidth = (int) (previewWidth * ROI_WIDTH_PCT);
        int xOffset = (int) (previewWidth * ROI_X_OFFSET_PCT);
        int roiheight = (int) (previewHeight * ROI_HEIGHT_PCT);
        int yOffset = (int) (carMode ? previewHeight * ROI_Y_OFFSET_CAR_PCT : previewHeight * ROI_Y_OFFSET_TRUCK_PCT);
        int xroiright = previewWidth - roiwidth - xOffset;
        leftDetectionRect = new Rect(xOffset, yOffset, roiwidth, roiheight);
        rightDetectionRect = new Rect(xroiright, yOffset, roiwidth, roiheight);
        centerDetectionRect = new Rect(previewWidth * 42 / 100, 0, previewWidth * 16 / 100, previewHeight * 42 / 100);
        // The scale passed is 1 unless the preview workaround is on; then it is 1 + zoom/100, so a
        // zoom of 20 gives 1.2.
        nativeSetImageParams(previewWidth, previewHeight, doPreviewBugWorkaround ? 1+1.0f*previewZoomInPercent/100 : 1, new int[]{leftDetectionRect.x, leftDetectionRect.y, leftDetectionRect.width, leftDetectionRect.height}, new int[]{rightDetectionRect.x, rightDetectionRect.y, rightDetectionRect.width, rightDetectionRect.height}, new int[]{centerDetectionRect.x, centerDetectionRect.y, centerDetectionRect.width, centerDetectionRect.height});
        // Only the left and right rectangles are announced; the center rectangle goes to native
        // code alone.
        DataExchanger.eventSink.dispatchEvent(new SystemEventArgs(this, SystemEventValue.SystemEventTypes.SIGN_DETECTION_AREA_CHANGE, new Rect[]{leftDetectionRect, rightDetectionRect}));
    }

    private void sharedPreferenceChanged(String key) {
        // Each branch rereads just the changed key; the reset helpers run after the flag update so
        // turning a feature off clears its array.
        if (key.equals(PreferenceKeys.DO_CAR_DETECTION)) {
            doCarDetection = defaultSharedPreferences.getBoolean(PreferenceKeys.DO_CAR_DETECTION, PreferenceDefaultValues.DO_CAR_DETECTION);
            tryResetCars();
        } else if (key.equals(PreferenceKeys.DO_ROAD_DETECTION)) {
            doRoadDetection = defaultSharedPreferences.getBoolean(PreferenceKeys.DO_ROAD_DETECTION, PreferenceDefaultValues.DO_ROAD_DETECTION);
            tryResetRoad();
        } else if (key.equals(PreferenceKeys.DO_SIGN_DETECTION)) {
            doSignDetection = defaultSharedPreferences.getBoolean(PreferenceKeys.DO_SIGN_DETECTION, PreferenceDefaultValues.DO_SIGN_DETECTION);
        } else if (key.equals(PreferenceKeys.CAR_MODE)) {
            carMode = defaultSharedPreferences.getBoolean(PreferenceKeys.CAR_MODE, PreferenceDefaultValues.CAR_MODE);
            // Changing car mode moves the vertical offset of both side rectangles, so the native
            // parameters and the area event are resent.
            setImageParameters();
        } else if (key.equals(PreferenceKeys.SAVE_ROAD_IMAGES)) {
            // Turning the preference on creates a new folder and shows a toast; turning it off
            // only clears saveRoadImages.
            prepareSaveRoadImages();
        }
    }

    private static native String getConstraintsInLastDetectionImageAtIndex(long matref);

    private static native byte[] getLastDetectionImageAtIndex(long matref);

    private static native void nativeConvertYuvToRgba(byte nv21[], int rgbaInOut[], int width, int height);

    private static native void nativeStart(String classifierTextPath1, String classifierTextPath2, String tessDataPath);

    private static native void nativeStop();

    private static native void nativeSetImageParams(int width, int height, float scaleFactor, int[] roiLeft, int[] roiRight, int[] roiCenter);

    /**
     * Fills the caller's results and classes arrays plus this object's id, confidence, field, road
     * and cars arrays in place, and returns the detection count.
     */
    private static native int nativeDetect(int cameraAngle, int centerDetection, byte[] inputImage, float[] detectionBoxes, long[] detectionIDs, int[] detectionClasses, float[] confidence, int[] field, int signDetection, int[] road, int doRoadDetection, int[] cars, int carDetection, String roadSaveDirName, int saveRoadImages);
}
