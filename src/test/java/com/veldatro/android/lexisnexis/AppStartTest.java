/*
 * Robolectric tests of the app start. Each test runs after setUp has cleared the internal-start
 * flag and waited in Screen.waitForStart. Most tests open News through openNews. They then drive
 * its dialogs, or call App directly, and check dialog titles, user state and stored preferences.
 */
package com.veldatro.android.lexisnexis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.Settings;

import com.veldatro.android.lexisnexis.api.APICallErrorException;
import com.veldatro.android.lexisnexis.core.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Start: App's start-up against the server, News' first-start dialogs, the server's error answers. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Before
	public void setUp() {
		App.wasStartedInteranly = false;
		Screen.waitForStart();
	}

	private News openNews() {
		News news = Robolectric.buildActivity(News.class).setup().get();
		// Waits until the first dialog shown in the run has closed, before a test looks at later
		// dialogs.
		Screen.waitFor(() -> !ShadowDialog.getShownDialogs().get(0).isShowing());
		return news;
	}

	@Test
	public void startLoadsUserAndListsThenAsksForPushAndShowsInfo() {
		assertNotNull(App.general);
		assertNotNull(App.user);
		assertFalse(App.isLoggedIn);
		assertEquals("Arbeitszeitrecht", App.fieldsOfLawList.get(12).name);
		assertEquals("Mindestlohn", App.topicsList.get(1).name);
		// The lists must be stored in preferences as well as held in memory.
		assertTrue(App.preferences.getString("topicsList", "").contains("E-Rechnung"));
		assertTrue(App.preferences.getString("fieldsOfLawList", "").contains("Umsatzsteuer"));

		openNews();
		// On a first start the push offer comes first. Its abort button leads to the info dialog,
		// and closing that leads to the registration offer. firstStart is already false while the
		// info dialog shows.
		assertTrue(Screen.dialog().startsWith("Push-Benachrichtigungen"));
		ShadowDialog.getLatestDialog().findViewById(R.id.option_dialog_abort).performClick();
		Screen.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.info_close_button) != null);
		assertFalse(App.preferences.getBoolean("firstStart", true));
		ShadowDialog.getLatestDialog().findViewById(R.id.info_close_button).performClick();
		Screen.waitFor(() -> Screen.dialog().startsWith("Registrierung"));
	}

	@Test
	public void everyThirdStartOffersRegistration() {
		// With firstStart false and the counter at 2, this start must offer registration and leave
		// the counter at 0.
		App.preferences.edit().putBoolean("firstStart", false).putInt("appStartCounter", 2).commit();
		App.showInfoHint = false;
		openNews();
		assertTrue(Screen.dialog().startsWith("Registrierung"));
		assertEquals(0, App.preferences.getInt("appStartCounter", -1));
	}

	@Test
	public void errorCodesGiveTheirCaptionAndUserState() {
		openNews();
		String[] states = {App.USER_UNREGISTERED, App.USER_NEWSMONITOR};
		// Each row gives an error code, the expected dialog title, and the expected state for a
		// user who was first unregistered, then newsmonitor. Codes 3, 5 and 6 leave the state
		// unchanged.
		Object[][] cases = { // code, caption, state after it from each state before
				{3, "Server-Fehler", states}, {6, "User ungültig", states}, {5, "API-Fehler", states},
				{13, "Zu viele Geräte benuzt", new String[] {App.USER_EXPIRED, App.USER_EXPIRED}},
				{16, "Testzeit abgelaufen", new String[] {App.USER_UNREGISTERED_EXPIRED, App.USER_EXPIRED}},
				{17, "Auf diesem Gerät wurde bereits getestet", new String[] {App.USER_UNREGISTERED_EXPIRED, App.USER_EXPIRED}}};
		for (Object[] c : cases) {
			for (int before = 0; before < 2; before++) {
				// The state is written to preferences before each call, so every case starts from
				// a known state.
				App.preferences.edit().putString("userState", states[before]).commit();
				App.handleException(new APICallErrorException((Integer) c[0], "Meldung des Servers"));
				assertEquals(c[1], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
				assertEquals(((String[]) c[2])[before], App.instance.getUserState());
			}
		}
	}

	@Test
	public void expiredTrialShowsTrialDialogWithWebsiteButton() throws Exception {
		openNews();
		Settings.Secure.putString(App.context.getContentResolver(), Settings.Secure.ANDROID_ID, "expired-device");
		// initAPI runs on its own thread, and the test waits until that thread ends before reading
		// the dialog and the user state.
		Thread start = new Thread(App::initAPI);
		start.start();
		Screen.waitFor(() -> !start.isAlive());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Testzeit abgelaufen", shadowOf(dialog).getTitle());
		assertEquals(App.context.getString(R.string.trail_period_finished), shadowOf(dialog).getMessage());
		assertEquals("Zur Website", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		// The expected end state is USER_UNREGISTERED_EXPIRED, the same one code 16 gives from the
		// unregistered state above.
		assertEquals(App.USER_UNREGISTERED_EXPIRED, App.instance.getUserState());
	}
}
