/*
 * Drives in-app billing through an IabHelper and reports each outcome as a named event on
 * jpEventQueue. jpPlayStore_start sets up the helper, and jpPlayStore_addProduct registers
 * products. jpPlayStore_requestProductsData then fills in titles and prices on the shared product
 * map. A purchase stores its SKU in ITEM_SKU_TO_PURCHASE, which blocks other purchases until the
 * flow ends. Consumable products pass through an inventory query and a consume call before the
 * purchased event is pushed. onActivityResult hands purchase results to the helper, and onDestroy
 * releases it.
 */
package com.solroto.jpplaystore;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.solroto.jpeventqueue.jpAIVariableWrapper;
import com.solroto.jpeventqueue.jpEventQueue;
import com.stonetrip.android.tools.S3DXAndroidTools;

import java.util.ArrayList;
import java.util.HashMap;

public class jpPlayStore {

	static String TAG = "jpPlayStore";

	static IInAppBillingService mService;
	static IabHelper mHelper;

	/**
	 * The list fixes the order of detail queries and events. The map holds each product's
	 * consumable flag and its received title and price. jpPlayStore_emptyProductsList replaces
	 * both together.
	 */
	static ArrayList<String> productsIdentifier = new ArrayList<String>();
	static HashMap<String, jpPlayStoreProduct> productsByIdentifier = new HashMap<String, jpPlayStoreProduct>();

	/**
	 * SKU of the purchase in progress, or null when none is. The listeners report this value
	 * rather than the SKU of the returned purchase.
	 */
	static String ITEM_SKU_TO_PURCHASE = null;

	static IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (result.isFailure()) {
				// handle error
				jpEventQueue.push("onPlayStoreRequestFailed",
						new jpAIVariableWrapper(result.getMessage()));
				return;
			}

			// Every registered identifier yields either a received or an invalid event, and the
			// end event follows all of them.
			for (String sProductIdentifier : productsIdentifier) {
				SkuDetails skuDetails = inventory.getSkuDetails(sProductIdentifier);
				if (skuDetails != null) {
					// addProduct puts every listed identifier into the map as well, so the lookup
					// finds a product here.
					jpPlayStoreProduct product = productsByIdentifier.get(sProductIdentifier);
					product.sTitle = skuDetails.getTitle();
					product.sPrice = skuDetails.getPrice();
					productsByIdentifier.put(sProductIdentifier, product);

					jpEventQueue.push("onPlayStoreProductReceived",
							new jpAIVariableWrapper(sProductIdentifier));
				} else {
					jpEventQueue.push("onPlayStoreInvalidProductReceived",
							new jpAIVariableWrapper(sProductIdentifier));
				}
			}
			jpEventQueue.push("onPlayStoreRequestDidEnd");
		}
	};
	static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (result.isFailure()) {
				Log.d(TAG, "onPlayStoreBuyProductFailed ");
				// The failure event carries an empty string followed by the helper's message.
				// Clearing the SKU lets a new purchase start.
				jpEventQueue.push("onPlayStoreBuyProductFailed",
						new jpAIVariableWrapper(""),
						new jpAIVariableWrapper(result.getMessage()));

				ITEM_SKU_TO_PURCHASE = null;
			} else {
				Log.d(TAG, "onPlayStoreProductPurchased " + purchase.getSku());

				// A consumable keeps the SKU set and defers the purchased event until the consume
				// step finishes. A non-consumable reports at once.
				jpPlayStoreProduct product = productsByIdentifier.get(ITEM_SKU_TO_PURCHASE);
				if (product.consumable) {
					consumeItem();
				} else {
					jpEventQueue.push("onPlayStoreProductPurchased",
							new jpAIVariableWrapper(ITEM_SKU_TO_PURCHASE));
					ITEM_SKU_TO_PURCHASE = null;
				}
			}
		}
	};
	static IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener
	   = new IabHelper.QueryInventoryFinishedListener() {
	   public void onQueryInventoryFinished(IabResult result,
	      Inventory inventory) {

			if (result.isFailure()) {
				ITEM_SKU_TO_PURCHASE = null;
			} else {
				// Looks up the purchase for the pending SKU in the fresh inventory and consumes
				// it. mConsumeFinishedListener handles the outcome.
				mHelper.consumeAsync(inventory.getPurchase(ITEM_SKU_TO_PURCHASE),
						mConsumeFinishedListener);
			}
		}
	};
	static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
			new IabHelper.OnConsumeFinishedListener() {
				public void onConsumeFinished(Purchase purchase, IabResult result) {
					// The purchased event is pushed only when consumption succeeds. The SKU is
					// cleared either way, so the next purchase can start.
					if (result.isSuccess()) {
						jpEventQueue.push("onPlayStoreProductPurchased",
								new jpAIVariableWrapper(ITEM_SKU_TO_PURCHASE));
					}

					ITEM_SKU_TO_PURCHASE = null;
				}
			};

	/**
	 * Setup runs asynchronously with the given public key. Its result arrives as a setup-failed or
	 * setup-succeeded event, and debug logging is turned on only after success.
	 */
	public static void jpPlayStore_start(String sBase64EncodedPublicKey) {
		Activity oThis = S3DXAndroidTools.getMainActivity();

		mHelper = new IabHelper(oThis, sBase64EncodedPublicKey);
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					Log.d(TAG, "In-app Billing setup failed: " + result);
					jpEventQueue.push("onPlayStoreSetupFailed",
							new jpAIVariableWrapper(result.getMessage()));
				} else {
					Log.d(TAG, "In-app Billing is set up OK");
					jpEventQueue.push("onPlayStoreSetupSucceed");
					mHelper.enableDebugLogging(true, TAG);
				}
			}
		});
	}

	public static void jpPlayStore_emptyProductsList() {
		productsIdentifier = new ArrayList<String>();
		productsByIdentifier = new HashMap<String, jpPlayStoreProduct>();
	}

	/**
	 * A new product starts with a null title and price. A repeated identifier is listed twice, but
	 * the map keeps only the last entry.
	 */
	public static void jpPlayStore_addProduct(String sProductIdentifier, boolean bIsConsumable) {
		productsIdentifier.add(sProductIdentifier);
		jpPlayStoreProduct product = new jpPlayStoreProduct();
		product.consumable = bIsConsumable;
		productsByIdentifier.put(sProductIdentifier, product);
	}
	public static void jpPlayStore_requestProductsData() {
		Activity oThis = S3DXAndroidTools.getMainActivity();

		// The query is started on the UI thread. Passing true asks for item details for the listed
		// identifiers.
		oThis.runOnUiThread(new Runnable() {
	         public void run() {
	         	mHelper.queryInventoryAsync(true, productsIdentifier, mQueryFinishedListener);
	         }//public void run() {
	    });
	}
	/**
	 * Returns null for an unknown identifier. The title stays null until a details query has
	 * filled it.
	 */
	static String jpPlayStore_getProductLocalizedTitle(String sProductIdentifier) {
		jpPlayStoreProduct product = productsByIdentifier.get(sProductIdentifier);
		return product != null ? product.sTitle : null;
	}
	static String jpPlayStore_getProductLocalizedPrice(String sProductIdentifier) {
		jpPlayStoreProduct product = productsByIdentifier.get(sProductIdentifier);
		return product != null ? product.sPrice : null;
	}

	public static void jpPlayStore_buyProduct(String ITEM_SKU) {
		// A call made while a purchase is pending is dropped without any event.
		if (ITEM_SKU_TO_PURCHASE == null) {
			Log.d(TAG, "jpPlayStore_buyProduct " + ITEM_SKU);
			ITEM_SKU_TO_PURCHASE = ITEM_SKU;

			Activity oThis = S3DXAndroidTools.getMainActivity();
			// 10001 is the request code that handleActivityResult matches when the purchase
			// activity returns. The last argument is the payload string passed with the purchase.
			mHelper.launchPurchaseFlow(oThis, ITEM_SKU, 10001,
		   			mPurchaseFinishedListener, "mypurchasetoken");
		}//if (ITEM_SKU_TO_PURCHASE == null) {
	}

	public static Boolean onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Returns whether the helper recognised and handled this result.
	    return mHelper.handleActivityResult(requestCode, resultCode, data);
	}
	public static void onDestroy() {
		// The helper is disposed only if present, but the field is set to null in every case.
		if (mHelper != null) mHelper.dispose();
			mHelper = null;
	}

	public static void consumeItem() {
	    // Queries the full inventory so that the listener can find the Purchase object for the
	    // pending SKU.
	    mHelper.queryInventoryAsync(mReceivedInventoryListener);
	}
}
