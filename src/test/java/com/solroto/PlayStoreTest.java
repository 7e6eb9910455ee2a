/*
 * Drives jpPlayStore against an in-process billing service that Robolectric hands out when the app
 * binds to the Play Store billing action. startWith registers the service and starts jpPlayStore
 * with the Base64 public key of KEYS. The base service knows the catalog and is never paid.
 * PaidBillingService signs each purchase and keeps it owned until it is consumed. A purchase
 * completes only when buyScreenReturns feeds the signed data back through the activity's
 * onActivityResult. jpPlayStore then checks the signature and consumes the products that were
 * added as consumable.
 */
package com.solroto;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.PlayStoreBillingService;
import com.solroto.jpplaystore.jpPlayStore;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PlayStoreTest extends EngineTestCase {
	static final String COINS = "com.solroto.example.coins", NO_ADS = "com.solroto.example.noads";
	/**
	 * jpPlayStore only ever gets the public half of KEYS, so anything signed with OTHER_KEYS must
	 * fail to verify.
	 */
	static final KeyPair KEYS = keyPair(), OTHER_KEYS = keyPair();

	/** The Play Store with the buyer paying: purchases signed with the given key become owned. */
	static class PaidBillingService extends PlayStoreBillingService {
		final PrivateKey signingKey;
		/**
		 * Maps a purchase token to {purchase JSON, Base64 signature}. consumePurchase removes
		 * entries, so whatever remains is unconsumed.
		 */
		final Map<String, String[]> owned = new HashMap<String, String[]>();
		String[] lastPurchase;

		PaidBillingService(PrivateKey signingKey) {
			this.signingKey = signingKey;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
			try {
				// The token is "token-" plus the SKU, the same key used in owned, so consuming by
				// token finds the entry. Buying the same SKU again overwrites it.
				String data = new JSONObject().put("productId", sku).put("purchaseToken", "token-" + sku).toString();
				Signature signer = Signature.getInstance("SHA1withRSA");
				signer.initSign(signingKey);
				signer.update(data.getBytes("UTF-8"));
				lastPurchase = new String[] {data, Base64.encodeToString(signer.sign(), Base64.NO_WRAP)};
				owned.put("token-" + sku, lastPurchase);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			Bundle bundle = response(0);
			// The PendingIntent wraps an empty Intent: jpPlayStore only has to launch it, and the
			// test supplies the result itself.
			bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), 0));
			return bundle;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
			Bundle bundle = response(0);
			ArrayList<String> data = new ArrayList<String>(), signatures = new ArrayList<String>();
			for (String[] purchase : owned.values()) {
				data.add(purchase[0]);
				signatures.add(purchase[1]);
			}
			bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return bundle;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			// An unknown token falls through to the base service, which answers
			// RESULT_ITEM_NOT_OWNED.
			return owned.remove(purchaseToken) != null ? 0 : super.consumePurchase(apiVersion, packageName, purchaseToken);
		}
	}

	static KeyPair keyPair() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			return generator.generateKeyPair();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	void startWith(PlayStoreBillingService service) {
		Intent bind = new Intent(PlayStoreBillingService.BIND_ACTION).setPackage(PlayStoreBillingService.PACKAGE);
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(PlayStoreBillingService.PACKAGE, "BillingService"), service);
		// getEncoded gives the X.509 form of the RSA public key, here Base64-encoded without line
		// breaks.
		jpPlayStore.jpPlayStore_start(Base64.encodeToString(KEYS.getPublic().getEncoded(), Base64.NO_WRAP));
		// Idling lets the service connection callback run, so setup has finished before the test
		// goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The buy screen answers, and the engine's activity hands its result on. */
	void buyScreenReturns(String[] purchase) {
		Intent data = new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", purchase[0]).putExtra("INAPP_DATA_SIGNATURE", purchase[1]);
		// Checks that jpPlayStore launched the buy intent sender with request code 10001, the code
		// the result must come back with.
		assertEquals(10001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		shadowOf(activity).callOnActivityResult(10001, Activity.RESULT_OK, data);
	}

	@Test
	public void setupSucceedsAndFailsWhereBillingIsUnavailable() {
		startWith(new PlayStoreBillingService());
		assertEquals(asList("onPlayStoreSetupSucceed"), events());

		// With binding refused for the billing action, the second start fails with the
		// billing-unavailable message.
		shadowOf(activity.getApplication()).declareActionUnbindable(PlayStoreBillingService.BIND_ACTION);
		jpPlayStore.jpPlayStore_start("key");
		assertEquals(asList("onPlayStoreSetupFailed Billing service unavailable on device (response: 3:Billing Unavailable)"), events());
	}

	@Test
	public void productsDataGivesDetailsOfCatalogedProducts() throws Exception {
		startWith(new PlayStoreBillingService());
		jpPlayStore.jpPlayStore_emptyProductsList();
		jpPlayStore.jpPlayStore_addProduct(COINS, true);
		jpPlayStore.jpPlayStore_addProduct("com.solroto.example.gems", false);
		// The expected results require catalog.tsv to have an entry for the coins SKU titled "100
		// Coins" at "$0.99", and none for the gems SKU, which is therefore reported invalid.
		jpPlayStore.jpPlayStore_requestProductsData();
		assertEquals(asList("onPlayStoreSetupSucceed", "onPlayStoreProductReceived " + COINS,
				"onPlayStoreInvalidProductReceived com.solroto.example.gems", "onPlayStoreRequestDidEnd"), events());

		// The getters are not called directly; setAccessible lets reflection invoke them whatever
		// their access.
		Method title = jpPlayStore.class.getDeclaredMethod("jpPlayStore_getProductLocalizedTitle", String.class);
		Method price = jpPlayStore.class.getDeclaredMethod("jpPlayStore_getProductLocalizedPrice", String.class);
		title.setAccessible(true);
		price.setAccessible(true);
		assertEquals("100 Coins", title.invoke(null, COINS));
		assertEquals("$0.99", price.invoke(null, COINS));
		assertNull(title.invoke(null, "com.solroto.example.gems"));
	}

	@Test
	public void unpaidPurchaseFailsAndANewOneCanStart() {
		startWith(new PlayStoreBillingService());
		jpPlayStore.jpPlayStore_addProduct(COINS, true);
		jpPlayStore.jpPlayStore_buyProduct(COINS);
		// The base service answers each buy with code 1, yet the second buy still reaches it. A
		// failed purchase therefore leaves jpPlayStore ready for another.
		jpPlayStore.jpPlayStore_buyProduct(COINS);
		String failed = "onPlayStoreBuyProductFailed  Unable to buy item (response: 1:User Canceled)";
		assertEquals(asList("onPlayStoreSetupSucceed", failed, failed), events());
	}

	@Test
	public void paidPurchasesAreReportedConsumableOnesOnceConsumed() {
		PaidBillingService store = new PaidBillingService(KEYS.getPrivate());
		startWith(store);
		jpPlayStore.jpPlayStore_addProduct(NO_ADS, false);
		jpPlayStore.jpPlayStore_addProduct(COINS, true);
		jpPlayStore.jpPlayStore_buyProduct(NO_ADS);
		buyScreenReturns(store.lastPurchase);
		jpPlayStore.jpPlayStore_buyProduct(COINS);
		buyScreenReturns(store.lastPurchase);
		assertEquals(asList("onPlayStoreSetupSucceed", "onPlayStoreProductPurchased " + NO_ADS,
				"onPlayStoreProductPurchased " + COINS), events());
		// NO_ADS was added with false and COINS with true, and consumePurchase removed only the
		// coins token.
		assertEquals("only the coins are consumed", asList("token-" + NO_ADS), new ArrayList<String>(store.owned.keySet()));
	}

	@Test
	public void purchaseWhoseSignatureDoesNotVerifyFails() {
		PaidBillingService store = new PaidBillingService(OTHER_KEYS.getPrivate());
		startWith(store);
		jpPlayStore.jpPlayStore_addProduct(NO_ADS, false);
		jpPlayStore.jpPlayStore_buyProduct(NO_ADS);
		buyScreenReturns(store.lastPurchase);
		assertEquals(asList("onPlayStoreSetupSucceed", "onPlayStoreBuyProductFailed  Signature verification failed"), events());
	}

	@Test
	public void engineDestroyUnbindsBilling() {
		startWith(new PlayStoreBillingService());
		// Clears the setup event and idles the main looper before destroy.
		events();
		engine.destroy();
		assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
	}
}
