/*
 * Drives the bookmark flow against the stub server. The first test bookmarks an article and an
 * event from the news screen, checks them through the API, then removes the article on the
 * Bookmarks screen until its empty text shows. The other tests cover offline reading: a bookmarked
 * article's page is saved to external storage, and that file is loaded when the WebView reports a
 * connection error. A download that breaks partway leaves no file, and an emptied bookmark cache
 * makes getBookmarks throw. Each test first waits for the app's startup load.
 */
package com.veldatro.android.lexisnexis;

import static com.veldatro.android.lexisnexis.ArticleTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Environment;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;
import com.veldatro.android.lexisnexis.api.API;
import com.veldatro.android.lexisnexis.core.App;
import com.veldatro.android.lexisnexis.core.DownloadException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/** Bookmarks: the toggle kept by the server, the Bookmarks screen, offline reading. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

	@Before
	public void setUp() {
		// Startup runs initAPI on its own thread, so App.general and the API may only be used once
		// it has ended.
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
		// The server-side list of the user's events confirms that the toggle reached the server
		// and did not only swap the icon.
		assertEquals(301, API.getUserEvents(App.general.superID).get(0).id);

		Bookmarks b = Robolectric.buildActivity(Bookmarks.class).setup().get();
		tap(b, R.id.bookmarks_list, 2, 1);
		assertEquals(BAG, text(b, R.id.content_header));
		click(b, R.id.bookmark_full, R.id.bookmark_empty);
		back(b, 0);
		// Going back reloads the list in the background, so the empty text shows only after the
		// main looper has run that work.
		Screen.waitFor(() -> b.findViewById(R.id.noDataText).isShown());
		assertEquals(b.getString(R.string.no_bookmarks), text(b, R.id.noDataText));
		// The removal has to reach the server too, not just the screen.
		assertTrue(API.getBookmarks(App.general.superID).isEmpty());
	}

	@Test
	public void withoutConnectionCachedListOpensDownloadedPage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		News news = news();
		tap(news, R.id.news_list, 2, 1);
		click(news, R.id.bookmark_empty, R.id.bookmark_full);
		// The name must be built the same way the download builds it, from the hash of the page's
		// file name, or the wait would poll for a file that is never written.
		File page = new File(Environment.getExternalStorageDirectory(), "data/example/app/" + "101.html".hashCode() + ".htm");
		Screen.waitFor(page::exists);

		Screen.serverDown(true);
		try {
			// With App.general cleared and connections refused, the Bookmarks list can only come
			// from what the app kept earlier.
			App.general = null; // as after a start without connection
			Bookmarks b = Robolectric.buildActivity(Bookmarks.class).setup().get();
			tap(b, R.id.bookmarks_list, 2, 1);
			WebView web = b.findViewById(R.id.content_webView);
			// Robolectric's WebView loads nothing, so the client's error callback is called by
			// hand with the last URL; the client must answer by loading the saved file.
			shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_CONNECT, "", shadowOf(web).getLastLoadedUrl());
			assertEquals("file://" + page.getAbsolutePath(), shadowOf(web).getLastLoadedUrl());
		} finally {
			// The server is brought back even if an assert fails, so later tests do not start
			// against refused connections.
			Screen.serverDown(false);
		}
	}

	@Test
	public void pageCutOffWhileDownloadingIsNotKept() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 lets the system pick a free port, which is read back through getAddress to build
		// the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", x -> { // the page's start, then the connection breaks
			// A response length of 0 selects chunked transfer, so no length tells the client the
			// body is short; only the broken exchange does.
			x.sendResponseHeaders(200, 0);
			x.getResponseBody().write("<html>".getBytes("UTF-8"));
			x.getResponseBody().flush();
			throw new IOException("Verbindung abgebrochen");
		});
		server.start();
		try {
			AsyncTask<String, Integer, String> download = API.getInstance().new DownloadHTML()
					.execute("http://127.0.0.1:" + server.getAddress().getPort() + "/text/1/101.html");
			// FINISHED is set only after onPostExecute has run on the main looper, which waitFor
			// keeps turning, so any cleanup of the partial file is done by then.
			Screen.waitFor(() -> download.getStatus() == AsyncTask.Status.FINISHED);
		} finally {
			server.stop(0);
		}
		// The partial file must not survive under the name the offline reader would open.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "data/example/app/" + "101.html".hashCode() + ".htm").exists());
	}

	@Test
	public void emptyCacheWithoutConnectionIsADownloadError() throws Exception {
		App.preferences.edit().putString("bookmarks", "").commit(); // as after a logout
		// With the saved list cleared, getBookmarks must fail with DownloadException instead of
		// returning a list.
		assertThrows(DownloadException.class, () -> API.getBookmarks(-1));
	}
}
