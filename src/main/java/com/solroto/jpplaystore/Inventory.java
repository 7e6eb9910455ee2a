package com.solroto.jpplaystore;

import java.util.HashMap;
import java.util.Map;

/**
 * What a query found: the details of the products asked for and the owned purchases, by SKU.
 */
public class Inventory {
	final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	/**
	 * Null when the service knows no such product.
	 */
	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}
}
