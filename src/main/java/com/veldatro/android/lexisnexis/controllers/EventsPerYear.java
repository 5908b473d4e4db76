/*
 * Shows one quarter of a year's events as three month lists, each filled by its own background
 * task and shown in a pull-to-refresh list. onCreate wires the header, year and quarter buttons,
 * which change the CalendarView model and requery. onQuery attaches refresh and item-click
 * listeners and calls updateList once per list. updateList starts a GetDataTask that fetches one
 * month's events off the UI thread, optionally keeps only the user's own events, and in
 * onPostExecute installs a new SectionListAdapter and stores it in the matching field. A failed
 * load shows a connection-error view that retries on tap.
 */
package com.veldatro.android.lexisnexis.controllers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.veldatro.android.lexisnexis.R;
import com.veldatro.android.lexisnexis.api.API;
import com.veldatro.android.lexisnexis.core.App;
import com.veldatro.android.lexisnexis.core.Controller;
import com.veldatro.android.lexisnexis.core.SectionListAdapter;
import com.veldatro.android.lexisnexis.core.SectionListItem;
import com.veldatro.android.lexisnexis.core.UiQuery;
import com.veldatro.android.lexisnexis.core.Utils;
import com.veldatro.android.lexisnexis.pojos.BackStackItem;
import com.veldatro.android.lexisnexis.pojos.CalendarView;
import com.veldatro.android.lexisnexis.pojos.Content;
import com.veldatro.android.lexisnexis.pojos.ContentList;
import com.veldatro.android.lexisnexis.widgets.UltimateListView;

import java.util.ArrayList;

/**
 * Controller whose model is a CalendarView holding the selected year, quarter and the three month
 * dates and labels the lists read.
 */
public class EventsPerYear extends Controller<CalendarView> {

	/**
	 * Static, so it is shared by every instance; onCreate reads it to pick the content type, while
	 * the header click handler and each GetDataTask read it again at the time they run.
	 */
	public static boolean userEvents=false;
	
	/**
	 * Holds only the most recently started task, because each updateList call overwrites it;
	 * onDestroy cancels that one.
	 */
	private GetDataTask getData;
	
	 /**
	  * Adapter currently bound to each list, or null before its first successful load; GetDataTask
	  * takes it as its starting adapter and writes the new one back here, and the click listeners
	  * resolve tapped rows through it.
	  */
	 private SectionListAdapter firstSectionAdapter;
	 private SectionListAdapter secondSectionAdapter;
	 private SectionListAdapter thirdSectionAdapter;
		 
	@Override
	protected void onCreate() throws Exception {

		super.onCreate();
		
		if(userEvents){
			type=ContentList.Type.EVENTS_USER;
		}else{
			type=ContentList.Type.EVENTS;
		}
		// The header button leaves the year view for the plain content list, using the type and
		// title that match the userEvents flag at tap time.
		activity.getIdInDefaultFlipper(R.id.HeaderTextButton, 1).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Controller<ContentList> events = activity.getController(ContentListView.class);
				
				if(!userEvents){
					events.setType(ContentList.Type.EVENTS);
					events.setModel(new ContentList(ContentList.Type.EVENTS, "Termine"));
					events.show();
				}else{
					events.setType(ContentList.Type.EVENTS_USER);
					events.setModel(new ContentList(ContentList.Type.EVENTS_USER, "Meine Termine"));
					events.show();
				}
			}
		});
		
		activity.getIdInDefaultFlipper(R.id.calendar_bar_button_back, 1).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Year and quarter buttons all follow one pattern: move the model, mark the data
				// stale with forceRequery, then redraw with show.
				model.getPreviousYear();
				forceRequery();
				show();
				
			}
		});
		
		activity.getIdInDefaultFlipper(R.id.calendar_bar_button_next, 1).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				model.getNextYear();
				forceRequery();
				show();
				
			}
		});
		
		activity.getIdInDefaultFlipper(R.id.calendar_bar_button_quartal_1, 1).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// The quarter number passed here is the value onShow later matches in its switch
				// to highlight buttons 1 to 4.
				model.getQuarter(1);
				forceRequery();
				show();
				
			}
		});
		
		activity.getIdInDefaultFlipper(R.id.calendar_bar_button_quartal_2, 1).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				model.getQuarter(2);
				forceRequery();
				show();
				
			}
		});
		
		activity.getIdInDefaultFlipper(R.id.calendar_bar_button_quartal_3, 1).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				model.getQuarter(3);
				forceRequery();
				show();
				
			}
		});
		
		activity.getIdInDefaultFlipper(R.id.calendar_bar_button_quartal_4, 1).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				model.getQuarter(4);
				forceRequery();
				show();
				
			}
		});
	
	}

	/**
	 * Listeners are attached here rather than in onCreate; each refresh listener reloads only its
	 * own list, with that list's header, empty-text and progress ids.
	 */
	@Override
	protected void onQuery() throws Exception {
		
		((UltimateListView) getRid(R.id.first_list).getView()).setOnRefreshListener(new UltimateListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
            	
            	updateList(R.id.first_list,R.id.first_list_header,R.id.first_noDataText,R.id.first_list_progress);
            	
            }
        });
		
		getRid(R.id.first_list).getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// The list's position is one higher than the adapter index, so a tap on position 1
				// reads adapter item 0; only SectionListItem entries open content, and anything
				// else, such as a section header, is only logged.
				Object object = firstSectionAdapter.getItem(position - 1);
				if (object instanceof SectionListItem) {
					Content content = (Content) ((SectionListItem) firstSectionAdapter.getItem(position - 1)).item;
					showWebViewWithContent(content);
				}
				else {
					Log.v("ln","SectionHeaderClicked");
				}
			}
		});
		
		
		((UltimateListView) getRid(R.id.second_list).getView()).setOnRefreshListener(new UltimateListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
            	
            	updateList(R.id.second_list,R.id.second_list_header,R.id.second_noDataText,R.id.second_list_progress);
            	
            }
        });
		
		getRid(R.id.second_list).getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				Object object = secondSectionAdapter.getItem(position - 1);
				if (object instanceof SectionListItem) {
					Content content = (Content) ((SectionListItem) secondSectionAdapter.getItem(position - 1)).item;
					showWebViewWithContent(content);
				}
				else {
					Log.v("ln","SectionHeaderClicked");
				}
			}
		});
		
		((UltimateListView) getRid(R.id.third_list).getView()).setOnRefreshListener(new UltimateListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                 
            	updateList(R.id.third_list,R.id.third_list_header,R.id.third_noDataText,R.id.third_list_progress);
            	
            }
        });
		
		getRid(R.id.third_list).getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				Object object = thirdSectionAdapter.getItem(position - 1);
				if (object instanceof SectionListItem) {
					Content content = (Content) ((SectionListItem) thirdSectionAdapter.getItem(position - 1)).item;
					showWebViewWithContent(content);
				}
				else {
					Log.v("ln","SectionHeaderClicked");
				}
			}
		});
		
		// Starts three independent loads; they may finish in any order, and each updates only its
		// own list and header.
		updateList(R.id.first_list,R.id.first_list_header,R.id.first_noDataText,R.id.first_list_progress);
		updateList(R.id.second_list,R.id.second_list_header,R.id.second_noDataText,R.id.second_list_progress);
		updateList(R.id.third_list,R.id.third_list_header,R.id.third_noDataText,R.id.third_list_progress);
		
	}
	
	
	/**
	 * Opens the content in the web-view controller and replaces the whole back stack with a new
	 * list holding just that one entry.
	 */
	protected void showWebViewWithContent(Content content) {

		final Controller<Content> controllerToShow = activity.getController(ContentWebView.class);
		
		controllerToShow.setModel(content);
		
		activity.backStack = new ArrayList<BackStackItem>();
		activity.backStack.add(new BackStackItem(ContentWebView.class, content, controllerToShow.getViewFlipperIndex()));

		controllerToShow.show();
	}

	/**
	 * Fills the bar labels from the model, for example "Jahr " plus model.previousYear on the back
	 * button, and shows every bar control before the month lists.
	 */
	@Override
	protected void onShow() throws Exception {

		getRid(R.id.HeaderText).getTextView().setText("Jahr " + model.year);
		getRid(R.id.calendar_bar_button_back).getTextView().setText("Jahr " + model.previousYear);
		getRid(R.id.calendar_bar_button_back).visible();
		
		getRid(R.id.calendar_bar_button_next).getTextView().setText("Jahr " + model.nextYear);
		getRid(R.id.calendar_bar_button_next).visible();
		getRid(R.id.HeaderTextButton).visible();
		getRid(R.id.HeaderTextButton).getButton().setText("Jahresansicht");
		getRid(R.id.HeaderTextButton).getButton().setBackgroundResource(R.drawable.button_blue);
		getRid(R.id.calendar_bar_button_quartal_1).visible();
		getRid(R.id.calendar_bar_button_quartal_2).visible();
		getRid(R.id.calendar_bar_button_quartal_3).visible();
		getRid(R.id.calendar_bar_button_quartal_4).visible();
		
		((Button) getRid(R.id.calendar_bar_button_quartal_1).getView()).setSelected(false);
		((Button) getRid(R.id.calendar_bar_button_quartal_2).getView()).setSelected(false);
		((Button) getRid(R.id.calendar_bar_button_quartal_3).getView()).setSelected(false);
		((Button) getRid(R.id.calendar_bar_button_quartal_4).getView()).setSelected(false);
		// All four quarter buttons are cleared first, so exactly the one matching model.quarter
		// ends up selected; a quarter outside 1 to 4 leaves none selected.
		switch (model.quarter) {
		case 1:
			
			((Button) getRid(R.id.calendar_bar_button_quartal_1).getView()).setSelected(true);
			
			break;
		case 2:
			
			((Button) getRid(R.id.calendar_bar_button_quartal_2).getView()).setSelected(true);
			
			break;
		case 3:
			
			((Button) getRid(R.id.calendar_bar_button_quartal_3).getView()).setSelected(true);
			
			break;
		case 4:
			
			((Button) getRid(R.id.calendar_bar_button_quartal_4).getView()).setSelected(true);
			
			break;

		default:
			break;
		}
		
		// Headers first get the plain month name; onPostExecute later appends the event count once
		// a non-empty month has loaded.
		getRid(R.id.first_list_header).text(model.firstMonth);
		getRid(R.id.first_list).visible();
		getRid(R.id.second_list_header).text(model.secondMonth);
		getRid(R.id.second_list).visible();
		getRid(R.id.third_list_header).text(model.thirdMonth);
		getRid(R.id.third_list).visible();
		getRid(R.id.calendar_bar).visible();

		forceRequery();
		show();
		
	}
	
	/**
	 * Looks an id up inside this controller's own flipper page, unlike onCreate, which addresses
	 * page 1 directly.
	 */
	private UiQuery getRid(int id) {
		return activity.getIdInDefaultFlipper(id, getViewFlipperIndex());
	}

	@Override
	protected void onQueryFailure(Exception e) throws Exception {
		
		onQueryFailureHandle(e);
	}
	
	/**
	 * Also called from GetDataTask on the UI thread; a tap on the error view re-runs onQuery and
	 * onShow and hides the view only if neither throws, otherwise App.handleException receives the
	 * error.
	 */
	public void onQueryFailureHandle(Exception e) throws Exception {
		
		getRid(R.id.connectionError).visible();
		getRid(R.id.connectionError).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				try {
					onQuery();
					onShow();
					getRid(R.id.connectionError).gone();
				} catch (Exception e) {
					App.handleException(e);
				}
			}
		});
	}
	
	/**
	 * Cancels the pending task with interruption allowed and drops the reference before the base
	 * class tears down.
	 */
	@Override
	protected void onDestroy() throws Exception {
		if (getData != null) {
			getData.cancel(true);
			getData = null;
		}
		System.gc();

		super.onDestroy();
	}

	
	/**
	 * Creates and executes a task for one list, then on the UI thread puts that list into its
	 * refresh state and scrolls it to the top, skipping both when the list view is not found.
	 */
	public void updateList(final int listID,final int listHeader,final int noDataTextID,final int progressID){
		getData = new GetDataTask(listID,listHeader,noDataTextID,progressID);
		getData.execute();
		activity.runOnUiThread(new Runnable() {
 		    @Override
 		    public void run() {
 		    	if(getRid(listID).getListView() != null){
 		    		((UltimateListView) getRid(listID).getListView()).prepareForRefresh();
					((UltimateListView) getRid(listID).getListView()).setSelection(0);
 		    	}
 		    }
 		});
	}

	/**
	 * Loads one month for one list; its fields carry data from doInBackground to onPostExecute,
	 * and the String[] result is always null and unused.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {
		
		/**
		 * Filled on the worker thread; stays null when the load throws, which tells onPostExecute
		 * to keep the previous adapter.
		 */
		private SectionListItem[] updateArray;
		private StandardArrayAdapter contentAdapter;
		private SectionListAdapter sectionAdapter;
		private ArrayList<Content> contentList;
		private ArrayList<Content> contentListUser;
		private ArrayList<Content> contentListAll;
		
		private int listID;
		private int noDataTextID;
		private int progressID;
		private int listHeader;
		
		/**
		 * The list id decides both which month is fetched and which stored adapter this task
		 * starts from; an unknown id leaves the adapter null.
		 */
		public GetDataTask(final int listID,final int listHeader, final int noDataTextID, final int progressID) {
			this.listID=listID;
			this.listHeader=listHeader;
			this.noDataTextID=noDataTextID;
			this.progressID=progressID;
			
			switch (listID) {
			case R.id.first_list:
				this.sectionAdapter=firstSectionAdapter;
				break;
				
			case R.id.second_list:
				this.sectionAdapter=secondSectionAdapter;
				break;
					
			case R.id.third_list:
				this.sectionAdapter=thirdSectionAdapter;
				break;
			default:
				break;
			}
		
			
		}

		@Override
		protected String[] doInBackground(Void... params) {
			
			// The spinner replaces the list only when there is nothing to show yet, so refreshing
			// an already filled list keeps its rows visible while loading.
			activity.runOnUiThread(new Runnable() {
		        @Override
		        public void run() {
		        	if(sectionAdapter==null||sectionAdapter.isEmpty()){
		        		getRid(listID).gone();
			    		getRid(noDataTextID).gone();
			    		getRid(progressID).visible();
		        	}
		        }
		    });
			
			try{
				
				// Sets up the API first if the app-wide general object is not there yet, so the
				// fetches below can run.
				if (App.general == null) {
					App.initAPI();
				}
				
				// The user's events are fetched on every load, even when userEvents is false and
				// the result goes unused.
				contentListUser = API.getUserEvents(App.user.superID);
				
				contentList = new ArrayList<Content>();
			
				switch (listID) {
				case R.id.first_list:
					
					contentListAll = API.getEventsOfDateRange(model.firstMonthDate, model.firstMonthDate.getEndOfMonth());
					
					// Keeps events of this month whose id matches one of the user's events,
					// ordered by the user's list; a user event listed twice is added twice, and a
					// month with none of them gives an empty list.
					if(userEvents){
						contentList.clear();
						for (Content content : contentListUser) {
							for (Content contentActual : contentListAll) {
								if(contentActual.id==content.id)contentList.add(contentActual);
							}
						}
						
					}else{
						contentList=contentListAll;
					}
					
					break;
					
				case R.id.second_list:
					
					contentListAll = API.getEventsOfDateRange(model.secondMonthDate, model.secondMonthDate.getEndOfMonth());
						
					if(userEvents){
						contentList.clear();
						for (Content content : contentListUser) {
							for (Content contentActual : contentListAll) {
								if(contentActual.id==content.id)contentList.add(contentActual);
							}
						}
						
					}else{
						contentList=contentListAll;
					}
					
					break;
						
				case R.id.third_list:
					
					contentListAll = API.getEventsOfDateRange(model.thirdMonthDate, model.thirdMonthDate.getEndOfMonth());
					
					if(userEvents){
						contentList.clear();
						for (Content content : contentListUser) {
							for (Content contentActual : contentListAll) {
								if(contentActual.id==content.id)contentList.add(contentActual);
							}
						}
						
					}else{
						contentList=contentListAll;
					}
					
					break;
				default:
					break;
				}
			
				// Small non-empty results are padded to a minimum length, 8 rows on phones and 50
				// on tablets, apparently so the list is tall enough for the pull-to-refresh
				// gesture.
				int minElementsforPullToRefreshToWork = 8;
				
				if (Utils.getDeviceType(activity) == Utils.DeviceType.TABLET) {
				
					minElementsforPullToRefreshToWork = 50;
					
				}
				
				int size = contentList.size();
				
				// For example 3 events on a phone give an array of 8 with slots 3 to 7 left null,
				// which getView renders with the content hidden; 0 events stay 0, and 60 stay 60.
				if(size!=0 && size < minElementsforPullToRefreshToWork){
					size=minElementsforPullToRefreshToWork;
				}
				
				updateArray = new SectionListItem[size];
			
				for (int i = 0; i < contentList.size(); i++) {
					
						updateArray[i] = new SectionListItem(contentList.get(i), contentList.get(i).getDate());
						
				}
				
				// updateArray.length is already at least the minimum here, so this loop's start
				// exceeds its bound and its body does not run.
				if(size!=0){
					for (int i = updateArray.length+1; i <= minElementsforPullToRefreshToWork; i++) {
					
						updateArray[i] = new SectionListItem(null,null);
						
					}
				}
			
			}catch(Exception e) {
				// Any failure in the fetch or the filter ends here, and the error view is shown on
				// the UI thread with a new, empty exception.
				updateArray = null;
				Log.e("ln","Exception during refresh!");
				e.printStackTrace();
				
				activity.runOnUiThread(new Runnable() {
			        @Override
			        public void run() {
			        	try {
							onQueryFailureHandle(new Exception());
						} catch (Exception e) {
							Log.e("ln","Exception during refresh!2");
							e.printStackTrace();
						}
			        }

			    });
				
			}
			
			return null;
		
		}
		
		/**
		 * Runs on the UI thread; a new adapter is built only from a successful load, otherwise
		 * sectionAdapter is still the one taken in the constructor.
		 */
		@Override
		protected void onPostExecute(String[] result) {
			try{
				if (updateArray != null) {

					contentAdapter = new StandardArrayAdapter(activity, R.id.content_title, updateArray);

					sectionAdapter = new SectionListAdapter(activity.getLayoutInflater(), contentAdapter);

					((UltimateListView) getRid(listID).getListView()).setAdapter(sectionAdapter);
					
					sectionAdapter.notifyDataSetChanged();
					
				}
			
				((UltimateListView) getRid(listID).getListView()).onRefreshComplete();
				
				
				// An empty array, or a failure with no earlier adapter, hides the list and shared
				// section header and shows the no-data text; otherwise the new adapter is stored
				// back into its field.
				if (sectionAdapter==null||sectionAdapter.isEmpty()) {
					
					getRid(R.id.listSectionViewHeader).gone();
					getRid(listID).gone();
					getRid(noDataTextID).text(R.string.no_data);
					getRid(noDataTextID).visible();
				
				} else {
					
					getRid(R.id.listSectionViewHeader).visible();
					getRid(listID).visible();
					getRid(noDataTextID).gone();
					
					switch (listID) {
					case R.id.first_list:
						firstSectionAdapter=sectionAdapter;
						
						// The count comes from contentList, the real events, not from the padded
						// array length; with 3 events the header reads the month name followed by
						// "(3)".
						if(contentList.size()!=0){
							getRid(listHeader).text(model.firstMonth+" ("+contentList.size()+")");
						}
						break;
						
					case R.id.second_list:
						secondSectionAdapter=sectionAdapter;
						
						if(contentList.size()!=0){
							getRid(listHeader).text(model.secondMonth+" ("+contentList.size()+")");
						}
						break;
							
					case R.id.third_list:
						thirdSectionAdapter=sectionAdapter;
						
						if(contentList.size()!=0){
							getRid(listHeader).text(model.thirdMonth+" ("+contentList.size()+")");
						}
						break;
					default:
						break;
					}
					
				}
			
					// The spinner is hidden in both branches, but skipped if anything above
					// throws, because the catch only logs.
					getRid(progressID).gone();
			}catch(Exception e){
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Renders SectionListItem rows into content_list_item views; a null slot hides the Content
	 * area instead of binding data.
	 */
	private class StandardArrayAdapter extends ArrayAdapter<SectionListItem> {

        private final SectionListItem[] items;

        /**
         * Keeps its own reference to the array so getView can read null slots directly by
         * position.
         */
        public StandardArrayAdapter(Context context, int textViewResourceId, final SectionListItem[] items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
        
        	View view = convertView;
            // Reuses the recycled view when given and inflates a new row only otherwise, so every
            // branch below must reset what an earlier row may have set.
            if (view == null) {

                view = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.content_list_item, null);
            
            }
            final SectionListItem currentItem = items[position];
            if (currentItem != null) {
            	view.findViewById(R.id.Content).setVisibility(View.VISIBLE);
            	final TextView textViewTitle = (TextView) view.findViewById(R.id.content_title);
            	if (textViewTitle != null) {
            		textViewTitle.setText(((Content)currentItem.item).title);
            	}
            	
            	final TextView textViewTeaser = (TextView) view.findViewById(R.id.content_teaser);
            	if (textViewTeaser != null) {
            		textViewTeaser.setText(((Content)currentItem.item).teaser);
            	}
            	
            	final TextView textViewField = (TextView) view.findViewById(R.id.content_fields_of_law);
            	if (textViewField != null) {
            		textViewField.setText(((Content)currentItem.item).getFieldsOfLaw());
            	}
            	
            	// Topics are shown only when present and explicitly hidden otherwise, so a
            	// recycled row does not keep the previous item's topics.
            	final TextView textViewFieldTopics = (TextView) view.findViewById(R.id.content_topics);
            	if (textViewFieldTopics != null && ((Content)currentItem.item).getTopics() != null) {
            		textViewFieldTopics.setVisibility(View.VISIBLE);
            		textViewFieldTopics.setText(((Content)currentItem.item).getTopics());
            	} else if (textViewFieldTopics != null) {
            		textViewFieldTopics.setVisibility(View.GONE);
            	}
            }
            else view.findViewById(R.id.Content).setVisibility(View.GONE);
            
            return view;
        }
	}
	
}
