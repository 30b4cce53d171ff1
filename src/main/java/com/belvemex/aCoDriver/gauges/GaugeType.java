/*
 * Gauge kinds; GaugeManager saves these names, so renaming one stops saved lists from matching it.
 */
package com.belvemex.aCoDriver.gauges;

public enum GaugeType {
	Speed, FPS, TargetFPS, PreviewFPS, Altitude, Location, Accuracy, BatteryTemperature, Bearing, Score
}
