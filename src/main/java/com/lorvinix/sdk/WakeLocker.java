/*
 * Keeps at most one partial wake lock in a static field shared by all callers. acquire first
 * releases any held lock, and release does nothing when none is held.
 */
package com.lorvinix.sdk;

import android.content.Context;
import android.os.PowerManager;

/**
 * One wake lock for the SDK, held from acquire to release.
 */
public abstract class WakeLocker {
    private static PowerManager.WakeLock wakeLock;

    public static void acquire(Context context) {
        release();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LorviNix:WakeLock");
        wakeLock.acquire();
    }

    public static void release() {
        if (wakeLock != null) wakeLock.release();
        wakeLock = null;
    }
}
