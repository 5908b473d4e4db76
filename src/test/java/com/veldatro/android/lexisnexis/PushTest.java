/*
 * Tests push messaging. News starts GCM registration, and the test plays the system: it builds and
 * runs each GCMIntentService that a receiver queues. The registration id then reaches the push
 * server named by the lexisnexis.push.baseurl property, whose device list categories() reads back
 * to check the user-state categories. Messages arrive as GCM RECEIVE broadcasts. They give a
 * notification that opens News only while push is on, and the receiver logs each one either way.
 */
package com.veldatro.android.lexisnexis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.google.gson.Gson;
import com.veldatro.android.lexisnexis.core.App;
import com.veldatro.android.lib.gcm.Device;
import com.veldatro.android.lib.gcm.GCMIntentService;
import com.veldatro.android.lib.gcm.NousGCM;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Its shadow records posted notifications for the asserts.
	 */
	private final NotificationManager notes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Before
	public void setUp() throws Exception {
		Screen.waitForStart();
	}

	@Test
	public void deviceIsRegisteredWithTheUserStateCategories() {
		registered();
		// Before any user state is set, the registration carries only this category.
		assertEquals("USER_UNREGISTERED", categories());

		App.instance.setUserState(App.USER_NEWSMONITOR);
		// The state change reaches the push server in the background, so the test waits for the
		// new category and then checks USER_VALID, which comes with it.
		Screen.waitFor(() -> categories().contains("USER_NEWSMONITOR"));
		assertTrue(categories().contains("USER_VALID"));
	}

	@Test
	public void messageIsBroadcastAndShownOpeningNewsOnlyWithPushOn() {
		News news = registered();
		App.instance.setPushNotificationsEnabled(news, true);
		receive("Neues Urteil zum Urlaubsrecht");
		Notification n = shadowOf(notes).getAllNotifications().get(0);
		assertEquals("Neues Urteil zum Urlaubsrecht", shadowOf(n).getContentText());
		assertEquals(News.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// One receiver log line per message; after the second message the count is 2 although no
		// notification is shown.
		assertEquals(1, ShadowLog.getLogsForTag("nous.gcm").stream().filter(l -> l.msg.equals("NousPushNotificationReceiver.onReceive()")).count());
		// Every broadcast whose action is the package name must also be limited to that package.
		assertTrue(shadowOf(app).getBroadcastIntents().stream().filter(i -> app.getPackageName().equals(i.getAction()))
				.allMatch(i -> app.getPackageName().equals(i.getPackage())));

		notes.cancelAll();
		App.instance.setPushNotificationsEnabled(news, false);
		receive("Zweite Nachricht");
		assertTrue(shadowOf(notes).getAllNotifications().isEmpty());
		assertEquals(2, ShadowLog.getLogsForTag("nous.gcm").stream().filter(l -> l.msg.equals("NousPushNotificationReceiver.onReceive()")).count());
	}

	@Test
	public void registrationAnsweredAfterAProcessRestartReachesThePushServer() throws Exception {
		Field activity = NousGCM.class.getDeclaredField("activity");
		activity.setAccessible(true);
		// Clearing NousGCM's static activity field leaves no activity to receive the registration
		// answer, as in a fresh process; the id must still reach the push server.
		activity.set(null, null);
		// Device.isRegistered is static, so it is reset to let the wait below see this
		// registration.
		Device.isRegistered = false;
		GCMRegistrar.register(app, app.getString(R.string.gcm_sender_id));
		runStartedService();
		Screen.waitFor(() -> Device.isRegistered);
		// The token sent to the push server must equal the id GCMRegistrar stored.
		assertEquals(Device.deviceToken, GCMRegistrar.getRegistrationId(app));
	}

	/** News starts the push registration; the GCM stand-in's answer goes on to the push server. */
	private News registered() {
		News news = Robolectric.buildActivity(News.class).setup().get();
		runStartedService();
		Screen.waitFor(() -> Device.isRegistered);
		return news;
	}

	/** A message as GCM sends it. */
	private void receive(String message) {
		// The package is set as both target and category, so the app's GCM receiver matches the
		// broadcast.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.addCategory(app.getPackageName()).putExtra("message", message));
		runStartedService();
	}

	/** Runs the service that the GCM receiver started, as the system would, until it stops itself. */
	private void runStartedService() {
		Screen.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		// startCommand(0, 1) passes no flags and start id 1; the service then has to stop itself
		// once its work is done.
		Service service = Robolectric.buildService(GCMIntentService.class, shadowOf(app).getNextStartedService())
				.create().startCommand(0, 1).get();
		Screen.waitFor(() -> shadowOf(service).isStoppedBySelf());
	}

	/** The categories the push server holds for this device's registration id. */
	private String categories() {
		// The device list is a JSON object keyed by registration id, each entry holding a
		// categories string.
		try (InputStreamReader in = new InputStreamReader(new URL(System.getProperty("lexisnexis.push.baseurl") + "devices").openStream(), "UTF-8")) {
			Map<?, ?> devices = new Gson().fromJson(in, Map.class);
			return (String) ((Map<?, ?>) devices.get(GCMRegistrar.getRegistrationId(app))).get("categories");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
