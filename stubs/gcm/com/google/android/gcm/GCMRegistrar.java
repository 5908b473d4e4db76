/*
 * Stand-in for Google's GCM client library (com.google.android.gcm), which no package
 * registry serves. It holds only the members the app calls. There is no Google service here:
 * register() hands a registration id back to the app itself, through the app's GCM receiver
 * and intent service, as the GCM service would.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/** Throws when the device cannot use GCM (before Android 2.2). */
	public static void checkDevice(Context context) {
		// Only the API level is checked here; the library also throws when the Google services
		// framework package is missing.
		if (android.os.Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("Device must be at least API Level 8");
		}
	}

	/** Throws when the manifest has no receiver for the GCM registration broadcast. */
	public static void checkManifest(Context context) {
		Intent intent = new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName());
		if (context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty()) {
			throw new IllegalStateException("No receiver for " + ACTION_REGISTRATION);
		}
	}

	/** The stored registration id, or "" when the device is not registered. */
	public static String getRegistrationId(Context context) {
		// This stub does no app-version check; the library's version also discards the stored id
		// after the app's version code changes.
		return prefs(context).getString(PROPERTY_REG_ID, "");
	}

	static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	/** Asks for a registration id; it arrives as a REGISTRATION broadcast to the app. */
	public static void register(Context context, String... senderIds) {
		if (senderIds == null || senderIds.length == 0 || senderIds[0].length() == 0) {
			deliver(context, new Intent(ACTION_REGISTRATION).putExtra(EXTRA_ERROR, "INVALID_SENDER"));
			return;
		}
		String regId = "APA91-" + senderIds[0] + "-" + UUID.randomUUID().toString().replace("-", "");
		deliver(context, new Intent(ACTION_REGISTRATION).putExtra(EXTRA_REGISTRATION_ID, regId));
	}

	private static void deliver(Context context, Intent intent) {
		intent.setPackage(context.getPackageName());
		intent.addCategory(context.getPackageName());
		context.sendBroadcast(intent);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
