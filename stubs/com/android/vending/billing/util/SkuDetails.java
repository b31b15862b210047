// Part of the stand-in for the store's in-app billing helper (see IabHelper): a catalogue entry's price.
package com.android.vending.billing.util;

public class SkuDetails {
	private final String mPrice;

	SkuDetails(String price) {
		mPrice = price;
	}

	public String getPrice() {
		return mPrice;
	}
}
