// Part of the stand-in for the store's in-app billing helper (see IabHelper): an item the buyer owns.
package com.android.vending.billing.util;

public class Purchase {
	private final String mSku;

	Purchase(String sku) {
		mSku = sku;
	}

	public String getSku() {
		return mSku;
	}
}
