/*
 * Stand-in for the Chartboost SDK (an ad service, not rebuilt here): no ad server and no ad
 * screen. Caching a location marks it cached, showing a cached one displays and uncaches it, and
 * showing one that isn't cached fails with NO_AD_FOUND. Calls before startWithAppId do nothing.
 */
package com.chartboost.sdk;

import android.app.Activity;

import com.chartboost.sdk.Model.CBError;

import java.util.HashSet;
import java.util.Set;

public class Chartboost {
	private static boolean started;
	private static ChartboostDelegate delegate = new ChartboostDelegate() {};
	private static final Set<String> interstitials = new HashSet<String>();
	private static final Set<String> moreApps = new HashSet<String>();
	private static final Set<String> rewardedVideos = new HashSet<String>();

	public static void startWithAppId(Activity activity, String appId, String appSignature) {
		// The activity, app ID and signature are ignored, while the real SDK uses them to start a
		// session with its ad server.
		started = true;
	}

	public static void setDelegate(ChartboostDelegate chartboostDelegate) {
		delegate = chartboostDelegate;
	}

	public static void onCreate(Activity activity) {}

	public static void onStart(Activity activity) {}

	public static void cacheInterstitial(String location) {
		if (!started) return;
		interstitials.add(location);
		// The delegate hears at once, on the calling thread, unlike the real SDK, which reports
		// caching after the ad downloads.
		delegate.didCacheInterstitial(location);
	}

	public static boolean hasInterstitial(String location) {
		return started && interstitials.contains(location);
	}

	public static void showInterstitial(String location) {
		if (!started) return;
		if (interstitials.remove(location)) delegate.didDisplayInterstitial(location);
		else delegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.NO_AD_FOUND);
	}

	public static void cacheMoreApps(String location) {
		if (!started) return;
		moreApps.add(location);
		delegate.didCacheMoreApps(location);
	}

	public static boolean hasMoreApps(String location) {
		return started && moreApps.contains(location);
	}

	public static void showMoreApps(String location) {
		if (!started) return;
		if (moreApps.remove(location)) delegate.didDisplayMoreApps(location);
		else delegate.didFailToLoadMoreApps(location, CBError.CBImpressionError.NO_AD_FOUND);
	}

	public static void cacheRewardedVideo(String location) {
		if (!started) return;
		rewardedVideos.add(location);
		delegate.didCacheRewardedVideo(location);
	}

	public static boolean hasRewardedVideo(String location) {
		return started && rewardedVideos.contains(location);
	}

	public static void showRewardedVideo(String location) {
		if (!started) return;
		if (rewardedVideos.remove(location)) delegate.didDisplayRewardedVideo(location);
		else delegate.didFailToLoadRewardedVideo(location, CBError.CBImpressionError.NO_AD_FOUND);
	}
}
