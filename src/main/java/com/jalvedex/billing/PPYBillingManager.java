package com.jalvedex.billing;

import android.content.Context;

/**
 * Holds the store that game.config names and the billing that the start creates for it.
 */
public class PPYBillingManager {
	/**
	 * The store: "amazon" selects PPYBilling15's Amazon path, any other PPYBilling. Set by
	 * EngineConfig.initialize.
	 */
	public static String SOURCE = "google";

	private static PPYBilling15 billing;

	/** Creates the billing for SOURCE; BillingService hands the store's answers to it. */
	public static PPYBilling15 createBilling(Context context) {
		billing = SOURCE.equals("amazon") ? new PPYBilling15() : new PPYBilling(context);
		return billing;
	}

	public static PPYBilling15 getBilling() {
		return billing;
	}
}
