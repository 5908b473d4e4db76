/*
 * Prefixes each message with source.method and passes it to android.util.Log with the source as
 * tag; the timer pair measures wall-clock milliseconds.
 */
package com.veldatro.android.lib.utils;

/**
 * Logging with a source and a method name in front of every message, delegating to
 * android.util.Log. The "Safe" timer methods never throw, whatever the format or arguments.
 */
public class Log {

	private static String format(String source, String method, String format, Object... args) {
		// Example: source "Net", method "load", format "%d items" and argument 3 give "Net.load: 3
		// items".
		return source + "." + method + ": " + String.format(format, args);
	}

	public static long startTimerSafe() {
		return System.currentTimeMillis();
	}

	/**
	 * Logs the message with the time passed since startTimerSafe returned timer.
	 */
	public static void stopTimerSafe(long timer, String source, String method, String format, Object... args) {
		try {
			android.util.Log.d(source, format(source, method, format, args) + " (" + (System.currentTimeMillis() - timer) + "ms)");
		} catch (Exception e) {
		}
	}

	public static void warn(String source, String method, String format, Object... args) {
		// warn and error have no catch, so a format that does not match its arguments throws from
		// String.format here.
		android.util.Log.w(source, format(source, method, format, args));
	}

	public static void error(String source, String method, String format, Object... args) {
		android.util.Log.e(source, format(source, method, format, args));
	}
}
