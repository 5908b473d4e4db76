/*
 * Shared helpers for the Robolectric tests. resetServer and serverDown control the stub server,
 * one by a POST to the reset path beside the API base URL, the other by reflection on StubServer.
 * waitForStart and waitFor let background work finish by turning the main looper while polling.
 * The text helpers flatten the visible TextViews of a view tree into newline-separated strings for
 * tests to search.
 */
package com.veldatro.android.lexisnexis;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Test helpers: the server stand-in's state, waiting for the app's threads, reading a screen. */
public final class Screen {

	private Screen() {
	}

	/** Gives the server stand-in the state of another data file (each test starts on stubs/data.json). */
	public static void resetServer(String dataFile) throws IOException {
		String api = System.getProperty("lexisnexis.api.baseurl");
		// A trailing "api/" is replaced by "reset", so ".../api/" becomes ".../reset".
		HttpURLConnection c = (HttpURLConnection) new URL(api.replaceFirst("api/$", "reset")).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.getOutputStream().write(("data=" + dataFile).getBytes("UTF-8"));
		// Reading the response code sends the request; any answer but 200 fails the test's setup.
		if (c.getResponseCode() != 200) throw new IOException("reset failed");
		c.disconnect();
	}

	/** Takes the server stand-in off the network (connections are refused) or back on. */
	public static void serverDown(boolean down) throws Exception {
		// The class is loaded through the system class loader, because one loaded through the
		// test's own loader would be a separate copy, not the running server.
		Class<?> server = ClassLoader.getSystemClassLoader().loadClass("com.veldatro.android.stub.StubServer");
		server.getMethod("down", boolean.class).invoke(server.getMethod("shared").invoke(null), down);
	}

	/** Waits until App.initAPI, which App.onCreate starts on its own thread, has begun and ended. */
	public static void waitForStart() {
		// Both checks are needed: the log line proves initAPI began, and no thread with an initAPI
		// frame proves it ended; the stack check alone would pass before the thread starts.
		waitFor(() -> ShadowLog.getLogsForTag("ln").stream().anyMatch(l -> l.msg.equals("initAPI()"))
				&& Thread.getAllStackTraces().values().stream().noneMatch(stack ->
				Arrays.stream(stack).anyMatch(f -> f.getMethodName().equals("initAPI"))));
	}

	/** Runs the main looper, with the clock moving on, until the condition holds (10 s at most). */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			// idleFor moves the clock 50 ms and runs what falls due; the sleep gives background
			// threads time to progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// A last pass runs whatever the final step posted before returning.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts of the shown views under root, one a line. */
	public static String text(View root) {
		StringBuilder b = new StringBuilder();
		collect(root, b);
		return b.toString();
	}

	public static String text(Activity activity) {
		return text(activity.getWindow().getDecorView());
	}

	/** The texts of the newest dialog that is showing, or "" when none is. */
	public static String dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? text(d.getWindow().getDecorView()) : "";
	}

	private static void collect(View v, StringBuilder b) {
		// A view that is not VISIBLE cuts off its whole subtree, so hidden pages add no text.
		if (v == null || v.getVisibility() != View.VISIBLE) return;
		// Empty texts are left out, so the result has no blank lines.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			b.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), b);
		}
	}
}
