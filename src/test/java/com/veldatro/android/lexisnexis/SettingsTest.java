/*
 * Drives the settings activity More under Robolectric and checks that its menu follows the login
 * state, and that its choices reach App.preferences or the server through API. Each test builds a
 * fresh activity with open(), sometimes after login() has set App.user, App.general.superID and
 * App.isLoggedIn. It then taps entries with show() and reads results back through view(), text(),
 * marks(), rows() and children(). The readers encode each row as its text plus "+" when the row's
 * background resource name contains "checkmark", so a whole list compares as one string. setUp
 * waits for the app to start and clears App.loadPersonalView before every test.
 */
package com.veldatro.android.lexisnexis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.veldatro.android.lexisnexis.api.API;
import com.veldatro.android.lexisnexis.controllers.MoreTopics;
import com.veldatro.android.lexisnexis.core.App;
import com.veldatro.android.lexisnexis.core.Controller;
import com.veldatro.android.lexisnexis.core.ModelList;
import com.veldatro.android.lexisnexis.pojos.Content;
import com.veldatro.android.lexisnexis.pojos.Topic;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/** The settings screen (More) against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Entries that are disabled and drawn in textColorDisabled while logged out, and drawn in
	 * textColor once logged in.
	 */
	private static final int[] PERSONAL = {R.id.button_content_type, R.id.button_right_fields, R.id.button_topics, R.id.button_event_notification};
	/**
	 * Controller of the activity last built by open(); kept so a test can pause and resume it.
	 */
	private ActivityController<More> screen;
	/**
	 * The activity that view() and text() search, so open() must run before either of them.
	 */
	private More more;

	@Before
	public void setUp() throws Exception {
		// The flag is cleared only after the start has finished, so every test begins with it
		// false.
		Screen.waitForStart();
		App.loadPersonalView = false;
	}

	@Test
	public void menuFollowsLoginState() throws Exception {
		open();
		assertEquals("Registrieren", text(R.id.button_register));
		for (int id : PERSONAL) {
			assertFalse(view(id).isEnabled());
			assertEquals(more.getColor(R.color.textColorDisabled), this.<TextView>view(id).getCurrentTextColor());
		}
		// Login and register both start an activity and pass the flipper page to show: 1 for login
		// and 2 for registration, where the default 0 would mean the extra is missing.
		view(R.id.button_login).performClick();
		assertEquals(1, shadowOf(more).getNextStartedActivity().getIntExtra("viewFlipperPosition", 0));
		view(R.id.button_register).performClick();
		assertEquals(2, shadowOf(more).getNextStartedActivity().getIntExtra("viewFlipperPosition", 0));

		// login() only sets App fields; forceMoreToRequery plus a pause and resume make the open
		// screen read the state again, and waitFor polls until it has.
		login();
		App.forceMoreToRequery = true;
		screen.pause().resume();
		Screen.waitFor(() -> text(R.id.button_register).equals("Registriert als anwalt@kanzlei.example"));
		assertFalse(view(R.id.button_register).isEnabled());
		assertEquals("logout", text(R.id.button_login));
		for (int id : PERSONAL) assertEquals(more.getColor(R.color.textColor), this.<TextView>view(id).getCurrentTextColor());
	}

	@Test
	public void contentTypesAreStoredAndShownAndFilterPersonalNews() throws Exception {
		login();
		open();
		show(R.id.button_content_type, "Dokumenttypen");
		// Every type starts checked; each "+" follows the text of a checked row.
		assertEquals("News+Artikel+Termine+", marks(R.id.button_news, R.id.button_article, R.id.button_events));
		view(R.id.button_article).performClick();
		view(R.id.button_events).performClick();
		// The getBoolean defaults are true, so a key that was never written fails the assertion
		// just as a true value would.
		assertFalse(App.preferences.getBoolean("Article", true) || App.preferences.getBoolean("Event", true));
		// A new activity reads its marks from the stored preferences rather than from the clicks
		// above.
		open();
		show(R.id.button_content_type, "Dokumenttypen");
		assertEquals("News+ArtikelTermine", marks(R.id.button_news, R.id.button_article, R.id.button_events));
		String types = "";
		// Concatenates the type of each personal item the server returns; "00" means two items,
		// each of type "0", once Article and Event are off.
		for (Content c : API.getUserNewsMonitorContent(App.general.superID)) types += c.type;
		assertEquals("00", types);
	}

	@Test
	public void subscriptionsAreShownAndToggledOnServer() throws Exception {
		login();
		open();
		show(R.id.button_right_fields, "Rechtsgebiete");
		ExpandableListView fields = view(R.id.fields_of_law_list);
		// A child has a flat list position only while its group is expanded, and the click below
		// needs that position.
		fields.expandGroup(1);
		assertEquals("Alle auswählen+KündigungsschutzArbeitszeitrecht", children(fields, 0));
		// Clicks child 0 of group 1, its select-all row, by turning the packed group and child
		// position into a flat position.
		fields.performItemClick(null, fields.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
		Screen.waitFor(() -> children(fields, 1).equals("Alle auswählen+Umsatzsteuer+Einkommensteuer+"));
		// The user's field ids as the server now holds them, compared in order.
		assertEquals(Arrays.asList(1, 21, 22, 2), API.getUser(App.general.superID).fieldsOfLaw);

		show(R.id.button_topics, "Aktuelle Themen");
		ListView topics = view(R.id.topics_list);
		// In the original order only Mindestlohn is subscribed.
		assertEquals("Mindestlohn+DSGVO-BußgelderE-RechnungMietpreisbremse", rows(topics));
		// Sorting by name also switches the header to "Themen".
		view(R.id.header_sort_button).performClick();
		assertEquals("Themen", text(R.id.HeaderText));
		// Positions refer to the sorted list: 1 is E-Rechnung, which gets subscribed, and 3 is
		// Mindestlohn, which gets unsubscribed, leaving the server with topic 2 alone.
		topics.performItemClick(null, 1, 0);
		topics.performItemClick(null, 3, 0);
		Screen.waitFor(() -> rows(topics).equals("DSGVO-BußgelderE-Rechnung+MietpreisbremseMindestlohn"));
		assertEquals(Arrays.asList(2), API.getUser(App.general.superID).topics);
	}

	@Test
	public void topicTappedBeforeSortingIsTheOneToggled() throws Exception {
		login();
		open();
		show(R.id.button_topics, "Aktuelle Themen");
		// A paused executor queues the toggle task, so the sort below happens between the tap and
		// the toggle.
		PausedExecutorService tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		this.<ListView>view(R.id.topics_list).performItemClick(null, 1, 0); // DSGVO-Bußgelder
		view(R.id.header_sort_button).performClick();
		tasks.runAll();
		Screen.waitFor(() -> true);
		// Mindestlohn stays and the tapped DSGVO-Bußgelder is added; had the toggle used the
		// sorted position 1, E-Rechnung would have been changed instead.
		assertEquals(Arrays.asList(1, 4), API.getUser(App.general.superID).topics);
	}

	@Test
	public void topicsLoadAgainAfterFailedLoadsAndShowWaitsForARunningLoad() throws Exception {
		login();
		open();
		Controller<?> topics = more.getController(MoreTopics.class);
		Screen.serverDown(true);
		try {
			// The dialog present before the failure; waitFor compares by identity to notice the
			// new error alert.
			AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
			view(R.id.button_topics).performClick(); // show(), whose load fails
			Screen.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != error);
			AlertDialog error2 = ShadowAlertDialog.getLatestAlertDialog();
			topics.query(); // a load that fails
			Screen.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != error2);
		} finally {
			// Runs even when a wait fails, so later tests find the server reachable.
			Screen.serverDown(false);
		}
		AtomicInteger loads = new AtomicInteger();
		// Every AsyncTask handed to the executor is counted and then run on the serial executor.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			loads.incrementAndGet();
			AsyncTask.SERIAL_EXECUTOR.execute(task);
		});
		topics.query();
		// show() is called while the load started by query() is still queued.
		show(R.id.button_topics, "Aktuelle Themen"); // while the load of query() runs
		assertEquals(4, this.<ListView>view(R.id.topics_list).getCount());
		// One load in total: show() waited for the running load instead of starting a second.
		assertEquals(1, loads.get());
	}

	@Test
	public void topicsWithoutNameSortFirst() {
		// A topic with a null name is sorted by name in ascending order (true): the null comes
		// first, followed by the names in alphabetical order.
		ModelList<Topic> topics = new ModelList<Topic>();
		for (String name : new String[] {"Mindestlohn", null, "DSGVO-Bußgelder"}) {
			Topic topic = new Topic();
			topic.name = name;
			topics.add(topic);
		}
		topics.sortBy(Topic.class, "name", true);
		assertEquals("null DSGVO-Bußgelder Mindestlohn", topics.get(0).name + " " + topics.get(1).name + " " + topics.get(2).name);
	}

	@Test
	public void remindersAndPushAreStoredAndShown() throws Exception {
		login();
		open();
		// Push starts off and the event reminder starts on.
		assertEquals("Push-BenachrichtigungenTerminerinnerung+", marks(R.id.button_push_notification, R.id.button_event_notification));
		view(R.id.button_push_notification).performClick();
		view(R.id.button_event_notification).performClick();
		// Push is stored under two keys, both checked against a false default.
		assertTrue(App.preferences.getBoolean("pushEnabled", false) && App.preferences.getBoolean("PUSHENABLED", false));
		assertFalse(App.preferences.getBoolean("eventsNotifcationIsActivated", true));
		open();
		assertEquals("Push-Benachrichtigungen+Terminerinnerung", marks(R.id.button_push_notification, R.id.button_event_notification));
		view(R.id.button_push_notification).performClick();
		assertFalse(App.preferences.getBoolean("pushEnabled", true) || App.preferences.getBoolean("PUSHENABLED", true));
	}

	@Test
	public void pagesOpenWithTheirTitles() throws Exception {
		open();
		WebView web = view(R.id.more_webview);
		// The shadow records the last loaded URL and the clients the screen installed, so the test
		// can fire page events directly.
		org.robolectric.shadows.ShadowWebView shadow = shadowOf(web);
		show(R.id.button_agb, "AGB");
		assertTrue(shadow.getLastLoadedUrl().contains("agb"));
		show(R.id.button_help, "Hilfe");
		assertEquals(4, this.<ViewFlipper>view(R.id.ViewFlipper).getDisplayedChild());
		ProgressBar bar = view(R.id.progress_bar);
		shadow.getWebViewClient().onPageStarted(web, shadow.getLastLoadedUrl(), null);
		shadow.getWebChromeClient().onProgressChanged(web, 40);
		assertTrue(bar.getVisibility() == View.VISIBLE && bar.getProgress() == 40);
		shadow.getWebViewClient().onPageFinished(web, shadow.getLastLoadedUrl());
		assertEquals(View.GONE, bar.getVisibility());
		show(R.id.button_contact, "Kontakt");
		assertTrue(Screen.text(view(R.id.ViewFlipper)).contains(more.getString(R.string.contact_text)));
		show(R.id.button_legal, "Impressum");
		// The imprint comes from a local asset, which must exist and be non-empty.
		assertEquals("file:///android_asset/impressum.html", shadow.getLastLoadedUrl());
		assertTrue(more.getAssets().open("impressum.html").available() > 0);
	}

	@Test
	public void mailLinkWithoutMailAppShowsAnError() {
		open();
		show(R.id.button_agb, "AGB");
		// With activity checks on, starting an intent that no activity resolves throws, as it
		// would on a device without a mail app.
		shadowOf(more.getApplication()).checkActivities(true); // no app handles mailto: here
		WebView web = view(R.id.more_webview);
		// true means the screen handled the link itself instead of loading it, and reported the
		// failure in a dialog.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:kontakt@example.com"));
		assertTrue(Screen.dialog().startsWith("Fehler"));
	}

	private void open() {
		// setup() runs create, start, resume and visible in one call.
		screen = Robolectric.buildActivity(More.class).setup();
		more = screen.get();
		// the content fades in (an animation draws it while it stays INVISIBLE)
		Screen.waitFor(() -> view(R.id.Content).getAnimation() != null && text(R.id.HeaderText).equals("Einstellungen"));
	}

	private void login() throws Exception {
		// The login call reads the anonymous superID before the next line replaces it with the
		// user's own.
		App.user = API.loginNewsMonitorUser("anwalt@kanzlei.example", "geheim123", App.general.superID);
		App.general.superID = App.user.superID;
		App.isLoggedIn = true;
	}

	/** Taps a menu entry and waits for its page's header. */
	private void show(int entry, String title) {
		// The header title is what tells that the page has switched.
		view(entry).performClick();
		Screen.waitFor(() -> text(R.id.HeaderText).equals(title));
	}

	private <T extends View> T view(int id) {
		return more.findViewById(id);
	}

	private String text(int id) {
		return this.<TextView>view(id).getText().toString();
	}

	private String marks(int... ids) {
		String s = "";
		// Searches the whole decor view, so rows are found anywhere in the window.
		for (int id : ids) s += mark(more.getWindow().getDecorView(), id);
		return s;
	}

	/** A row's text, "+" when its background is a checkmark. */
	private static String mark(View root, int id) {
		TextView t = root.findViewById(id);
		// The shadow gives the resource id the background drawable was created from, and its entry
		// name decides the mark.
		String bg = t.getResources().getResourceEntryName(shadowOf(t.getBackground()).getCreatedFromResId());
		return t.getText() + (bg.contains("checkmark") ? "+" : "");
	}

	private static String rows(ListView list) {
		String s = "";
		// Builds each row through the adapter with no recycled view, so it reads the adapter's
		// data, including rows that are off screen.
		for (int i = 0; i < list.getAdapter().getCount(); i++) s += mark(list.getAdapter().getView(i, null, list), R.id.topic_name);
		return s;
	}

	private static String children(ExpandableListView list, int group) {
		ExpandableListAdapter a = list.getExpandableListAdapter();
		String s = "";
		// Same as rows() for one group's children, each built as not the last child.
		for (int i = 0; i < a.getChildrenCount(group); i++) s += mark(a.getChildView(group, i, false, null, list), R.id.fields_of_law_name);
		return s;
	}
}
