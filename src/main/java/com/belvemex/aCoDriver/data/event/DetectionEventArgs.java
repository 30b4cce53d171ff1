/*
 * Unpacks raw integer arrays from detection into Android Point, Rect and boolean fields, so
 * handlers can read road and car results by name. It always uses Normal importance.
 */
package com.belvemex.aCoDriver.data.event;

import android.graphics.Point;
import android.graphics.Rect;

public class DetectionEventArgs extends EventArgs {
	private static final long serialVersionUID = 904339700672172907L;

	public final float[] results;

	public final int detectedRegionsCount;

	public final Point vanishingPoint;

	public final Point meanVanishingPoint;

	public final Point leftBottom;

	public final Point leftTop;

	public final Point rightBottom;

	public final Point rightTop;

	public final boolean startup;

	public final boolean leftLineIsSolid;

	public final boolean rightLineIsSolid;

	public final boolean doCarDetection;

	public final boolean doSignDetection;

	public final boolean doRoadDetection;

	public final Rect car; 

	public final boolean isCar;

	public final int carDistance;

	public final boolean activeCarDetection;


	public DetectionEventArgs(Object source, float[] results, int detectedRegionsCount, int[] road, int[] car, boolean doSignDetection, boolean doRoadDetection, boolean doCarDetection, boolean activeCarDetection) {
		super(source);

		this.results = results;
		this.detectedRegionsCount = detectedRegionsCount;

		// The road array must hold at least 16 ints: pairs 0–1 and 14–15 are the two vanishing
		// points, 2–9 are the four line corners, and 10, 11 and 12 are flags.
		vanishingPoint = new Point(road[0], road[1]);
		meanVanishingPoint = new Point(road[14], road[15]);
		leftBottom = new Point(road[2], road[3]); 
		leftTop = new Point(road[4], road[5]); 
		rightBottom = new Point(road[6], road[7]);
		rightTop = new Point(road[8], road[9]);
		// Each flag is true only when its value is exactly 1. Any other value, such as 2, reads as
		// false.
		startup = road[12] == 1;
		leftLineIsSolid = road[10] == 1;
		rightLineIsSolid = road[11] == 1;

		this.doCarDetection = doCarDetection;
		this.doSignDetection = doSignDetection;
		this.doRoadDetection = doRoadDetection;

		// The car array holds x, y, width, height, a flag and a distance, so it needs six ints.
		// For {10, 20, 30, 40, 1, 55} the Rect runs from left 10, top 20 to right 40, bottom 60.
		this.car = new Rect(car[0], car[1], car[0] + car[2], car[1] + car[3]);
		isCar = car[4] == 1;
		carDistance = car[5];
		
		this.activeCarDetection = activeCarDetection;
	}
}
