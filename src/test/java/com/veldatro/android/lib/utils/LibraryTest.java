/*
 * Tests the library's HTTP helpers, dialog, adapters and root-command activities under
 * Robolectric. Each test gets a fresh Activity, an emptied list of root commands and a new
 * loopback HttpServer on a free port, whose handler answers according to the request path;
 * tearDown stops that server. The HTTP tests count requests per path in hits to see how often a
 * download was retried. LauncherUtils.runAsRoot is shadowed, so the activity tests compare the
 * recorded commands and nothing is run.
 */
package com.veldatro.android.lib.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LibraryTest.ShadowLauncherUtils.class)
public class LibraryTest {
	private Activity activity;
	private HttpServer server;
	/**
	 * Requests per path. JUnit builds a new test instance for each test, so the counts start at
	 * zero every time. The map is concurrent because the server handles exchanges on its own
	 * thread, not the test thread.
	 */
	private final Map<String, Integer> hits = new ConcurrentHashMap<>();

	/** /status/N answers N, .../flaky 500 once, /headers... its Cookie|Authorization. */
	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		// merge counts this request before anything else, so hit is 1 on the first request to a
		// path.
		int hit = hits.merge(path, 1, Integer::sum);
		byte[] body = "Hallo Welt".getBytes();
		// Example: /status/404 gives substring(8) = "404", so the code is 404. /headers/flaky ends
		// in /flaky, so its first request gets 500 and its second gets 200. Every other path gets
		// 200.
		int code = path.startsWith("/status/") ? Integer.parseInt(path.substring(8)) : path.endsWith("/flaky") && hit == 1 ? 500 : 200;
		// Echoes the whole Cookie header list, printed with list brackets, and the first
		// Authorization value, which prints as null when it is absent.
		if (path.startsWith("/headers"))
			body = (ex.getRequestHeaders().get("Cookie") + "|" + ex.getRequestHeaders().getFirst("Authorization")).getBytes();
		if (path.equals("/cookie"))
			ex.getResponseHeaders().add("Set-Cookie", "sid=abc; Path=/");
		if (path.equals("/gzip") || path.equals("/deflate")) {
			ByteArrayOutputStream packed = new ByteArrayOutputStream();
			// The try block closes the compressor before toByteArray, which flushes the remaining
			// data and the trailer; without it the body would be cut short.
			try (OutputStream z = path.equals("/gzip") ? new GZIPOutputStream(packed) : new DeflaterOutputStream(packed)) {
				z.write(body);
			}
			body = packed.toByteArray();
			// The header value is the path without its slash, so it is either gzip or deflate.
			ex.getResponseHeaders().add("Content-Encoding", path.substring(1));
		}
		// The length is known up front, so the response gets a fixed Content-Length. Error codes
		// send the same body as well.
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private URL url(String path) throws Exception {
		// setUp binds to port 0 so the system picks a port; the actual port is read back here.
		return new URL("http://127.0.0.1:" + server.getAddress().getPort() + path);
	}

	/** Records the root commands instead of running su. */
	@Implements(LauncherUtils.class)
	public static class ShadowLauncherUtils {
		/**
		 * Static because shadow methods are static. setUp clears it, so each test sees only its
		 * own commands.
		 */
		static final List<String> commands = new ArrayList<>();

		@Implementation
		protected static void runAsRoot(String command) {
			commands.add(command);
		}
	}

	@Before
	public void setUp() throws IOException {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		ShadowLauncherUtils.commands.clear();
		// Port 0 means any free port; a backlog of 0 means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void downloadsUnpackCookiesAndAuth() throws Exception {
		assertEquals("Hallo Welt", new String(HTTP.getByteArray(url("/gzip"))));
		assertEquals("Hallo Welt", HTTP.getString(url("/deflate")));
		// read returns the first byte of the body, so 'H' shows the stream starts at the beginning
		// of the text.
		assertEquals('H', HTTP.getBufferedStream(url("/plain")).read());
		// The test expects a match for "Hallo" but none for "Welt", even though both words are in
		// the body.
		assertTrue(HTTP.checkString(url("/plain"), "Hallo") && !HTTP.checkString(url("/plain"), "Welt"));
		assertEquals("sid", HTTP.getCookies(url("/cookie").toString()).get(0).getName());
		// With no Authorization header the echo ends in |null. The .* around x=1 allows for the
		// list brackets of the Cookie echo.
		assertTrue(new String(HTTP.getByteArrayWithCookie(url("/headers"), "x=1")).matches(".*x=1.*\\|null"));
		// Expects a fixed Basic credential in the Authorization header.
		assertTrue(new String(HTTP.getByteArrayWithAuth(url("/headers"))).endsWith("|Basic VVNFUk5BTUU6UEFTU1dPUkQ="));
		// The first HTTP log line belongs to the /gzip download. Its body is under 1 kb, so it is
		// reported as 0kb, followed by a time in milliseconds.
		assertTrue(ShadowLog.getLogsForTag("HTTP").get(0).msg.matches("HTTP\\.download: .*/gzip \\.\\.\\. 0kb \\(\\d+ms\\)"));
	}

	@Test
	public void retriesOnceExcept404() throws Exception {
		// The first request to /flaky gets 500 and the second gets 200, so one retry is enough to
		// get the text and hits shows 2.
		assertEquals("Hallo Welt", HTTP.getString(url("/flaky")));
		assertEquals(2, (int) hits.get("/flaky"));
		assertTrue(ShadowLog.getLogsForTag("HTTP").get(0).msg.contains("/flaky ... com.veldatro.android.lib.utils.InternalServerException! retrying"));
		// /headers/flaky also ends in /flaky, so this checks that the retried request still
		// carries the cookie.
		assertTrue(new String(HTTP.getByteArrayWithCookie(url("/headers/flaky"), "x=1")).matches(".*x=1.*\\|null"));
		// A 404 is expected to fail after a single request. The other error codes are expected to
		// be tried twice, each ending in its own exception type.
		expect("/status/404", Resources.NotFoundException.class, 1);
		// The same 404 is expected to give false here rather than throw.
		assertFalse(HTTP.checkString(url("/status/404"), "Hallo"));
		expect("/status/401", UnauthorizedException.class, 2);
		expect("/status/500", InternalServerException.class, 2);
		expect("/status/503", UnknownResponseException.class, 2);
	}

	/**
	 * hits counts every request made to the path in this test. Call this before any other request
	 * to that path, or the count will be off.
	 */
	private void expect(String path, Class<? extends Exception> error, int tries) throws Exception {
		URL url = url(path);
		assertThrows(error, () -> HTTP.getByteArray(url));
		assertEquals(tries, (int) hits.get(path));
	}

	@Test
	public void dialogTitleIconAndListener() {
		// An array, so the lambda can change the count.
		int[] closed = {0};
		Dialog dialog = new Dialog(activity, "Hinweis", R.drawable.ic_launcher).setListener(() -> closed[0]++);
		dialog.setContentView(new TextView(activity));
		dialog.show();
		assertEquals("Hinweis", shadowOf(dialog).getTitle());
		// The platform's left_icon id is looked up by name, because it is not a public constant.
		int leftIcon = Resources.getSystem().getIdentifier("left_icon", "id", "android");
		assertNotNull(((ImageView) dialog.getWindow().findViewById(leftIcon)).getDrawable());
		// Dismissing and pressing back are each expected to call the listener once, which brings
		// the count to 2.
		dialog.dismiss();
		assertEquals(1, closed[0]);
		dialog.show();
		dialog.onBackPressed();
		assertTrue(!dialog.isShowing() && closed[0] == 2);
		// A null title and an icon of 0 are expected to give a window without a title bar.
		Dialog plain = new Dialog(activity, null, 0);
		plain.setContentView(android.R.layout.simple_list_item_1);
		assertTrue(plain.getWindow().hasFeature(Window.FEATURE_NO_TITLE) && plain.getUi().id(android.R.id.text1).getView() != null);
	}

	@Test
	public void modelAdapterFillsRows() {
		ModelAdapter<String> adapter = new ModelAdapter<String>(activity, android.R.layout.simple_list_item_1, new ArrayList<>()) {
			protected void fillView(int position, String model, View v, UiQuery ui) {
				ui.id(android.R.id.text1).text(position + " " + model);
			}
		};
		adapter.add("Eins");
		adapter.add("Zwei");
		// A null convertView makes the adapter inflate a new row into the parent.
		TextView row = (TextView) adapter.getView(0, null, new FrameLayout(activity));
		assertEquals("0 Eins", row.getText().toString());
		// Passing the row back must return the same view, refilled for position 1.
		assertSame(row, adapter.getView(1, row, null));
		assertEquals("1 Zwei", row.getText().toString());
		// This constructor takes only the list, yet getView is still expected to give a view that
		// fillView can mark.
		ModelAdapter<String> plain = new ModelAdapter<String>(Arrays.asList("Drei")) {
			protected void fillView(int position, String model, View v, UiQuery ui) {
				v.setContentDescription(model);
			}
		};
		assertEquals("Drei", plain.getView(0, null, new FrameLayout(activity)).getContentDescription());
	}

	@Test
	public void pagerAdapterFillsPagesAndCleansUpDestroyed() {
		List<View> pages = new ArrayList<>();
		List<Integer> destroyed = new ArrayList<>();
		ViewPager pager = new ViewPager(activity);
		pager.setAdapter(new ModelsPagerAdapter<String>(activity, android.R.layout.activity_list_item, Arrays.asList("Eins", "Zwei", "Drei")) {
			protected void fillView(int position, String model, View v, UiQuery ui) {
				ui.id(android.R.id.text1).text(model).id(android.R.id.icon).image(R.drawable.ic_launcher);
				pages.add(v);
			}

			protected void destroyItem(int position, View view) {
				destroyed.add(position);
			}
		});
		activity.setContentView(pager);
		// Idling the main looper runs the layout pass, in which the pager creates its first pages.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Eins", ((TextView) pages.get(0).findViewById(android.R.id.text1)).getText().toString());
		// With the default offscreen limit of one, a jump to page 2 keeps pages 1 and 2, so only
		// page 0 is destroyed.
		pager.setCurrentItem(2, false);
		assertEquals(Arrays.asList(0), destroyed);
		// The destroyed page's image is expected to be cleared as well, beyond the destroyItem
		// callback.
		assertNull(((ImageView) pages.get(0).findViewById(android.R.id.icon)).getDrawable());
	}

	@Test
	public void restartConfirmRebootsDeclineOnlyCloses() {
		// Decline comes first and the command list is not cleared between rounds, so it stays
		// empty after decline and holds exactly one reboot after confirm.
		for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
			RestartSystemActivity restart = Robolectric.buildActivity(RestartSystemActivity.class).setup().get();
			click(ShadowAlertDialog.getLatestAlertDialog().getButton(button));
			assertTrue(restart.isFinishing());
			assertEquals(button == DialogInterface.BUTTON_POSITIVE ? List.of("reboot") : List.of(), ShadowLauncherUtils.commands);
		}
	}

	@Test
	public void systemUIShowOrHideThenClose() {
		for (int id : new int[] {R.id.activity_systemui_manager_btn_hide, R.id.activity_systemui_manager_btn_show}) {
			SystemUIManagerActivity manager = Robolectric.buildActivity(SystemUIManagerActivity.class).setup().get();
			click(manager.findViewById(id));
			assertTrue(manager.isFinishing());
		}
		// The hide button comes first in the loop, so its command is expected first.
		assertEquals(List.of("service call activity 42 s16 com.android.systemui", "am startservice -n com.android.systemui/.SystemUIService"), ShadowLauncherUtils.commands);
	}

	private static void click(View button) {
		button.performClick();
		// performClick runs the listener at once; idling the looper then runs anything it posted,
		// such as finishing the activity.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
