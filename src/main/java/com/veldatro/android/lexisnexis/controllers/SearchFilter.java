/*
 * Lets the user narrow a search by fields of law in an expandable list. onQuery loads the
 * top-level fields as groups and, for each group, a child list that starts with a cloned
 * select-all row followed by its subfields. Each child's isFiltered is set from
 * API.searchFilterFieldOfLawIDs. That static ID list is the shared selection state: child clicks
 * add or remove IDs there, flip the matching flags, then refresh the adapter built in onShow. The
 * header button returns to SearchView and turns blue while any filter ID is set.
 */
package com.veldatro.android.lexisnexis.controllers;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ExpandableListView;

import com.veldatro.android.lexisnexis.R;
import com.veldatro.android.lexisnexis.api.API;
import com.veldatro.android.lexisnexis.core.App;
import com.veldatro.android.lexisnexis.core.Controller;
import com.veldatro.android.lexisnexis.core.ExpandableModelAdapter;
import com.veldatro.android.lexisnexis.core.ModelList;
import com.veldatro.android.lexisnexis.core.UiQuery;
import com.veldatro.android.lexisnexis.core.Utils;
import com.veldatro.android.lexisnexis.pojos.FieldOfLaw;

import java.util.ArrayList;

public class SearchFilter extends Controller<FieldOfLaw> {

	/**
	 * fieldsOfLaw holds the groups; subfields is one flat list of every group's children, each
	 * tagged with its group.
	 */
	private ModelList<FieldOfLaw> fieldsOfLaw, subfields;
	private ExpandableModelAdapter<FieldOfLaw> filterAdapter;

	@Override
	protected void onCreate() throws Exception {
		super.onCreate();

		// The header button on flipper page 3 goes back to the search view; onShow registers
		// another listener on it as well.
		activity.getHeaderTextButton(3).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.getController(SearchView.class).show();
			}
		});

		ExpandableListView list = (ExpandableListView) ui.id(R.id.filter_list).getView();

		list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView arg0, View arg1, int groupPosition, int childPosition, long arg4) {

				ExpandableListView list = (ExpandableListView) ui.id(R.id.filter_list).getView();

				// The adapter is read back from the list rather than from the filterAdapter field;
				// both refer to the adapter set in onShow.
				ExpandableModelAdapter<FieldOfLaw> adapter = (ExpandableModelAdapter<FieldOfLaw>) list.getExpandableListAdapter();
				FieldOfLaw field = (FieldOfLaw) adapter.getChild(groupPosition, childPosition);

				FieldOfLaw firstfield = null;

				// Child 0 of each group is the select-all row. Any other click needs it too, so
				// deselecting one subfield can clear the select-all mark.
				if(childPosition != 0) {
					firstfield = (FieldOfLaw) adapter.getChild(groupPosition, 0);
				}

				// Select all clicked

				if(childPosition == 0) {
					// Select-all sets every other child to the opposite of select-all's own
					// current state. If select-all is on, each child is cleared and its ID
					// removed; if it is off, each child is marked and its ID appended. The
					// select-all row itself is toggled below.
					ModelList<FieldOfLaw> children = adapter.getChildrenFromGroup(groupPosition);
					for(int i = 1; i < children.size(); ++i) {
						if(field.isFiltered) {
							children.get(i).isFiltered = false;
                            // Walks backwards so that removing an entry does not shift entries not
                            // yet checked, and removes every copy of the ID.
                            for(int j = API.searchFilterFieldOfLawIDs.size() - 1; j >= 0; --j) {
                                if (API.searchFilterFieldOfLawIDs.get(j).equals(children.get(i).id)) {
                                    API.searchFilterFieldOfLawIDs.remove(j);
                                }
                            }
                        }
						else {
							children.get(i).isFiltered = true;
                            API.searchFilterFieldOfLawIDs.add(children.get(i).id);
                        }
					}
				}

				// In this common toggle, unchecking a subfield while its group's select-all is
				// checked also unchecks select-all. Example: with select-all on, the user taps
				// child 2; child 2 and select-all both end unchecked, while children 1 and 3 stay
				// checked.
				if(field.isFiltered) {
					if(childPosition != 0)
						if(firstfield.isFiltered) {
							for(int i = API.searchFilterFieldOfLawIDs.size() - 1; i >= 0; --i)
								if(API.searchFilterFieldOfLawIDs.get(i) == firstfield.id)
									API.searchFilterFieldOfLawIDs.remove(i);
							firstfield.isFiltered = false;
						}
					for(int i = API.searchFilterFieldOfLawIDs.size() - 1; i >= 0; --i)
						if(API.searchFilterFieldOfLawIDs.get(i) == field.id)
							API.searchFilterFieldOfLawIDs.remove(i);
					field.isFiltered = false;
				} else {
					API.searchFilterFieldOfLawIDs.add(field.id);
					field.isFiltered = true;
				}

				// Redraws the checkmarks from the flags just changed.
				filterAdapter.notifyDataSetChanged();

				// A blue header button signals an active filter; an empty ID list shows the plain
				// button.
				if(API.searchFilterFieldOfLawIDs != null &&  !API.searchFilterFieldOfLawIDs.isEmpty())
					ui.id(R.id.HeaderTextButton).background(R.drawable.button_blue);
				else
					ui.id(R.id.HeaderTextButton).background(R.drawable.button);

				// Returning false leaves the click unconsumed, so ExpandableListView's default
				// handling still runs.
				return false;
			}
		});

	}

	@Override
	protected void onQuery() throws Exception {

		// Both lists are rebuilt on each query and the flags are derived again from the static ID
		// list, so selections survive a requery.
		fieldsOfLaw = new ModelList<FieldOfLaw>();
		subfields = new ModelList<FieldOfLaw>();

		fieldsOfLaw.addAll(API.getFieldsOfLaw());

		for(int i = 0; i < fieldsOfLaw.size(); ++i) {

			ArrayList<FieldOfLaw> fields = API.getSubFieldsOfLawsByID(fieldsOfLaw.get(i).id);

			// A clone of the group serves as the select-all row. It keeps the group's id but gets
			// the localized select_all name.
			FieldOfLaw firstItem = (FieldOfLaw) fieldsOfLaw.get(i).clone();

			for(int j = 0; j < fields.size(); ++j) {
				fields.get(j).setGroupModel(fieldsOfLaw.get(i));
				if(API.searchFilterFieldOfLawIDs.contains((fields.get(j).id)))
					fields.get(j).isFiltered = true;
				else
					fields.get(j).isFiltered = false;
			}

			firstItem.name = activity.getString(R.string.select_all);
			firstItem.setGroupModel(fieldsOfLaw.get(i));

			// Select-all is only ever set true here. If its ID is absent, it keeps whatever
			// isFiltered value the clone carried.
			for(int y = 0; y < API.searchFilterFieldOfLawIDs.size(); ++y) {
				if(firstItem.id == API.searchFilterFieldOfLawIDs.get(y))
					firstItem.isFiltered = true;
			}

			// Children are appended group by group, select-all first. For example, a group with 3
			// subfields contributes 4 entries, with select-all at child position 0.
			subfields.add(firstItem);
			subfields.addAll(fields);
		}

	}

	@Override
	protected void onShow() throws Exception {

		// The font is loaded from assets on every show and applied to the header button.
		Typeface tfNormal = Typeface.createFromAsset(activity.getBaseContext().getAssets(), "OpenSans-Regular.ttf");
		ui.id(R.id.HeaderTextButton).as(Button.class).setTypeface(tfNormal);

		// Hiding the keyboard is posted with a 5 ms delay on the search field view, using that
		// view's window token.
		ui.id(R.id.searchField).getView().postDelayed(new Runnable() {
			public void run() {
				InputMethodManager keyboard = (InputMethodManager) activity.getSystemService( Context.INPUT_METHOD_SERVICE );
				keyboard.hideSoftInputFromWindow(ui.id(R.id.searchField).getView().getWindowToken(), 0);
			}
		}, 5);


		activity.setHeaderText("Filter", 3);
		activity.setHeaderTextButton("Fertig", 3);
		ui.id(R.id.nav_bar).gone();

		activity.getHeaderTextButton(3).clicked(new View.OnClickListener() {

			public void onClick(View v) {
				activity.getController(SearchView.class).show();

				// On tablets with App.supportTablet set, the flipper also moves back to page 0, in
				// addition to showing SearchView.
				if (Utils.getDeviceType(activity) == Utils.DeviceType.TABLET && App.supportTablet)
					activity.showBackByViewFlipper(0);
			}
		});

		filterAdapter = new ExpandableModelAdapter<FieldOfLaw>(activity,
				R.layout.more_fields_of_law_list_header,
				fieldsOfLaw,
				R.layout.more_fields_of_law_list_item,
				subfields) {

			@Override
			protected void fillParentView(int position, FieldOfLaw model, View view, UiQuery ui) {

				// Group rows use the same middle, top, bottom override order as the topic rows.
				// With a single group, the bottom background wins and the divider is hidden.
				if(model.isFiltered)
					ui.id(R.id.fields_of_law_name).background(R.drawable.list_item_checkmark_middle);
				else
					ui.id(R.id.fields_of_law_name).background(R.drawable.list_item_header_middle);

				ui.id(R.id.fields_of_law_divider).visible();

				if(position == 0) {
					if(model.isFiltered)
						ui.id(R.id.fields_of_law_name).background(R.drawable.list_item_checkmark_top);
					else
						ui.id(R.id.fields_of_law_name).background(R.drawable.list_item_header_top);
				}

				if(position == fieldsOfLaw.size() -1) {
					if(model.isFiltered)
						ui.id(R.id.fields_of_law_name).background(R.drawable.list_item_checkmark_bottom);
					else
						ui.id(R.id.fields_of_law_name).background(R.drawable.list_item_header_bottom);


					ui.id(R.id.fields_of_law_divider).gone();
				}	

				// Underscores are stripped only from group names; child names are shown unchanged.
				ui.id(R.id.fields_of_law_name).text(model.name.replace("_", ""));
			}

			@Override
			protected void fillChildView(int position, FieldOfLaw model, View view, UiQuery ui) {

				if(model.isFiltered)
					ui.id(R.id.fields_of_law_name).background(R.drawable.list_subitem_checkmark_middle);
				else
					ui.id(R.id.fields_of_law_name).background(R.drawable.list_subitem_selector_middle);

				// Child position 0 is the select-all row, which is drawn with item backgrounds
				// instead of subitem ones.
				if(position == 0) {
					if(model.isFiltered)
						ui.id(R.id.fields_of_law_name).background(R.drawable.list_item_checkmark_middle);
					else
						ui.id(R.id.fields_of_law_name).background(R.drawable.list_item_selector_middle);
				}	

				ui.id(R.id.fields_of_law_name).text(model.name);
			}
		};

		ExpandableListView list = (ExpandableListView) ui.id(R.id.filter_list).getView();
		list.setAdapter(filterAdapter);

	}

}
