package com.veldatro.android.lexisnexis;

import static com.veldatro.android.lexisnexis.ArticleTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.veldatro.android.lexisnexis.api.API;
import com.veldatro.android.lexisnexis.core.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** Bookmarks: the toggle kept by the server, the Bookmarks screen, offline reading. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

	@Before
	public void setUp() {
		Screen.waitForStart();
	}

	@Test
	public void toggleKeepsArticleInBookmarksAndEventInMyEvents() throws Exception {
		News news = news();
		tap(news, R.id.news_list, 2, 1);
		click(news, R.id.bookmark_empty, R.id.bookmark_full);
		news.findViewById(R.id.header_events_for_news_button).performClick(); // NEWSEVENTS list
		tap(news, R.id.fields_of_law_list, 2, 1);
		assertEquals("Termin", text(news, R.id.HeaderText));
		click(news, R.id.event_button, R.id.event_button_full);
		assertEquals(301, API.getUserEvents(App.general.superID).get(0).id);

		Bookmarks b = Robolectric.buildActivity(Bookmarks.class).setup().get();
		tap(b, R.id.bookmarks_list, 2, 1);
		assertEquals(BAG, text(b, R.id.content_header));
		click(b, R.id.bookmark_full, R.id.bookmark_empty);
		back(b, 0);
		Screen.waitFor(() -> b.findViewById(R.id.noDataText).isShown());
		assertEquals(b.getString(R.string.no_bookmarks), text(b, R.id.noDataText));
		assertTrue(API.getBookmarks(App.general.superID).isEmpty());
	}

	@Test
	public void withoutConnectionCachedListOpensDownloadedPage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		News news = news();
		tap(news, R.id.news_list, 2, 1);
		click(news, R.id.bookmark_empty, R.id.bookmark_full);
		File page = new File(Environment.getExternalStorageDirectory(), "data/example/app/" + "101.html".hashCode() + ".htm");
		Screen.waitFor(page::exists);

		Screen.serverDown(true);
		try {
			App.general = null; // as after a start without connection
			Bookmarks b = Robolectric.buildActivity(Bookmarks.class).setup().get();
			tap(b, R.id.bookmarks_list, 2, 1);
			WebView web = b.findViewById(R.id.content_webView);
			shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_CONNECT, "", shadowOf(web).getLastLoadedUrl());
			assertEquals("file://" + page.getAbsolutePath(), shadowOf(web).getLastLoadedUrl());
		} finally {
			Screen.serverDown(false);
		}
	}
}
