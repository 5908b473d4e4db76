/*
 * Shows the registration step where the user picks topics to subscribe to. onQuery loads all
 * topics, marks those already in App.user's topic ids as subscribed, and sorts them. onShow sets
 * the registration header buttons and binds the list to an adapter over that same list. Tapping a
 * row runs ToggleTopic, which calls the subscription API in the background, flips the row's flag
 * and refreshes the adapter. Finish opens the screen that registration was started from.
 */
package com.veldatro.android.lexisnexis.controllers;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;

import com.veldatro.android.lexisnexis.Events;
import com.veldatro.android.lexisnexis.More;
import com.veldatro.android.lexisnexis.News;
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

public class RegistrationTopics extends Controller {

	/**
	 * This is the same list instance that the adapter renders and ToggleTopic changes, so a flag
	 * change shows once notifyDataSetChanged runs.
	 */
	private ModelList<Topic> topics;
	private ModelAdapter<Topic> topicsAdapter;

	@Override
	protected void onCreate() throws Exception {

		super.onCreate();

		activity.getIdInFlipper(R.id.register_bar_button_back,
				5).clicked(new View.OnClickListener() {
			public void onClick(final View v) {
				activity.getController(RegistrationFieldsOfLaw.class).show();
			}
		});

		activity.getIdInFlipper(R.id.register_bar_button_finish,
				5).clicked(new View.OnClickListener() {
			public void onClick(final View v) {

				Intent intent;

				// The flag is set before the new activity starts so the target screen can read it.
				// App.startedFrom picks the target, and any value other than the three listed
				// cases falls back to News.
				App.loadPersonalView = true;

				switch (App.startedFrom) {
				case NEWS:
					intent = new Intent(activity.getBaseContext(), News.class);
					break;
				case EVENTS:
					intent = new Intent(activity.getBaseContext(), Events.class);
					break;
				case MORE:
					intent = new Intent(activity.getBaseContext(), More.class);
					break;
				default:
					intent = new Intent(activity.getBaseContext(), News.class);
				}

				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

			}
		});

		// The tapped row position is ToggleTopic's only parameter, so the network call runs off
		// the UI thread.
		ui.id(R.id.topics_list).itemClicked(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				new ToggleTopic().execute(position);
			}
		});

	}

	@Override
	protected void onQuery() throws Exception {

		// Empties the previous list before a fresh list replaces it; an adapter built by an
		// earlier onShow still references that old list.
		if(topics != null)
			topics.clear();

		topics = new ModelList<Topic>();
		topics.addAll(API.getAllTopics());

		// With no logged-in user, every topic keeps its default flag. Otherwise a topic is marked
		// when its id appears in the user's topic ids.
		if(App.user != null)
			for(int i = 0; i < topics.size(); ++i) 
				if(App.user.topics.contains(topics.get(i).id))
					topics.get(i).isSubscripted = true;

		// Orders the rows by the hot_count field; the false argument selects the direction.
		topics.sortBy(Topic.class, "hot_count", false);

	}

	@Override
	protected void onShow() throws Exception {

		// These controls are on this controller's flipper page. Abort and next are hidden and back
		// and finish are shown, since finish ends registration from here.
		activity.setHeaderText("Registrierung", super.getViewFlipperIndex());
		activity.getIdInFlipper(R.id.register_bar_button_abort, super.getViewFlipperIndex()).gone();
		activity.getIdInFlipper(R.id.register_bar_button_back, super.getViewFlipperIndex()).visible();
		activity.getIdInFlipper(R.id.register_bar_button_next, super.getViewFlipperIndex()).gone();
		activity.getIdInFlipper(R.id.register_bar_button_finish, super.getViewFlipperIndex()).visible();

		// The adapter wraps topics, so onQuery must already have filled that list.
		topicsAdapter = new ModelAdapter<Topic>(activity, 
												R.layout.more_topics_list_item, 
												topics) {

			@Override
			protected void fillView(int position, Topic model, View view, UiQuery ui) {

				// The background is chosen in three passes: middle first, then top for row 0, then
				// bottom for the last row, which also hides the divider. With a single topic, row
				// 0 is also the last row, so the bottom background wins.
				if(model.isSubscripted)
					ui.id(R.id.topic_name).background(R.drawable.list_item_checkmark_middle);
				else
					ui.id(R.id.topic_name).background(R.drawable.list_item_selector_middle);

				ui.id(R.id.topic_divider).visible();

				if(position == 0)
					if(model.isSubscripted)
						ui.id(R.id.topic_name).background(R.drawable.list_item_checkmark_top);
					else
						ui.id(R.id.topic_name).background(R.drawable.list_item_selector_top);

				if(position == topics.size() -1) {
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

	/**
	 * The Integer parameter is the tapped row position; the Long result is always null and goes
	 * unused.
	 */
	private class ToggleTopic extends AsyncTask<Integer, Integer, Long> {

		@Override
		protected void onPreExecute() {
			// The task only acts while this controller's activity is still the app's current one.
			// doInBackground uses the same check to skip the API call entirely.
			if(activity == App.activity) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						activity.setVisible(true, R.id.Progress, 5);
					}
				});
			}
		}

		@Override
		protected Long doInBackground(Integer... params) {

			Integer position = params[0];

			if(activity == App.activity) {
				try {
					// The local flag flips only after the API call returns. If the call throws,
					// the flag stays as it was and the stack trace is printed, so the row keeps
					// its old checkmark.
					if(topics.get(position).isSubscripted) {
						API.removeTopicFromSubscription(App.general.superID, topics.get(position).id);
						topics.get(position).isSubscripted = false;
					} else {
						API.addTopicToSubscription(App.general.superID, topics.get(position).id);
						topics.get(position).isSubscripted = true;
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
			// This runs even when the call failed or was skipped, so the progress indicator is
			// always hidden again.
			topicsAdapter.notifyDataSetChanged();
			activity.setVisible(false, R.id.Progress, 5);
		}

	}

}
