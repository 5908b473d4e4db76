/*
 * Tests the Search screen. A term is entered in the start field and then in the in-list field, the
 * hits are counted, and a hit opens as an article. The field-of-law filter on flipper page 3 edits
 * the static API.searchFilterFieldOfLawIDs and turns the header button blue while any id is set. A
 * last test retries after a connection error. setUp clears the static filter and waits until the
 * search list has its header row.
 */
package com.veldatro.android.lexisnexis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.veldatro.android.lexisnexis.api.API;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	private Search search;

	@Before
	public void setUp() {
		Screen.waitForStart();
		// The id list is static and kept across tests, so it is cleared before the activity reads
		// it.
		API.searchFilterFieldOfLawIDs.clear();
		search = Robolectric.buildActivity(Search.class).setup().get();
		// The header row marks the screen as set up; hits() leaves it out of the count.
		Screen.waitFor(() -> ((ListView) view(R.id.search_list)).getHeaderViewsCount() == 1);
	}

	@Test
	public void enterSearchesListsHitsAndOpensArticle() {
		assertTrue(shows(R.id.searchFieldHelper));
		assertFalse(shows(R.id.search_list));
		assertFalse(shows(R.id.empty_text));

		// A term without hits shows the empty text, and the list stays hidden.
		enter(R.id.searchField, "xyzzy");
		Screen.waitFor(() -> shows(R.id.empty_text));
		assertFalse(shows(R.id.search_list));

		enter(R.id.searchField, "Überblick");
		Screen.waitFor(() -> hits() == 2);
		enter(R.id.searchFieldInList, "Probezeit");
		Screen.waitFor(() -> hits() == 1);
		ListView list = (ListView) view(R.id.search_list);
		assertTrue(Screen.text(list).contains("Kündigung in der Probezeit – ein Überblick"));

		// Position 1 is the first hit under the header row.
		list.performItemClick(list.getChildAt(1), 1, 0);
		ViewFlipper flipper = (ViewFlipper) view(R.id.ViewFlipper);
		Screen.waitFor(() -> flipper.getDisplayedChild() == 1);
		assertTrue(Screen.text(flipper.getCurrentView()).contains("Kündigung in der Probezeit – ein Überblick"));
	}

	@Test
	public void filterGroupTogglesIdsAndRestrictsHits() {
		enter(R.id.searchField, "Überblick");
		Screen.waitFor(() -> hits() == 2);

		ExpandableListView filter = openFilter();
		tap(filter, 0); // the group "Arbeitsrecht" opens
		// With the group open, row 1 is its select-all row.
		assertEquals("Alle auswählen", Screen.text(filter.getChildAt(1)).trim());
		tap(filter, 1);
		// Selecting all stores the group's children and then the group's own id.
		assertEquals(Arrays.asList(11, 12, 1), API.searchFilterFieldOfLawIDs);
		assertTrue(isBlue());
		view(R.id.HeaderTextButton).performClick(); // Fertig
		enter(R.id.searchFieldInList, "Überblick");
		Screen.waitFor(() -> hits() == 1);

		filter = openFilter();
		tap(filter, 0);
		tap(filter, 1);
		// Tapping select-all again removes all of these ids, and the button turns back from blue.
		assertTrue(API.searchFilterFieldOfLawIDs.isEmpty());
		assertFalse(isBlue());
		view(R.id.HeaderTextButton).performClick();
		enter(R.id.searchFieldInList, "Überblick");
		Screen.waitFor(() -> hits() == 2);
	}

	@Test
	public void childSelectedBeforeSelectAllIsClearedWithIt() {
		ExpandableListView filter = openFilter();
		tap(filter, 0);
		tap(filter, 2); // Kündigungsschutz
		tap(filter, 1); // Alle auswählen
		// The second select-all tap must also clear the child chosen on its own before it.
		tap(filter, 1);
		assertTrue(API.searchFilterFieldOfLawIDs.isEmpty());
	}

	@Test
	public void retryAfterFailedSearchRunsOffTheUiThread() throws Exception {
		Screen.serverDown(true);
		try {
			enter(R.id.searchField, "Überblick");
			Screen.waitFor(() -> shows(R.id.connectionError));
		} finally {
			Screen.serverDown(false);
		}
		view(R.id.connectionError).performClick();
		// -1 means the list is not shown yet: the tap returns before the answer, so the retry does
		// not block the UI thread.
		assertEquals(-1, hits()); // the tap returns before the answer
		Screen.waitFor(() -> hits() == 2);
		assertFalse(shows(R.id.connectionError));
	}

	private View view(int id) {
		return search.findViewById(id);
	}

	/** Under Robolectric the page's container stays invisible after the loading fade: read the view's own state. */
	private boolean shows(int id) {
		return view(id).getVisibility() == View.VISIBLE;
	}

	/** Types the term into the field and presses Enter. */
	private void enter(int field, String term) {
		EditText f = (EditText) view(field);
		f.setText(term);
		f.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	/** The shown rows under the header row. */
	private int hits() {
		ListView list = (ListView) view(R.id.search_list);
		// Returns the adapter's count minus the header row, e.g. 3 rows give 2 hits; returns -1
		// while the list is hidden or has no adapter.
		return shows(R.id.search_list) && list.getAdapter() != null ? list.getAdapter().getCount() - 1 : -1;
	}

	private ExpandableListView openFilter() {
		view(R.id.HeaderTextButton).performClick();
		ExpandableListView filter = (ExpandableListView) view(R.id.filter_list);
		// The wait ends when page 3 of the flipper is showing and the filter list has laid out
		// four rows.
		Screen.waitFor(() -> ((ViewFlipper) view(R.id.ViewFlipper)).getDisplayedChild() == 3 && filter.getChildCount() == 4);
		return filter;
	}

	private void tap(ExpandableListView list, int position) {
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		// The condition already holds, so this only turns the looper once to run what the click
		// posted.
		Screen.waitFor(() -> true);
	}

	private boolean isBlue() {
		// The blue drawable marks the filter as active.
		return shadowOf(view(R.id.HeaderTextButton).getBackground()).getCreatedFromResId() == R.drawable.button_blue;
	}
}
