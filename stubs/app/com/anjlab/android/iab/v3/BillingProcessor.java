/*
 * Stand-in for the in-app billing library's BillingProcessor, because that library and the
 * store's billing service can't be had here. It answers "not subscribed": only a test's own call
 * to setSubscription marks a product bought. Members are those MainActivity calls, under the
 * names it calls them by.
 */
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingProcessor {

	/** Callbacks of the billing host. */
	public interface IBillingHandler {
		void onProductPurchased(String productId, TransactionDetails details);

		void onBillingError(int errorCode, Throwable error);

		void a();

		void b();
	}

	private static final Map<String, TransactionDetails> subscriptions = new HashMap<String, TransactionDetails>();
	private static final List<String> purchasesStarted = new ArrayList<String>();

	/**
	 * This stub ignores its arguments and keeps no handler, so no callback ever fires. The library
	 * reports purchases and errors to its handler.
	 */
	public BillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
	}

	public static boolean isIabServiceAvailable(Context context) {
		// This always returns true, whereas the library checks the device for the store's billing
		// service.
		return true;
	}

	/** Binds to the billing service: nothing to bind to here. */
	public void c() {
	}

	/** Reloads the owned purchases: they live in this class already. */
	public void e() {
	}

	/** The subscription's details, or null when it was never bought. */
	public TransactionDetails d(String productId) {
		return subscriptions.get(productId);
	}

	/** Starts the purchase flow for a subscription: recorded, never completed. */
	public boolean a(Activity activity, String productId) {
		purchasesStarted.add(productId);
		return true;
	}

	/** For tests only: marks productId bought with these details, or unbought with null. */
	public static void setSubscription(String productId, TransactionDetails details) {
		if (details == null) {
			subscriptions.remove(productId);
		} else {
			subscriptions.put(productId, details);
		}
	}

	/** The product ids whose purchase flow was started, oldest first. */
	public static List<String> getPurchasesStarted() {
		return purchasesStarted;
	}
}
