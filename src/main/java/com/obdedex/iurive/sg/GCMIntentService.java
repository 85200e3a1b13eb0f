/*
 * Holds a single static flag that any class can read or set without an instance.
 */
package com.obdedex.iurive.sg;

/**
 * Whether the app's screens are running; LiveView sets it when it opens. Push messaging itself is
 * not part of this program.
 */
public class GCMIntentService {
	public static boolean app_is_run = false;
}
