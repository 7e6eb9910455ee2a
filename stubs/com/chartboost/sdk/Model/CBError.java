/*
 * Stand-in for the Chartboost SDK's error types (an ad service, not rebuilt here): the values
 * that jpChartboost maps.
 */
package com.chartboost.sdk.Model;

public class CBError {
	public enum CBImpressionError {
		FIRST_SESSION_INTERSTITIALS_DISABLED, INTERNAL, INTERNET_UNAVAILABLE, NETWORK_FAILURE,
		NO_AD_FOUND, INVALID_LOCATION, SESSION_NOT_STARTED, TOO_MANY_CONNECTIONS,
		USER_CANCELLATION, WRONG_ORIENTATION
	}

	public enum CBClickError {
		AGE_GATE_FAILURE, INTERNAL, URI_INVALID, URI_UNRECOGNIZED
	}
}
