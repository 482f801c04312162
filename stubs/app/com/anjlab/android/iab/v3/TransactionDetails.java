/*
 * Stand-in for the in-app billing library's TransactionDetails, because that library can't be
 * had here. Holds only the fields MainActivity reads: e.c.d (purchase time) and e.c.h
 * (auto-renewing).
 */
package com.anjlab.android.iab.v3;

import java.util.Date;

public class TransactionDetails {

	public final PurchaseInfo e;

	/**
	 * Built from a time and a renew flag; the library's constructor takes purchase info.
	 */
	public TransactionDetails(Date purchaseTime, boolean autoRenewing) {
		e = new PurchaseInfo(new PurchaseData(purchaseTime, autoRenewing));
	}

	public static class PurchaseInfo {
		public final PurchaseData c;

		PurchaseInfo(PurchaseData data) {
			c = data;
		}
	}

	public static class PurchaseData {
		/** When the subscription was bought. */
		public final Date d;
		/** Whether the subscription renews itself. */
		public final boolean h;

		PurchaseData(Date purchaseTime, boolean autoRenewing) {
			d = purchaseTime;
			h = autoRenewing;
		}
	}
}
