/*
 * Configures push handling, registers the device with Google and with the push server at BASEURL,
 * and turns received messages into a broadcast and a status-bar notification. registerDevice,
 * reached directly, through the overloads or through Registration, stores notification settings in
 * the default preferences and a bundle identifier in the KEY file. It then refreshes Device and
 * either starts Google registration or posts to the server. Google's answer arrives in
 * GCMIntentService.onRegistered, which calls registerNousServices; incoming messages reach
 * onGCMNotification, which reads the stored settings back.
 */
package com.veldatro.android.lib.gcm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class NousGCM {

	static final String LOGTAG = "nous.gcm";
	/**
	 * Preferences file for registration state, shared with Device and GCMIntentService;
	 * notification settings live in the default preferences instead.
	 */
	static final String KEY = "nous.gcm.pref";
	static final String REGISTRATION_KEY = "registrationKey";
	static final String DEVICE_UDID = "deviceUdId";

	public static final String NOTIFICATIONBUNDLE = "nous.gcm.bundle";
	public static final String NOTIFICATIONMESSAGE = "nous.gcm.notification.message";

	/**
	 * A system property of this name overrides the default; the action name is appended to it.
	 */
	static final String BASEURL = System.getProperty("lexisnexis.push.baseurl", "http://push.example:8080/v1/");

	static Activity activity;
	/**
	 * Set by each registerDevice call and read later on the posting thread; in a process where
	 * registerDevice has not run it is null, so no category fields are sent.
	 */
	private static HashMap<String,String> categories;

	private static void registerDevice(Activity _activity, String gcmSender,
			boolean pushEnabled, String appName, int notificationsDrawableId,
			boolean debugMode, Class<? extends Activity> classStartedbyBundle, HashMap<String, String> categories, boolean categoriesChanged,
			String fakeBundleIdentifier) {

		/*
		 * Store values needed for instance state
		 */
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(_activity);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("APPNAME", appName);
		if (classStartedbyBundle != null) {
			editor.putString("CLASSNAME", classStartedbyBundle.getName());
		}
		editor.putInt("DRAWABLEID", notificationsDrawableId);
		// Takes the four characters of the sender id that end one before its last: "123456789012"
		// gives substring(7, 11) = "8901". A sender id shorter than five characters, or with
		// non-digits there, throws.
		editor.putInt(
				"NOTIFICATION_ID",
				Integer.valueOf(gcmSender.substring(gcmSender.length() - 5,
						gcmSender.length() - 1)));
		editor.putBoolean("PUSHENABLED", pushEnabled);
		editor.putString("SENDER_ID", gcmSender);
		editor.commit();
		// Stored even when null, in which case GCMIntentService.onRegistered gets null back and
		// uses the package name.
		editor = _activity.getSharedPreferences(KEY, 0).edit();
		editor.putString("FakeBundleIdentifier", fakeBundleIdentifier);
		editor.commit();

		NousGCM.activity = _activity;

		Device.updateInstance(_activity.getApplicationContext(),
				(fakeBundleIdentifier == null ? _activity.getPackageName()
						: fakeBundleIdentifier));

		Log.v(LOGTAG, Device.getString());
		
		NousGCM.categories = categories;

		// Without a token, Google registration comes first and the server post follows in
		// GCMIntentService.onRegistered. With a token, the post happens only when Device cleared
		// registration or the caller reports changed categories.
		if (Device.deviceToken.equals("notSetYet")) {
			registerGoogle(_activity.getApplicationContext(), gcmSender,
					debugMode);
		} else {
			// maybe some device data has changed..
			if (!Device.isRegistered || categoriesChanged) {
				registerNousServices(_activity.getApplicationContext());
			}
		}
	}

	public static String[] getSenderIDs(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		String senderId = prefs.getString("SENDER_ID", "");
		return new String[] { senderId };
	}

	/**
	 * GCMRegistrar.register returns before any id exists; the id is delivered to
	 * GCMIntentService.onRegistered, so nothing after this call can rely on it.
	 */
	private static void registerGoogle(Context context, String senderID,
			boolean debugMode) {
		Log.d(LOGTAG, "google: registration...");
		GCMRegistrar.checkDevice(context);
		if (debugMode) {
			GCMRegistrar.checkManifest(context);
		}

		final String regId = GCMRegistrar.getRegistrationId(context);
		if (regId.equals("")) {
			// Device is not registered on GCM, Register device, will get a
			// regId in onRegistered in IntentServce
			GCMRegistrar.register(context, senderID);
		} else {
			Log.v(NousGCM.LOGTAG, "google: already registered");
		}
	}

	/**
	 * Each call posts on a new thread, keeping network work off the caller's thread; the server's
	 * answer updates the stored flag through Device.setIsRegistered.
	 */
	static void registerNousServices(final Context context) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				Log.d(LOGTAG, "pushserver: trying to register");
				String action = "register";

				List<NameValuePair> parameters = Device.getNameValuePairs();

				if (NousGCM.categories != null) {
					// An empty map sends empty category fields with overwrite behaviour, while a
					// null map sends none of the three fields.
					if (NousGCM.categories.size() == 0) {
						parameters.add(new BasicNameValuePair("categories", ""));
						parameters.add(new BasicNameValuePair("categoryNames", ""));
						parameters.add(new BasicNameValuePair("categoryBehavior", "overwrite"));
					} else {
						// Both joins read the same copied map, so the n-th key lines up with the
						// n-th name. For example, {news=News, sport=Sport} gives "news,sport" and
						// "News,Sport", in hash order.
						HashMap<String, String> saveCategories = new HashMap<String, String>();
						for (String key : NousGCM.categories.keySet()) {
							saveCategories.put(key, NousGCM.categories.get(key));
							Log.i("nous.gcm.categories", key + ": "
									+ saveCategories.get(key));
						}

						parameters.add(new BasicNameValuePair("categories", TextUtils.join(",", saveCategories.keySet())));
						parameters.add(new BasicNameValuePair("categoryNames", TextUtils.join(",", saveCategories.values())));
						parameters.add(new BasicNameValuePair("categoryBehavior", "overwrite"));
					}
				}

				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(BASEURL + action);

				try {
					httppost.setEntity(new UrlEncodedFormEntity(parameters,
							"UTF-8")); // important to set(apis form
										// parameter-encoding)

					HttpResponse response = httpClient.execute(httppost);

					int statusCode = response.getStatusLine().getStatusCode();
					HttpEntity entity = response.getEntity();
					String responseBody = EntityUtils.toString(entity);

					switch (statusCode) {
					case 200:
						// Only a 200 with the body exactly "OK" marks the device registered, and
						// any other 200 body clears it. Other status codes and IO errors leave the
						// stored flag unchanged.
						if (responseBody.equals("OK")) {
							Device.setIsRegistered(true, context);
						} else {
							Device.setIsRegistered(false, context);
						}
						Log.d(LOGTAG, "pushserver: " + responseBody);
						break;
					case 401: // Unauthorized
						Log.w(LOGTAG, "pushserver: Unauthorized");
						break;
					case 404: // NotFound
						Log.w(LOGTAG, "pushserver: NotFound");
						break;
					case 500: // InternalServerError
						Log.w(LOGTAG,
								"pushserver: InternalServerError");
						break;
					default:
						Log.w(LOGTAG, "pushserver: UnknownResponse");
						break;
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Runs on success and on failure, so each thread's client releases its
					// connections.
					httpClient.getConnectionManager().shutdown();
				}
			}
		}).start();

	}

	/**
	 * Called from GCMIntentService.onMessage with the message text and the flattened extras. It
	 * always broadcasts them, but shows a notification only when PUSHENABLED was stored as true.
	 */
	protected static void onGCMNotification(Context context,
			String pushNotification, List<NameValuePair> extraValuePairs) {
		// Extract values needed for instance state
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		String appName = prefs.getString("APPNAME", "");
		String className = prefs.getString("CLASSNAME", "");
		Class<? extends Activity> classStartedbyBundle = null;

		if (className != null && !className.trim().equals("")) {

		}
		// If the lookup fails, the exception is printed and classStartedbyBundle stays null, so
		// the notification has no content intent.
		try {
			classStartedbyBundle = (Class<? extends Activity>) Class
					.forName(className);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		int drawableId = prefs.getInt("DRAWABLEID", 0);
		int notificationId = prefs.getInt("NOTIFICATION_ID", 0);
		boolean pushEnabled = prefs.getBoolean("PUSHENABLED", false);

		// The message goes under NOTIFICATIONMESSAGE and each extra under its own key; an extra
		// with that same key would replace the message.
		Bundle bundle = new Bundle();
		bundle.putString(NousGCM.NOTIFICATIONMESSAGE, pushNotification);
		if (extraValuePairs != null) {
			for (NameValuePair nameValuePair : extraValuePairs) {
				bundle.putString(nameValuePair.getName(),
						nameValuePair.getValue());
			}
		}

		Intent newIntent = new Intent();
		if (bundle != null) {
			newIntent.putExtra(NousGCM.NOTIFICATIONBUNDLE, bundle);
		}
		// The action is the package name, and delivery is limited to this package.
		newIntent.setAction(context.getPackageName());
		newIntent.setPackage(context.getPackageName());
		context.sendBroadcast(newIntent);

		if (pushEnabled) {// only notify if push is enabled
			PendingIntent intent = null;
			if (classStartedbyBundle != null) {
				Intent notificationIntent = new Intent(context,
						classStartedbyBundle);
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

				if (bundle != null) {
					notificationIntent.putExtra(NousGCM.NOTIFICATIONBUNDLE,
							bundle);
				}
				// FLAG_CANCEL_CURRENT replaces any earlier pending intent, so the activity
				// receives this message's bundle.
				intent = PendingIntent.getActivity(context, 0,
						notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			}
			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					context);

			builder.setSmallIcon(drawableId).setTicker(pushNotification)
					.setContentTitle(appName).setContentText(pushNotification)
					.setTicker(pushNotification)
					.setWhen(System.currentTimeMillis()).setAutoCancel(true)
					.setContentIntent(intent).setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
					.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), drawableId));

			NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
			bigTextStyle.setBigContentTitle(appName);
			bigTextStyle.bigText(pushNotification);
			builder.setStyle(bigTextStyle);

			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			// notificationId is fixed per sender, so each new message replaces the previous
			// notification instead of adding one.
			notificationManager.notify(notificationId, builder.build());

		}
	}
	
	/**
	 * Convenience overloads that pass no categories, categoriesChanged false and, unless one is
	 * given, no fake bundle identifier.
	 */
	public static void registerDevice(Activity _activity, String gcmSender,
			boolean pushEnabled, String appName, int notificationsDrawableId,
			boolean debugMode, Class<? extends Activity> classStartedbyBundle) {
		NousGCM.registerDevice(_activity, gcmSender, pushEnabled, appName, notificationsDrawableId, debugMode,
				classStartedbyBundle, null, false, null);
	}

	public static void registerDevice(Activity _activity, String gcmSender,
			boolean pushEnabled, String appName, int notificationsDrawableId,
			boolean debugMode, Class<? extends Activity> classStartedbyBundle,
			String fakeBundleIdentifier) {
		NousGCM.registerDevice(_activity, gcmSender, pushEnabled, appName, notificationsDrawableId, debugMode,
				classStartedbyBundle, null, false, fakeBundleIdentifier);
	}
	
	public static void registerDevice(Activity _activity, String gcmSender,
			boolean pushEnabled, String appName, int notificationsDrawableId,
			boolean debugMode, Class<? extends Activity> classStartedbyBundle,
			HashMap<String, String> categories, boolean categoriesChanged) {
		NousGCM.registerDevice(_activity, gcmSender, pushEnabled, appName, notificationsDrawableId, debugMode,
				classStartedbyBundle, categories, categoriesChanged, null);
	}
	
	/**
	 * Builder over the private registerDevice: the constructor takes the activity and the sender,
	 * the setters return this for chaining, and register makes the call. The activity started from
	 * a notification defaults to the given activity's own class.
	 */
	public static class Registration {

		private final Activity activity;
		private String gcmSender = null;
		private boolean pushEnabled = false;
		private String appName = null;
		/**
		 * -1 marks the drawable id as not provided for the check in register.
		 */
		private int notificationsDrawableId = -1;
		private boolean debugMode = false;
		private HashMap<String, String> categories = null;
		private boolean categoriesChanged = false;
		private String fakeBundleIdentifier = null;
		private Class<? extends Activity> classStartedbyBundle;

		public Registration(Activity activity, String gcmSender) {
			this.activity = activity;
	
			this.classStartedbyBundle = this.activity.getClass();
			this.gcmSender = gcmSender;
		}

		public Registration pushEnabled(boolean pushEnabled) {
			this.pushEnabled = pushEnabled;
			return this;
		}
		
		public Registration appName(String appName) {
			this.appName = appName;
			return this;
		}
		
		public Registration notificationsDrawableId(int notificationsDrawableId) {
			this.notificationsDrawableId = notificationsDrawableId;
			return this;
		}
		
		public Registration debugMode(boolean debugMode) {
			this.debugMode = debugMode;
			return this;
		}

		public Registration categories(HashMap<String, String> categories) {
			this.categories = categories;
			return this;
		}
		
		public Registration categoriesChanged(boolean categoriesChanged) {
			this.categoriesChanged = categoriesChanged;
			return this;
		}

		public Registration fakeBundleIdentifier(String fakeBundleIdentifier) {
			this.fakeBundleIdentifier = fakeBundleIdentifier;
			return this;
		}
		
		public Registration classStartedbyBundle(Class<? extends Activity> classStartedbyBundle) {
			this.classStartedbyBundle = classStartedbyBundle;
			return this;
		}
		
		/**
		 * Returns whether registerDevice was called, not whether Google or the server accepted the
		 * device; that happens later and asynchronously. With push enabled, a missing appName or
		 * drawable id logs an error and returns false.
		 */
		public boolean register() {

			boolean registered = false;

			if (pushEnabled) {
				if (this.appName == null || this.notificationsDrawableId == -1) {
					Log.e(NousGCM.LOGTAG,
							"Please provdide the appName and the notificationsDrawableId to use push notifications!");
				} else {
					NousGCM.registerDevice(this.activity, this.gcmSender, this.pushEnabled, this.appName, this.notificationsDrawableId, 
							this.debugMode, this.classStartedbyBundle, this.categories, this.categoriesChanged, this.fakeBundleIdentifier);
					registered = true;
				}
			} else {
				NousGCM.registerDevice(this.activity, this.gcmSender, this.pushEnabled, this.appName, this.notificationsDrawableId, 
						this.debugMode, this.classStartedbyBundle, this.categories, this.categoriesChanged, this.fakeBundleIdentifier);
				registered = true;
			}

			return registered;
		}
	}
}
