package com.selsafen.utils;

import android.content.Context;
import android.os.PowerManager;

/**
 * Turns the screen off while the phone is held to the ear during a call.
 */
public class ProximityServiceHelper {
	private static PowerManager.WakeLock wakeLock;

	public static synchronized void startService(Context ctx) {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "dialer:proximity");
			wakeLock.acquire();
		}
	}

	public static synchronized void stopService(Context ctx) {
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}
}
