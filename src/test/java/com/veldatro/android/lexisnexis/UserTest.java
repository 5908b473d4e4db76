/*
 * Tests login, registration, logout and the personal news list across News, UserManagement and
 * More under Robolectric. setUp routes every AsyncTask through a counting executor, and settle()
 * runs the main looper until that count is zero, including tasks that other tasks start. The tests
 * rely on this in place of fixed waits. Helpers build screens in a set order: news() lets the
 * first load end before resume, open() shows one page of UserManagement, and login() and
 * register() fill forms and settle. Results are checked on screen, in App state and on the server
 * via API.
 */
package com.veldatro.android.lexisnexis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.veldatro.android.lexisnexis.api.API;
import com.veldatro.android.lexisnexis.core.App;
import com.veldatro.android.lexisnexis.core.SectionListItem;
import com.veldatro.android.lexisnexis.pojos.Content;
import com.veldatro.android.lexisnexis.pojos.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class UserTest {
	/**
	 * AsyncTasks submitted but not yet finished; static so the executor lambda and settle() share
	 * it.
	 */
	private static final AtomicInteger TASKS = new AtomicInteger();

	@Before
	public void setUp() throws Exception {
		// Installed before waitForStart, so tasks started from the app's start on are counted.
		ShadowPausedAsyncTask.overrideExecutor(task -> { // the app's own executor, its AsyncTasks counted for settle()
			TASKS.incrementAndGet();
			// The decrement sits in finally so a task that throws still lowers the count, and
			// settle() cannot wait forever.
			AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { task.run(); } finally { TASKS.decrementAndGet(); } });
		});
		Screen.waitForStart();
		App.loadPersonalView = false;
	}

	@Test
	public void loginFromNewsReturnsToPersonalNews() {
		ActivityController<News> news = news();
		News n = news.get();
		n.findViewById(R.id.header_user_button).performClick();
		Intent toLogin = shadowOf(n).getNextStartedActivity();
		assertEquals(UserManagement.class.getName(), toLogin.getComponent().getClassName());
		// News leaves the foreground while UserManagement runs, and resumes below as if returning
		// to it.
		news.pause();
		UserManagement um = Robolectric.buildActivity(UserManagement.class, toLogin).setup().get();
		um.findViewById(R.id.info_login_button).performClick();
		um.findViewById(R.id.news_monitor_login_button).performClick();
		// A wrong password brings a failure alert and leaves the app logged out; the alert's OK
		// reopens the login dialog, which is then aborted.
		Dialog alert = login("anwalt@kanzlei.example", "falsch");
		assertTrue(Screen.dialog().startsWith("Login fehlgeschlagen"));
		assertFalse(App.isLoggedIn);
		alert.findViewById(R.id.alert_dialog_ok).performClick();
		assertTrue(Screen.dialog().startsWith("Newsmonitor Zugangsdaten"));
		ShadowDialog.getLatestDialog().findViewById(R.id.login_dialog_abort).performClick();

		um.findViewById(R.id.online_login_button).performClick();
		assertTrue(Screen.dialog().contains("Online Zugangsdaten"));
		// An online login succeeds and sets the GLP user state; its OK starts News.
		alert = login("online.kunde", "online123");
		assertTrue(Screen.dialog().startsWith("Login erfolgreich"));
		assertTrue(App.isLoggedIn);
		assertEquals(App.USER_GLP, App.instance.getUserState());
		alert.findViewById(R.id.alert_dialog_ok).performClick();
		assertEquals(News.class.getName(), shadowOf(um).getNextStartedActivity().getComponent().getClassName());
		news.resume();
		settle();
		assertEquals("Mein Newsmonitor\n", header(n));
		assertTrue(titles(n).startsWith("Datenschutz-Kongress\n"));
	}

	@Test
	public void registrationListsEveryBadFieldInOneAlert() {
		UserManagement um = open(UserManagement.REGISTRATION);
		// Last name empty, email without a domain dot, password too short and not matching, and
		// the terms box left unchecked.
		register(um, "Eva", "", "eva@kanzlei", "abc", "abd");
		// Expected text: the heading and a newline, the five messages in this order with no
		// separator, then the button text "OK".
		String expected = um.getString(R.string.registration_error) + "\n";
		for (int id : new int[] { R.string.registration_error_lastname, R.string.registration_error_email_format,
				R.string.registration_error_password_length, R.string.registration_error_agb,
				R.string.registration_error_password_match }) expected += um.getString(id);
		assertEquals(expected + "\nOK\n", Screen.dialog());
		assertFalse(App.isLoggedIn);
	}

	@Test
	public void loggedInUserWithBadRegistrationStaysOnTheForm() {
		// Logged in, only the last name is missing, and after OK the form stays on the
		// registration page.
		loginNewsmonitor();
		UserManagement um = open(UserManagement.REGISTRATION);
		register(um, "Eva", "", "eva@kanzlei.example", "sicher1", "sicher1");
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_ok).performClick();
		settle();
		assertEquals(UserManagement.REGISTRATION, ((ViewFlipper) um.findViewById(R.id.ViewFlipper)).getDisplayedChild());
	}

	@Test
	public void registrationLogsInSubscribesAndReturns() throws Exception {
		// Where the registration ends: finishing starts More.
		App.startedFrom = App.startedActivityFrom.MORE;
		UserManagement um = open(UserManagement.REGISTRATION);
		um.findViewById(R.id.registration_agb_link).performClick();
		settle();
		assertTrue(shadowOf((WebView) um.findViewById(R.id.more_webview)).getLastLoadedUrl().contains("agb"));

		((CheckBox) um.findViewById(R.id.registration_agb)).setChecked(true);
		register(um, "Eva", "Neu", "anwalt@kanzlei.example", "sicher1", "sicher1");
		// An address already known to the server is refused with this alert; the form keeps its
		// fields.
		assertEquals("E-Mail-Adresse bereits vergeben\nEs gibt bereits einen Benutzer mit dieser e-mail Adresse.\nOK\n", Screen.dialog());
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_ok).performClick();
		register(um, "Eva", "Neu", "eva@kanzlei.example", "sicher1", "sicher1");
		assertTrue(Screen.dialog().startsWith("Registrierung erfolgreich"));
		// A new address registers and logs in as a full user.
		assertEquals(App.USER_NEWSMONITOR, App.instance.getUserState());
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_ok).performClick();
		settle();
		ExpandableListView fields = um.findViewById(R.id.fields_of_law_list);
		fields.expandGroup(0);
		shadowOf(fields).performItemClick(2); // Kündigungsschutz, after its group and "select all"
		settle();
		um.findViewById(R.id.register_bar_button_next).performClick();
		settle();
		shadowOf((ListView) um.findViewById(R.id.topics_list)).performItemClick(0); // Mindestlohn, the hottest
		settle();
		// The server holds exactly the field and the topic picked above.
		User onServer = API.getUser(App.general.superID);
		assertEquals(Arrays.asList(11), onServer.fieldsOfLaw);
		assertEquals(Arrays.asList(1), onServer.topics);

		um.findViewById(R.id.register_bar_button_finish).performClick();
		assertEquals(More.class.getName(), shadowOf(um).getNextStartedActivity().getComponent().getClassName());
		// The flag makes More load the personal view.
		assertTrue(App.loadPersonalView);
	}

	@Test
	public void logoutFromSettingsMakesTheAppAnonymous() throws Exception {
		// The anonymous user's id before login; logout must return to this same id.
		int anonymous = App.general.superID;
		loginNewsmonitor();
		assertEquals(App.USER_NEWSMONITOR, App.instance.getUserState());
		More more = Robolectric.buildActivity(More.class).setup().get();
		settle();
		TextView entry = more.findViewById(R.id.button_login);
		assertEquals("logout", entry.getText().toString());
		entry.performClick();
		assertTrue(Screen.dialog().startsWith("Wollen Sie sich wirklich"));
		// Confirms the logout question.
		ShadowDialog.getLatestDialog().findViewById(R.id.option_dialog_ok).performClick();
		// Waits for the id to switch back, then settles the tasks that follow.
		Screen.waitFor(() -> App.general.superID == anonymous);
		settle();
		assertFalse(App.isLoggedIn);
		assertEquals(App.USER_UNREGISTERED, App.instance.getUserState());
		// Creating the default user again yields the same anonymous id.
		assertEquals(anonymous, API.createDefaultLexisNexisAppUser().superID);
		assertEquals("Einloggen", entry.getText().toString());
	}

	@Test
	public void personalNewsFollowsContentTypesAndSwitchesBack() {
		loginNewsmonitor();
		// Events are switched off before News is built, so the personal list holds only the three
		// titles below.
		App.preferences.edit().putBoolean("Event", false).commit();
		News n = news().get();
		n.findViewById(R.id.header_user_button).performClick();
		settle();
		assertEquals("Mein Newsmonitor\n", header(n));
		assertEquals("BAG: Urlaub verfällt nicht ohne Hinweis des Arbeitgebers\nMindestlohn steigt zum Jahreswechsel\n"
				+ "Kündigung in der Probezeit – ein Überblick\n", titles(n));

		// The white user button switches back to the general list.
		n.findViewById(R.id.header_user_button_white).performClick();
		settle();
		assertEquals("Newsmonitor\n", header(n));
		assertTrue(titles(n).contains("BGH"));

		// With every content type off, personal news shows the no-data text.
		App.preferences.edit().putBoolean("News", false).putBoolean("Article", false).commit();
		n.findViewById(R.id.header_user_button).performClick();
		settle();
		assertEquals(n.getString(R.string.no_user_data) + "\n", Screen.text(n.findViewById(R.id.noDataText)));
	}

	@Test
	public void personalNewsStayPersonalOnResume() {
		loginNewsmonitor();
		ActivityController<News> news = news();
		News n = news.get();
		n.findViewById(R.id.header_user_button).performClick();
		settle();
		String personal = titles(n);
		for (int i = 0; i < 2; i++) { // the user leaves the app and comes back, twice
			news.pause().resume();
			settle();
		}
		assertEquals("Mein Newsmonitor\n", header(n));
		assertEquals(personal, titles(n));
	}

	/** Runs the main looper until the app's AsyncTasks, those they start included, have ended. */
	private static void settle() {
		// waitFor stops once the count reads zero; the loop checks again because a task posted
		// from the looper may have been submitted after that check.
		do Screen.waitFor(() -> TASKS.get() == 0); while (TASKS.get() > 0);
	}

	/** News, its first load ended before onResume gives the list a new model the load would miss. */
	private static ActivityController<News> news() {
		// create() alone runs onCreate, and its load is allowed to finish before the rest of the
		// lifecycle.
		ActivityController<News> news = Robolectric.buildActivity(News.class).create();
		settle();
		news.start().postCreate(null).resume().visible();
		settle();
		return news;
	}

	private static UserManagement open(int position) {
		// The extra picks the flipper page, such as LOGIN or REGISTRATION.
		UserManagement um = Robolectric.buildActivity(UserManagement.class,
				new Intent().putExtra("viewFlipperPosition", position)).setup().get();
		settle();
		return um;
	}

	private static void loginNewsmonitor() {
		open(UserManagement.LOGIN).findViewById(R.id.news_monitor_login_button).performClick();
		login("anwalt@kanzlei.example", "geheim123");
	}

	/** Fills the open login dialog; returns the alert answering it. */
	private static Dialog login(String user, String password) {
		// Assumes the login dialog is the latest one shown.
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.login_dialog_username)).setText(user);
		((EditText) d.findViewById(R.id.login_dialog_password)).setText(password);
		d.findViewById(R.id.login_dialog_ok).performClick();
		settle();
		return ShadowDialog.getLatestDialog();
	}

	private static void register(UserManagement um, String... fields) {
		int[] ids = { R.id.registration_first_name, R.id.registration_last_name, R.id.registration_email,
				R.id.registration_password, R.id.registration_password2 };
		// Values go in the order first name, last name, email, password, confirmation; fewer than
		// five arguments throw.
		for (int i = 0; i < ids.length; i++) ((EditText) um.findViewById(ids[i])).setText(fields[i]);
		um.findViewById(R.id.registration_register_button).performClick();
		settle();
	}

	private static String header(Activity a) {
		return Screen.text(a.findViewById(R.id.HeaderText));
	}

	/** The titles of the news list's rows, one a line. */
	private static String titles(Activity a) {
		ListView list = a.findViewById(R.id.news_list);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object row = list.getAdapter().getItem(i);
			// Only SectionListItem rows carry content, and other rows are skipped.
			if (row instanceof SectionListItem) b.append(((Content) ((SectionListItem) row).item).title).append('\n');
		}
		return b.toString();
	}
}
