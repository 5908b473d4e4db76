/*
 * Points the GCM library's broadcast receiver at this package's GCMIntentService by its fully
 * qualified name.
 */
package com.veldatro.android.lib.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class NousGCMBroadcastReceiver extends GCMBroadcastReceiver {

	@Override
	protected String getGCMIntentServiceClassName(Context context) {
	    return "com.veldatro.android.lib.gcm.GCMIntentService";
	}
}
