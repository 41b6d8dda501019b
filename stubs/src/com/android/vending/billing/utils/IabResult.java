/* Stand-in for the in-app billing helper (a billing service is not rebuilt here): see the README. */
package com.android.vending.billing.utils;

public class IabResult {
	public static final int OK = 0;
	public static final int USER_CANCELED = 1;

	private final int response;

	public IabResult(int response) {
		this.response = response;
	}

	public boolean isSuccess() {
		return response == OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}
