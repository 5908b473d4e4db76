/*
 * Starts the app the way a user would and prints what it shows, asserting nothing: it waits for
 * the start, logs the user id and the counts of fields of law and topics ("-" or 0 while any is
 * null), builds News, prints the splash dialog, waits until the splash closes, then prints the
 * screen and the latest dialog.
 */
package com.veldatro.android.lexisnexis;

import android.app.Dialog;

import com.veldatro.android.lexisnexis.core.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command: with the server stand-in on loopback (StubServerListener), the app
 * starts under Robolectric from its launcher, App then News, and this prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		Screen.waitForStart();
		System.out.println("== App started: user " + (App.general == null ? "-" : App.general.superID)
				+ ", " + (App.fieldsOfLawList == null ? 0 : App.fieldsOfLawList.size()) + " fields of law, "
				+ (App.topicsList == null ? 0 : App.topicsList.size()) + " topics");
		News news = Robolectric.buildActivity(News.class).setup().get();
		// The splash is the latest dialog right after setup, and is kept so the wait below can
		// watch it close.
		Dialog splash = ShadowDialog.getLatestDialog();
		System.out.println("== Splash:\n" + Screen.dialog());
		Screen.waitFor(() -> !splash.isShowing());
		System.out.println("== Screen:\n" + Screen.text(news));
		System.out.println("== Dialog:\n" + Screen.dialog());
	}
}
