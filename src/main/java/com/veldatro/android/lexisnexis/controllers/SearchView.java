/*
 * Runs a full-text search screen. onQuery fetches contents for the stored search term, narrowed by
 * the field-of-law filter IDs held statically in API when any are set. onShow renders the result
 * into a list view topped by an inflated header. The term arrives through setSearchTerm, which the
 * Enter-key listeners and the filter button call before forceRequery and show, so the next load
 * uses it. Tapping a result hands that Content to ContentWebView and replaces the activity back
 * stack with that single entry.
 */
package com.veldatro.android.lexisnexis.controllers;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;

import com.veldatro.android.lexisnexis.R;
import com.veldatro.android.lexisnexis.api.API;
import com.veldatro.android.lexisnexis.core.App;
import com.veldatro.android.lexisnexis.core.Controller;
import com.veldatro.android.lexisnexis.core.DownloadException;
import com.veldatro.android.lexisnexis.core.ModelAdapter;
import com.veldatro.android.lexisnexis.core.UiQuery;
import com.veldatro.android.lexisnexis.pojos.BackStackItem;
import com.veldatro.android.lexisnexis.pojos.Content;
import com.veldatro.android.lexisnexis.pojos.ContentList;

import java.util.ArrayList;

public class SearchView extends Controller<ContentList> {

	/**
	 * Inflated search_header view. It is added only while the list has no header, so repeated
	 * onShow calls never stack a second one.
	 */
	private ViewGroup header = null;
	
	private ModelAdapter<Content> adapter;
	/**
	 * Stays null until setSearchTerm is called. While it is null or empty, onQuery keeps the
	 * previous model.contentList.
	 */
	private String searchTerm;
	
	
	@Override
	protected void onCreate() throws Exception {
		super.onCreate();
		
		
		ui.id(R.id.search_list).itemClicked(new AdapterView.OnItemClickListener() {
			// The header added in onShow shifts every row by one. Tapping the first result gives
			// position 1, which reads contentList.get(0).
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
				// position 0 is the list header
				Content content = model.contentList.get(position-1);
				
				// Prepare second controller

				Controller<Content> controllerToShow;
				// The model is set before show so the web view renders the tapped item.
				controllerToShow = activity.getController(ContentWebView.class);
				controllerToShow.setModel(content);

				// Set backStack
				
				activity.backStack = new ArrayList<BackStackItem>();
				// The back stack is rebuilt from scratch, dropping earlier entries, and stores the
				// web view's flipper index with the content.
				activity.backStack.add(new BackStackItem(ContentWebView.class, content, controllerToShow.getViewFlipperIndex()));
				
				// show second view
				
				controllerToShow.show();
				// Passes null in place of the Filter label that onShow sets.
				activity.setHeaderTextButton(null, 0);
				
			}
		});
		
	}
	
	@Override
	protected void onQuery() throws Exception {

		// Runs on the UI thread because it changes a view. The header button turns blue while any
		// filter ID is set and uses the plain button background otherwise.
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				if (API.searchFilterFieldOfLawIDs !=null && !API.searchFilterFieldOfLawIDs.isEmpty()) {
					ui.id(R.id.HeaderTextButton).background(R.drawable.button_blue);
				} else {
					ui.id(R.id.HeaderTextButton).background(R.drawable.button);
				}
						
				
			}
		});
		
		
	try{
		if (searchTerm !=null && !searchTerm.equals("")){
			// With a non-empty filter list, the filtered search variant is used. Otherwise the
			// term is searched without filters.
			if (API.searchFilterFieldOfLawIDs !=null && !API.searchFilterFieldOfLawIDs.isEmpty()) {
				Log.w("ln", "searchingWithRGs");
				model.contentList = API.getContentFromFullTextSearchWithRG(searchTerm, App.general.superID, API.searchFilterFieldOfLawIDs);
			} else {
				model.contentList = API.getContentFromFullTextSearch(searchTerm, App.general.superID);
			}
		}
	}catch(NullPointerException ex){
		ex.printStackTrace();
		// Only a null App.general is escalated, as a DownloadException to App.handleException. Any
		// other NullPointerException is just printed.
		if(App.general == null){
			App.handleException(new DownloadException(""));
		}
	}
	}
	
	@Override
	protected void onShow() throws Exception {
		
		activity.setHeaderEventsForNewsButton(false, getViewFlipperIndex());
		 
		activity.setHeaderText("Suchen");
		 
		ui.id(R.id.header).visible();
		activity.setHeaderTextButton("Filter", 0);
		// The font is loaded from assets on each onShow and applied to the header's Filter button.
		Typeface tfNormal = Typeface.createFromAsset(activity.getBaseContext().getAssets(), "OpenSans-Regular.ttf");
		ui.id(R.id.HeaderTextButton).as(Button.class).setTypeface(tfNormal);
		
		
		ui.id(R.id.nav_bar).visible();
		
		// Saves the text currently in searchField as the term, then forces SearchFilter to reload
		// before showing it.
		ui.id(R.id.HeaderTextButton).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.getController(SearchView.class).setSearchTerm(((EditText)ui.id(R.id.searchField).getView()).getText().toString());
				activity.getController(SearchFilter.class).forceRequery();
				activity.getController(SearchFilter.class).show();
			}
		});
		
		
		
		if(ui.id(R.id.search_list).getListView().getHeaderViewsCount()== 0){
			header = (ViewGroup)LayoutInflater.from(activity).inflate(R.layout.search_header, null);
			ui.id(R.id.search_list).getListView().addHeaderView(header, null, false);
		}
		
		// Non-empty results show the list with a fresh adapter. A null list, meaning no search has
		// filled it, shows only the helper. An empty result shows the helper plus empty_text.
		if (model.contentList != null && model.contentList.size() != 0) { 
			
				ui.id(R.id.empty_text).gone();
				ui.id(R.id.searchFieldHelper).gone();
				ui.id(R.id.search_list).visible();
			
			// Show search results
			adapter = new ModelAdapter<Content>(activity, R.layout.content_list_item, model.contentList) {
				// Binds one row. Topics use textOrGone, while the other three fields are always
				// set.
				@Override
				protected void fillView(int position, Content model, View view, UiQuery ui) {
					ui.id(R.id.content_title   ).text( model.title           );
					ui.id(R.id.content_teaser  ).text( model.teaser          );
					ui.id(R.id.content_fields_of_law).text( model.getFieldsOfLaw()  );
					ui.id(R.id.content_topics  ).textOrGone( model.getTopics()       );
				}
			};
			ui.id(R.id.search_list).adapter(adapter);
			
		} else if (model.contentList == null) {
			ui.id(R.id.searchFieldHelper).visible();
			ui.id(R.id.empty_text).gone();
			ui.id(R.id.search_list).gone();
		} else if (model.contentList != null && model.contentList.size() == 0 && searchTerm == "") {
			ui.id(R.id.searchFieldHelper).visible();
			ui.id(R.id.empty_text).visible();
			ui.id(R.id.search_list).gone();
		} else if (model.contentList != null && model.contentList.size() == 0) {
			ui.id(R.id.searchFieldHelper).visible();
			ui.id(R.id.empty_text).visible();
			ui.id(R.id.search_list).gone();
		} 
		
		// Both search fields are refilled with the current term, so the field in the list header
		// matches the top one after a reload.
		if (searchTerm != ""){
			((EditText) ui.id(R.id.searchField).getView()).setText(searchTerm);
		}
		
		// Run a new search when Enter is pressed in the search field
		((EditText) ui.id(R.id.searchField).getView()).setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Reacts only to ACTION_DOWN of Enter, so the matching key-up does not start a
				// second search. Returning true consumes the event.
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
					InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					// Hides the soft keyboard before the new search reloads the view.
					imm.hideSoftInputFromWindow(((EditText) ui.id(R.id.searchField).getView()).getWindowToken(), 0);
					activity.getController(SearchView.class).setSearchTerm(((EditText) ui.id(R.id.searchField).getView()).getText().toString());
					activity.getController(SearchView.class).forceRequery();
					activity.getController(SearchView.class).show();
					// The scroll to the top is delayed by 300 ms so it runs after show has rebuilt
					// the list.
					ui.id(R.id.search_list).getView().postDelayed(new Runnable() {
						@Override
						public void run() {
							ui.id(R.id.search_list).getListView().scrollTo(0, 0);
						}
					}, 300L);
					return true;
				}
				return false;
			}
		});
		
		
		if (searchTerm != ""){
			((EditText) ui.id(R.id.searchFieldInList).getView()).setText(searchTerm);
			
		}
		// Run a new search when Enter is pressed in the search field of the list header
		((EditText) ui.id(R.id.searchFieldInList).getView()).setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Same flow as the top field, but reads the term from the field inside the list
				// header.
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
					InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(((EditText) ui.id(R.id.searchFieldInList).getView()).getWindowToken(), 0);
					activity.getController(SearchView.class).setSearchTerm(((EditText) ui.id(R.id.searchFieldInList).getView()).getText().toString());
					activity.getController(SearchView.class).forceRequery();
					activity.getController(SearchView.class).show();
					ui.id(R.id.search_list).getView().postDelayed(new Runnable() {
						@Override
						public void run() {
							ui.id(R.id.search_list).getListView().scrollTo(0, 0);
						}
					}, 300L);
					return true;
				}
				return false;
			}
		});
		
		
		
		
	}
	
	@Override
	protected void onDestroy() throws Exception {
		// Requests garbage collection before the base controller tears down.
		System.gc();
		super.onDestroy();
	}

	@Override
	protected void onQueryFailure(Exception e) throws Exception {
		// Shows the connection error view. Tapping it hides the view and retries.
		ui.id(R.id.connectionError).visible();
		// A retry runs the search again through the controller's own load: onQuery off the UI
		// thread, then onShow on it. A failing retry comes back here and shows the view again.
		ui.id(R.id.connectionError).clicked(new View.OnClickListener(){
			@Override 
			public void onClick(View v) {
				ui.id(R.id.connectionError).gone();
				forceRequery();
				show();
			}
		});
	}
	
	/**
	 * Only stores the term. No search runs until forceRequery and show follow.
	 */
	public void setSearchTerm(String s){
		searchTerm = s;
	}

}
