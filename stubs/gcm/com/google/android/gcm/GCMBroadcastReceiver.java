/*
 * Stand-in for Google's GCM client library (see GCMRegistrar): the receiver of the GCM
 * broadcasts, which hands each one on to the app's GCM intent service.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		intent.setClassName(context, getGCMIntentServiceClassName(context));
		// Starts the service without the wake lock that the library's receiver takes.
		context.startService(intent);
		setResult(android.app.Activity.RESULT_OK, null, null);
	}

	protected String getGCMIntentServiceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}
}
