/*
 * Talks to the Play Store's billing service through a bound IInAppBillingService. startSetup binds
 * first; the other calls use mService, which is set only in onServiceConnected and cleared by
 * dispose or a disconnect. Inventory queries and consumption run as AsyncTasks and answer their
 * listeners in onPostExecute. A purchase is split in two: launchPurchaseFlow stores the request
 * code and listener, and handleActivityResult takes them back and turns signed purchase data into
 * a Purchase once verifyPurchase accepts it.
 */
package com.solroto.jpplaystore;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing (version 3) client for products of type "inapp". Purchases count only when
 * their signature verifies against the app's public key.
 */
public class IabHelper {
	/**
	 * Response codes from the billing service; RESPONSE_TEXT is indexed by the same numbers.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/** A failure on this side: the service threw, answered nothing usable, or a check failed. */
	public static final int IABHELPER_ERROR = -1000;

	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	/**
	 * Text for codes 0 through 8 by index. failure uses "Unknown" for any code outside that range,
	 * IABHELPER_ERROR included.
	 */
	private static final String[] RESPONSE_TEXT = {"OK", "User Canceled", "Unknown",
			"Billing Unavailable", "Item unavailable", "Developer Error", "Error",
			"Item Already Owned", "Item not owned"};

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * Holds the application context, so bindService and unbindService both go through the same
	 * context.
	 */
	private final Context mContext;
	private final String mSignatureBase64;
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	private boolean mDebugLog = false;
	private String mDebugTag = "IabHelper";
	/**
	 * Set by launchPurchaseFlow and compared in handleActivityResult.
	 */
	private int mRequestCode;
	/**
	 * Non-null only while a purchase flow is waiting for its result.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable, String tag) {
		mDebugLog = enable;
		mDebugTag = tag;
	}

	/**
	 * Binds to the Play Store's billing service and reports whether it supports in-app products.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// mService stays null until the service connects again.
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				try {
					// The service answers with a response code; only 0 counts as a successful
					// setup.
					int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					listener.onIabSetupFinished(response == BILLING_RESPONSE_RESULT_OK
							? new IabResult(response, "Setup successful.")
							: failure("Error checking for billing v3 support", response));
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_ERROR, "RemoteException while setting up in-app billing."));
				}
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// A false return means no connection will come. mServiceConn is cleared so that dispose
		// skips unbinding, and the listener gets code 3 before startSetup returns.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(failure("Billing service unavailable on device", BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE));
		}
	}

	public void dispose() {
		if (mServiceConn != null) mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(false, null, listener);
	}

	/**
	 * Reads the owned purchases and, when asked, the details of the given SKUs off the UI thread;
	 * the listener gets them on the UI thread.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		// Filled in the background and handed to the listener whatever the result, so after a
		// failure it may be empty or only partly filled.
		final Inventory inv = new Inventory();
		new AsyncTask<Void, Void, IabResult>() {
			@Override
			protected IabResult doInBackground(Void... params) {
				try {
					String packageName = mContext.getPackageName();
					// A null continuation token asks for the first page of owned purchases.
					Bundle owned = mService.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, null);
					int response = owned.getInt(RESPONSE_CODE);
					if (response != BILLING_RESPONSE_RESULT_OK) return failure("Error refreshing inventory (querying owned items)", response);
					ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					// The data and signature lists run in parallel: entry i of one belongs to
					// entry i of the other.
					for (int i = 0; i < dataList.size(); i++) {
						if (verifyPurchase(dataList.get(i), signatureList.get(i))) {
							Purchase purchase = new Purchase(dataList.get(i));
							// Keyed by productId; a purchase that fails verification is left out
							// rather than failing the query.
							inv.mPurchaseMap.put(purchase.getSku(), purchase);
						} else {
							logDebug("Skipped an owned purchase whose signature doesn't verify");
						}
					}
					// moreSkus is read only when querySkuDetails is true, so the one-argument
					// overload's null list is never touched.
					if (querySkuDetails && !moreSkus.isEmpty()) {
						Bundle query = new Bundle();
						query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreSkus));
						Bundle details = mService.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, query);
						response = details.getInt(RESPONSE_CODE);
						if (response != BILLING_RESPONSE_RESULT_OK) return failure("Error refreshing inventory (querying prices of items)", response);
						for (String json : details.getStringArrayList("DETAILS_LIST")) {
							SkuDetails skuDetails = new SkuDetails(json);
							// Keyed by productId, so Inventory.getSkuDetails returns null for any
							// SKU the service did not list.
							inv.mSkuMap.put(skuDetails.mSku, skuDetails);
						}
					}
					return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				} catch (RemoteException e) {
					return new IabResult(IABHELPER_ERROR, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					return new IabResult(IABHELPER_ERROR, "Error parsing JSON response while refreshing inventory.");
				}
			}

			@Override
			protected void onPostExecute(IabResult result) {
				// onPostExecute runs on the UI thread, after doInBackground has returned its
				// result.
				listener.onQueryInventoryFinished(result, inv);
			}
		}.execute();
	}

	/**
	 * Starts the Play Store's buy screen for a result with requestCode; the activity hands that
	 * result to handleActivityResult. A refusal reaches the listener at once.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				// A refusal answers the listener at once, and no flow state is stored.
				listener.onIabPurchaseFinished(failure("Unable to buy item", response), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Stored only after the buy intent came back, so handleActivityResult recognises only
			// a flow that really launched.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			logDebug("Launching buy intent for " + sku + ", request code " + requestCode);
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException | RemoteException e) {
			// Clears the pending flow so that a stray result for this request code is not taken.
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_ERROR, "Failed to send intent: " + e), null);
		}
	}

	/**
	 * Finishes the purchase flow with the buy screen's result. Returns whether the result was for
	 * that flow.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// The listener is taken and cleared before any callback, so a flow gets at most one
		// result, and any later result with the same code returns false.
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;

		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_ERROR, "Null data in IAB result"), null);
			return true;
		}
		// A missing RESPONSE_CODE extra counts as OK.
		int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		// Any resultCode other than RESULT_OK is reported as user canceled (code 1), whatever the
		// response extra says.
		if (resultCode != Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(failure("Purchase canceled", BILLING_RESPONSE_RESULT_USER_CANCELED), null);
		} else if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(failure("Problem purchasing item", response), null);
		} else {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			// Checked before the data is parsed, so unverified data never becomes a Purchase.
			if (!verifyPurchase(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_ERROR, "Signature verification failed"), null);
				return true;
			}
			try {
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(purchaseData));
			} catch (JSONException e) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_ERROR, "Failed to parse purchase data."), null);
			}
		}
		return true;
	}

	/**
	 * Consumes an owned purchase by its token, so that it can be bought again.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new AsyncTask<Void, Void, IabResult>() {
			@Override
			protected IabResult doInBackground(Void... params) {
				try {
					// The purchase token identifies what is consumed; the SKU appears only in the
					// messages.
					int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.mToken);
					return response == BILLING_RESPONSE_RESULT_OK
							? new IabResult(response, "Successful consume of sku " + purchase.getSku())
							: failure("Error consuming sku " + purchase.getSku(), response);
				} catch (RemoteException e) {
					return new IabResult(IABHELPER_ERROR, "Remote exception while consuming sku " + purchase.getSku());
				}
			}

			@Override
			protected void onPostExecute(IabResult result) {
				listener.onConsumeFinished(purchase, result);
			}
		}.execute();
	}

	/**
	 * Whether signature is the app key's SHA1withRSA signature of signedData.
	 */
	boolean verifyPurchase(String signedData, String signature) {
		// The key is decoded again on every call. Every exception, such as bad Base64 or a null
		// signature or null data, gives false, so a purchase without a signature is rejected.
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(signedData.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			logDebug("Signature check failed: " + e);
			return false;
		}
	}

	private static IabResult failure(String message, int response) {
		// For example, failure("Unable to buy item", 7) gives "Unable to buy item (response:
		// 7:Item Already Owned)", and a code of -1000 gets the text "Unknown".
		String text = response >= 0 && response < RESPONSE_TEXT.length ? RESPONSE_TEXT[response] : "Unknown";
		return new IabResult(response, message + " (response: " + response + ":" + text + ")");
	}

	private void logDebug(String msg) {
		// Logs only after enableDebugLogging(true, tag), under that tag.
		if (mDebugLog) Log.d(mDebugTag, msg);
	}
}
