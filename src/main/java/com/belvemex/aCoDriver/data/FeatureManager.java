package com.belvemex.aCoDriver.data;

import com.belvemex.aCoDriver.data.event.SystemEventArgs;
import com.belvemex.aCoDriver.data.event.SystemEventValue;

import standin.BillingService;

/**
 * Tells the feature level the user has bought from the app store's billing service.
 */
public class FeatureManager implements IService {

	// !!! O R D E R of the enums is important: the ordinal is sent to the server as Edition.
	public enum FeatureType {
		/**
		 * getPurchasedLevel() indexes this array: 0 is FREE, 1 MAIN, 2 EXTENDED. A level outside
		 * 0..2 throws ArrayIndexOutOfBoundsException.
		 */
		FREE, MAIN, EXTENDED
	}

	/**
	 * It is volatile, so a level set by start() on one thread is seen by getFeatures() on any
	 * other.
	 */
	private volatile FeatureType features = FeatureType.FREE;

	public FeatureType getFeatures() {
		return features;
	}

	/**
	 * Reads the bought level and tells the parts that depend on it, each time the services start.
	 */
	@Override
	public void start() {
		features = FeatureType.values()[BillingService.getPurchasedLevel()];
		DataExchanger.eventSink.dispatchEvent(new SystemEventArgs(this, SystemEventValue.SystemEventTypes.FEATURES_CHANGED));
	}

	@Override
	public void stop() {
	}

	@Override
	public void shutdown() {
	}

	public void showPurchaseOptionUserClick() {
		// After a sale, start() reads the level again and dispatches FEATURES_CHANGED.
		if (BillingService.sell()) {
			start();
		} else {
			DataExchanger.eventSink.dispatchEvent(new SystemEventArgs(this, SystemEventValue.SystemEventTypes.NO_COMMERCIAL_UPGRADES));
		}
	}
}
