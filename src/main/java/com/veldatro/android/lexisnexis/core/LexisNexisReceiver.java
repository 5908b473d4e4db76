/*
 * Broadcast receiver that, on any intent it gets, calls App.instance.startAlarmService and then
 * logs that the service was started.
 */
package com.veldatro.android.lexisnexis.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class LexisNexisReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        App.instance.startAlarmService();
        Log.i("ln", "Alarmservice started!");

    }

}
