package com.solroto.jpplaystore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the billing service gives them in JSON.
 */
public class SkuDetails {
	final String mSku;
	private final String mTitle;
	private final String mPrice;

	SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mSku = o.getString("productId");
		mTitle = o.optString("title");
		mPrice = o.optString("price");
	}

	public String getTitle() {
		return mTitle;
	}

	public String getPrice() {
		return mPrice;
	}
}
