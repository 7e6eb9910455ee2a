package com.solroto.jpplaystore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service gives it in JSON, already verified against its signature.
 */
public class Purchase {
	private final String mSku;
	final String mToken;

	Purchase(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mSku = o.getString("productId");
		mToken = o.getString("purchaseToken");
	}

	public String getSku() {
		return mSku;
	}
}
