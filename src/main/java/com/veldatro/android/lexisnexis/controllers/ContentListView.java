/*
 * Shows one scrollable list of content items (events, news, user news, field-of-law or topic
 * content, events for a news item, or bookmarks) and lets the user open an item, switch views from
 * the header, reload, and toggle a subscription. onQuery picks the list view from model.type,
 * wires the refresh and item-click listeners and starts the first load. GetDataTask fetches the
 * list in the background, pads short results with empty rows and hands them to
 * StandardArrayAdapter inside a SectionListAdapter. onShow rebuilds the header buttons for the
 * current type, and ToggleFieldOfLaw and ToggleTopic flip the subscription flag that onQuery first
 * set.
 */
package com.veldatro.android.lexisnexis.controllers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.veldatro.android.lexisnexis.R;
import com.veldatro.android.lexisnexis.UserManagement;
import com.veldatro.android.lexisnexis.api.API;
import com.veldatro.android.lexisnexis.api.APICallErrorException;
import com.veldatro.android.lexisnexis.core.App;
import com.veldatro.android.lexisnexis.core.Controller;
import com.veldatro.android.lexisnexis.core.DownloadException;
import com.veldatro.android.lexisnexis.core.SectionListAdapter;
import com.veldatro.android.lexisnexis.core.SectionListItem;
import com.veldatro.android.lexisnexis.core.Utils;
import com.veldatro.android.lexisnexis.pojos.BackStackItem;
import com.veldatro.android.lexisnexis.pojos.Content;
import com.veldatro.android.lexisnexis.pojos.ContentList;
import com.veldatro.android.lexisnexis.widgets.UltimateListView;

import java.net.MalformedURLException;
import java.util.ArrayList;

public class ContentListView extends Controller<ContentList> {

	/**
	 * View id of the list this controller fills; set in onQuery from model.type and then used by
	 * updateList, onShow and every task, so onQuery must run before any of them.
	 */
	private int listID;
	
	// AsyncTask zum Updaten der Liste
    private GetDataTask getData;
    /**
     * Replaced together with sectionAdapter after each load that succeeds; a failed load keeps the
     * previous pair, so the old rows stay on screen.
     */
    private StandardArrayAdapter contentAdapter;
    /**
     * Wraps contentAdapter; the click listener reads rows from it, and a null or empty adapter is
     * what makes the load task show the spinner or the no-data text.
     */
    private SectionListAdapter sectionAdapter;
    /**
     * Whether the current field of law or topic is in the user's subscriptions; onQuery sets it,
     * onShow picks the full or empty star from it, and the toggle tasks flip it after a successful
     * API call.
     */
    private boolean isSubscriptedFieldOfLawOrTopic = false;
    
    
    /**
     * Must run before onShow: it fixes listID and the subscription flag, attaches the listeners to
     * the chosen list, then starts the first load through updateList.
     */
    @Override
	protected void onQuery() throws Exception {
    	
        // Liste ermitteln
        switch (model.type) {
	        // EVENTS and EVENTS_USER share one list view, as do NEWS and NEWS_USER, so switching
	        // between the public and the user variant reuses the same widget.
	        case EVENTS: listID = R.id.events_list; break;
	        case EVENTS_USER: listID = R.id.events_list; break;
	        case NEWS: listID = R.id.news_list; break;
	        case NEWS_USER: listID = R.id.news_list; break;
	        case FIELDSOFLAW:
	        	listID = R.id.fields_of_law_list;
	        	// The flag ends up false when there is no user or no subscription list, so a
	        	// logged-out user always starts with the empty star.
	        	if (App.user != null && App.user.fieldsOfLaw != null && App.user.fieldsOfLaw.contains(model.fieldOfLawOrTopicID)) {
	        		isSubscriptedFieldOfLawOrTopic = true;
	        	} else {
	        		isSubscriptedFieldOfLawOrTopic = false;
	        	}
	        	break;
	        case TOPICS:
	        	listID = R.id.fields_of_law_list;
	        	if (App.user != null && App.user.topics != null && App.user.topics.contains(model.fieldOfLawOrTopicID)) {
	        		isSubscriptedFieldOfLawOrTopic = true;
	        	} else {
	        		isSubscriptedFieldOfLawOrTopic = false;
	        	}
	        	break;
	        // NEWSEVENTS uses the same list view as fields of law and topics, so these three types
	        // show their content in the same widget.
	        case NEWSEVENTS: listID = R.id.fields_of_law_list; break;
	        case BOOKMARKS: listID = R.id.bookmarks_list; break;
	        	default: listID = R.id.news_list; break;
        }
        
        // Update Listener für die Listview hinzufügen. This runs on the load's worker thread, so the
        // list is looked up without moving the activity's shared UiQuery, which the UI thread uses.
        ((UltimateListView) activity.findViewById(listID)).setOnRefreshListener(new UltimateListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
            	// Pull-to-refresh goes through updateList, so it is ignored while a load is
            	// already pending or running.
            	updateList();
            }
        });
        
        // ON ITEM CLICK LISTENER
        ((ListView) activity.findViewById(listID)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		@Override
    		public void onItemClick(
    				AdapterView<?> parent, 
    				View view, 
    				int position,
    				long id) {
    			Log.v("ln", "ListItemClicked - ListType: " + model.type + " Position: " + position);
    			
    			// The list position is one ahead of the adapter index: tapping position 1 reads
    			// adapter item 0. Section headers come back as objects other than SectionListItem
    			// and only get logged.
    			Object object = sectionAdapter.getItem(position - 1);
    			if (object instanceof SectionListItem){
    				
    				Content contentItem = (Content) ((SectionListItem) sectionAdapter.getItem(position - 1)).item;
    				// The web view controller is shared by all lists; it is created and registered
    				// on the first tap only, on flipper page 1, with back navigation routed
    				// through that flipper.
    				Controller<Content> controllerToShow = activity.getController(ContentWebView.class);
    				
    				try {

    					// if no controller was found, create and add one
    					if (controllerToShow == null) {
							activity.addController(ContentWebView.class);
							controllerToShow = activity.getController(ContentWebView.class);
							controllerToShow.assignViewFlipper(R.id.ViewFlipper, 1);
							activity.useViewFlipperForBack(R.id.ViewFlipper);
						}
    					
    					// set model
	    				controllerToShow.setModel(contentItem);
	    				
						// reset backstack unless opened from a sub list
						if (model.type != ContentList.Type.NEWSEVENTS &&
								model.type != ContentList.Type.FIELDSOFLAW &&
								model.type != ContentList.Type.TOPICS)
						{
		    			    // Top-level lists start a fresh back stack, while the three sub-list
		    			    // types keep the existing one so back returns through the chain that
		    			    // led here.
		    			    activity.backStack = new ArrayList<BackStackItem>();
						}
						// update backstack and show controller
						activity.backStack.add(new BackStackItem(ContentWebView.class, contentItem, controllerToShow.getViewFlipperIndex()));
						controllerToShow.show();
						
					} catch (Exception e) {
						// Any failure while opening the item ends in a list reload rather than a
						// partly shown detail view.
						e.printStackTrace();
						updateList();
					}

    			} else {
    				Log.v("ln", "SectionHeaderClicked");
    			}
    		}
        });
        
        // Liste aktualisieren
        updateList();
    }
    
    // Update ContentList
    public void updateList() {

        // A new load starts only when there is no task yet or the last one has finished or been
        // cancelled; a second pull during a running load does nothing.
        if (!((getData != null) && ((getData.getStatus() == android.os.AsyncTask.Status.RUNNING) || (getData.getStatus() == android.os.AsyncTask.Status.PENDING)))) {
            getData = new GetDataTask();
            getData.execute();

            // Liste sofort nach oben scrollen
            activity.runOnUiThread(new Runnable() {
				public void run() {
					// Posted to the UI thread so the list is reset to refreshing state and
					// scrolled to the first row as the new load starts; skipped when the list view
					// is absent.
					if (ui.id(listID).getListView() != null) {
						((UltimateListView) ui.id(listID).getListView()).prepareForRefresh();
						((UltimateListView) ui.id(listID).getListView()).setSelection(0);
					}
				}
			});
        }
    }

    /**
     * Hides every optional header button and the news-events description first, then shows only
     * those the current type needs, so buttons left by a previous type never remain.
     */
    @Override
	protected void onShow() throws Exception {
    	
    	// Set header text
    	activity.setHeaderText(model.name, viewFlipperIndex);
    	
    	// Show header
    	ui.id(R.id.header).visible();
    	
    	// Ausblenden der Buttons (die dann nur bei Bedarf wieder eingeblendet werden)
  	    ui.id(R.id.header_user_button).gone();
		ui.id(R.id.header_user_button_white).gone();		
    	ui.id(R.id.header_event_button).gone();
    	ui.id(R.id.header_star_button).gone();
    	ui.id(R.id.header_star_empty_button).gone();
    	// The text button sits in flipper page 0 and is reached through the activity rather than
    	// through ui.
    	activity.getIdInFlipper(R.id.HeaderTextButton, 0).gone();
    	activity.setHeaderEventsForNewsButton(false, viewFlipperIndex);
    	
    	// Daten zu Newsevents ausblenden
    	ui.id(R.id.newsEventsDescription).gone();
    	ui.id(R.id.newsEventsDescriptionTitle).gone();
    	
        switch (model.type) {
        case EVENTS:
        	// On tablets the header offers a year view button instead of the calendar toggle; on
        	// phones the calendar button switches between public and user events.
        	if(Utils.getDeviceType(activity) == Utils.DeviceType.TABLET)
        	{
        	   activity.getIdInFlipper(R.id.HeaderTextButton, 0).visible();
       	       activity.getIdInFlipper(R.id.HeaderTextButton, 0).getButton().setText("Jahresansicht");
       	       activity.getIdInFlipper(R.id.HeaderTextButton, 0).clicked(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The year button also switches the model to user events when logged in, or
					// back to public events otherwise, before opening EventsPerYear.
					if (App.isLoggedIn)
					{
						model.type = ContentList.Type.EVENTS_USER;
						model.name = "Meine Termine";
						setType(ContentList.Type.EVENTS_USER);
					}
					else
					{
						model.type = ContentList.Type.EVENTS;
						model.name = "Termine";
						setType(ContentList.Type.EVENTS);
					}
					activity.getController(EventsPerYear.class).show();
				}
			});
        	} else {
	        	// Calenderbutton zum Wechseln zwischen Events / User Events einblenden
				ui.id(R.id.header_event_button).visible();
				// White marks the calendar button as inactive, meaning the public event list is
				// shown; EVENTS_USER paints the same button red.
				int colorInactive = Color.WHITE;
				ui.id(R.id.header_event_button).as(ImageView.class).setColorFilter(colorInactive);
				
				View.OnClickListener ListenerEvents = new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						// Logged in, the tap switches to user events, forces a new query and shows
						// again; logged out, it records EVENTS as the origin and opens the login
						// screen instead.
						if (App.isLoggedIn)
						{
							model.type = ContentList.Type.EVENTS_USER;
							model.name = "Meine Termine";
							setType(ContentList.Type.EVENTS_USER);
				    		forceRequery();
				    		show();
						}
						if (!App.isLoggedIn)
						{				
				    		App.startedFrom = App.startedActivityFrom.EVENTS;
				    		activity.startActivity(new Intent(activity.getBaseContext(), UserManagement.class));;	
							activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
						}
					}
				};
				
				ui.id(R.id.header_event_button).clicked(ListenerEvents);
        	}
        	break;
        case EVENTS_USER:
             if(Utils.getDeviceType(activity) == Utils.DeviceType.TABLET)
             {
            	 activity.getIdInFlipper(R.id.HeaderTextButton, 0).visible();
	   	         activity.getIdInFlipper(R.id.HeaderTextButton, 0).getButton().setText("Jahresansicht");
	   	         activity.getIdInFlipper(R.id.HeaderTextButton, 0).clicked(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.getController(EventsPerYear.class).show();
					}
	        	 }); 
             } else {
    	    	// A logged-out user cannot see user events, so the controller falls back to public
    	    	// events, requeries and shows again; the rest of this branch still runs
    	    	// afterwards.
    	    	if (!App.isLoggedIn)
    	    	{
					setType(ContentList.Type.EVENTS);
					model.type = ContentList.Type.EVENTS;
		            model.name = "Termine";
		    		forceRequery();
					show();
    	    	}		
    	    	
	    	// Calenderbutton zum Wechseln zwischen Events / User Events einblenden
    				ui.id(R.id.header_event_button).visible();
    				int colorActive = Color.parseColor("#ed1c24");
    				ui.id(R.id.header_event_button).as(ImageView.class).setColorFilter(colorActive);
    				View.OnClickListener ListenerEvents = new View.OnClickListener() {
    					@Override
    					public void onClick(View v)
    					{
    						model.type = ContentList.Type.EVENTS;
    						model.name = "Termine";
							setType(ContentList.Type.EVENTS);
				    		forceRequery();
							show();
    					}
    				};
    				ui.id(R.id.header_event_button).clicked(ListenerEvents);
             }
    		// EVENTS_USER reloads on every show, on tablets and phones alike.
    		updateList();
    		break;
        case NEWS: 		
                // The user-news button is hidden only on tablets when App.supportTablet is set;
                // its click listener is attached in both cases.
                if(Utils.getDeviceType(activity) == Utils.DeviceType.TABLET && App.supportTablet)
                {
                	ui.id(R.id.header_user_button).gone();
                } else {
		        	// Usertermine button zum Wechseln zwischen News / User News einblenden
					ui.id(R.id.header_user_button).visible();
                }
					// Same pattern as the events toggle: logged in switches to the user news
					// monitor, logged out records NEWS as the origin and opens the login screen.
					View.OnClickListener ListenerUserNews = new View.OnClickListener() {
						@Override
						public void onClick(View v)
						{
							if (App.isLoggedIn)
							{
								model.type = ContentList.Type.NEWS_USER;
								model.name = "Mein Newsmonitor";
								setType(ContentList.Type.NEWS_USER);
								forceRequery();
								show();
							}
							if (!App.isLoggedIn)
							{			
								App.startedFrom = App.startedActivityFrom.NEWS;
								activity.startActivity(new Intent(activity.getBaseContext(), UserManagement.class));;	
								activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
							}
						}
				};
    			ui.id(R.id.header_user_button).clicked(ListenerUserNews);
                break;
        case NEWS_USER:
    	    	// Logged-out users fall back to the public news monitor before the white user
    	    	// button is set up.
    	    	if (!App.isLoggedIn)
    	    	{
					setType(ContentList.Type.NEWS);
					model.type = ContentList.Type.NEWS;
		            model.name = "Newsmonitor";
		    		forceRequery();
					show();
    	    	}
                
                if(Utils.getDeviceType(activity) == Utils.DeviceType.TABLET && App.supportTablet)
                {
            		ui.id(R.id.header_user_button_white).gone();
                } else {
		        	// Usertermine button zum Wechseln zwischen News / User News einblenden
					ui.id(R.id.header_user_button_white).visible();
                }
				
						// Red marks the user variant as active; tapping the button returns to the
						// public news monitor.
						int colorUser = Color.parseColor("#ed1c24");
						ui.id(R.id.header_user_button_white).as(ImageView.class).setColorFilter(colorUser);
						View.OnClickListener ListenerUser = new View.OnClickListener() {
							@Override
							public void onClick(View v)
							{
								model.type = ContentList.Type.NEWS;
								model.name = "Newsmonitor";
								setType(ContentList.Type.NEWS);
					    		forceRequery();
								show();
							}
						};
						ui.id(R.id.header_user_button_white).clicked(ListenerUser);
	    		break;
        case FIELDSOFLAW:
        	// Stern-Buttons zunächst ausblenden
     		activity.setHeaderStarButtonFull(false, 2);
     		// Both star buttons on page 2 start hidden, so a logged-out user sees neither.
     		activity.setHeaderStarButtonEmpty(false, 2);
     		
     		// only if logged in, enable button
    		if (App.isLoggedIn) {
				
	    
		     		// Exactly one star is shown: full when subscribed, empty when not.
		     		if (isSubscriptedFieldOfLawOrTopic) {
				    	activity.setHeaderStarButtonFull(true, 2);
		    		} else {
		    			activity.setHeaderStarButtonEmpty(true, 2);
		    		}
		    		
			    	// Both stars share this listener; each tap starts a new ToggleFieldOfLaw,
			    	// whose onPostExecute redraws the stars from the flipped flag. The argument 0
			    	// is not read.
			    	View.OnClickListener toggleSubscriptionListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Log.i("ln", "ToggleFieldOfLawSubscription");	

							// AsyncTask zum Umschalten des Abonnements
					    	ToggleFieldOfLaw toggleFieldOfLawSubscriptionTask = new ToggleFieldOfLaw();
					    	toggleFieldOfLawSubscriptionTask.execute(0);																					
						}
					};
					
					// The same listener goes on both stars, because which of them is visible
					// changes after every toggle.
					activity.getHeaderStarButtonFull(2).clicked(toggleSubscriptionListener);
					activity.getHeaderStarButtonEmpty(2).clicked(toggleSubscriptionListener);
    		}
    		
    		break;
        case TOPICS:
	      	// Stern-Buttons zunächst ausblenden
	 		activity.setHeaderStarButtonFull(false, 2);
	 		activity.setHeaderStarButtonEmpty(false, 2);
	 		
	 		// only if logged in, enable button
    		if (App.isLoggedIn) {
				
	    
		     		// Same star logic as for fields of law, but the tap runs ToggleTopic.
		     		if (isSubscriptedFieldOfLawOrTopic) {
				    	activity.setHeaderStarButtonFull(true, 2);
		    		} else {
		    			activity.setHeaderStarButtonEmpty(true, 2);
		    		}
		    		
			    	View.OnClickListener toggleSubscriptionListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Log.i("ln", "ToggleTopicSubscription");	

							// AsyncTask zum Umschalten des Abonnements
					    	ToggleTopic toggleTopicSubscriptionTask = new ToggleTopic();
					    	toggleTopicSubscriptionTask.execute(0);																					
						}
					};
					
					activity.getHeaderStarButtonFull(2).clicked(toggleSubscriptionListener);
					activity.getHeaderStarButtonEmpty(2).clicked(toggleSubscriptionListener);
    		}
    		
    		break;
        case NEWSEVENTS:
        	// zu Newsevents einblenden
        	activity.setHeaderEventsForNewsButton(false, viewFlipperIndex);
        	
        	// The description block and the news item's title are shown only for NEWSEVENTS;
        	// onShow hid them for every other type.
        	ui.id(R.id.newsEventsDescription).visible();
        	ui.id(R.id.newsEventsDescriptionTitle).text(model.content.title).visible();
        	break;
        // Bookmarks are reloaded each time the list is shown, so bookmarks added elsewhere appear.
        case BOOKMARKS:
        	// Update List
    		updateList();
    		break;
        default:
            // Any type without a case here ends onShow with an exception.
            throw new IllegalStateException();
        } 
    }
	
	@Override
    protected void onDestroy() throws Exception {

        // alle AsyncTasks beenden
        if (getData != null) {
        	// Cancelling with interruption and dropping the reference means the next updateList
        	// sees no task and starts a new one.
        	getData.cancel(true);
        	getData = null;
        }
        System.gc();
        super.onDestroy();
    }
	
    /**
     * Delegates to the public handler so the load task can show the same error view from the UI
     * thread.
     */
    @Override
	protected void onQueryFailure(Exception e) throws Exception {
    	onQueryFailureHandle(e);
	}
    
    /**
     * Shows the connection error view and makes it clickable as a retry.
     */
    public void onQueryFailureHandle(Exception e) throws Exception {

    	// errow text einblenden
    	ui.id(R.id.connectionError).visible();
    	
    	// click listener zum neuladen
    	ui.id(R.id.connectionError).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					
					// reload data
					ContentListView.this.onQuery();
					// A retry runs onQuery then onShow in that order, because onShow needs the
					// listID and flag that onQuery sets; the error view is hidden only if both
					// return without throwing.
					ContentListView.this.onShow();
					
			    	// hide error
			    	ui.id(R.id.connectionError).gone();
					
				} catch (Exception e) {
					App.handleException(e);
				}
			}
		});
    }

    /*************************************
	 * AsyncTasks
	 *************************************/
    
    // Abonnement eines RG aktualisieren
  	private class ToggleFieldOfLaw extends AsyncTask<Integer, Integer, Long> {
  		
  		/**
  		 * Toggles the field-of-law subscription: the progress view shows only if this controller's
  		 * activity is still App.activity, and doInBackground checks the same condition before
  		 * calling the API.
  		 */
  		@Override
  		protected void onPreExecute() {
  			if (activity == App.activity) {
  				activity.runOnUiThread(new Runnable() {
					public void run() {
						ui.id(R.id.Progress).visible();
					}
  				});
  			}
  		}

  		@Override
  		protected Long doInBackground(Integer... positionArray) {
  			
  			if (activity == App.activity) {
  	    		try {				
  	    			// Rechtsgebiet aus Abo entfernen
  	  				if (isSubscriptedFieldOfLawOrTopic) {  	
  	    				// The flag flips only after the API call returns; if it throws, the catch
  	    				// blocks skip the assignment and the stars are redrawn in their old state.
  	    				API.removeRGFromSubscription(App.general.superID, model.fieldOfLawOrTopicID);
  	    				isSubscriptedFieldOfLawOrTopic = false;
  	    			// Rechtsgebiet in Abonnement aufnehmen
  	    			} else {    				
  	      				API.addRGToSubscription(App.general.superID, model.fieldOfLawOrTopicID);
  	      				isSubscriptedFieldOfLawOrTopic = true;
  	    			}
  	    			
  				} catch (MalformedURLException e) {
  					// The three API error kinds are handled alike, and the task still reaches
  					// onPostExecute, which hides the progress view.
  					App.handleException(e);
  					e.printStackTrace();
  				} catch (DownloadException e) {
  					App.handleException(e);
  					e.printStackTrace();
  				} catch (APICallErrorException e) {
  					App.handleException(e);
  					e.printStackTrace();
  				} 
  	    	}
  			
  			return null;
  		}
  		
  		@Override
  		protected void onPostExecute(Long result) {
  			
  			// Buttons ausblenden
 			activity.setHeaderStarButtonEmpty(false, 2);
 	    	// Both stars are hidden first, then the one matching the current flag is shown, so a
 	    	// failed call leaves the star as it was.
 	    	activity.setHeaderStarButtonFull(false, 2);
 	    	
 	    	// Buttons in der Header Bar einblenden
	 		if (isSubscriptedFieldOfLawOrTopic) {
		    	activity.setHeaderStarButtonFull(true, 2);
    		} else {
    			activity.setHeaderStarButtonEmpty(true, 2);
    		}
	 		
	 		// Progress Bar ausblenden
	 		ui.id(R.id.Progress).gone();
  		}
  	}	
  	
    // Abonnement eines Themas aktualisieren
  	private class ToggleTopic extends AsyncTask<Integer, Integer, Long> {
  		
  		/**
  		 * Same flow as ToggleFieldOfLaw, but for topics, and on removal it also edits
  		 * App.user.topics.
  		 */
  		@Override
  		protected void onPreExecute() {
  			if (activity == App.activity) {
  				activity.runOnUiThread(new Runnable() {
					public void run() {
						ui.id(R.id.Progress).visible();
					}
  				});
  			}
  		}

  		@Override
  		protected Long doInBackground(Integer... positionArray) {
  			
  			if (activity == App.activity) {
  	    		try {				
  	    			// Thema aus Abo entfernen
  	  				if (isSubscriptedFieldOfLawOrTopic) {  	
  	    				// Once the server removal returns, matching ids are removed from
  	    				// App.user.topics so a later onQuery reads the topic as unsubscribed.
  	    				API.removeTopicFromSubscription(App.general.superID, model.fieldOfLawOrTopicID);
  	    				
  	    				// remove from App.user.topics
  	    				for (int i = 0; i < App.user.topics.size(); i++) {
  	    					if (App.user.topics.get(i).intValue() == model.fieldOfLawOrTopicID) {
  	    						App.user.topics.remove(i);
  	    					}
  	    				}
  	    				
  	    				// As with fields of law, the flag flips only after the call returns
  	    				// without throwing.
  	    				isSubscriptedFieldOfLawOrTopic = false;
  	    			// Thema in Abonnement aufnehmen
  	    			} else {    				
  	      				// API.addTopicToSubscription also puts the topic into App.user.topics, once.
  	      				API.addTopicToSubscription(App.general.superID, model.fieldOfLawOrTopicID);
  	      				
  	      				isSubscriptedFieldOfLawOrTopic = true;
  	    			}
  	    			
  				} catch (MalformedURLException e) {
  					App.handleException(e);
  					e.printStackTrace();
  				} catch (DownloadException e) {
  					App.handleException(e);
  					e.printStackTrace();
  				} catch (APICallErrorException e) {
  					App.handleException(e);
  					e.printStackTrace();
  				} 
  	    	}
  			
  			return null;
  		}
  		
  		@Override
  		protected void onPostExecute(Long result) {
  			
  			// Buttons ausblenden
 			activity.setHeaderStarButtonEmpty(false, 2);
 	    	activity.setHeaderStarButtonFull(false, 2);
 	    	
 	    	// Buttons in der Header Bar einblenden
	 		if (isSubscriptedFieldOfLawOrTopic) {
		    	activity.setHeaderStarButtonFull(true, 2);
    		} else {
    			activity.setHeaderStarButtonEmpty(true, 2);
    		}
	 		
	 		// Progress Bar ausblenden
	 		ui.id(R.id.Progress).gone();
  		}
  	}
  	
    
    // Neuladen der Liste
    private class GetDataTask extends AsyncTask<Void, Void, String[]> {

    	/**
    	 * Rows built in doInBackground and read in onPostExecute; null marks a failed load, which
    	 * leaves the current adapters in place.
    	 */
    	private SectionListItem[] updateArray;
        
        @Override
        protected void onPreExecute() {
        	
        	// Show Progress View
        	activity.runOnUiThread(new Runnable() {
				public void run() {
					// The spinner replaces the list only on a first or empty load; during a
					// refresh of a filled list the old rows stay visible.
					if (sectionAdapter == null || sectionAdapter.isEmpty()) {
						ui.id(listID).gone();
						ui.id(R.id.noDataText).gone();
						ui.id(R.id.list_progress).visible();
					}
				}
			});
        	
        	
            super.onPreExecute();
        }

        @Override
        protected String[] doInBackground(Void... params) {
        	// One load fills the model it started with, even if the screen sets a new one meanwhile.
        	final ContentList model = ContentListView.this.model;
        	
            // Returns null in every case; the outcome travels through updateArray and the model's
            // contentList instead.
            try {
        		
                // Daten laden
                if (App.general == null) {
                	// The API is initialised here if needed, because every branch except
                	// NEWSEVENTS and BOOKMARKS reads App.general.superID.
                	App.initAPI();
                }
                
	            switch (model.type) {
	            case EVENTS: model.contentList = API.getEvents(App.general.superID); break;
	            case EVENTS_USER: model.contentList = API.getUserEvents(App.general.superID); break;
	            case NEWS: model.contentList = API.getNewsMonitorContent(App.general.superID); break;
	            case NEWS_USER: model.contentList = API.getUserNewsMonitorContent(App.general.superID); break;
	            case FIELDSOFLAW: model.contentList = API.getContentOfRG(model.fieldOfLawOrTopicID); break;
	            case TOPICS: model.contentList = API.getContentOfTopic(model.fieldOfLawOrTopicID); break;
	            // NEWSEVENTS fetches nothing here, so a contentList already set is reused; only
	            // when it is still null does the retry switch below load the events for
	            // model.content.id.
	            case NEWSEVENTS: break;
	            case BOOKMARKS:
	            	// Bookmarks are requested with -1 as the id when App.general is null; every
	            	// other type would fail on that null instead.
	            	if (App.general != null) {
	            		model.contentList = API.getBookmarks(App.general.superID);
	            	} else {
	            		model.contentList = API.getBookmarks(-1);
	            	}
	            	break;
	            default: model.contentList = API.getNewsMonitorContent(App.general.superID); break;
	            }   
	            
	            // Wenn die contentliste nicht geladen wurde, einfach noch einmal versuchen, zu laden
	            if (model.contentList == null) {            	
	            	// A null result gets one more call of the same kind; if that also returns
	            	// null, size() below throws and the generic catch shows the error view.
	            	Log.e("ln", "model.contentList == null");
	            	switch (model.type) {
		            case EVENTS: model.contentList = API.getEvents(App.general.superID); break;
		            case EVENTS_USER: model.contentList = API.getUserEvents(App.general.superID); break;
		            case NEWS: model.contentList = API.getNewsMonitorContent(App.general.superID); break;
		            case NEWS_USER: model.contentList = API.getUserNewsMonitorContent(App.general.superID); break;
		            case FIELDSOFLAW: model.contentList = API.getContentOfRG(model.fieldOfLawOrTopicID); break;
		            case TOPICS: model.contentList = API.getContentOfTopic(model.fieldOfLawOrTopicID); break;
		            case NEWSEVENTS: model.contentList = API.getEventsforNews(model.content.id); break;
		            case BOOKMARKS: 
		            	if (App.general != null) {
		            		model.contentList = API.getBookmarks(App.general.superID);
		            	} else {
		            		model.contentList = API.getBookmarks(-1);
		            	}
		            	break;
		            default: model.contentList = API.getNewsMonitorContent(App.general.superID); break;
		            }  
	            }
                
				// init items (bzw. not content-elements)
                int maxItems = 8;
        		// At most this many rows are guaranteed: 8 on phones, 50 on tablets, so short
        		// lists still fill the screen and can be pulled to refresh.
        		if (Utils.getDeviceType(activity) == Utils.DeviceType.TABLET) {
        			maxItems = 50;
        		}
                int countItems = model.contentList.size();
                // Example: 3 items on a phone give an array of 8 whose slots 3 to 7 stay null and
                // render as hidden rows; 20 items give exactly 20; 0 items give an empty array and
                // the no-data view.
                if (countItems != 0 && countItems < maxItems) countItems = maxItems;
                updateArray = new SectionListItem[countItems];
                
                // Inhalt
                for (int i = 0; i < model.contentList.size(); i++) {
                	// Each row carries the content and its date; slots past the content count are
                	// left null for getView.
                	updateArray[i] = new SectionListItem(model.contentList.get(i), model.contentList.get(i).getDate());
                }
                	                
                // Wenn ein Array leer, Elemente hinzufügen, um pull-to-refresh verfügbar zu machen
                if (countItems != 0) {
                	// nur wenn liste nicht komplett leer, leere elemente einfügen
                	for (int i = updateArray.length+1; i <= maxItems; i++) {
                		updateArray[i] = new SectionListItem(null, null);
                	}
                }

            } catch (APICallErrorException apiError) {
            	// Server-reported API errors go to App.handleException without the connection
            	// error view, while any other exception falls through to the next catch.
            	updateArray = null;
            	
            	App.handleException(apiError);
            	
            } catch (Exception e) {
            	updateArray = null;
            	
            	// error
            	Log.e("ln", "Exception during refresh!");
            	e.printStackTrace();
            	
	    	    // The error view is shown on the UI thread, through the ContentListView controller
	    	    // the activity currently holds.
	    	    activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							activity.getController(ContentListView.class).onQueryFailureHandle(new Exception());
						} catch (Exception e) {
							// error
			            	Log.e("ln", "Exception during refresh!2");
			            	e.printStackTrace();
						}
					}
				});
			}
            
            return null;
        }

        /**
         * Runs on the UI thread; every step is wrapped so a missing view cannot crash the list.
         */
        @Override
        protected void onPostExecute(String[] result) {
        	try {
        		// Array in Liste anzeigen
        		if(updateArray != null) {
        			// R.id.content_title is only handed to the base class; rows are built by the
        			// overridden getView.
        			contentAdapter = new StandardArrayAdapter(activity, R.id.content_title, updateArray);
        			sectionAdapter = new SectionListAdapter(activity.getLayoutInflater(), contentAdapter);
        			((UltimateListView)ui.id(listID).getListView()).setAdapter(sectionAdapter);
        		}	

        		// pull-to-refresh schwebende animation ausblenden
        		((UltimateListView)ui.id(listID).getListView()).onRefreshComplete();
                
        		// With no adapter or an empty one, the section header and list are hidden and a
        		// type-specific no-data message is shown instead.
        		if (sectionAdapter == null || sectionAdapter.isEmpty()) {
        			// Section view ausblenden
            		ui.id(R.id.listSectionViewHeader).gone();
        			
            		// Liste ausblenden
       			    ui.id(listID).gone();
    			
    				// Liste leer
					switch (model.type) {
	    				// User events, user news and bookmarks get their own empty messages; every
	    				// other type shares the generic one.
	    				case EVENTS_USER: ui.id(R.id.noDataText).text(R.string.no_events); break;
	    				case NEWS_USER: ui.id(R.id.noDataText).text(R.string.no_user_data); break;
	    				case BOOKMARKS: ui.id(R.id.noDataText).text(R.string.no_bookmarks); break;
	    				default: ui.id(R.id.noDataText).text(R.string.no_data); break;
    				}
    			    ui.id(R.id.noDataText).visible();
            	} else {
            		// A filled list restores the section header and list that an earlier empty
            		// load may have hidden.
            		ui.id(R.id.listSectionViewHeader).visible();
            		ui.id(listID).visible();
                	ui.id(R.id.noDataText).gone();
                }
        		// Progress View ausblenden
        		ui.id(R.id.list_progress).gone();

        		
            	// Nächstes Event auswählen
            	if (model.type == ContentList.Type.EVENTS) {
            		((UltimateListView)ui.id(listID).getListView()).selectHeaderWithPosition(model.getNextEventPosition());
            	}
            		
        	} catch (Exception e) {
        		// Failures while updating views are only printed; the spinner may then stay
        		// visible.
        		e.printStackTrace();
			}
            
            super.onPostExecute(result);
        }
    }
    
    /*************************************
	 * Adapter
	 *************************************/
        
    // Standard Adapter
    private class StandardArrayAdapter extends ArrayAdapter<SectionListItem> {

    	/**
    	 * Kept so getView can read null padding slots directly; the array is the one the load task
    	 * built.
    	 */
    	private final SectionListItem[] items;
    	
        public StandardArrayAdapter(Context context, int textViewResourceId, SectionListItem[] items) {
            super(context, textViewResourceId, items);
            
            this.items = items;
        }

        /**
         * Fills one row from the SectionListItem at this position, reusing convertView when given
         * and inflating the row layout otherwise.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
        	// Fonts
            Typeface tfItalic = Typeface.createFromAsset(getContext().getAssets(), "OpenSans-Italic.ttf");
            // The three fonts are loaded from assets on every call, for each row drawn.
            Typeface tfNormal = Typeface.createFromAsset(getContext().getAssets(), "OpenSans-Regular.ttf");
            Typeface tfBold = Typeface.createFromAsset(getContext().getAssets(), "OpenSans-Bold.ttf");
        	
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.content_list_item, null);
            }
            
            // Position
            SectionListItem currentItem = items[position];
            
            // Set Content
            if (currentItem != null) {
            	
            	// Inhalt einblenden
            	v.findViewById(R.id.Content).setVisibility(View.VISIBLE);
            	
            	// title
                TextView textViewTitle = (TextView) v.findViewById(R.id.content_title);
                if (textViewTitle != null) {
                	textViewTitle.setText(((Content) currentItem.item).title);
                	textViewTitle.setTypeface(tfBold);
                }
                
                // teaser
                TextView textViewTeaser = (TextView) v.findViewById(R.id.content_teaser);
                if (textViewTeaser != null) {
                	textViewTeaser.setText(((Content) currentItem.item).teaser);
                	textViewTeaser.setTypeface(tfNormal);
                }
                
                // fieldsOfLaw
                TextView textViewField = (TextView) v.findViewById(R.id.content_fields_of_law);
                if (textViewField != null) {
                	textViewField.setText(((Content) currentItem.item).getFieldsOfLaw());
                	textViewField.setTypeface(tfItalic);
                }
                
                // topics
                TextView textViewFieldTopics = (TextView) v.findViewById(R.id.content_topics);
                // The topics line appears only when the content has topics; otherwise it is hidden
                // so a reused row does not keep old text.
                if (textViewFieldTopics != null && ((Content) currentItem.item).getTopics() != null) {
                	textViewFieldTopics.setVisibility(View.VISIBLE);
                	textViewFieldTopics.setText(((Content) currentItem.item).getTopics());
                	textViewFieldTopics.setTypeface(tfItalic);
                } else {
                	textViewFieldTopics.setVisibility(View.GONE);
                }
            
            // leeres Element: Inhalt ausblenden
            } else {
            	// Null padding slots keep their row but hide its content, giving blank rows that
            	// let a short list be pulled to refresh.
            	v.findViewById(R.id.Content).setVisibility(View.GONE);
            }
            
            return v;
        }
    }
}
