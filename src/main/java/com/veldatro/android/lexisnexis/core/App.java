/*
 * Holds the app's process-wide state in static fields and sets it up when the process starts.
 * onCreate reads package info and preferences, runs initAPI on a background thread to fetch the
 * default user, topics and fields of law, and schedules a twice-daily alarm. Other classes read
 * and write these statics directly, so the values filled by initAPI keep their defaults until that
 * thread finishes. API errors flow into handleException, which picks a dialog caption and may
 * change the stored user state. setUserState saves that state and re-registers push notifications
 * with categories that getCategories derives from it.
 */
package com.veldatro.android.lexisnexis.core;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.veldatro.android.lexisnexis.News;
import com.veldatro.android.lexisnexis.R;
import com.veldatro.android.lexisnexis.api.API;
import com.veldatro.android.lexisnexis.api.APICallErrorException;
import com.veldatro.android.lexisnexis.pojos.FieldOfLaw;
import com.veldatro.android.lexisnexis.pojos.GeneralSuccess;
import com.veldatro.android.lexisnexis.pojos.Topic;
import com.veldatro.android.lexisnexis.pojos.User;
import com.veldatro.android.lib.gcm.NousGCM;

import hirondelle.date4j.DateTime;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Type;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Every field is static and public, so any class reads and changes the shared state through App.x
 * without holding the instance; instance itself is set only in onCreate.
 */
public class App extends Application {
	
	/**
	 * Distinct request codes give distinct PendingIntents for the same receiver, so the one-shot
	 * alarm from reapeatAlarm does not replace or cancel the repeating one from startAlarmService.
	 */
	private static final int REQUEST_CODE_START = 13;
	private static final int REQUEST_CODE_REPEAT = 14;
	
	/** Application instance */
	public static App instance;
	/** Save activity context */
	public static Activity activity;
	/** Application context */
	public static Context context;
	/** Current Activity */
	public static Presenter presenter;
	/** Application name */
	public static String name;
	/** Application version */
	public static String version;
	/** Application version code */
	public static int versionCode;
	/** Package info */
	public static PackageInfo packageInfo;
	/** Application info */
	public static ApplicationInfo applicationInfo;
	/** API reference */
	public static API api;
	/** Are we using a debug build? */
	public static boolean isDebugable;
	/** Default image for list views */
	public static Bitmap placeHolderImage;
	/** Current user */
	public static User user;	
	/** Current live video title */
	public static String currentLiveVideoTitle;
	/** Is the user currently logged in? */
	public static boolean isLoggedIn = false;
	/** Does the more screen need to be refreshed */
	public static boolean forceMoreToRequery = false;
	/** Are event notifcations activated? */
	public static boolean eventsNotificationIsActivated = true;
	/** Do the news need to be refreshed */
	public static boolean forceNewsToRequery = false;
	/** Do the events need to be refreshed */
	public static boolean forceEventsToRequery = false;
	/** Load data again */
	public static boolean loadPersonalView = false;
	/** Load data again */
	public static boolean loadDefaultView = false;
	/** Support tablets */
	public static boolean supportTablet = true;
	/** Started Activity from News/Events lists */
	public static boolean wasStartedInteranly = false;
	/** Show registration hint */
	public static boolean showRegistrationHint = false;
	/** Fields of law by id */
	public static HashMap<Integer, FieldOfLaw> fieldsOfLawList; 
	/** Topics by id */
	public static HashMap<Integer, Topic> topicsList; 
	/** General variables */
	public static GeneralSuccess general;
	/** Provide flags for several Activities */
	public enum startedActivityFrom {NEWS,EVENTS,MORE}
	/** Start by first Activity */
	public static startedActivityFrom startedFrom = startedActivityFrom.NEWS;
	/** Global animation length */
	public static long animDuration = 300;
	/** Push notifications */
	public static boolean pushEnabled = false;
	/** Server timezone */
	public static final TimeZone SERVER_TIMEZONE = TimeZone.getTimeZone("Europe/Vienna");
	/** Local device timezone */
	public static final TimeZone DEVICE_TIMEZONE = TimeZone.getTimeZone(Time.getCurrentTimezone());
	/** User states */
	public static final String USER_UNREGISTERED = "USER_UNREGISTERED";
	/**
	 * Values stored under the "userState" preference key; getCategories turns each one into
	 * push-notification categories.
	 */
	public static final String USER_UNREGISTERED_EXPIRED = "USER_UNREGISTERED_EXPIRED";
	public static final String USER_NEWSMONITOR = "USER_NEWSMONITOR";
	public static final String USER_GLP = "USER_GLP";
	public static final String USER_EXPIRED = "USER_EXPIRED";
	public static final String USER_VALID = "USER_VALID";
	/** Show info hint */
	public static boolean showInfoHint = true;
	/** Preferences */
	public static SharedPreferences preferences;
	/** Show reconnect hint */
	public static boolean becameActive = false;	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set singleton with application context
		instance = this;
		context = getApplicationContext();
		
		// Read app info from the package manager
		try {
			// If the package lookup throws, the catch only prints the trace, so name, version,
			// versionCode and isDebugable keep their defaults (null, 0, false).
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), 0);
			name = packageInfo.applicationInfo.loadDescription(context.getPackageManager()).toString();
			version = packageInfo.versionName;
			versionCode = packageInfo.versionCode;
			// Masks out the single debuggable bit, so it is true only when the manifest marks the
			// build debuggable.
			isDebugable = (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// Must be assigned before the thread below starts, because initAPI's fallback reads
		// preferences.
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		// API setup does network work, so it runs off the main thread and onCreate returns without
		// waiting; user, general and the lists stay null until it is done.
		Thread th = new Thread(new Runnable(){
			public void run() {
				initAPI();
			}
		});
		th.start();
		
		// Alarmservice
		startAlarmService();
		
		// The preference key is spelled "eventsNotifcationIsActivated" here and in
		// toggleEventNotification; both must match exactly.
		App.eventsNotificationIsActivated = preferences.getBoolean("eventsNotifcationIsActivated", true);
		App.pushEnabled = preferences.getBoolean("pushEnabled", false);		
		App.showInfoHint = preferences.getBoolean("showInfoHint", true);
	}
	
	/**
	 * Create API and get topics/categories
	 */
	public static void initAPI() {			
		Log.i("ln", "initAPI()");
		API.getInstance();
		try {
			// general.superID from this call is needed by the two calls after it, so the order
			// cannot change. Any exception skips all remaining steps and goes to handleException,
			// whose dialog is posted to the UI thread.
			App.general = API.createDefaultLexisNexisAppUser();
			API.downloadTopicsAndFieldsOfLaw();
			API.checkOfflineBookmarks(general.superID);
			App.user = API.getUser(general.superID);
			// Logged in means the user has a non-empty email or is a valid GLP user; the two lines
			// below then save NEWSMONITOR or GLP as the state.
			App.isLoggedIn = user != null && (!user.email.equals("") ||  user.valid_glpuser);
			if(isLoggedIn && user.valid_glpuser == false) App.instance.setUserState(App.USER_NEWSMONITOR);
			if(isLoggedIn && user.valid_glpuser == true) App.instance.setUserState(App.USER_GLP);
		} catch (Exception e) {
			handleException(e);
			e.printStackTrace();
		}
		
		// Fall back to the lists stored in the preferences
		if(App.fieldsOfLawList == null) {
			Gson gson = new Gson();
			String json = preferences.getString("fieldsOfLawList", "");
			Type type = new TypeToken<HashMap<Integer, FieldOfLaw>>(){}.getType();
			fieldsOfLawList = gson.fromJson(json, type);
		}
		if(App.topicsList == null) {
			Gson gson = new Gson();
			String json = preferences.getString("topicsList", "");
			Type type = new TypeToken<HashMap<Integer, Topic>>(){}.getType();
			topicsList = gson.fromJson(json, type);
		}
	}
	
	/**
	 * Toggles event notification 
	 */
	public void toggleEventNotification() {
		SharedPreferences.Editor editor = preferences.edit();
		// Rereads the stored value first so the toggle flips what is saved, even if the static
		// field was changed elsewhere.
		eventsNotificationIsActivated = preferences.getBoolean("eventsNotifcationIsActivated", true);		
				
		if(eventsNotificationIsActivated) {
			editor.putBoolean("eventsNotifcationIsActivated", false);
			eventsNotificationIsActivated = false;
		} else {
			editor.putBoolean("eventsNotifcationIsActivated", true);
			eventsNotificationIsActivated = true;
		}
		// commit writes synchronously, so the new value is on disk when the method returns.
		editor.commit();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}
	
	/**
	 * Shows an exception dialog
	 */
	public static void showException(final Throwable e, final String caption,
			final String message, final boolean help) {		
		e.printStackTrace();
		
		// With no activity set, nothing is shown; the stack trace printed above is the only
		// output.
		if(App.activity!=null) 
		App.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {							
				// Checked again inside the runnable because activity may have been cleared before
				// the UI thread ran it.
				if(App.hasMainActivity()) {
					AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(App.activity);
					dlgBuilder.setTitle(caption);
					dlgBuilder.setMessage(message);
					dlgBuilder.setCancelable(true);					

					// help decides the buttons: a single close button, or a close button plus one
					// that opens a web page in a browser.
					if(!help) dlgBuilder.setNegativeButton("OK", null);
					if(help) dlgBuilder.setNegativeButton("Schließen", null);
					if(help) dlgBuilder.setPositiveButton("Zur Website",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									String url = "http://www.website.example";
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setData(Uri.parse(url));
									App.activity.startActivity(intent);
								}
					});
					
					AlertDialog dlg = dlgBuilder.create();
					dlg.show();
				}
			}
		});
	}
	
	/**
	 * Show an exception crisper
	 */
	public static void showException(Throwable e) {		
		String message;
		String caption;
		
		try {
			message = e.toString();
			// Drops the class name and the ": " after it, then takes the text up to the next colon
			// as the caption. For "java.io.IOException: Server: timeout" the message becomes
			// "Server: timeout" and the caption "Server". If that text has no colon, substring(0,
			// -1) throws and the fallback caption is used with the full string as message.
			message = message.substring(message.indexOf(":")+2, message.length());			
			caption = message.substring(0, message.indexOf(":"));
			caption = caption.substring(caption.lastIndexOf(".")+1, caption.length());
		}
		catch(Exception exc) {
			caption = "Fehler";
			message = e.toString();
		}
		
		showException(e, caption, message, false);
	}
	
	/**
	 * Provide method to check if an activity is running
	 */
	public static boolean hasMainActivity() {
		return App.activity!=null;
	}
	
	/**
	 * Send an error report to the developers
	 */
	public static void reportException(Throwable e) {
		// Without a current activity no report is sent.
		if(App.hasMainActivity()) {
			String Report="";
		    try {
		    	Report += "Name: "+App.name+"\n";
		    	Report += "Version: "+App.version+"\n";
				Report += "Package: "+packageInfo.packageName+"\n";
				Report += "Device: "+Build.MODEL+"\n";
				Report += "Android Version : "+Build.VERSION.RELEASE+"\n";
				Report += "\n";
				Report += "-= Stack Trace =-"+"\n";
				Report += "\n";
				
				Writer result = new StringWriter();
				PrintWriter printWriter = new PrintWriter(result);
				e.printStackTrace(printWriter);
				String stacktrace = result.toString();
				
				Report += stacktrace + "\n";
				Report += "\n";
				
				printWriter.close();
		    } catch (Exception e2) { }
		    
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"bugreport@company.example"});
			sendIntent.putExtra(Intent.EXTRA_TEXT, Report+"\n\n");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, App.name+" Fehlerbericht");
			sendIntent.setType("message/rfc822");
			// Opens the system chooser for an ACTION_SEND intent of type message/rfc822, so the
			// user picks a mail app and can edit or cancel the report.
			App.activity.startActivity(Intent.createChooser(sendIntent, "Title:"));
		}
	}

	/**
	 * Logs an exception and shows it to the user
	 */
	public static void handleException(Throwable e) {
		Log.e("Exception", "Handling Exception: " + e.getClass().toString(), e);
		// Network failures, and the app's DownloadException, all get the same no-connection dialog
		// whatever their message.
		if ((e instanceof ConnectException) || (e instanceof SocketException) || (e instanceof UnknownHostException) || (e instanceof DownloadException)){		
			Log.e("Exception", "CONNECTION ERROR");
			showException(e, "Verbindungsfehler", "Es besteht anscheinend keine Verbindung zum Internet.",false);
		} else 
		if(e instanceof APICallErrorException) {
			String errorCodeString = "API-Fehler";
			String errorMessage = e.getMessage();
			boolean help = false;
			// Codes not listed keep the generic "API-Fehler" caption and the exception's own
			// message. Codes 13, 14 and 18 mark the user expired. 16 and 17 mark a user who is not
			// NEWSMONITOR or GLP as unregistered-expired and any other user as expired. Only 16
			// replaces the message with a string resource and shows the web button.
			switch(((APICallErrorException)e).getErrorCode()) {
				case 3: errorCodeString = "Server-Fehler";
						break;
				case 6: errorCodeString = "User ungültig";
						break;
				case 9: errorCodeString = "User ungültig";
						break;
				case 13: errorCodeString = "Zu viele Geräte benuzt";
						instance.setUserState(USER_EXPIRED);
						break;
				case 14: errorCodeString = "User abgelaufen";
						instance.setUserState(USER_EXPIRED);
						break;
				case 16: errorCodeString = "Testzeit abgelaufen";
						errorMessage = App.context.getString(R.string.trail_period_finished);
						help = true;
						if(!instance.getUserState().equals(USER_NEWSMONITOR) && !instance.getUserState().equals(USER_GLP)) 
							instance.setUserState(USER_UNREGISTERED_EXPIRED);
						else 
							instance.setUserState(USER_EXPIRED);
						break;
				case 17: errorCodeString = "Auf diesem Gerät wurde bereits getestet";
						if(!instance.getUserState().equals(USER_NEWSMONITOR) && !instance.getUserState().equals(USER_GLP)) 
							instance.setUserState(USER_UNREGISTERED_EXPIRED);
						else 
							instance.setUserState(USER_EXPIRED);
						break;
				case 18: errorCodeString = "User abgelaufen";
						instance.setUserState(USER_EXPIRED);
						break;
				case 19: errorCodeString = "User ungültig";
						break;
				case 999: errorCodeString = "Server-Fehler";
						break;
			}
			
			showException(e, errorCodeString, errorMessage, help);
		} else {
			showException(e, "Fehler", "Es tut uns leid, ein unbekannter Fehler ist aufgetreten.", false);
		}		
	}
	
	/** Exit gracefully */
	public static void exit() {
		System.runFinalizersOnExit(true);
		System.exit(0);
	}
	
	/**
	 * Starts the app alarmmanger
	 */
	public void startAlarmService() {
		Intent intent = new Intent(this, LexisNexisAlarmReceiver.class);
		PendingIntent pintent = PendingIntent.getBroadcast(App.context, REQUEST_CODE_START, intent, 0);
			
		AlarmManager alarm = (AlarmManager)getSystemService(ALARM_SERVICE);
		
		// Example: at 10:30 local time today's 9:00 has passed, so millis is 22.5 hours and the
		// first alarm fires near 9:00 tomorrow. At 08:00 millis is 1 hour.
		long now = System.currentTimeMillis();		
		// First alarm at 9:00 today, or tomorrow if that has already passed
		DateTime alarmToday = DateTime.today(DEVICE_TIMEZONE).plus(0, 0, 0, 9, 0, 0, 0, DateTime.DayOverflow.Spillover);
		DateTime alarmTomorrow = DateTime.today(DEVICE_TIMEZONE).plusDays(1).plus(0, 0, 0, 9, 0, 0, 0, DateTime.DayOverflow.Spillover);
		long millis;
		if(now > alarmToday.getMilliseconds(DEVICE_TIMEZONE)) {
			millis = alarmTomorrow.getMilliseconds(DEVICE_TIMEZONE) - now;
		} else {
			millis = alarmToday.getMilliseconds(DEVICE_TIMEZONE) - now;
		}		
		Log.i("ALARM", "alarmToday:"+alarmToday);
		Log.i("ALARM", "alarmTomorrow:"+alarmTomorrow);
		Log.i("ALARM", "millis:"+millis);
		
		// Repeat every 12 hours
		alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+millis, 1000 * 60 * 60 * 12 , pintent);	
	}
	
	/**
	 * Stops the app alarmmanger
	 */
	public void stopAlarmService() {
		Intent intent = new Intent(this, LexisNexisAlarmReceiver.class);
		// Rebuilds the PendingIntent with the same receiver and REQUEST_CODE_START so it matches
		// the one startAlarmService registered; the one-shot alarm from reapeatAlarm is not
		// cancelled.
		PendingIntent pintent = PendingIntent.getBroadcast(App.context, REQUEST_CODE_START, intent, 0);
		AlarmManager alarm = (AlarmManager)getSystemService(ALARM_SERVICE);
		alarm.cancel(pintent);	
	}
	
	/**
	 * Reapeats the alarm manager
	 */
	public void reapeatAlarm(int seconds) {
		Intent intent = new Intent(this, LexisNexisAlarmReceiver.class);
		PendingIntent pintent = PendingIntent.getBroadcast(App.context, REQUEST_CODE_REPEAT, intent, 0);			
		AlarmManager alarm = (AlarmManager)getSystemService(ALARM_SERVICE);
		// Single wake-up alarm, not repeating. seconds*1000 is computed in int, so seconds must
		// stay at or below 2,147,483 for the delay to keep its sign.
		alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + seconds*1000, pintent);	
	}
	
	/** Is this the first start? */
	public boolean isFirstStart() {
		// Defaults to true when the key was never written; nothing shown here writes "firstStart".
		return preferences.getBoolean("firstStart", true);
	}
	
	/**
	 * Init Push Notification service
	 */
	public void setPushNotificationsEnabled(Activity activity, boolean push) {
		SharedPreferences.Editor editor = preferences.edit();
		
		if(push) {
			editor.putBoolean("pushEnabled", true);
			pushEnabled = true;
		} else {
			editor.putBoolean("pushEnabled", false);
			pushEnabled = false;
		}		
		
		editor.commit();
		// Runs after commit, so getCategories reads the state already saved.
		NousGCM.registerDevice(activity, getString(R.string.gcm_sender_id), pushEnabled, "Newsmonitor",
				R.drawable.ic_launcher, true, News.class, getCategories(), false);
	}
	
	/**
	 * Set to show info hint 
	 */
	public void setShowInfoHint(boolean infoHint) {
		SharedPreferences.Editor editor = preferences.edit();
		
		if(infoHint) {			
			editor.putBoolean("showInfoHint", true);
			showInfoHint = true;
		} else {
			editor.putBoolean("showInfoHint", false);
			showInfoHint = false;
		}
		
		editor.commit();
	}
	
	/** Returns the stored user state */
	public String getUserState() {
		// Falls back to USER_UNREGISTERED when no state was saved.
		return preferences.getString("userState", App.USER_UNREGISTERED);
	}
	
	/** Stores the user state and re-registers for push notifications when it changes */
	public void setUserState(String userState) {
		// Does nothing when the state is unchanged, so repeated calls with the same value skip
		// both the write and the push re-registration.
		if(!getUserState().equals(userState)) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("userState", userState);
			editor.commit();			
			// Uses the static activity, not the one passed to setPushNotificationsEnabled. The
			// commit above must come first because getCategories reads the saved state.
			NousGCM.registerDevice(activity, getString(R.string.gcm_sender_id), pushEnabled, "Newsmonitor",
					R.drawable.ic_launcher, true, News.class, getCategories(), true);
		}
	}
	
	/**
	 * Get categories to assign and remove push notifications
	 */
	private HashMap<String, String> getCategories() {
		// At most one branch matches the saved state. NEWSMONITOR and GLP each add a second
		// USER_VALID entry. Any other saved string, USER_VALID included, gives an empty map.
		HashMap<String, String> categories = new HashMap<String, String>();
		if(getUserState().equals(USER_UNREGISTERED)) {
			Log.e("DEBUG", "USER_UNREGISTERED");
			categories.put(USER_UNREGISTERED, "Unregistriert");
		}
		if(getUserState().equals(USER_UNREGISTERED_EXPIRED)) {
			Log.e("DEBUG", "USER_UNREGISTERED_EXPIRED");
			categories.put(USER_UNREGISTERED_EXPIRED, "UnregistriertAbgelaufen");
		}
		if(getUserState().equals(USER_NEWSMONITOR)) {
			Log.e("DEBUG", "USER_NEWSMONITOR");
			categories.put(USER_NEWSMONITOR, "NewsmonitorUser");
			categories.put(USER_VALID, "Registriert");
		}
		if(getUserState().equals(USER_GLP)) {
			Log.e("DEBUG", "USER_GLP");
			categories.put(USER_GLP, "GLPUser");
			categories.put(USER_VALID, "Registriert");
		}
		if(getUserState().equals(USER_EXPIRED)) {
			Log.e("DEBUG", "USER_EXPIRED");
			categories.put(USER_EXPIRED, "RegistriertAbgelaufen");
		}
		return categories;
	}
	
}
