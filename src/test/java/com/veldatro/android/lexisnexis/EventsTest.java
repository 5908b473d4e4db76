/*
 * Exercises the Events screen in phone and tablet (xlarge-land) layouts, plus CalendarView's
 * quarter and year arithmetic. setUp clears App's view flags so each test starts on the default
 * list. open() builds the activity, and after every tap settle() turns the main looper until
 * AsyncTask's serial executor has no active task. Because the app's tasks run one after another on
 * that executor, an idle executor means chained loads are done. text, view and titles read either
 * the activity or a page of the tablet ViewFlipper, and login puts a user into App's static state.
 */
package com.veldatro.android.lexisnexis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.veldatro.android.lexisnexis.api.API;
import com.veldatro.android.lexisnexis.controllers.EventsPerYear;
import com.veldatro.android.lexisnexis.core.App;
import com.veldatro.android.lexisnexis.core.SectionListItem;
import com.veldatro.android.lexisnexis.pojos.CalendarView;
import com.veldatro.android.lexisnexis.pojos.Content;
import com.veldatro.android.lexisnexis.pojos.User;

import java.lang.reflect.Field;
import java.time.LocalDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {

	/**
	 * The buttons are in quarter order, so QUARTERS[q - 1] is the button of quarter q.
	 */
	private static final int[] QUARTERS = {R.id.calendar_bar_button_quartal_1, R.id.calendar_bar_button_quartal_2,
			R.id.calendar_bar_button_quartal_3, R.id.calendar_bar_button_quartal_4};
	/**
	 * HEADERS[i] is the header of list ALL[i] on the tablet year page; the loops below pair them
	 * by index.
	 */
	private static final int[] HEADERS = {R.id.first_list_header, R.id.second_list_header, R.id.third_list_header};
	private static final int[] ALL = {R.id.first_list, R.id.second_list, R.id.third_list};

	@Before
	public void setUp() {
		Screen.waitForStart();
		// These are static and would carry over from another test, choosing the personal or year
		// view; clearing them makes the plain list the start.
		App.loadPersonalView = App.loadDefaultView = App.forceEventsToRequery = EventsPerYear.userEvents = false;
		Events.resetView = true; // as the menu does
	}

	@Test
	public void phoneListSelectsNextEventAndOpensIt() {
		Events events = open();
		ListView list = events.findViewById(R.id.events_list);
		assertEquals("Termine", text(events, R.id.HeaderText));
		int next = list.getFirstVisiblePosition() + 1; // below its date header, past events above
		assertEquals("Webinar: Aktuelles Urlaubsrecht", ((Content) ((SectionListItem) list.getItemAtPosition(next)).item).title);

		// settle waits for the event's content to load before the header is read.
		list.performItemClick(null, next, 0);
		settle();
		assertEquals("Termin", text(events, R.id.HeaderText));
		assertEquals("Webinar: Aktuelles Urlaubsrecht", text(events, R.id.content_header));
	}

	@Test
	public void phoneCalendarButtonAsksForLoginThenShowsUserEvents() throws Exception {
		Events events = open();
		events.findViewById(R.id.header_event_button).performClick();
		// Without a login, the calendar button starts UserManagement instead of switching lists;
		// Robolectric only records the intent.
		assertEquals(UserManagement.class.getName(), shadowOf(events).getNextStartedActivity().getComponent().getClassName());

		// The login call goes to the stub server; login() then only copies the result into App.
		login(API.loginNewsMonitorUser("anwalt@kanzlei.example", "geheim123", App.general.superID));
		events.findViewById(R.id.header_event_button).performClick();
		settle();
		assertEquals("Meine Termine", text(events, R.id.HeaderText));
		// titles ends every title with a newline, so a single event reads as its title plus "\n".
		assertEquals("Seminar: E-Rechnung in der Praxis\n", titles(events, R.id.events_list));
	}

	@Test
	public void phoneUserWithoutEventsSeesNoEvents() throws Exception {
		login(API.loginGLPUser("online.kunde", "online123", App.general.superID));
		Events events = open();
		events.findViewById(R.id.header_event_button).performClick();
		settle();
		assertEquals(events.getString(R.string.no_events), text(events, R.id.noDataText));
		assertTrue(events.findViewById(R.id.noDataText).isShown());
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void tabletYearViewByQuarter() {
		// With this flag the tablet starts on the year page, flipper child 1, as the next lines
		// check.
		App.loadDefaultView = true;
		Events events = open();
		ViewFlipper flipper = events.findViewById(R.id.ViewFlipperDefault);
		View page = flipper.getChildAt(1);
		assertEquals(1, flipper.getDisplayedChild());
		LocalDate today = LocalDate.now();
		// The quarter is (month - 1) / 3 + 1 in integer division: May gives 4 / 3 + 1 = 2,
		// December gives 11 / 3 + 1 = 4.
		int year = today.getYear(), quarter = (today.getMonthValue() - 1) / 3 + 1;
		// The header shows the current year and the back and next buttons its neighbours; joining
		// them lets one assert check all three.
		assertEquals("Jahr " + year + ", Jahr " + (year - 1) + ", Jahr " + (year + 1), text(page, R.id.HeaderText) + ", "
				+ text(page, R.id.calendar_bar_button_back) + ", " + text(page, R.id.calendar_bar_button_next));
		// Only the current quarter's button is selected.
		for (int q = 1; q <= 4; q++) assertEquals(q == quarter, page.findViewById(QUARTERS[q - 1]).isSelected());
		assertTrue(titles(page, ALL).contains("Webinar"));
		for (int i = 0; i < 3; i++) {
			String header = text(page, HEADERS[i]), rows = titles(page, ALL[i]);
			int count = rows.isEmpty() ? 0 : rows.split("\n").length;
			// A header ends in " (n)" with n its list's event rows, e.g. " (2)" for two titles,
			// and has no bracket when its list is empty; the header is the failure message.
			assertTrue(header, count == 0 ? !header.contains("(") : header.endsWith(" (" + count + ")"));
		}

		page.findViewById(R.id.calendar_bar_button_next).performClick();
		settle();
		assertEquals("Jahr " + (year + 1), text(page, R.id.HeaderText));
		// The event in today's quarter belongs to this year, so it must be gone after moving to
		// next year.
		assertTrue(!titles(page, ALL).contains("Webinar"));
		// quarter % 4 + 1 is the following quarter, wrapping: 2 gives 3 and 4 gives 1, so it never
		// equals quarter.
		int other = quarter % 4 + 1;
		page.findViewById(QUARTERS[other - 1]).performClick();
		settle();
		assertTrue(page.findViewById(QUARTERS[other - 1]).isSelected() && !page.findViewById(QUARTERS[quarter - 1]).isSelected());

		page.findViewById(R.id.HeaderTextButton).performClick(); // "Jahresansicht": the list
		settle();
		assertEquals(0, flipper.getDisplayedChild());
		assertEquals("Termine", text(events, R.id.HeaderText));
		events.findViewById(R.id.HeaderTextButton).performClick(); // and back to the year
		settle();
		assertEquals(1, flipper.getDisplayedChild());
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void tabletYearViewKeepsOnlyUserEvents() throws Exception {
		login(API.loginNewsMonitorUser("anwalt@kanzlei.example", "geheim123", App.general.superID));
		API.addContentToBookmarks(App.general.superID, 301); // today's event
		// The personal view must show only the logged-in user's bookmarked events, so other events
		// in the same quarter have to be absent.
		App.loadPersonalView = true;
		View page = ((ViewFlipper) open().findViewById(R.id.ViewFlipperDefault)).getChildAt(1);
		String shown = titles(page, ALL);
		// of the events 5 days before and 10 after today one lies in today's quarter
		assertTrue(shown, shown.contains("Webinar") && !shown.contains("Vortrag") && !shown.contains("Fachtagung"));
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void tabletYearViewShowsItsOwnRetryWhenAMonthFails() throws Exception {
		App.loadDefaultView = true;
		View page = ((ViewFlipper) open().findViewById(R.id.ViewFlipperDefault)).getChildAt(1);
		View error = page.findViewById(R.id.connectionError);
		Screen.serverDown(true);
		try {
			// Tapping the current quarter reloads its months while connections are refused, so
			// those loads fail and the page's own error view appears.
			page.findViewById(QUARTERS[(LocalDate.now().getMonthValue() - 1) / 3]).performClick();
			settle();
		} finally {
			Screen.serverDown(false);
		}
		assertEquals(View.VISIBLE, error.getVisibility());
		error.performClick();
		settle();
		// The page's error view itself carries the retry; with the server back up, the tap reloads
		// and hides it.
		assertEquals(View.GONE, error.getVisibility());
	}

	@Test
	public void calendarViewMovesAcrossTheYearsEdge() {
		CalendarView c = new CalendarView();
		int year = c.year;
		// Quarter 4 sets the three month names and dates to October through December, so the third
		// month ends on 31 December of the start year.
		c.getQuarter(4);
		assertEquals("Oktober November Dezember", c.firstMonth + " " + c.secondMonth + " " + c.thirdMonth);
		assertEquals(year + "-12-31", c.thirdMonthDate.getEndOfMonth().format("YYYY-MM-DD"));
		// Moving on a year and then to quarter 1 crosses the year's edge: with start year Y the
		// years become Y, Y + 1, Y + 2 and the first month starts on 1 January of Y + 1.
		c.getNextYear();
		c.getQuarter(1);
		assertEquals(year + " " + (year + 1) + " " + (year + 2), c.previousYear + " " + c.year + " " + c.nextYear);
		assertEquals((year + 1) + "-01-01", c.firstMonthDate.format("YYYY-MM-DD"));
		assertEquals("Januar Februar März", c.firstMonth + " " + c.secondMonth + " " + c.thirdMonth);
	}

	private static Events open() {
		Events events = Robolectric.buildActivity(Events.class).setup().get();
		settle();
		return events;
	}

	private static void login(User user) {
		// superID is switched to the user's, so later API calls made with App.general.superID act
		// for that user.
		App.general.superID = user.superID;
		App.user = user;
		App.isLoggedIn = true;
	}

	private static String text(Object root, int id) {
		return ((TextView) view(root, id)).getText().toString();
	}

	private static View view(Object root, int id) {
		// Ids repeat between the activity and the year page, such as HeaderText, so a lookup has
		// to start from the right root.
		return root instanceof View ? ((View) root).findViewById(id) : ((Events) root).findViewById(id);
	}

	/** The lists' event titles, one a line. */
	private static String titles(Object root, int... lists) {
		StringBuilder b = new StringBuilder();
		for (int id : lists) {
			ListAdapter a = ((ListView) view(root, id)).getAdapter();
			for (int i = 0; a != null && i < a.getCount(); i++) {
				Object o = a.getItem(i);
				// Only rows that are SectionListItem with an item are events; rows of any other
				// kind, and those whose item is null, are skipped.
				if (o instanceof SectionListItem && ((SectionListItem) o).item != null) b.append(((Content) ((SectionListItem) o).item).title).append('\n');
			}
		}
		return b.toString();
	}

	/** Runs the main looper until the app's AsyncTasks (run one by one) are done. */
	private static void settle() {
		// The check repeats after waitFor's last looper pass, because that pass may post a result
		// that starts the next queued task; it ends only when the executor is still idle
		// afterwards.
		do Screen.waitFor(EventsTest::idle); while (!idle());
	}

	private static boolean idle() {
		// The executor's scheduling methods synchronize on the executor, so holding its lock gives
		// a consistent read of the running task.
		synchronized (AsyncTask.SERIAL_EXECUTOR) {
			try {
				// mActive is the executor's private field for the task it is running; null means
				// none. If the field is missing, the test fails with an AssertionError.
				Field active = AsyncTask.SERIAL_EXECUTOR.getClass().getDeclaredField("mActive");
				active.setAccessible(true);
				return active.get(AsyncTask.SERIAL_EXECUTOR) == null;
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}
	}
}
