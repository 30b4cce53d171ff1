/*
 * Shows how many DetectionEventArgs arrive per second, averaged over the last 20 arrivals. Each
 * matching event records the interval since the previous one, and the shown value is refreshed
 * through post only after minimumTimeBetweenUpdates has passed since the inherited last refresh
 * time.
 */
package com.belvemex.aCoDriver.gauges;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;

import com.belvemex.aCoDriver.R;
import com.belvemex.aCoDriver.data.event.DetectionEventArgs;
import com.belvemex.aCoDriver.data.event.EventArgs;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Gauge showing the Number of frames processed per second
 */
public class FPSGauge extends Gauge {
    private long lastThreadExecution = 0;
    private LinkedBlockingQueue<Long> executions = new LinkedBlockingQueue<Long>(20);

    public FPSGauge(Context context) {
        super(context);
    }

    public FPSGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onEvent(final EventArgs e) {
        // Only an exact class match counts, and the base onEvent is not called.
        if (e.getClass() != eventType) {
            return false;
        }
        long now = SystemClock.uptimeMillis();
        final long diff = now - last;
        // On the first event lastThreadExecution is 0, so that interval is the whole uptime.
        long threadExecutionTimeMs = now - lastThreadExecution;
        // The oldest interval is dropped when the queue is full, because add throws on a full
        // queue.
        if (executions.remainingCapacity() == 0) {
            executions.poll();
        }
        executions.add(threadExecutionTimeMs);
        lastThreadExecution = now;

        if (diff < minimumTimeBetweenUpdates) {
            // Throttled events are still recorded and report true.
            return true;
        }
        last = now;


        return post(new Runnable() {
            @Override
            public void run() {
                long sum = 0;
                for (long exec : executions) {
                    sum += exec;
                }
                // get average of last 20 executions, then calculate the execution per Second
                sum /= executions.size();
                // Intervals of 40, 50 and 60 ms average to 50, giving "20.0".
                float fps = 1000f / sum;
                SetValue(String.format("%.1f", fps));
            }
        });
    }

    @Override
    protected void Init() {
        eventType = DetectionEventArgs.class;
        type = GaugeType.FPS;
        SetDescription(getContext().getString(R.string.gauge_text_fps));
    }
}
