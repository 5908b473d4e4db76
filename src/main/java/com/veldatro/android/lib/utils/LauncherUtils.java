/*
 * Wraps fixed shell commands in su -c so that each runs with root rights, to reboot, power off and
 * show or hide the system UI.
 */
package com.veldatro.android.lib.utils;

import android.content.Context;

import java.io.IOException;

/**
 * Kiosk helpers for a rooted device: each runs one shell command as root through su.
 */
public class LauncherUtils {
	private static final String LOG_SOURCE = "LauncherUtils";

	/**
	 * Reboots the device, or powers it off when restart is false.
	 */
	public static void shutDown(Context context, boolean restart) {
		runAsRoot(restart ? "reboot" : "reboot -p");
	}

	/**
	 * Starts the system UI (status and navigation bar) again.
	 */
	public static void showSystemUI(Context context) {
		runAsRoot("am startservice -n com.android.systemui/.SystemUIService");
	}

	/**
	 * Stops the system UI, so the status and navigation bar disappear.
	 */
	public static void hideSystemUI(Context context) {
		runAsRoot("service call activity 42 s16 com.android.systemui");
	}

	private static void runAsRoot(String command) {
		try {
			// exec only starts the process and does not wait for it, so the method returns before
			// the command finishes and never checks its exit status; a failure to start is only
			// logged.
			Runtime.getRuntime().exec(new String[] { "su", "-c", command });
		} catch (IOException e) {
			Log.warn(LOG_SOURCE, "runAsRoot", "%s ... %s!", command, e.toString());
		}
	}
}
