/*
 * Tests the daily event reminder. The app schedules an alarm for the next 9:00 and rebuilds it
 * after boot. When the alarm fires, it fetches the user's bookmarked events and posts a
 * notification opening Events for today's, unless reminders are off, and a failed fetch schedules
 * a one-off retry. fireAlarm fires the next scheduled alarm through the shadow AlarmManager.
 * Results are read from notifications, scheduled alarms and "ln" log lines.
 */
package com.veldatro.android.lexisnexis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.veldatro.android.lexisnexis.api.API;
import com.veldatro.android.lexisnexis.core.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	private final NotificationManager notes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Before
	public void setUp() throws Exception {
		Screen.waitForStart();
	}

	@Test
	public void alarmAtNextNineAndAgainAfterBoot() {
		ZonedDateTime at = LocalDate.now().atTime(9, 0).atZone(ZoneId.systemDefault());
		// If today's 9:00 has passed, the alarm is for 9:00 tomorrow: at 10:30 it is tomorrow's,
		// at 8:00 today's; asserts allow 1000 ms either way.
		long nine = (at.isBefore(ZonedDateTime.now()) ? at.plusDays(1) : at).toInstant().toEpochMilli();
		assertEquals(nine, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime, 1000);

		App.instance.stopAlarmService();
		// After stopAlarmService no alarm is left, so the one found after the boot broadcast must
		// have been scheduled again.
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Screen.waitFor(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
		assertEquals(nine, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime, 1000);
	}

	@Test
	public void alarmPostsTodaysEventOpeningEventsUnlessRemindersOff() throws Exception {
		// 301 is today's event and 302 lies on another day, so only one title should be posted.
		bookmark(301, 302);
		fireAlarm();
		Screen.waitFor(() -> !shadowOf(notes).getAllNotifications().isEmpty());
		Notification n = shadowOf(notes).getAllNotifications().get(0);
		assertEquals("Webinar: Aktuelles Urlaubsrecht", shadowOf(n).getContentText().toString().trim());
		assertEquals(Events.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		notes.cancelAll();
		// Reminders start on, so this toggle turns them off; the log line confirms the alarm ran
		// and skipped the notification.
		App.instance.toggleEventNotification();
		fireAlarm();
		Screen.waitFor(() -> logged("Notifications deactivated!"));
		assertTrue(shadowOf(notes).getAllNotifications().isEmpty());
	}

	@Test
	public void eventsOfOtherDaysGiveNoReminder() throws Exception {
		bookmark(302, 305);
		fireAlarm();
		// The log gives the count before and after keeping only today's events: two bookmarked,
		// none left.
		Screen.waitFor(() -> logged("Userevents AlarmService After 0"));
		assertTrue(logged("Userevents AlarmService Before 2"));
		assertTrue(shadowOf(notes).getAllNotifications().isEmpty());
	}

	@Test
	public void failureRetriesIn180Seconds() {
		// With this device id the fetch fails, which must lead to the retry.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "expired-device");
		fireAlarm();
		// The retry is one-shot, interval 0, which tells it apart from the repeating daily alarm.
		Screen.waitFor(() -> shadowOf(alarms).getScheduledAlarms().stream().anyMatch(a -> a.interval == 0));
		ScheduledAlarm retry = shadowOf(alarms).getScheduledAlarms().stream().filter(a -> a.interval == 0).findFirst().get();
		// 180000 ms is 180 s from now, with 5 s allowed for the time the run takes.
		assertEquals(System.currentTimeMillis() + 180000, retry.triggerAtTime, 5000);
	}

	private void bookmark(int... ids) throws Exception {
		// The bookmarks go to the default app user, whose events the alarm fetches.
		for (int id : ids) API.addContentToBookmarks(API.createDefaultLexisNexisAppUser().superID, id);
	}

	private void fireAlarm() {
		shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
	}

	private static boolean logged(String message) {
		return ShadowLog.getLogsForTag("ln").stream().anyMatch(l -> l.msg.equals(message));
	}
}
