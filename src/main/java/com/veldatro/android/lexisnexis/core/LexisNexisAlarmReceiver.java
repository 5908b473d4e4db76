/*
 * On each broadcast, starts a worker thread that creates a default app user through the API and
 * fetches that user's events. It keeps the events dated today in the device timezone. If any
 * remain and the events-notification preference is on, it posts one notification that opens the
 * Events screen. Any exception along the way is logged and App.instance.reapeatAlarm is called
 * with 180.
 */
package com.veldatro.android.lexisnexis.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.veldatro.android.lexisnexis.Events;
import com.veldatro.android.lexisnexis.R;
import com.veldatro.android.lexisnexis.api.API;
import com.veldatro.android.lexisnexis.pojos.Content;
import com.veldatro.android.lexisnexis.pojos.GeneralSuccess;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;

public class LexisNexisAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        // The API calls run on their own thread because onReceive runs on the main thread;
        // onReceive returns as soon as the thread is started.
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                GeneralSuccess newUser;
                try {
                    newUser = API.getInstance().createDefaultLexisNexisAppUser();
                    ArrayList<Content> userEvents = API.getInstance().getUserEvents(newUser.superID);
                    ArrayList<Content> userEventsFinal = new ArrayList<Content>();
                    Log.i("ln", "Userevents AlarmService Before " + userEvents.size());
                    for (Content content : userEvents) {
                        // Keeps an event only when its date equals today's DateTime in
                        // App.DEVICE_TIMEZONE.
                        if (content.date.equals(DateTime.today(App.DEVICE_TIMEZONE))) {
                            userEventsFinal.add(content);
                        }
                    }
                    Log.i("ln", "Userevents AlarmService After " + userEventsFinal.size());
                    if (userEventsFinal.size() > 0) {
                        // Check if notifications are activated
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                        // The key is read exactly as spelled here; it defaults to true, so
                        // notifications are on until this setting is saved as false.
                        boolean eventsNotificationActivated = preferences.getBoolean("eventsNotifcationIsActivated", true);
                        if (eventsNotificationActivated) {
                            Log.i("ln", "Notifications activated!");
                            String ns = Context.NOTIFICATION_SERVICE;
                            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
                            int icon = R.drawable.ic_launcher;
                            CharSequence tickerText = "Termin Erinnerung";
                            long when = System.currentTimeMillis();
                            Notification notification = new Notification(icon,
                                    tickerText, when);
                            CharSequence contentTitle = "LexisNexis";
                            String tmpString = "";
                            // More than one event gives a count, for example 3 events give "Heute
                            // 3 Termine". Exactly one event gives its title followed by a newline.
                            if (userEventsFinal.size() > 1) {
                                tmpString = "Heute " + userEventsFinal.size() + " Termine";
                            } else {
                                for (Content content : userEventsFinal) {
                                    tmpString = tmpString + content.title + "\n";
                                }
                            }
                            CharSequence contentText = tmpString;
                            Intent notificationIntent = new Intent(context, Events.class);
                            // Request code 0 and no flags; tapping the notification opens the
                            // Events activity.
                            PendingIntent contentIntent = PendingIntent
                                    .getActivity(context, 0, notificationIntent, 0);
                            notification.setLatestEventInfo(context, contentTitle,
                                    contentText, contentIntent);
                            // A fixed id of 20, so each new reminder replaces the one still shown.
                            mNotificationManager.notify(20, notification);
                        } else {
                            Log.i("ln", "Notifications deactivated!");
                        }
                    }

                } catch (Exception e) {
                    Log.i("ln", "Alarmservice Exception Thrown");
                    e.printStackTrace();
                    App.instance.reapeatAlarm(180);
                }

            }
        });

        th.start();

    }

}
