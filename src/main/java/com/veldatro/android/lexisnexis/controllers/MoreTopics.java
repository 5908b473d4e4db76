/*
 * Lists topics with a subscription mark on each and lets the user toggle a subscription or switch
 * the sort order. onQuery loads all topics, marks those in the user's topic ids and sorts them by
 * hot_count. onShow then binds an adapter over that same list, which the listeners set in onCreate
 * rely on. A header button re-sorts the list in place and refreshes the adapter, and a tap starts
 * ToggleTopic, which calls the subscription API off the UI thread and redraws afterwards.
 */
package com.veldatro.android.lexisnexis.controllers;

import android.os.AsyncTask;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.veldatro.android.lexisnexis.R;
import com.veldatro.android.lexisnexis.api.API;
import com.veldatro.android.lexisnexis.api.APICallErrorException;
import com.veldatro.android.lexisnexis.core.App;
import com.veldatro.android.lexisnexis.core.Controller;
import com.veldatro.android.lexisnexis.core.DownloadException;
import com.veldatro.android.lexisnexis.core.ModelAdapter;
import com.veldatro.android.lexisnexis.core.ModelList;
import com.veldatro.android.lexisnexis.core.UiQuery;
import com.veldatro.android.lexisnexis.pojos.Topic;

import java.net.MalformedURLException;

public class MoreTopics extends Controller {
	
	private ModelList<Topic> topics;
	private ModelAdapter<Topic> topicsAdapter;
	
	/**
	 * Starts false, matching the hot_count sort from onQuery, so the first button tap switches to
	 * sorting by name.
	 */
	private boolean sortAlphabetically;
	
	public MoreTopics(){}
	
	@Override
	protected void onCreate() throws Exception {
		super.onCreate();
		
		ui.id(R.id.topics_list).itemClicked(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
				// The position indexes topics directly. This holds because the adapter shows the
				// same list, and sorting refreshes the adapter. The topic is looked up here, so a
				// sort before the task runs does not change which topic it toggles.
				new ToggleTopic().execute(topics.get(position));
			}
		});
		
		activity.getIdInFlipper(R.id.header_sort_button, 3).clicked(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Each tap flips between the two orders and updates the button state and header
				// text to match; the list is sorted in place, so the adapter only needs a refresh.
				if(sortAlphabetically) {
					sortAlphabetically = false;
					
					activity.setHeaderSortButtonActive(false, 3);
					topics.sortBy(Topic.class, "hot_count", false);
					activity.setHeaderText("Aktuelle Themen", 3);
				}else{
					sortAlphabetically = true;
					
					activity.setHeaderSortButtonActive(true, 3);
					topics.sortBy(Topic.class, "name", true);
					activity.setHeaderText("Themen", 3);
				}
				
				topicsAdapter.notifyDataSetChanged();
			}
		});
		
	}

	@Override
	protected void onQuery() throws Exception {
		topics = new ModelList<Topic>();
		topics.addAll(API.getAllTopics());
		
		// Without a logged-in user no marks are set here, and topics keep whatever flag they were
		// loaded with.
		if(App.user!=null) {
			for(int i=0; i<topics.size(); i++) {
				if(App.user.topics.contains(topics.get(i).id)) topics.get(i).isSubscripted = true;
				else topics.get(i).isSubscripted = false;
			}
		}
		
		topics.sortBy(Topic.class, "hot_count", false);
	}

	@Override
	protected void onShow() throws Exception {
		activity.setHeaderText("Aktuelle Themen", 3);
		activity.setHeaderSortButton(true, 3);
		
		topicsAdapter = new ModelAdapter<Topic>(activity, R.layout.more_topics_list_item, topics) {
			@Override
			protected void fillView(int position, Topic model, View view, UiQuery ui) {
				if(model.isSubscripted) 
					ui.id(R.id.topic_name).background(R.drawable.list_item_checkmark_middle);
				else 
					ui.id(R.id.topic_name).background(R.drawable.list_item_selector_middle);
				
				ui.id(R.id.topic_divider).visible();
				
				// Same top, middle and bottom styling as the fields list: a single topic is both
				// first and last, so it gets the bottom style and no divider.
				if(position == 0) {
					if(model.isSubscripted) 
						ui.id(R.id.topic_name).background(R.drawable.list_item_checkmark_top);
					else 
						ui.id(R.id.topic_name).background(R.drawable.list_item_selector_top);
				}
				
				if(position == topics.size()-1) {
					if(model.isSubscripted) 
						ui.id(R.id.topic_name).background(R.drawable.list_item_checkmark_bottom);
					else 
						ui.id(R.id.topic_name).background(R.drawable.list_item_selector_bottom);
					
					ui.id(R.id.topic_divider).gone();
				}
				
				ui.id(R.id.topic_name).text(model.name);
			}
		};
		
		ui.id(R.id.topics_list).adapter(topicsAdapter);
		
	}
	
	private class ToggleTopic extends AsyncTask<Topic, Integer, Long> {
		
    	@Override
		protected void onPreExecute() {
			// Progress and the API call both happen only while this controller's activity is the
			// current one.
			if(activity==App.activity) activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.setVisible(true, R.id.Progress, 3);
				}
			});
		}
    	
	    protected Long doInBackground(Topic... topicArray) {
	    	
	    	Topic topic = topicArray[0];
	    	
	    	if(activity==App.activity) {
		    		
				try {
					// The flag flips only after the API call returns, so a failure leaves the
					// topic's mark unchanged; API errors are printed but not sent to
					// App.handleException.
					if(topic.isSubscripted) {
						API.removeTopicFromSubscription(App.general.superID, topic.id);
						topic.isSubscripted = false;
					}else{
						API.addTopicToSubscription(App.general.superID, topic.id);
						topic.isSubscripted = true;
					}
					
				} catch (MalformedURLException e) {
					App.handleException(e);
					e.printStackTrace();
				} catch (DownloadException e) {
					App.handleException(e);
					e.printStackTrace();
				} catch (APICallErrorException e) {
					e.printStackTrace();
				}
	    	}
	        return null;
	    }
	    
		@Override
		protected void onPostExecute(Long result) {
			// On the UI thread, redraws rows from the changed flag and hides the progress
			// indicator, whether or not the call ran.
			topicsAdapter.notifyDataSetChanged();
			activity.setVisible(false, R.id.Progress, 3);
		}
		
	}
	
}
