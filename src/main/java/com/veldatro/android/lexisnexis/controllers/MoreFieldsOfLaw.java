/*
 * Shows fields of law as an expandable list whose children are subfields, and toggles the user's
 * subscription to them. onQuery builds the groups and one flat child list, putting a cloned
 * "select all" row ahead of each group's subfields and marking every child from the user's stored
 * field ids. onShow must run after onQuery, since its adapter is built from those two lists. A
 * child click starts ToggleFieldOfLaw, which calls the subscription API off the UI thread, flips
 * the shared model flags, and then redraws the list through the adapter.
 */
package com.veldatro.android.lexisnexis.controllers;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;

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

public class MoreFieldsOfLaw extends Controller {
	
	/**
	 * Top-level fields; group positions in the adapter index this list, and its size marks the
	 * last group for styling.
	 */
	private ModelList<FieldOfLaw> fieldsOfLaw;
	/**
	 * Children of all groups in one list, each tied to its parent by setGroupModel.
	 */
	private ModelList<FieldOfLaw> subfields;
	private ExpandableModelAdapter<FieldOfLaw> fieldsOfLawAdapter;
	
	public MoreFieldsOfLaw(){}
	
	protected void onCreate() throws Exception {
		super.onCreate();
		((ExpandableListView) ui.id(R.id.fields_of_law_list).getView()).setOnChildClickListener(new OnChildClickListener(){
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// The positions are boxed and handed to the task, which looks the child up again
				// from the adapter. Returning false leaves the click marked as not handled.
				new ToggleFieldOfLaw().execute(new Integer(groupPosition), new Integer(childPosition));
				return false;
			}
		});
	}

	@Override
	protected void onQuery() throws Exception {
		fieldsOfLaw = new ModelList<FieldOfLaw>();
		subfields = new ModelList<FieldOfLaw>();
		
		fieldsOfLaw.addAll(API.getFieldsOfLaw());
		for(int i=0; i<fieldsOfLaw.size(); i++) {
			ArrayList<FieldOfLaw> subfieldsOfField = API.getSubFieldsOfLawsByID(fieldsOfLaw.get(i).id);
			
			// The clone carries the group's id, so its checked state follows whether the group id
			// itself is in the user's list, and toggling it adds or removes that id.
			FieldOfLaw selectAllHeader = (FieldOfLaw)fieldsOfLaw.get(i).clone();
			
			for(int j=0; j<subfieldsOfField.size(); j++) {
				subfieldsOfField.get(j).setGroupModel(fieldsOfLaw.get(i));
			}
			
			// Ein Subfield, das alles markiert
			selectAllHeader.name = activity.getText(R.string.select_all).toString();
			selectAllHeader.setGroupModel(fieldsOfLaw.get(i));
			subfields.add(selectAllHeader);
			
			// The header goes in before the subfields; the toggle task treats child 0 of every
			// group as this header.
			subfields.addAll(subfieldsOfField);
		}
		
		for(int j=0; j<subfields.size(); j++) {
			Log.i("ln", "FieldOfLawList: "+App.user.fieldsOfLaw.toString());
			
			// Marks every child, header rows included, by id membership; for example, a header
			// whose group id is stored shows checked even if none of its subfields are.
			if(App.user.fieldsOfLaw.contains(subfields.get(j).id)) {
				subfields.get(j).isSubscripted = true;
				Log.i("ln", "FieldOfLawMarked: "+subfields.get(j).id);
			}else{
				subfields.get(j).isSubscripted = false;
				Log.i("ln", "FieldOfLawNOTmarket: "+subfields.get(j).id);
			}
		}
	}

	@Override
	protected void onShow() throws Exception {
		activity.setHeaderText("Rechtsgebiete", 2);
		
		fieldsOfLawAdapter = new ExpandableModelAdapter<FieldOfLaw>(activity, R.layout.more_fields_of_law_list_header, fieldsOfLaw, R.layout.more_fields_of_law_list_item, subfields) {
			@Override
			protected void fillParentView(int position, FieldOfLaw model, View view, UiQuery ui) {
				// Middle style is the default, and the first and last group override it below.
				// With one group, position 0 is also the last, so the bottom style wins.
				if(model.isSubscripted) 
					ui.id(R.id.fields_of_law_name).background(R.drawable.list_item_checkmark_middle);
				else 
					ui.id(R.id.fields_of_law_name).background(R.drawable.list_item_header_middle);
				
				// Set visible on every fill so that only the last group loses its divider.
				ui.id(R.id.fields_of_law_divider).visible();
				
				if(position == 0) {
					if(model.isSubscripted) 
						ui.id(R.id.fields_of_law_name).background(R.drawable.list_item_checkmark_top);
					else 
						ui.id(R.id.fields_of_law_name).background(R.drawable.list_item_header_top);
				}
				
				if(position == fieldsOfLaw.size()-1) {
					if(model.isSubscripted) 
						ui.id(R.id.fields_of_law_name).background(R.drawable.list_item_checkmark_bottom);
					else 
						ui.id(R.id.fields_of_law_name).background(R.drawable.list_item_header_bottom);
					
					ui.id(R.id.fields_of_law_divider).gone();
				}
				
				// Underscores are dropped from group names only; child names are shown as given.
				ui.id(R.id.fields_of_law_name).text(model.name.replace("_", ""));
			}

			@Override
			protected void fillChildView(int position, FieldOfLaw model, View view, UiQuery ui) {
				if(model.isSubscripted) 
					ui.id(R.id.fields_of_law_name).background(R.drawable.list_subitem_checkmark_middle);
				else 
					ui.id(R.id.fields_of_law_name).background(R.drawable.list_subitem_selector_middle);
				
				// Child 0 is the select-all row and takes the item-level style instead of the
				// subitem one.
				if(position == 0) {
					if(model.isSubscripted) 
						ui.id(R.id.fields_of_law_name).background(R.drawable.list_item_checkmark_middle);
					else 
						ui.id(R.id.fields_of_law_name).background(R.drawable.list_item_selector_middle);
				}
					
				ui.id(R.id.fields_of_law_name).text(model.name);
			}
			
		};
		
		ExpandableListView list = (ExpandableListView) ui.id(R.id.fields_of_law_list).getView();
		list.setAdapter(fieldsOfLawAdapter);
		
	}
	
	
	private class ToggleFieldOfLaw extends AsyncTask<Integer, Integer, Long> {
		
    	@Override
		protected void onPreExecute() {
			// Progress is shown only while this controller's activity is the current one; the same
			// check guards the API work.
			if(activity==App.activity) activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.setVisible(true, R.id.Progress, 2);
				}
			});
		}
    	
	    protected Long doInBackground(Integer... positionArray) {
	    	
	    	Integer groupPosition = positionArray[0];
	    	Integer childPosition = positionArray[1];
	    	
	    	if(activity==App.activity) {
	    		
	    		// Looked up without moving the shared UiQuery, which the UI thread uses meanwhile.
	    		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.fields_of_law_list);
	    		
	    		ExpandableModelAdapter<FieldOfLaw> adapter = (ExpandableModelAdapter<FieldOfLaw>) list.getExpandableListAdapter();
				FieldOfLaw field = (FieldOfLaw) adapter.getChild(groupPosition, childPosition);
				FieldOfLaw firstfield = null;
				// The group's select-all row, needed to clear it when a single subfield is
				// unsubscribed.
				if(childPosition != 0) firstfield = (FieldOfLaw) adapter.getChild(groupPosition, 0);
				
				// Extra Behandlung von HeaderItems (Select All)
				try {
					if(childPosition == 0) {
						ModelList<FieldOfLaw> children = adapter.getChildrenFromGroup(groupPosition);
						
						// Starts at 1 to skip the header; every subfield is set to the opposite of
						// the header's current state, then the header itself is toggled below. A
						// failing call ends the loop, leaving earlier subfields changed and later
						// ones untouched.
						for(int i=1; i<children.size(); i++) {
							if(field.isSubscripted) {
								API.removeRGFromSubscription(App.general.superID, children.get(i).id);
								children.get(i).isSubscripted = false;
							}else{
								API.addRGToSubscription(App.general.superID, children.get(i).id);
								children.get(i).isSubscripted = true;
							}
						}
					}
					
					if(field.isSubscripted) {
						// Unsubscribing one subfield also clears a checked select-all row, since
						// the group is no longer fully selected. Subscribing a subfield never
						// checks the header, even when it was the last one missing.
						if(childPosition != 0 && firstfield.isSubscripted) {
							API.removeRGFromSubscription(App.general.superID, firstfield.id);
							firstfield.isSubscripted = false;
						}
						// Each flag changes only after its API call returns, so a failed call
						// leaves that row as it was.
						API.removeRGFromSubscription(App.general.superID, field.id);
						field.isSubscripted = false;
					}else{
						API.addRGToSubscription(App.general.superID, field.id);
						field.isSubscripted = true;
					}
					
				} catch (MalformedURLException e) {
					App.handleException(e);
					e.printStackTrace();
				} catch (DownloadException e) {
					App.handleException(e);
					e.printStackTrace();
				} catch (APICallErrorException e) {
					// API errors are only printed and are not passed to App.handleException.
					e.printStackTrace();
				}
	    	}
	        return null;
	    }
	    
		@Override
		protected void onPostExecute(Long result) {
			// Runs on the UI thread, redrawing rows from the flags changed in the background, and
			// hides the progress indicator even when the activity check skipped the work.
			fieldsOfLawAdapter.notifyDataSetChanged();
			activity.setVisible(false, R.id.Progress, 2);
		}
		
	}
	
}
