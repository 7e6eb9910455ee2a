/*
 * Stand-in for Google Play services on the device (a device service, not served here): the
 * result codes that GooglePlayServicesUtil gives.
 */
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
}
