/* Stand-in for the in-app billing helper (a billing service is not rebuilt here): see the README. */
package com.android.vending.billing.utils;

public class SkuDetails {
	private final String sku;
	private final String price;

	public SkuDetails(String sku, String price) {
		this.sku = sku;
		this.price = price;
	}

	public String getSku() {
		return sku;
	}

	public String getPrice() {
		return price;
	}
}
