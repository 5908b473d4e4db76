package com.veldatro.android.lexisnexis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.veldatro.android.lexisnexis.core.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NewsStartTest {

	@Before
	public void setUp() throws Exception {
		Screen.waitForStart();
	}

	@Test
	public void launcherShowsSplashThenNewsScreen() {
		News news = Robolectric.buildActivity(News.class).setup().get();
		Dialog splash = ShadowDialog.getLatestDialog();
		assertTrue(splash.isShowing());

		Screen.waitFor(() -> !splash.isShowing());
		assertEquals("Newsmonitor", news.ui.id(R.id.HeaderText).getText().toString());
		assertTrue(news.findViewById(R.id.nav_bar).isShown());
		assertTrue(App.instance != null);
	}
}
