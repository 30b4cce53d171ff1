/*
 * Reads the accelerometer, sends calibrated samples to DataExchanger.eventSink and appends each
 * one to a CSV log in the app's external files directory. start registers at UI rate, and stop
 * unregisters and clears initialized. The first sample after that only seeds lastX, lastY and
 * lastZ, without dispatching or logging. Later samples dispatch the raw values minus the
 * calibration offsets. They also log the raw values, the noise-filtered deltas and the offsets.
 * calibrate copies the latest sample into the offsets.
 */
package com.belvemex.aCoDriver.data;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.belvemex.aCoDriver.data.event.AccelerationEventArgs;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import junit.framework.Assert;

public class AccelerationManager implements SensorEventListener,
        IService {
    private final String TAG = getClass().getSimpleName();

    /**
     * Per-axis change below this threshold, in the sensor's units, is logged as a zero delta.
     */
    private final float NOISE = 1.5f;
    private SensorManager sensorManager;
    private Sensor accelerationSensor;
    private boolean initialized = false;
    private float lastX;
    private float lastY;
    private float lastZ;
    private float calibrationX;
    private float calibrationY;
    private float calibrationZ;
    private File accelerationLogFile;


    public AccelerationManager(SensorManager sensorManager, Context context) {
        this.sensorManager = sensorManager;
        accelerationSensor = sensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // Each instance logs to its own file named from its construction time; two instances
        // created within the same second would append to one file.
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd_H-mm-ss", Locale.US);
        String formattedDateString = dateFormat.format(new Date());
        accelerationLogFile = new File(context.getExternalFilesDir(null),
                "acceleration_" + formattedDateString + ".csv");

        // headerFormat is declared below but is already set here, because field initializers run
        // before the constructor body. The columns are raw values a, deltas b, calibration offsets
        // c and the timestamp.
        String line = String
                .format(headerFormat, "aX", "aY", "aZ", "bX", "bY", "bZ", "cX", "cY", "cZ",
                        "timestamp");
        writeLineToFile(line);
    }

    @Override
    public void start() {
        sensorManager.registerListener(this, accelerationSensor,
                SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void stop() {
        sensorManager.unregisterListener(this);
        initialized = false;
    }

    @Override
    public void shutdown() {
        stop();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        Log.v(TAG,
                String.format("Acceleration x: %1.2f y:%2.2f z:%3.2f", x, y, z));

        float accel = (float) Math.sqrt(x * x + y * y + z * z);
        Log.v(TAG, String.format("Current acceleration is %1.2f", accel));

        if (!initialized) {
            lastX = x;
            lastY = y;
            lastZ = z;
            initialized = true;
        } else {
            float deltaX = 0;
            float deltaY = 0;
            float deltaZ = 0;
            // Deltas are last minus current: with lastX 9.8, x 9.0 differs by 0.8 and is logged as
            // 0, while x 7.9 gives 1.9.
            if (Math.abs(lastX - x) < NOISE) {
                deltaX = 0;
            } else {
                deltaX = lastX - x;
            }

            if (Math.abs(lastY - y) < NOISE) {
                deltaY = 0;
            } else {
                deltaY = lastY - y;
            }
            if (Math.abs(lastZ - z) < NOISE) {
                deltaZ = 0;
            } else {
                deltaZ = lastZ - z;
            }

            // Dispatched values are raw minus calibration; the noise-filtered deltas are only logged.
            float[] values = new float[3];
            values[0] = x - calibrationX;
            values[1] = y - calibrationY;
            values[2] = z - calibrationZ;

            DataExchanger.eventSink.dispatchEvent(new AccelerationEventArgs(
                    this, values));
            // Locale.US keeps '.' as the decimal mark so ';' stays the only separator;
            // event.timestamp is in nanoseconds.
            String line = String.format(Locale.US, lineFormat, x, y, z, deltaX, deltaY, deltaZ,
                    calibrationX, calibrationY, calibrationZ, event.timestamp);
            writeLineToFile(line);

            lastX = x;
            lastY = y;
            lastZ = z;
        }
    }

    /**
     * Opens the file in append mode for every line and closes it also when a write fails; write
     * errors are silently dropped.
     */
    private void writeLineToFile(String text) {
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(
                    accelerationLogFile, true))) {
            bw.write(text);
            bw.newLine();
        } catch (Exception e) {
        }
    }

    private final String headerFormat = "%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;";
    private final String lineFormat = "%f;%f;%f;%f;%f;%f;%f;%f;%f;%d;";

    /**
     * Sleeps one second on the calling thread so listener samples can arrive, and swallows an
     * interrupt. This uses junit's Assert directly, not the DEBUG-gated wrapper, so calling before
     * any sample throws in every build. Once the offsets are taken, a device held still in the
     * same pose dispatches values near zero.
     */
    public void calibrate() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }

        Assert.assertTrue(initialized);
        calibrationX = lastX;
        calibrationY = lastY;
        calibrationZ = lastZ;

        Log.i(TAG, "Acceleration values calibrated");
    }
}
