/*
 * Tracks road quality and lane-line state from detection events and raises lane-crossing alerts.
 * start registers the handler with DataExchanger's event sink, and stop or shutdown removes it.
 * onEvent needs a preview-size system event first, because both the good-road check and the
 * crossing geometry scale with the preview width and height. After that, each detection frame
 * updates a smoothed road-quality counter and two solid-line counters. It then either plays the
 * crossing sound and dispatches CROSS, or dispatches a GOOD or BAD road state.
 */
package com.belvemex.aCoDriver.data;

import com.belvemex.aCoDriver.data.event.DetectionEventArgs;
import com.belvemex.aCoDriver.data.event.EventArgs;
import com.belvemex.aCoDriver.data.event.IEventHandler;
import com.belvemex.aCoDriver.data.event.SystemEventArgs;
import com.belvemex.aCoDriver.data.event.SystemEventValue;

public class LaneManager implements IService, IEventHandler {

    private final String TAG = this.getClass().getSimpleName();

    /**
     * Upper bound of both solid-line counters; a side needs a count of at least 5 before its first
     * crossing can count.
     */
    private final int MAX_SOLID_COUNT = 10;
    /**
     * Crossing frames needed before the alert fires; once lineCrossDetections reaches it, the
     * solid-count requirement of 5 is waived so an ongoing crossing keeps alerting.
     */
    private final int MIN_SOLID_LINE_CROSS_THRESHOLD = 2;
    private final int MAX_ROAD_DETECTIONS = 30;
    private final static int GOOD_ROAD_THRESHOLD = 15;
    /**
     * Slope limit in tenths: a crossing line needs |dy*10/dx| of at least 15, i.e. |dy/dx| >= 1.5,
     * or a vertical line.
     */
    private final byte WARN_M_THRESHOLD = 15;
    private int leftSolidCount;
    private int rightSolidCount;
    /**
     * Has no upper bound: rises by one per qualifying frame and falls by one on any other frame,
     * never below 0.
     */
    private int lineCrossDetections;
    private int roadDetections;
    private int previewWidth;
    private int previewHeight;
    private boolean lastRoadDetection;

    /**
     * Saturating counter kept within 0..MAX_ROAD_DETECTIONS: good frames raise it and bad frames
     * lower it, so from 0 it takes 15 consecutive good frames to reach GOOD_ROAD_THRESHOLD.
     */
    private void RoadDetection(Boolean isGood) {
        if (isGood) {
            if (roadDetections == MAX_ROAD_DETECTIONS)
                roadDetections = MAX_ROAD_DETECTIONS;
            else
                roadDetections++;
        } else {
            if (roadDetections == 0)
                roadDetections = 0;
            else
                roadDetections--;
        }
    }

    private Boolean isGoodRoad() {
        return roadDetections >= GOOD_ROAD_THRESHOLD;
    }

    @Override
    public void shutdown() {
        this.stop();
    }

    @Override
    public void start() {
        DataExchanger.eventSink.registerEventHandler(this);
    }

    @Override
    public void stop() {
        DataExchanger.eventSink.unRegisterEventHandler(this);
    }

    @Override
    public boolean onEvent(EventArgs e) {
        boolean success = false;
        // Other event types are ignored; only a handled preview-size change returns true, and
        // detection frames return false.
        if (e.getClass() == DetectionEventArgs.class || e.getClass() == SystemEventArgs.class) {
            if (e.getClass() == SystemEventArgs.class) {
                SystemEventArgs args = (SystemEventArgs) e;
                switch (args.systemEventType) {
                    case PREVIEW_CAMERA_SIZE_CHANGED:
                        // The value carries width at index 0 and height at index 1; until this
                        // arrives both stay 0, so road scoring and the crossing check are skipped.
                        int[] cameraPreviewSize = (int[]) args.value;
                        previewWidth = cameraPreviewSize[0];
                        previewHeight = cameraPreviewSize[1];
                        success = true;
                        break;
                }
            } else {
                DetectionEventArgs args = (DetectionEventArgs) e;
                if (!args.doRoadDetection){
                    //Reset the road quality counter while road detection is off
                    roadDetections = 0;
                    return success;
                }

                //Road detection info, updates depending on the state of the current video of the road.
                // Returns whether the road is good or not.
                if (previewHeight != 0 && previewWidth != 0) {
                    lastRoadDetection = IsGoodRoad(args, previewHeight, previewWidth);
                    RoadDetection(lastRoadDetection);
                }

                // Each counter rises by one per solid frame up to 10 and drops by one otherwise
                // down to 0, so five solid frames in a row reach the 5 a crossing needs.
                if (args.leftLineIsSolid)
                    leftSolidCount = leftSolidCount >= MAX_SOLID_COUNT ? MAX_SOLID_COUNT : leftSolidCount + 1;
                else
                    leftSolidCount = leftSolidCount > 1 ? leftSolidCount - 1 : 0;
                if (args.rightLineIsSolid)
                    rightSolidCount = rightSolidCount >= MAX_SOLID_COUNT ? MAX_SOLID_COUNT : rightSolidCount + 1;
                else
                    rightSolidCount = rightSolidCount > 1 ? rightSolidCount - 1 : 0;

                //Detects when cars are crossing solid lines on the road
                if (isGoodRoad() && previewWidth != 0 &&
                        ((args.rightLineIsSolid && (rightSolidCount >= 5 || lineCrossDetections >= MIN_SOLID_LINE_CROSS_THRESHOLD) && (Math.abs(args.rightTop.x - (previewWidth >> 1)) < previewWidth / 20 || args.rightTop.x < (previewWidth >> 1)) && (args.rightBottom.x - args.rightTop.x == 0 || Math.abs((args.rightBottom.y - args.rightTop.y) * 10 / (args.rightBottom.x - args.rightTop.x)) >= WARN_M_THRESHOLD)) ||
                        (args.leftLineIsSolid && (leftSolidCount >= 5 || lineCrossDetections >= MIN_SOLID_LINE_CROSS_THRESHOLD) && (Math.abs(args.leftTop.x - (previewWidth >> 1)) < previewWidth / 20 || args.leftTop.x > (previewWidth >> 1)) && (args.leftBottom.x - args.leftTop.x == 0 || Math.abs((args.leftBottom.y - args.leftTop.y) * 10 / (args.leftBottom.x - args.leftTop.x)) >= WARN_M_THRESHOLD)))) {
                    // The first qualifying frame only raises the count to 1 and dispatches
                    // nothing; from the second on, each qualifying frame plays the sound and
                    // dispatches CROSS.
                    if (++lineCrossDetections >= MIN_SOLID_LINE_CROSS_THRESHOLD) {
                        DataExchanger.soundManager.playSound(SoundManager.SOUND_LANE_CROSS);
                        DataExchanger.eventSink.dispatchEvent(new SystemEventArgs(this, SystemEventValue.SystemEventTypes.ROAD_DETECTION_STATE_CROSS));
                    }
                } else {
                    lineCrossDetections = lineCrossDetections > 1 ? lineCrossDetections - 1 : 0;
                    // The state sent here follows the smoothed counter, not this frame's raw
                    // result.
                    if (isGoodRoad()) {
                        DataExchanger.eventSink.dispatchEvent(new SystemEventArgs(this, SystemEventValue.SystemEventTypes.ROAD_DETECTION_STATE_GOOD));
                    } else {
                        DataExchanger.eventSink.dispatchEvent(new SystemEventArgs(this, SystemEventValue.SystemEventTypes.ROAD_DETECTION_STATE_BAD));
                    }
                }
            }
        }
        return success;
    }

    /**
     * Good when a vanishing point exists (x not 0), lies within height/5 of the vertical centre,
     * and the bottom line ends are more than about half the width apart. For 640x480, y must be
     * 145..335 and the gap above (640>>3)<<2 = 320.
     */
    public static Boolean IsGoodRoad(DetectionEventArgs dea, int previewHeight, int previewWidth){
        return dea.vanishingPoint.x != 0 && Math.abs(dea.vanishingPoint.y - (previewHeight >> 1)) < previewHeight / 5 && dea.rightBottom.x - dea.leftBottom.x > (previewWidth >> 3) << 2;
    }

    public int getRoadDetections() {
        return roadDetections;
    }

    /**
     * Public form of isGoodRoad with the same threshold of 15.
     */
    public Boolean IsGoodRoad () {return roadDetections >= GOOD_ROAD_THRESHOLD;}
}
