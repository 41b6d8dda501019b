/* Stand-in for the in-app billing helper (a billing service is not rebuilt here): see the README. */
package com.android.vending.billing.utils;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	private final Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
	private final Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

	void addSkuDetails(SkuDetails details) {
		skuMap.put(details.getSku(), details);
	}

	void addPurchase(Purchase purchase) {
		purchaseMap.put(purchase.getSku(), purchase);
	}

	public SkuDetails getSkuDetails(String sku) {
		return skuMap.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return purchaseMap.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchaseMap.get(sku);
	}
}
