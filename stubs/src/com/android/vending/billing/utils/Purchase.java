/* Stand-in for the in-app billing helper (a billing service is not rebuilt here): see the README. */
package com.android.vending.billing.utils;

public class Purchase {
	private final String sku;
	private final String originalJson;

	public Purchase(String sku, String originalJson) {
		this.sku = sku;
		this.originalJson = originalJson;
	}

	public String getSku() {
		return sku;
	}

	public String getOriginalJson() {
		return originalJson;
	}
}
