// Part of the stand-in for the store's in-app billing helper (see IabHelper): the SKU details and purchases it answers with.
package com.android.vending.billing.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	final Map<String, SkuDetails> mSkuDetails = new HashMap<String, SkuDetails>();
	final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return mSkuDetails.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return mPurchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}
}
