/*
 * Checks the News activity's launch: a splash dialog shows first and hides once loading ends,
 * leaving the header and nav bar in place. After a recreation, the list still opens an article on
 * flipper page 1, and Back returns to page 0.
 */
package com.veldatro.android.lexisnexis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.ViewFlipper;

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
		// Right after setup the newest dialog is the splash, checked before the looper has run on.
		Dialog splash = ShadowDialog.getLatestDialog();
		assertTrue(splash.isShowing());

		Screen.waitFor(() -> !splash.isShowing());
		assertEquals("Newsmonitor", news.ui.id(R.id.HeaderText).getText().toString());
		assertTrue(news.findViewById(R.id.nav_bar).isShown());
		assertTrue(App.instance != null);
	}

	@Test
	public void recreatedNewsKeepsListArticleAndBack() {
		// recreate() tears the activity down and rebuilds it as a configuration change does; the
		// asserts then act on the new instance's views.
		News news = Robolectric.buildActivity(News.class).setup().recreate().get();
		ListView rows = news.findViewById(R.id.news_list);
		ViewFlipper pages = news.findViewById(R.id.ViewFlipper);
		// More than two rows means position 2, clicked next, exists.
		Screen.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 2);
		rows.performItemClick(null, 2, 0);
		Screen.waitFor(() -> pages.getDisplayedChild() == 1);
		// onKeyDown is called directly, and the page is back at 0 without running the looper.
		news.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(0, pages.getDisplayedChild());
	}
}
