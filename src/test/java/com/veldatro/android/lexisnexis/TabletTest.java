/*
 * Checks the tablet layout under an extra-large landscape configuration. open() builds whatever
 * screen an intent names and waits until loading has handed over to the content. tap() clicks a
 * view and returns the intent that the click started. The side-menu test chains these calls,
 * handing each started intent to the next open(). The other tests read the list side, the detail
 * pages, the list's left margin and the flipper widths to follow how the two panes share the
 * screen. setUp clears the App and LoginInfo flags so each test starts on the general list.
 */
package com.veldatro.android.lexisnexis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.veldatro.android.lexisnexis.controllers.LoginInfo;
import com.veldatro.android.lexisnexis.core.App;
import com.veldatro.android.lexisnexis.core.Presenter;
import com.veldatro.android.lexisnexis.core.Progress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The tablet form: side menu, list in ViewFlipperDefault, detail pages in ViewFlipper. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class TabletTest {

	@Before
	public void setUp() {
		Screen.waitForStart();
		App.loadPersonalView = false;
		App.loadDefaultView = false;
		LoginInfo.isPersonalNews = false;
	}

	/** Opens the screen the intent names and waits until its loading view has handed over to the content. */
	private static <T extends Presenter> T open(Intent intent, Class<T> screen) {
		// A wrong navigation fails here instead of in a later view lookup.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		T a = Robolectric.buildActivity(screen, intent).setup().get();
		// The wait below polls until Progress is idle and Content is either VISIBLE or its fade-in
		// has ended.
		View content = a.findViewById(R.id.Content);
		// Android draws a view that is VISIBLE or has an animation attached: the loading path leaves
		// Content INVISIBLE with its fill-after fade-in attached.
		Screen.waitFor(() -> !Progress.isBusy() && (content.getVisibility() == View.VISIBLE
				|| content.getAnimation() != null && content.getAnimation().hasEnded()));
		return a;
	}

	private static Intent tap(Presenter a, int id) {
		a.findViewById(id).performClick();
		// Null when the click started nothing, which makes the next open() fail.
		return shadowOf(a).getNextStartedActivity();
	}

	/** The texts of the list side (default flipper and its header). */
	private static String list(Presenter a) {
		return Screen.text(a.findViewById(R.id.flipperContainerDefault));
	}

	private static String page(Presenter a, int index) {
		return a.idInFlipper(R.id.HeaderText, index).getText().toString();
	}

	private static int margin(Presenter a) {
		// The left margin shows whether the list is slid aside: 20dp while a detail page is open,
		// 160dp on the first page.
		return ((RelativeLayout.LayoutParams) a.findViewById(R.id.flipperContainerDefault).getLayoutParams()).leftMargin;
	}

	private static void back(Presenter a) {
		// A back press is a down followed by an up; both are sent so a handler on either one runs.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void sideMenuOpensEveryScreenHighlightedAndSendsLoggedOutUserToLogin() {
		Presenter screen = open(new Intent(App.context, News.class), News.class);
		assertTrue(list(screen).contains("BAG: Urlaub verfällt nicht ohne Hinweis des Arbeitgebers"));
		// Entries, target screens and marker texts are parallel arrays; each tap must open its
		// screen with its own entry selected and its marker text on the list side.
		int[] entries = {R.id.nav_search, R.id.nav_events, R.id.nav_bookmarks, R.id.nav_more};
		Class<?>[] screens = {Search.class, Events.class, Bookmarks.class, More.class};
		String[] texts = {"Geben Sie einen Suchbegriff ein", "1. Quartal", "Sie haben noch keine Lesezeichen", "Impressum"};
		for (int i = 0; i < entries.length; i++) {
			screen = open(tap(screen, entries[i]), screens[i].asSubclass(Presenter.class));
			assertTrue(screen.findViewById(entries[i]).isSelected());
			// The list text is the failure message, so a miss shows what was on screen.
			assertTrue(list(screen), list(screen).contains(texts[i]));
		}

		// Mein Newsmonitor, logged out: login first, then back to the personal news
		UserManagement user = open(tap(screen, R.id.nav_news_pers), UserManagement.class);
		// Tapping the personal entry while logged out marks the request as personal, which later
		// sends the user back to personal news.
		assertTrue(LoginInfo.isPersonalNews);
		user.findViewById(R.id.info_login_button).performClick();
		Screen.waitFor(() -> ((ViewFlipper) user.findViewById(R.id.ViewFlipper)).getDisplayedChild() == 1);
		assertEquals("Login", page(user, 1));
		user.findViewById(R.id.news_monitor_login_button).performClick();
		Dialog login = ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.login_dialog_username)).setText("anwalt@kanzlei.example");
		((EditText) login.findViewById(R.id.login_dialog_password)).setText("geheim123");
		login.findViewById(R.id.login_dialog_ok).performClick();
		// Waits for the login dialog to be replaced by the result alert, whose OK starts News.
		Screen.waitFor(() -> ShadowDialog.getLatestDialog() != login);
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_ok).performClick();
		News personal = open(shadowOf(user).getNextStartedActivity(), News.class);
		assertTrue(personal.findViewById(R.id.nav_news_pers).isSelected());
		assertTrue(!personal.findViewById(R.id.nav_news).isSelected());
		assertTrue(list(personal).contains("Persönlicher Newsmonitor"));
	}

	@Test
	public void detailPagesSlideTheListAsideAndBackReturnsToTheFirstPage() {
		News news = open(new Intent(App.context, News.class), News.class);
		ViewFlipper detail = news.findViewById(R.id.ViewFlipper);
		ListView rows = news.findViewById(R.id.news_list);
		Screen.waitFor(() -> rows.getAdapter() != null);
		// Converts dp to pixels the way the layout does; at density 2, 20dp is 40 pixels.
		float dp = news.getDisplayMetrics().density;

		// Clicking row 2 opens detail page 1 and slides the list aside.
		rows.performItemClick(null, 2, 0);
		Screen.waitFor(() -> detail.getDisplayedChild() == 1);
		assertEquals("News", page(news, 1));
		assertEquals((int) (20 * dp), margin(news));
		View width = news.findViewById(R.id.flipperContainer);
		news.idInFlipper(R.id.fullscreen_button, 1).getView().performClick();
		// The fullscreen button toggles the detail width between 100 % and 65 % of the screen.
		assertEquals(news.getPercentageWidth(100), width.getLayoutParams().width);
		news.idInFlipper(R.id.fullscreen_button, 1).getView().performClick();
		assertEquals(news.getPercentageWidth(65), width.getLayoutParams().width);

		ViewGroup fields = (ViewGroup) news.idInFlipper(R.id.content_field_of_law_button_list, 1).getView();
		// The first field-of-law button opens page 2 for that field.
		fields.getChildAt(0).findViewById(R.id.field_of_law_button).performClick();
		Screen.waitFor(() -> detail.getDisplayedChild() == 2);
		assertEquals("Arbeitsrecht", page(news, 2));
		back(news);
		// Back from page 2 reloads page 1, so the wait also covers Progress.
		Screen.waitFor(() -> detail.getDisplayedChild() == 1 && !Progress.isBusy());
		back(news);
		assertEquals(0, detail.getDisplayedChild());
		assertEquals((int) (160 * dp), margin(news));
		// On the first page with the list restored, a third back finishes the activity.
		back(news);
		assertTrue(news.isFinishing());

		// the search filter covers the list with the masker; a tap on it returns to the list
		Search search = open(new Intent(App.context, Search.class), Search.class);
		View masker = search.findViewById(R.id.defaultFlipperMasker);
		// The header button opens the filter on page 3 and shows the masker.
		search.findViewById(R.id.HeaderTextButton).performClick();
		Screen.waitFor(() -> ((ViewFlipper) search.findViewById(R.id.ViewFlipper)).getDisplayedChild() == 3);
		assertEquals("Filter", page(search, 3));
		assertEquals(View.VISIBLE, masker.getVisibility());
		masker.performClick();
		assertEquals(0, ((ViewFlipper) search.findViewById(R.id.ViewFlipper)).getDisplayedChild());
		assertEquals(View.GONE, masker.getVisibility());
		assertEquals((int) (160 * dp), margin(search));
	}

	@Test
	public void turningToPortraitResizesTheFlippers() {
		ActivityController<News> c = Robolectric.buildActivity(News.class).setup();
		News news = c.get();
		// "+port" adds the portrait qualifier to the current ones, and the rotation tells the
		// display it was turned.
		RuntimeEnvironment.setQualifiers("+port");
		shadowOf(news.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90); // a landscape tablet turned
		// After the change the detail flipper takes 65 % of the width and the list 85 %.
		c.configurationChange();
		assertEquals(news.getPercentageWidth(65), news.findViewById(R.id.flipperContainer).getLayoutParams().width);
		assertEquals(news.getPercentageWidth(85), news.findViewById(R.id.flipperContainerDefault).getLayoutParams().width);
	}
}
