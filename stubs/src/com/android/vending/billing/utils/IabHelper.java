/*
 * Stand-in for the in-app billing helper: no billing service can be reached here, so this answers
 * as an unpaid account. Setup succeeds, each queried SKU has its SkuDetails, the inventory holds no
 * purchase unless a test's own call to addOwnedPurchaseForTest puts one there, and every purchase
 * flow ends in a failed result. See the README.
 */
package com.android.vending.billing.utils;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
	private static final Map<String, String> PRICES = new HashMap<String, String>();
	static {
		PRICES.put("test_yearly_sub", "$9.99");
		PRICES.put("test_monthly_sub", "$0.99");
	}
	private static final List<Purchase> owned = new ArrayList<Purchase>();

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	private boolean setupDone = false;

	public IabHelper(Context context, String base64PublicKey) {
	}

	/** Only a test calls this: the store then reports the purchase as owned. */
	public static void addOwnedPurchaseForTest(Purchase purchase) {
		owned.add(purchase);
	}

	public static void clearOwnedPurchasesForTest() {
		owned.clear();
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		setupDone = true;
		listener.onIabSetupFinished(new IabResult(IabResult.OK));
	}

	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) {
		if (!setupDone)
			throw new IllegalStateException("IabHelper is not set up.");
		Inventory inventory = new Inventory();
		for (Purchase purchase : owned)
			inventory.addPurchase(purchase);
		if (querySkuDetails && moreSkus != null)
			for (String sku : moreSkus)
				if (PRICES.containsKey(sku))
					inventory.addSkuDetails(new SkuDetails(sku, PRICES.get(sku)));
		return inventory;
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			QueryInventoryFinishedListener listener) {
		listener.onQueryInventoryFinished(new IabResult(IabResult.OK),
				queryInventory(querySkuDetails, moreSkus));
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener) {
		listener.onIabPurchaseFinished(new IabResult(IabResult.USER_CANCELED), null);
	}

	public void flagEndAsync() {
	}

	public void dispose() {
		setupDone = false;
	}
}
