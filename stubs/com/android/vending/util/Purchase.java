// Stand-in for the in-app billing v3 helper's Purchase: the bought sku and its purchase token.
package com.android.vending.util;

public class Purchase {
	final String sku;
	final String token;

	public Purchase(String sku, String token) {
		this.sku = sku;
		this.token = token;
	}

	public String getSku() {
		return sku;
	}

	public String getToken() {
		return token;
	}
}
