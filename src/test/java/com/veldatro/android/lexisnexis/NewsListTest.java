/*
 * Tests the public news list against the stub server. It covers rows grouped under date headers,
 * reloading by a simulated pull gesture, an empty answer and a refused connection whose error view
 * reloads on tap. openNews builds the activity and waits until one of three outcomes shows: an
 * adapter, the no-data text or the connection error. Each test then asserts which outcome it got.
 */
package com.veldatro.android.lexisnexis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;

import com.veldatro.android.lexisnexis.core.App;
import com.veldatro.android.lexisnexis.core.SectionListItem;
import com.veldatro.android.lexisnexis.pojos.Content;
import com.veldatro.android.lexisnexis.widgets.UltimateListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The public news list: date sections, pull to refresh, no data, connection error and retry. */
@RunWith(RobolectricTestRunner.class)
public class NewsListTest {

	@Before
	public void setUp() {
		Screen.waitForStart();
	}

	private static UltimateListView list(News news) {
		return news.findViewById(R.id.news_list);
	}

	private static News openNews() {
		News news = Robolectric.buildActivity(News.class).setup().get();
		// Waiting for any of the three outcomes lets a failed or empty load end the wait instead
		// of timing out.
		Screen.waitFor(() -> list(news).getAdapter() != null || news.findViewById(R.id.noDataText).isShown()
				|| news.findViewById(R.id.connectionError).isShown());
		return news;
	}

	@Test
	public void newsInDateSectionsReloadOnPull() {
		News news = openNews();
		ListAdapter adapter = list(news).getAdapter();
		// refresh bar, the first date header, then its news with fields of law and topics
		assertTrue(adapter.getItem(1) instanceof String);
		// Position 2 is the first news row, after the refresh row and its date header.
		Content first = (Content) ((SectionListItem) adapter.getItem(2)).item;
		assertEquals("BAG: Urlaub verfällt nicht ohne Hinweis des Arbeitgebers", first.title);
		String screen = Screen.text(news);
		// Screen.text joins the shown texts with newlines, so the title, teaser, fields of law and
		// topic must appear as consecutive lines of one row.
		assertTrue(screen, screen.contains(first.title + "\nDas Bundesarbeitsgericht bestätigt die Hinweispflicht.\nArbeitsrecht, Arbeitszeitrecht\nMindestlohn"));

		UltimateListView list = list(news);
		// Scrolling back to the top puts the refresh row at position 0 fully on screen before the
		// drag.
		list.scrollListBy(-1000);
		Screen.waitFor(() -> list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= 0);
		// The drag covers the top row's height plus 10 pixels.
		float pull = list.getChildAt(0).getHeight() + 10;
		long t = SystemClock.uptimeMillis();
		// DOWN, MOVE and UP share the down time t and have rising event times, so the list handles
		// them as one gesture.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 10 + pull, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 10 + pull, 0));
		// A reload sets a new adapter, so a changed reference marks the reload as done.
		Screen.waitFor(() -> list.getAdapter() != adapter);
		assertNotSame(adapter, list.getAdapter());
		assertEquals(first.title, ((Content) ((SectionListItem) list.getAdapter().getItem(2)).item).title);
	}

	@Test
	public void listLoadedBeforeTheFieldsOfLawShowsThem() {
		App.fieldsOfLawList = null; // as while the start still loads them
		News news = openNews();
		// The list must show the fields of law even though they were missing when it opened.
		assertTrue(Screen.text(news).contains("Arbeitsrecht, Arbeitszeitrecht\nMindestlohn"));
	}

	@Test
	public void emptyAnswerShowsNoData() throws Exception {
		// The stub server switches to the data file with no news, and initAPI loads the app's
		// start data again from it.
		Screen.resetServer("src/test/resources/no-news.json");
		App.initAPI();
		News news = openNews();
		assertTrue(news.findViewById(R.id.noDataText).isShown());
		assertEquals(news.getString(R.string.no_data), news.ui.id(R.id.noDataText).getText().toString());
		assertEquals(View.GONE, list(news).getVisibility());
	}

	@Test
	public void refusedConnectionShowsErrorWhoseTapReloads() throws Exception {
		Screen.serverDown(true);
		News news;
		try {
			news = openNews();
		} finally {
			// The server comes back before the error view is tapped, so the reload it triggers
			// succeeds.
			Screen.serverDown(false);
		}
		View error = news.findViewById(R.id.connectionError);
		assertTrue(error.isShown());
		error.performClick();
		Screen.waitFor(() -> list(news).getAdapter() != null);
		assertEquals(View.GONE, error.getVisibility());
		// This title appears only once the reload has brought the full list.
		assertTrue(Screen.text(news).contains("Mindestlohn steigt zum Jahreswechsel"));
	}
}
