/*
 * Connects the Chartboost advertising SDK with the game's event queue in both directions.
 * Script-facing static methods take 'LOCATION_*' constants and turn them into SDK location names.
 * They then ask the SDK to cache, check or show interstitials, More-Apps pages and rewarded
 * videos, and the show calls are posted to the main activity's UI thread. One shared delegate
 * receives the SDK callbacks, turns locations back into constants and error enums into small
 * integers, and pushes named events onto jpEventQueue. jpChartboost_startSession must come first,
 * because each cache, has and show method checks bSessionStarted and only logs (or returns false)
 * until that flag is set.
 */
package com.solroto.jpchartboost;

import android.app.Activity;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.solroto.jpeventqueue.jpAIVariableWrapper;
import com.solroto.jpeventqueue.jpEventQueue;
import com.stonetrip.android.tools.S3DXAndroidTools;

public class jpChartboost {

    /**
     * Written on the UI thread inside startSession's runnable and read on whatever thread calls
     * the other methods; volatile makes that write visible to them. It is only ever set to true
     * here and never reset, and it becomes true some time after startSession returns, not during
     * the call.
     */
    private static volatile boolean bSessionStarted = false;

    /**
     * Chartboost listener
     */
    private static ChartboostDelegate chartBoostDelegate = new ChartboostDelegate() {

        // Every callback in this delegate follows the same pattern: convert the SDK location with
        // jpChartboost_locationTolocationConstant, then push an event named after the callback.
        // For example, didCacheInterstitial("Startup") pushes "onChartboostDidCacheInterstitial"
        // with "LOCATION_STARTUP".
        @Override
        public void didCacheInterstitial(String location) {
            String kLocation = jpChartboost_locationTolocationConstant(location);
            jpEventQueue.push("onChartboostDidCacheInterstitial", kLocation);
        }

        @Override
        public void didCacheMoreApps(String location) {
            String kLocation = jpChartboost_locationTolocationConstant(location);
            jpEventQueue.push("onChartboostDidCacheMoreApps", kLocation);
        }

        @Override
        public void didCacheRewardedVideo(String location) {
            String kLocation = jpChartboost_locationTolocationConstant(location);
            jpEventQueue.push("onChartboostDidCacheRewardedVideo", kLocation);
        }

        @Override
        public void didCacheInPlay(String location) {
            String kLocation = jpChartboost_locationTolocationConstant(location);
            jpEventQueue.push("onChartboostDidCacheInPlay", kLocation);
        }

        @Override
        public void didClickInterstitial(String location) {
            String kLocation = jpChartboost_locationTolocationConstant(location);
            jpEventQueue.push("onChartboostDidClickInterstitial", kLocation);
        }

        @Override
        public void didClickMoreApps(String location) {
            String kLocation = jpChartboost_locationTolocationConstant(location);
            jpEventQueue.push("onChartboostDidClickMoreApps", kLocation);
        }

        @Override
        public void didClickRewardedVideo(String location) {
            String kLocation = jpChartboost_locationTolocationConstant(location);
            jpEventQueue.push("onChartboostDidClickRewardedVideo", kLocation);
        }

        @Override
        public void didCloseInterstitial(String location) {
            String kLocation = jpChartboost_locationTolocationConstant(location);
            jpEventQueue.push("onChartboostDidCloseInterstitial", kLocation);
        }

        @Override
        public void didCloseMoreApps(String location) {
            String kLocation = jpChartboost_locationTolocationConstant(location);
            jpEventQueue.push("onChartboostDidCloseMoreApps", kLocation);
        }

        @Override
        public void didCloseRewardedVideo(String location) {
            String kLocation = jpChartboost_locationTolocationConstant(location);
            jpEventQueue.push("onChartboostDidCloseRewardedVideo", kLocation);
        }

        // Besides the location, the reward amount the SDK reports is passed on wrapped in a
        // jpAIVariableWrapper as a second event argument.
        @Override
        public void didCompleteRewardedVideo(String location, int reward) {
            String kLocation = jpChartboost_locationTolocationConstant(location);
            jpEventQueue.push("onChartboostDidCompleteRewardedVideo", kLocation, new jpAIVariableWrapper(reward));
        }

        @Override
        public void didDisplayInterstitial(String location) {
            String kLocation = jpChartboost_locationTolocationConstant(location);
            jpEventQueue.push("onChartboostDidDisplayInterstitial", kLocation);
        }

        @Override
        public void didDisplayMoreApps(String location) {
            String kLocation = jpChartboost_locationTolocationConstant(location);
            jpEventQueue.push("onChartboostDidDisplayMoreApps", kLocation);
        }

        @Override
        public void didDisplayRewardedVideo(String location) {
            String kLocation = jpChartboost_locationTolocationConstant(location);
            jpEventQueue.push("onChartboostDidDisplayRewardedVideo", kLocation);
        }

        @Override
        public void didDismissInterstitial(String location) {
            String kLocation = jpChartboost_locationTolocationConstant(location);
            jpEventQueue.push("onChartboostDidDismissInterstitial", kLocation);
        }

        @Override
        public void didDismissMoreApps(String location) {
            String kLocation = jpChartboost_locationTolocationConstant(location);
            jpEventQueue.push("onChartboostDidDismissMoreApps", kLocation);
        }

        @Override
        public void didDismissRewardedVideo(String location) {
            String kLocation = jpChartboost_locationTolocationConstant(location);
            jpEventQueue.push("onChartboostDidDismissRewardedVideo", kLocation);
        }

        // Load failures add a numeric error code as the second argument; for example NO_AD_FOUND
        // at "Main Menu" pushes ("LOCATION_MAIN_MENU", 5).
        @Override
        public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
            String kLocation = jpChartboost_locationTolocationConstant(location);
            int kError = jpChartboost_constantForLoadError(error);
            jpEventQueue.push("onChartboostDidFailToLoadInterstitial", kLocation, new jpAIVariableWrapper(kError));
        }

        @Override
        public void didFailToLoadMoreApps(String location, CBError.CBImpressionError error) {
            String kLocation = jpChartboost_locationTolocationConstant(location);
            int kError = jpChartboost_constantForLoadError(error);
            jpEventQueue.push("onChartboostDidFailToLoadMoreApps", kLocation, new jpAIVariableWrapper(kError));
        }

        @Override
        public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
            String kLocation = jpChartboost_locationTolocationConstant(location);
            int kError = jpChartboost_constantForLoadError(error);
            jpEventQueue.push("onChartboostDidFailToLoadRewardedVideo", kLocation, new jpAIVariableWrapper(kError));
        }

        // In-play load failures use the same load-error table as the interstitial, More-Apps and
        // rewarded-video failures above.
        @Override
        public void didFailToLoadInPlay(String location, CBError.CBImpressionError error) {
            String kLocation = jpChartboost_locationTolocationConstant(location);
            int kError = jpChartboost_constantForLoadError(error);
            jpEventQueue.push("onChartboostDidFailToLoadInPlay", kLocation, new jpAIVariableWrapper(kError));
        }

        // The first argument here is a URI, not a location, so it is pushed as received with no
        // location conversion; only the click error is turned into a code.
        @Override
        public void didFailToRecordClick(String uri, CBError.CBClickError error) {
            int kError = jpChartboost_constantForClickError(error);
            jpEventQueue.push("onChartboostDidFailToRecordClick", uri, new jpAIVariableWrapper(kError));
        }

    };

    /**
     * Convert the CBImpressionError error to a numeric error constant.
     * @param error : The CBImpressionError to convert.
     * @return The error constant, 0 if the error has no mapping.
     */
    public static int jpChartboost_constantForLoadError(CBError.CBImpressionError error) {
        // ret starts at 0 and the default branch leaves it there, so any impression error not
        // listed maps to 0. The listed errors get 1 to 10 in the order shown, and the script side
        // must use the same numbers.
        int ret = 0;
        switch(error) {
            case FIRST_SESSION_INTERSTITIALS_DISABLED: ret = 1; break;
            case INTERNAL: ret = 2; break;
            case INTERNET_UNAVAILABLE: ret = 3; break;
            case NETWORK_FAILURE: ret = 4; break;
            case NO_AD_FOUND: ret = 5; break;
            case INVALID_LOCATION: ret = 6; break;
            case SESSION_NOT_STARTED: ret = 7; break;
            case TOO_MANY_CONNECTIONS: ret = 8; break;
            case USER_CANCELLATION: ret = 9; break;
            case WRONG_ORIENTATION: ret = 10; break;
            default: break;
        }
        return ret;
    }

    /**
     * Convert the CBClickError error to a numeric click error constant.
     * @param error : The CBClickError to convert.
     * @return The click error constant, 0 if the error has no mapping.
     */
    public static int jpChartboost_constantForClickError(CBError.CBClickError error) {
        // Same scheme as the load-error table but with its own numbering: listed click errors map
        // to 1 to 4, anything else to 0. Note that INTERNAL is 2 in both tables, so a code only
        // has meaning together with the event name.
        int ret = 0;
        switch(error) {
            case AGE_GATE_FAILURE: ret = 1; break;
            case INTERNAL: ret = 2; break;
            case URI_INVALID: ret = 3; break;
            case URI_UNRECOGNIZED: ret = 4; break;
            default: break;
        }
        return ret;
    }

    /**
     * Convert a 'LOCATION_*' constant to the corresponding ChartBoost location value.
     * Unknown values are returned unchanged.
     * @param kLocation : The 'LOCATION_*' constant to convert;
     * @return The converted location value.
     */
    public static String jpChartboost_locationConstantToCBLocation(String kLocation) {
        // Checked before the switch because a switch on a null String throws NullPointerException;
        // null and "LOCATION_DEFAULT" both become "Default".
        if (kLocation == null || "LOCATION_DEFAULT".equals(kLocation))
            return "Default";
        switch(kLocation) {
            case "LOCATION_STARTUP": return "Startup";
            case "LOCATION_HOME_SCREEN": return "Home Screen";
            case "LOCATION_MAIN_MENU": return "Main Menu";
            case "LOCATION_GAME_SCREEN": return "Game Screen";
            case "LOCATION_LEVEL_START": return "Level Start";
            case "LOCATION_LEVEL_COMPLETE": return "Level Complete";
            case "LOCATION_QUESTS": return "Quests";
            case "LOCATION_TURN_COMPLETE": return "Turn Complete";
            case "LOCATION_IAP_STORE": return "IAP Store";
            // Each pair here must match its reverse entry in
            // jpChartboost_locationTolocationConstant exactly, or a location sent to the SDK comes
            // back in events as a different value. This one maps to "GItem Store" and back.
            case "LOCATION_ITEM_STORE": return "GItem Store";
            case "LOCATION_ACHIEVEMENTS": return "Achievements";
            case "LOCATION_LEADERBOARD": return "Leaderboard";
            case "LOCATION_GAMEOVER": return "Game Over";
            case "LOCATION_PAUSE": return "Pause";
            case "LOCATION_SETTINGS": return "Settings";
            case "LOCATION_QUIT": return "Quit";
            // Unrecognized input passes through unchanged, so a caller may also pass an SDK
            // location name directly. For example, "Bonus Round" is sent to the SDK as "Bonus
            // Round".
            default: return kLocation;
        }
    }

    /**
     * Convert a ChartBoost location value to a corresponding 'LOCATION_*' value.
     * Unknown values are returned unchanged.
     * @param location : The location value to convert;
     * @return The converted 'LOCATION_*' constant.
     */
    public static String jpChartboost_locationTolocationConstant(String location) {
        // Reverse of the mapping above, so a null location from the SDK becomes "LOCATION_DEFAULT"
        // and events never carry a null location.
        if (location == null || "Default".equals(location))
            return "LOCATION_DEFAULT";
        switch(location) {
            case "Startup": return "LOCATION_STARTUP";
            case "Home Screen": return "LOCATION_HOME_SCREEN";
            case "Main Menu": return "LOCATION_MAIN_MENU";
            case "Game Screen": return "LOCATION_GAME_SCREEN";
            case "Level Start": return "LOCATION_LEVEL_START";
            case "Level Complete": return "LOCATION_LEVEL_COMPLETE";
            case "Quests": return "LOCATION_QUESTS";
            case "Turn Complete": return "LOCATION_TURN_COMPLETE";
            case "IAP Store": return "LOCATION_IAP_STORE";
            case "GItem Store": return "LOCATION_ITEM_STORE";
            case "Achievements": return "LOCATION_ACHIEVEMENTS";
            case "Leaderboard": return "LOCATION_LEADERBOARD";
            case "Game Over": return "LOCATION_GAMEOVER";
            case "Pause": return "LOCATION_PAUSE";
            case "Settings": return "LOCATION_SETTINGS";
            case "Quit": return "LOCATION_QUIT";
            // Unknown SDK names come back unchanged, so a custom location passed through the
            // forward mapping returns to the script as the same string.
            default: return location;
        }
    }

    /**
     * Start ChartBoost with the given AppID / Signature.
     * @param sAppId : The ChartBoost AppID.
     * @param sAppSignature : The ChartBoost AppSignature.
     */
    public static void jpChartboost_startSession(final String sAppId, final String sAppSignature) {
        // The main activity serves both as the thread to post SDK work to and as the context
        // handed to the SDK.
        final Activity oThis = S3DXAndroidTools.getMainActivity();
        try {
            // runOnUiThread only schedules the runnable, so this method returns before the SDK is
            // started. The try block covers only the posting, not exceptions thrown later inside
            // run().
            oThis.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The SDK is started first, then the delegate is installed before the
                    // onCreate/onStart lifecycle calls, so every callback reported after this
                    // point goes through chartBoostDelegate.
                    Chartboost.startWithAppId(oThis, sAppId, sAppSignature);
                    Chartboost.setDelegate(chartBoostDelegate);
                    Chartboost.onCreate(oThis);
                    Chartboost.onStart(oThis);
                    // Set last, so the flag becomes true only after all four SDK calls above have
                    // returned without throwing.
                    bSessionStarted = true;
                }
            });
        } catch (Exception e) {}
    }

	/**
	 * Show a Chartboost Interstitial with a delegate callback option.
	 * 
	 * @param kLocation : The location type.
	 */
	public static void jpChartboost_showInterstitial(final String kLocation) {
        // Guard shared by all the show, cache and has methods: before the session flag is set, the
        // call is only logged under the "jpChartboost" tag.
        if (!bSessionStarted)
            Log.d("jpChartboost", "error: please call jpChartboost.startSession first.");
        else {
            // Showing is posted to the UI thread; kLocation is final so the runnable can capture
            // it, and it is converted to an SDK name when the runnable runs.
            final Activity oThis = S3DXAndroidTools.getMainActivity();
            try {
                oThis.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String location = jpChartboost_locationConstantToCBLocation(kLocation);
                        // The outcome is not returned here; it arrives later through the delegate
                        // as display, click, close, dismiss or failure events for this location.
                        Chartboost.showInterstitial(location);
                    }
                });
            } catch (Exception e) {}
        }
	}

    /**
     * Pre-cache Chartboost Interstitial with a delegate callback option.
     * @param kLocation : The location type.
     */
    public static void jpChartboost_cacheInterstitial(String kLocation) {
        // Same session guard as the show methods, but caching is called directly on the caller's
        // thread rather than posted to the UI thread.
        if (!bSessionStarted)
            Log.d("jpChartboost", "error: please call jpChartboost.startSession first.");
        else {
            String location = jpChartboost_locationConstantToCBLocation(kLocation);
            // Cache success or failure is reported later through the delegate's didCache and
            // didFailToLoad events, not by a return value.
            Chartboost.cacheInterstitial(location);
        }
    }

    /**
     * Check if Chartboost has downloaded and cached the Interstitial asset
     * for the given location.
     * @param kLocation : The location type.
     * @return True if an Interstitial is currently cached.
     */
    public static boolean jpChartboost_hasInterstitial(String kLocation) {
        // Returns false before a session exists, so false means either no session yet or nothing
        // cached for this location.
        if (!bSessionStarted) {
            Log.d("jpChartboost", "error: please call jpChartboost.startSession first.");
            return false;
        } else {
            String location = jpChartboost_locationConstantToCBLocation(kLocation);
            // The result is whatever the SDK reports for the converted location.
            return Chartboost.hasInterstitial(location);
        }
    }

    /**
     * Show the "More-Apps" Page with a delegate callback option.
     * @param kLocation : The location type.
     */
    public static void jpChartboost_showMoreApps(final String kLocation){
        // Same guard-then-post pattern as jpChartboost_showInterstitial, applied to the More-Apps
        // page.
        if (!bSessionStarted)
            Log.d("jpChartboost", "error: please call jpChartboost.startSession first.");
        else {
            final Activity oThis = S3DXAndroidTools.getMainActivity();
            try {
                oThis.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Conversion happens on the UI thread, so the SDK receives, for example,
                        // "Home Screen" for "LOCATION_HOME_SCREEN".
                        String location = jpChartboost_locationConstantToCBLocation(kLocation);
                        Chartboost.showMoreApps(location);
                    }
                });
            } catch (Exception e) {}
        }
    }

    /**
     * Pre-cache Chartboost More-Apps with a delegate callback option.
     * @param kLocation : The location type.
     */
    public static void jpChartboost_cacheMoreApps(String kLocation) {
        // Cached on the caller's thread, and the result is reported through the didCacheMoreApps
        // or didFailToLoadMoreApps events.
        if (!bSessionStarted)
            Log.d("jpChartboost", "error: please call jpChartboost.startSession first.");
        else {
            String location = jpChartboost_locationConstantToCBLocation(kLocation);
            Chartboost.cacheMoreApps(location);
        }
    }

    /**
     * Check if Chartboost has downloaded and cached the More-Apps asset
     * for the given location.
     * @param kLocation : The location type.
     * @return : True if More-Apps asset is currently cached.
     */
    public static boolean jpChartboost_hasMoreApps(String kLocation) {
        // As with the interstitial check, false covers both a missing session and a page that is
        // not cached.
        if (!bSessionStarted) {
            Log.d("jpChartboost", "error: please call jpChartboost.startSession first.");
            return false;
        } else {
            String location = jpChartboost_locationConstantToCBLocation(kLocation);
            return Chartboost.hasMoreApps(location);
        }
    }

    /**
     * Show a rewarded video with a delegate callback option.
     * @param kLocation : The location type.
     */
    public static void jpChartboost_showRewardedVideo(final String kLocation){
        // Posted to the UI thread like the other show calls; completion with a reward later
        // arrives as "onChartboostDidCompleteRewardedVideo".
        if (!bSessionStarted)
            Log.d("jpChartboost", "error: please call jpChartboost.startSession first.");
        else {
            final Activity oThis = S3DXAndroidTools.getMainActivity();
            try {
                oThis.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String location = jpChartboost_locationConstantToCBLocation(kLocation);
                        Chartboost.showRewardedVideo(location);
                    }
                });
            } catch (Exception e) {}
        }
    }

    /**
     * Pre-cache Chartboost Rewarded Videos with a delegate callback option.
     * @param kLocation : The location type.
     */
    public static void jpChartboost_cacheRewardedVideo(String kLocation) {
        // Runs on the caller's thread; the outcome comes back as
        // "onChartboostDidCacheRewardedVideo" or "onChartboostDidFailToLoadRewardedVideo" with an
        // error code.
        if (!bSessionStarted)
            Log.d("jpChartboost", "error: please call jpChartboost.startSession first.");
        else {
            String location = jpChartboost_locationConstantToCBLocation(kLocation);
            Chartboost.cacheRewardedVideo(location);
        }
    }

    /**
     * Check if Chartboost has downloaded and cached the Rewarded Video asset
     * for the given location.
     * @param kLocation : The location type.
     * @return : True if a Rewarded Video is currently cached.
     */
    public static boolean jpChartboost_hasRewardedVideo(String kLocation) {
        // Returns false until the session flag is set, whatever the SDK would report for this
        // location.
        if (!bSessionStarted) {
            Log.d("jpChartboost", "error: please call jpChartboost.startSession first.");
            return false;
        } else {
            // A null location is converted to "Default", so this method queries the default
            // placement when it is given no location.
            String location = jpChartboost_locationConstantToCBLocation(kLocation);
            return Chartboost.hasRewardedVideo(location);
        }
    }
}
