/*
 * Receiver that only logs a warning and reads nothing from the intent, so any handling of a
 * delivered message has to be added in onReceive.
 */
package com.veldatro.android.lib.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NousPushNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		/*
		 * Anything can be done here with a push notification; triggering an
		 * intent keeps it flexible and reusable.
		 */

		Log.w(NousGCM.LOGTAG, "NousPushNotificationReceiver.onReceive()");
	}
}
