/*
 * Runs the fields-of-law step of registration. onQuery fetches every top-level field and its
 * subfields from the API, marks those listed in App.user.fieldsOfLaw as subscribed, and puts a
 * cloned "select all" entry first in each group. onShow binds both lists to an expandable adapter
 * that draws checked and unchecked rows. A child tap starts ToggleFieldOfLaw, which adds or
 * removes subscriptions through the API in the background and refreshes the list afterwards. The
 * next button leads on to RegistrationTopics.
 */
package com.veldatro.android.lexisnexis.controllers;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ExpandableListView;

import com.veldatro.android.lexisnexis.R;
import com.veldatro.android.lexisnexis.api.API;
import com.veldatro.android.lexisnexis.api.APICallErrorException;
import com.veldatro.android.lexisnexis.core.App;
import com.veldatro.android.lexisnexis.core.Controller;
import com.veldatro.android.lexisnexis.core.DownloadException;
import com.veldatro.android.lexisnexis.core.ExpandableModelAdapter;
import com.veldatro.android.lexisnexis.core.ModelList;
import com.veldatro.android.lexisnexis.core.UiQuery;
import com.veldatro.android.lexisnexis.pojos.FieldOfLaw;

import java.net.MalformedURLException;
import java.util.ArrayList;

public class RegistrationFieldsOfLaw extends Controller {
	
	private ModelList<FieldOfLaw> fieldsOfLaw;
	/**
	 * All child rows of every group in one flat list, each group's select-all entry followed by
	 * its subfields, with each entry linked to its header through setGroupModel.
	 */
	private ModelList<FieldOfLaw> subfields;
	private ExpandableModelAdapter<FieldOfLaw> fieldsOfLawAdapter;
	
	@Override
	protected void onCreate() throws Exception {
		super.onCreate();
		// Looked up in flipper page 4, the same index ToggleFieldOfLaw uses for the progress view.
		activity.getIdInFlipper(R.id.register_bar_button_next,4).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.getController(RegistrationTopics.class).show();
			}
		});
		
		((ExpandableListView) ui.id(R.id.fields_of_law_list).getView()).setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// Only the positions are passed; the task resolves them against the adapter in the
				// background.
				new ToggleFieldOfLaw().execute(new Integer(groupPosition), new Integer(childPosition));
				return false;
			}
		});
		
	}
	
	@Override
	protected void onQuery() throws Exception {
		
		if (fieldsOfLaw != null) {
			// Both lists are rebuilt from scratch on every query, and the old ones are emptied
			// first.
			fieldsOfLaw.clear();
		}
		fieldsOfLaw = new ModelList<FieldOfLaw>();
		
		if (subfields != null) {
			subfields.clear();
		}
		subfields = new ModelList<FieldOfLaw>();
		
		// load fields of law and their subfields from the server
		fieldsOfLaw.addAll(API.getFieldsOfLaw());
		for (int i = 0; i < fieldsOfLaw.size(); i++){
			ArrayList<FieldOfLaw> holder = API.getSubFieldsOfLawsByID(fieldsOfLaw.get(i).id);
			// The group is cloned so the select-all row can carry its own name and flag without
			// altering the header.
			FieldOfLaw tmp = (FieldOfLaw) fieldsOfLaw.get(i).clone();
			for (int j = 0; j < holder.size(); j++){
				holder.get(j).isSubscripted = false;
				holder.get(j).setGroupModel(fieldsOfLaw.get(i));
				
				if (App.user != null) {
					// Each entry of the user's list is compared with equals against the subfield
					// id and the group id. This check sits inside the child loop, so a group with
					// no subfields keeps the select-all flag it was cloned with.
					for (int k = 0; k < App.user.fieldsOfLaw.size(); k++){
						if (App.user.fieldsOfLaw.get(k).equals(holder.get(j).id)) {
							holder.get(j).isSubscripted = true;
						}
						if (App.user.fieldsOfLaw.get(k).equals(tmp.id)) {
							tmp.isSubscripted = true;
						}
					}
				}
			}
			// Renamed to the localized select-all text and added before the real subfields, so it
			// becomes child 0 of its group, which ToggleFieldOfLaw relies on.
			tmp.name = activity.getText(R.string.select_all).toString();
			tmp.setGroupModel(fieldsOfLaw.get(i));
			subfields.add(tmp);
			subfields.addAll(holder);
		}
		
	}
	
	@Override
	protected void onShow() throws Exception {
		activity.setHeaderText("Registrierung",super.getViewFlipperIndex());
		
		activity.getIdInFlipper(R.id.registration_bar, getViewFlipperIndex()).visible();
		
		// On this step only the next button of the registration bar is shown.
		activity.getIdInFlipper(R.id.register_bar_button_back, getViewFlipperIndex()).gone();
		activity.getIdInFlipper(R.id.register_bar_button_abort, getViewFlipperIndex()).gone();
		activity.getIdInFlipper(R.id.register_bar_button_finish, getViewFlipperIndex()).gone();
		activity.getIdInFlipper(R.id.register_bar_button_next, getViewFlipperIndex()).visible();
		
		fieldsOfLawAdapter = new ExpandableModelAdapter<FieldOfLaw>(activity, R.layout.more_fields_of_law_list_header, fieldsOfLaw, R.layout.more_fields_of_law_list_item, subfields) {
			@Override
			protected void fillParentView(int position, FieldOfLaw model, View view, UiQuery ui) {
				if (model.isSubscripted) {
					ui.id(R.id.fields_of_law_name).background(R.drawable.list_item_checkmark_middle);
				} else {
					ui.id(R.id.fields_of_law_name).background(R.drawable.list_item_header_middle);
				}
				
				ui.id(R.id.fields_of_law_divider).visible();

				// das erste und letzte Header bekommt angepasstes Layout
				if (position == 0) {
					if (model.isSubscripted) {
						ui.id(R.id.fields_of_law_name).background(R.drawable.list_item_checkmark_top);
					} else {
						ui.id(R.id.fields_of_law_name).background(R.drawable.list_item_header_top);
					}
				} 
				
				if (position == fieldsOfLaw.size() - 1) {
					if (model.isSubscripted) {
						ui.id(R.id.fields_of_law_name).background(R.drawable.list_item_checkmark_bottom);
					} else {
						ui.id(R.id.fields_of_law_name).background(R.drawable.list_item_header_bottom);
					}
					
					ui.id(R.id.fields_of_law_divider).gone();
				}
				
				
				// Underscores are stripped from header names only; child rows show the name
				// unchanged.
				ui.id(R.id.fields_of_law_name).text(model.name.replace("_",""));
			}
			
			@Override
			protected void fillChildView(int position, FieldOfLaw model, View view, UiQuery ui) {
				
				if (model.isSubscripted) {
					ui.id(R.id.fields_of_law_name).background(R.drawable.list_subitem_checkmark_middle);
				} else {
					ui.id(R.id.fields_of_law_name).background(R.drawable.list_subitem_selector_middle);
				}
				
				// das erste bekommt angepasstes Layout
				if (position == 0) {					
					if (model.isSubscripted) {
						ui.id(R.id.fields_of_law_name).background(R.drawable.list_item_checkmark_middle);
					} else {
						ui.id(R.id.fields_of_law_name).background(R.drawable.list_item_selector_middle);
					}
				} 

				ui.id(R.id.fields_of_law_name).text(model.name);
			}
		};
		ExpandableListView list = (ExpandableListView)ui.id(R.id.fields_of_law_list).getView();
		list.setAdapter(fieldsOfLawAdapter);
	}
	
	private class ToggleFieldOfLaw extends AsyncTask<Integer,Integer,Long> {
		
		@Override
		protected void onPreExecute() {
			if (activity == App.activity) {
				activity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						ui.id(R.id.Progress).visible();
						activity.setVisible(true,R.id.Progress,4);
					}
				});
			}
		}
		@Override
		protected Long doInBackground(Integer... positionArray) {
			// Group first, then child position, in the order onChildClick passes them.
			Integer groupPosition = positionArray[0];
			Integer childPosition = positionArray[1];
			
			// If another activity has become current meanwhile, nothing changes and only the
			// refresh in onPostExecute runs.
			if (activity == App.activity) {
				// Looked up without moving the shared UiQuery, which the UI thread uses meanwhile.
				ExpandableListView list = (ExpandableListView)activity.findViewById(R.id.fields_of_law_list);
				ExpandableModelAdapter<FieldOfLaw> adapter = (ExpandableModelAdapter<FieldOfLaw>)list.getExpandableListAdapter();
				
				FieldOfLaw field = (FieldOfLaw) adapter.getChild(groupPosition, childPosition);
				
				FieldOfLaw firstfield = null; 
				if (childPosition != 0) {
					firstfield = (FieldOfLaw)adapter.getChild(groupPosition, 0);
				}
				
				try {
					//Wenn es der select_all button war, dann wird jedes RG SubscripToggled außer dem FirstField
					if (childPosition == 0) {
						// Each real subfield, from index 1 onward, is set to the opposite of the
						// select-all entry's current state, and the code below then toggles the
						// entry itself. For example, with select-all unchecked and three subfields
						// there are three add calls and a fourth for the entry, and all four end
						// checked.
						ModelList<FieldOfLaw> children = adapter.getChildrenFromGroup(groupPosition);
						for (int i = 1; i < children.size(); i++){
							if (field.isSubscripted) {
								API.removeRGFromSubscription(App.general.superID, children.get(i).id);
								children.get(i).isSubscripted = false;
							} else {
								API.addRGToSubscription(App.general.superID, children.get(i).id);
								children.get(i).isSubscripted = true;
							}
						}					
					}
					
					// IST die RG schon in der Subscription
					if (field.isSubscripted) {
						// UNSELECT
						// uncheck auf der < ersten SubscriptionRG & remove von Superid
						if (childPosition != 0 && firstfield.isSubscripted) {
							// Unchecking any subfield also unsubscribes and unchecks its group's
							// select-all entry, but checking a subfield never checks it.
							API.removeRGFromSubscription(App.general.superID, firstfield.id);
							firstfield.isSubscripted = false;
						}
						
						// aus der Subscription entfernen & unchecked
						API.removeRGFromSubscription(App.general.superID, field.id);
						field.isSubscripted = false;
					} else {
						// SELECT
						// ist nicht in der Subscription & checked
						API.addRGToSubscription(App.general.superID, field.id);
						field.isSubscripted = true;
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (DownloadException e) {
					e.printStackTrace();
				} catch (APICallErrorException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Long result) {
			// The flags were changed on the models in the background, and the list redraws them
			// here on the UI thread.
			fieldsOfLawAdapter.notifyDataSetChanged();
			
			activity.setVisible(false,R.id.Progress,4);
		}
	}
}
