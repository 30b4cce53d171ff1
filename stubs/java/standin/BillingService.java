/*
 * Stand-in for the app store's billing service, which can't be had here. It answers unpaid: it
 * sells nothing, and a purchase is on record only where a test's own call puts one.
 */
package standin;

public class BillingService {

	private static int purchasedLevel = 0;

	/**
	 * The feature level (an ordinal of FeatureManager.FeatureType) the user has bought; 0 is none.
	 */
	public static int getPurchasedLevel() {
		return purchasedLevel;
	}

	/**
	 * Offers the upgrade for sale; this stand-in always declines.
	 */
	public static boolean sell() {
		return false;
	}

	/**
	 * For tests only: records a purchase of the given level.
	 */
	public static void recordPurchase(int level) {
		purchasedLevel = level;
	}
}
