/*
 * Checks how jpChartboost turns engine calls into Chartboost calls and turns Chartboost callbacks
 * into events on jpEventQueue, each read back through events() as "name arg arg". Locations travel
 * as engine constants such as LOCATION_LEVEL_START and are translated to and from Chartboost
 * location strings in both directions. Impression and click errors arrive as numbers. The
 * Chartboost class keeps its started flag and cached locations in static fields that the tests
 * share.
 */
package com.solroto;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.solroto.jpchartboost.jpChartboost;

import org.junit.Test;

import java.lang.reflect.Field;

public class ChartboostTest extends EngineTestCase {

	/** The only test that starts the session, so the calls before it find none started. */
	@Test
	public void adsWorkOnlyAfterTheSessionStarts() {
		// Before the session starts, the Chartboost calls return at once. So showMoreApps on an
		// uncached location reports no failure, and hasRewardedVideo is false.
		jpChartboost.jpChartboost_cacheInterstitial("LOCATION_LEVEL_START");
		jpChartboost.jpChartboost_showMoreApps("LOCATION_LEVEL_START");
		assertFalse(jpChartboost.jpChartboost_hasRewardedVideo("LOCATION_LEVEL_START"));
		assertEquals(emptyList(), events());

		jpChartboost.jpChartboost_startSession("app-id", "app-signature");
		jpChartboost.jpChartboost_cacheInterstitial("LOCATION_LEVEL_START");
		assertTrue(jpChartboost.jpChartboost_hasInterstitial("LOCATION_LEVEL_START"));
		jpChartboost.jpChartboost_showInterstitial("LOCATION_LEVEL_START");
		// Showing removed the cached interstitial, so the second show below finds none and reports
		// error 5, the number that NO_AD_FOUND becomes.
		assertFalse(jpChartboost.jpChartboost_hasInterstitial("LOCATION_LEVEL_START"));
		jpChartboost.jpChartboost_showInterstitial("LOCATION_LEVEL_START");
		assertEquals(asList("onChartboostDidCacheInterstitial LOCATION_LEVEL_START",
				"onChartboostDidDisplayInterstitial LOCATION_LEVEL_START",
				"onChartboostDidFailToLoadInterstitial LOCATION_LEVEL_START 5"), events());

		jpChartboost.jpChartboost_cacheMoreApps("Bonus");
		assertTrue(jpChartboost.jpChartboost_hasMoreApps("Bonus"));
		jpChartboost.jpChartboost_showMoreApps("Bonus");
		jpChartboost.jpChartboost_cacheRewardedVideo("LOCATION_ITEM_STORE");
		assertTrue(jpChartboost.jpChartboost_hasRewardedVideo("LOCATION_ITEM_STORE"));
		jpChartboost.jpChartboost_showRewardedVideo("LOCATION_ITEM_STORE");
		// A null location maps to "Default", which was never cached. The failure therefore arrives
		// for "Default" and is translated back to LOCATION_DEFAULT.
		jpChartboost.jpChartboost_showRewardedVideo(null);
		assertEquals(asList("onChartboostDidCacheMoreApps Bonus", "onChartboostDidDisplayMoreApps Bonus",
				"onChartboostDidCacheRewardedVideo LOCATION_ITEM_STORE",
				"onChartboostDidDisplayRewardedVideo LOCATION_ITEM_STORE",
				"onChartboostDidFailToLoadRewardedVideo LOCATION_DEFAULT 5"), events());
	}

	@Test
	public void locationTableWorksBothWays() {
		assertEquals("GItem Store", jpChartboost.jpChartboost_locationConstantToCBLocation("LOCATION_ITEM_STORE"));
		assertEquals("LOCATION_ITEM_STORE", jpChartboost.jpChartboost_locationTolocationConstant("GItem Store"));
		assertEquals("Game Over", jpChartboost.jpChartboost_locationConstantToCBLocation("LOCATION_GAMEOVER"));
		assertEquals("LOCATION_GAMEOVER", jpChartboost.jpChartboost_locationTolocationConstant("Game Over"));
		// Null gives the default location in either direction, and "Default" maps back to
		// LOCATION_DEFAULT.
		assertEquals("Default", jpChartboost.jpChartboost_locationConstantToCBLocation(null));
		assertEquals("LOCATION_DEFAULT", jpChartboost.jpChartboost_locationTolocationConstant(null));
		assertEquals("LOCATION_DEFAULT", jpChartboost.jpChartboost_locationTolocationConstant("Default"));
	}

	@Test
	public void errorsBecomeTheirNumbers() {
		assertEquals(1, jpChartboost.jpChartboost_constantForLoadError(CBError.CBImpressionError.FIRST_SESSION_INTERSTITIALS_DISABLED));
		assertEquals(10, jpChartboost.jpChartboost_constantForLoadError(CBError.CBImpressionError.WRONG_ORIENTATION));
		assertEquals(2, jpChartboost.jpChartboost_constantForClickError(CBError.CBClickError.INTERNAL));
		assertEquals(4, jpChartboost.jpChartboost_constantForClickError(CBError.CBClickError.URI_UNRECOGNIZED));
	}

	@Test
	public void callbacksTheStandInNeverMakesReachTheQueue() throws Exception {
		// jpChartboost hands its delegate to Chartboost, and the delegate sits in a private static
		// field. Reading it by reflection lets the test call the callbacks that the Chartboost
		// class never fires.
		Field field = jpChartboost.class.getDeclaredField("chartBoostDelegate");
		field.setAccessible(true);
		ChartboostDelegate delegate = (ChartboostDelegate) field.get(null);
		delegate.didClickInterstitial("Main Menu");
		delegate.didCloseMoreApps("Quit");
		delegate.didDismissRewardedVideo("Pause");
		// The reward, 25, follows the location as a second argument.
		delegate.didCompleteRewardedVideo("Level Complete", 25);
		// Both INTERNET_UNAVAILABLE here and URI_INVALID below are expected to become 3.
		delegate.didFailToLoadInPlay("Startup", CBError.CBImpressionError.INTERNET_UNAVAILABLE);
		delegate.didFailToRecordClick("Home Screen", CBError.CBClickError.URI_INVALID);
		assertEquals(asList("onChartboostDidClickInterstitial LOCATION_MAIN_MENU",
				"onChartboostDidCloseMoreApps LOCATION_QUIT",
				"onChartboostDidDismissRewardedVideo LOCATION_PAUSE",
				"onChartboostDidCompleteRewardedVideo LOCATION_LEVEL_COMPLETE 25",
				"onChartboostDidFailToLoadInPlay LOCATION_STARTUP 3",
				"onChartboostDidFailToRecordClick Home Screen 3"), events());
	}
}
