/*
 * Robolectric tests that open an article from the News list and follow its buttons. Small helpers
 * each perform an action and then wait for the Presenter's ViewFlipper or views to show the
 * result. As the tests use them, page 0 is the list, page 1 the article and page 2 a list opened
 * from the article. Every helper waits through Screen.waitFor rather than expecting a result at
 * once.
 */
package com.veldatro.android.lexisnexis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.veldatro.android.lexisnexis.api.API;
import com.veldatro.android.lexisnexis.core.App;
import com.veldatro.android.lexisnexis.core.Presenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/** The article (ContentWebView) from a News row, and the lists its buttons open. */
@RunWith(RobolectricTestRunner.class)
public class ArticleTest {
	/**
	 * Headline that the article at News row 2 must show.
	 */
	static final String BAG = "BAG: Urlaub verfällt nicht ohne Hinweis des Arbeitgebers";

	@Before
	public void setUp() {
		Screen.waitForStart();
	}

	@After
	public void tearDown() {
		App.wasStartedInteranly = false; // left set by the share and PDF intents
	}

	/** News; a first load lost to the model swap in News.onResume is retried as a user would. */
	static News news() {
		News news = Robolectric.buildActivity(News.class).setup().get();
		// Either more than two rows or the connection error ends the wait.
		Screen.waitFor(() -> ((ListView) news.findViewById(R.id.news_list)).getCount() > 2 || news.findViewById(R.id.connectionError).isShown());
		news.findViewById(R.id.connectionError).performClick();
		return news;
	}

	static void page(Presenter p, int page) {
		Screen.waitFor(() -> ((ViewFlipper) p.findViewById(R.id.ViewFlipper)).getDisplayedChild() == page);
	}

	static void tap(Presenter p, int list, int row, int page) {
		ListView l = p.findViewById(list);
		// Waits until the adapter has the row, then clicks it by adapter position without a view.
		Screen.waitFor(() -> l.getAdapter() != null && l.getAdapter().getCount() > row);
		l.performItemClick(null, row, 0);
		page(p, page);
	}

	static void click(Presenter p, int id, int shows) {
		p.findViewById(id).performClick();
		Screen.waitFor(() -> p.findViewById(shows).isShown());
	}

	static void back(Presenter p, int page) {
		// Only a key-down event goes to onKeyDown; page then waits for the expected page.
		p.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		page(p, page);
	}

	static String text(Presenter p, int id) {
		return ((TextView) p.findViewById(id)).getText().toString();
	}

	@Test
	public void rowOpensArticleWithPageShareZoomAndPdf() throws Exception {
		News news = news();
		tap(news, R.id.news_list, 2, 1);
		assertEquals("News", text(news, R.id.HeaderText));
		assertEquals(BAG, text(news, R.id.content_header));
		// The article date is expected to be today's date, written out in German with weekday,
		// day, month name and year.
		assertEquals(LocalDate.now().format(DateTimeFormatter.ofPattern("EEEE, dd. MMMM yyyy", Locale.GERMAN)), text(news, R.id.content_date));
		WebView web = news.findViewById(R.id.content_webView);
		assertEquals(API.getContent(App.general.superID, 101), shadowOf(web).getLastLoadedUrl());
		news.findViewById(R.id.text_min_button).performClick();
		news.findViewById(R.id.text_max_button).performClick();
		// Each text-size button causes one reload, so the count is 2.
		assertEquals(2, shadowOf(web).getReloadInvocations());
		news.findViewById(R.id.share_button).performClick();
		// The share button starts a chooser whose EXTRA_INTENT holds the actual send intent.
		Intent send = shadowOf(news).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().endsWith("Geteilt aus der Newsmonitor App"));

		back(news, 0);
		tap(news, R.id.news_list, 9, 1);
		assertEquals("Artikel", text(news, R.id.HeaderText));
		// A PDF viewer is registered so that a view intent for application/pdf can resolve.
		shadowOf(news.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setType("application/pdf"), new ResolveInfo());
		// Loading a PDF URL through the page's WebViewClient is expected to start an activity for
		// the PDF type.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, API.BASEURL + "pdf/202.pdf");
		Screen.waitFor(() -> shadowOf(news).peekNextStartedActivity() != null);
		assertEquals("application/pdf", shadowOf(news).getNextStartedActivity().getType());

		Screen.serverDown(true); // a second download fails: no PDF opens, the error shows
		try {
			shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, API.BASEURL + "pdf/202.pdf");
			// The wait ends on either outcome, so the assertion below, and not a timeout, decides
			// that no PDF opened.
			Screen.waitFor(() -> Screen.dialog().contains(news.getString(R.string.error_document)) || shadowOf(news).peekNextStartedActivity() != null);
		} finally {
			// Restored in finally, so later tests run against a working server even if the wait
			// fails.
			Screen.serverDown(false);
		}
		assertNull(shadowOf(news).getNextStartedActivity());
	}

	@Test
	public void articleButtonsOpenListsWithSubscriptionStar() throws Exception {
		News news = news();
		// Logs in and reloads App state before the article opens, so the subscription checks below
		// can read user 501.
		API.loginNewsMonitorUser("anwalt@kanzlei.example", "geheim123", App.general.superID);
		App.initAPI();
		tap(news, R.id.news_list, 2, 1);
		((ViewGroup) news.findViewById(R.id.content_field_of_law_button_list)).getChildAt(1).performClick();
		// Waits for the field-of-law list's text before checking its header.
		Screen.waitFor(() -> Screen.text(news).contains("Das Bundesarbeitsgericht"));
		assertEquals("Arbeitszeitrecht", text(news, R.id.HeaderText));
		click(news, R.id.header_star_empty_button, R.id.header_star_button);
		// The empty star subscribes, so afterwards the server's user holds field 12.
		assertTrue(API.getUser(501).fieldsOfLaw.contains(12));

		back(news, 1);
		news.findViewById(R.id.topics_button).performClick();
		page(news, 2);
		assertEquals("Mindestlohn", text(news, R.id.HeaderText));
		// The topic starts out subscribed, so the filled star unsubscribes it and the user's
		// topics become empty.
		click(news, R.id.header_star_button, R.id.header_star_empty_button);
		assertTrue(API.getUser(501).topics.isEmpty());

		click(news, R.id.header_star_empty_button, R.id.header_star_button);
		API.removeTopicFromSubscription(501, 1); // as the settings' topic list does
		back(news, 1);
		news.findViewById(R.id.topics_button).performClick();
		page(news, 2);
		// On reopening, the list shows the empty star, so the star follows the server's state and
		// not the earlier tap.
		assertTrue(news.findViewById(R.id.header_star_empty_button).isShown());
	}
}
