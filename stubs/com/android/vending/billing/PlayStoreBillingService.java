/*
 * Stand-in for the Play Store's billing service on a device. It knows the app's products from
 * catalog.tsv beside it (SKU, title, price, tab-separated) and answers from it: billing is
 * supported, details come for catalogued SKUs only, nothing is owned, and no purchase is paid.
 */
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayStoreBillingService extends IInAppBillingService.Stub {
	public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String PACKAGE = "com.android.vending";
	static final int RESULT_OK = 0, RESULT_USER_CANCELED = 1, RESULT_ITEM_NOT_OWNED = 8;

	protected final Map<String, JSONObject> catalog = new LinkedHashMap<String, JSONObject>();

	public PlayStoreBillingService() {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				PlayStoreBillingService.class.getResourceAsStream("catalog.tsv"), "UTF-8"))) {
			for (String line; (line = reader.readLine()) != null; ) {
				String[] fields = line.split("\t");
				if (fields.length == 3) {
					catalog.put(fields[0], new JSONObject().put("productId", fields[0]).put("type", "inapp")
							.put("title", fields[1]).put("price", fields[2]));
				}
			}
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("Can't read the product catalog", e);
		}
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Always RESULT_OK, whatever the version or type, while the real service reports an error
		// code where billing is not supported.
		return RESULT_OK;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (catalog.containsKey(sku)) details.add(catalog.get(sku).toString());
		}
		Bundle bundle = response(RESULT_OK);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	/**
	 * No purchase is paid: the buyer cancels.
	 */
	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		// The real service answers a valid request with RESPONSE_CODE 0 and a PendingIntent under
		// BUY_INTENT; this one never gives one.
		return response(RESULT_USER_CANCELED);
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle bundle = response(RESULT_OK);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return bundle;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return RESULT_ITEM_NOT_OWNED;
	}

	protected static Bundle response(int responseCode) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", responseCode);
		return bundle;
	}
}
