// Stand-in for the store's in-app billing helper; the store's billing service is not rebuilt here.
// It plays the store's side for real: a catalogue (SKU to price) and the items the buyer owns, both empty,
// and a buyer who does not pay. Only a test's own call fills the catalogue, gives the buyer an item
// or makes the buyer pay. It answers at once, where the real helper answers later on the UI thread.
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IabHelper {
	public static final Map<String, String> catalogue = new HashMap<String, String>();
	public static final Set<String> owned = new HashSet<String>();
	public static boolean buyerPays = false;

	private int mRequestCode;
	private String mPurchasingSku;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * The key is ignored here; the real helper keeps it to verify purchase signatures.
	 */
	public IabHelper(Context context, String base64PublicKey) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(true, "Setup successful."));
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
		Inventory inventory = new Inventory();
		for (String sku : owned) {
			inventory.mPurchases.put(sku, new Purchase(sku));
		}
		if (querySkuDetails && moreSkus != null) {
			for (String sku : moreSkus) {
				if (catalogue.containsKey(sku)) inventory.mSkuDetails.put(sku, new SkuDetails(catalogue.get(sku)));
			}
		}
		listener.onQueryInventoryFinished(new IabResult(true, "Inventory refreshed."), inventory);
	}

	public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
		queryInventoryAsync(querySkuDetails, null, listener);
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		mRequestCode = requestCode;
		mPurchasingSku = sku;
		mPurchaseListener = listener;
		activity.startActivityForResult(new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), requestCode);
	}

	/**
	 * data is never read here; the real helper takes the purchase and its signature from it.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		if (resultCode == Activity.RESULT_OK && buyerPays) {
			owned.add(mPurchasingSku);
			listener.onIabPurchaseFinished(new IabResult(true, "Success"), new Purchase(mPurchasingSku));
		} else {
			listener.onIabPurchaseFinished(new IabResult(false, "Purchase failed or cancelled"), null);
		}
		return true;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		owned.remove(purchase.getSku());
		listener.onConsumeFinished(purchase, new IabResult(true, "Consumed " + purchase.getSku()));
	}

	public void dispose() {
		mPurchaseListener = null;
	}
}
