/*
 * Callback service driven by the GCM client library. It supplies the stored sender id and turns
 * incoming messages into NousGCM notifications. On a new registration id, it stores the id,
 * refreshes Device and posts the registration to the push server.
 */
package com.veldatro.android.lib.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {

	public static final String LOGTAG = "nous.gcm.intentservice";

	@Override
	protected String[] getSenderIds(Context context) {
		// Reads the SENDER_ID that NousGCM.registerDevice stored in the default preferences;
		// before that it is an empty string.
		return NousGCM.getSenderIDs(context);
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.e(LOGTAG, "google-onError: " + errorId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		String message = intent.getStringExtra("message");
		String complexJSON = intent.getStringExtra("complex");
		Log.v(NousGCM.LOGTAG, "NewNotification: " + message + " / extra: "
				+ complexJSON);

		List<NameValuePair> extraValuePairs = new ArrayList<NameValuePair>();
		JSONObject jObject = null;

		// Only the top-level keys of the "complex" extra become string pairs. Malformed JSON is
		// printed and leaves the list empty, but the message is still delivered.
		if (complexJSON != null && !complexJSON.trim().equals("")) {
			try {
				jObject = new JSONObject(complexJSON);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (jObject != null) {
				Iterator<String> iter = jObject.keys();
				while (iter.hasNext()) {
					String key = iter.next();
					try {
						String value = jObject.getString(key);
						extraValuePairs.add(new BasicNameValuePair(key, value));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}

		NousGCM.onGCMNotification(context, message, extraValuePairs);
	}

	@Override
	protected void onRegistered(Context context, String regId) {
		if (regId != null) {
			Log.i(LOGTAG, "google-token received");

			// store token in shared preferences
			SharedPreferences pref = context.getSharedPreferences(NousGCM.KEY,
					0);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(NousGCM.REGISTRATION_KEY, regId);
			// The udid is written only when none exists, so it keeps the first token while
			// REGISTRATION_KEY follows every new one.
			if (context.getSharedPreferences(NousGCM.KEY, 0).getString(
					NousGCM.DEVICE_UDID, "notSetYet").equals("notSetYet")) {// only set once, the device identifier
				editor.putString(NousGCM.DEVICE_UDID, regId);
			}
			// Must commit before Device.updateInstance, which reads both values back from this
			// file.
			editor.commit();

			// Reuses the identifier that NousGCM.registerDevice saved, so a re-registration from
			// here reports the same bundle identifier.
			String fakeBundleIdentifier = pref.getString(
					"FakeBundleIdentifier", null);
			Device.updateInstance(context.getApplicationContext(),
					(fakeBundleIdentifier == null ? context
							.getPackageName() : fakeBundleIdentifier));

			NousGCM.registerNousServices(context.getApplicationContext());
			Log.v(LOGTAG, Device.getString());

		} else {
			Log.e(LOGTAG, "google-onRegistered-regId: " + regId);
		}
	}

	@Override
	protected void onUnregistered(Context context, String regId) {

	}
}
