/*
 * Drives the settings screen: onCreate wires each row button once, and onShow refreshes labels,
 * enabled state, text colors and checkmark backgrounds from the static App login and notification
 * flags every time the screen appears. Rows that open a sub-screen replace the activity back stack
 * with that single controller and show it, configuring it first where needed. Login and register
 * rows launch the UserManagement activity at a given flipper page. Logging out goes through a
 * confirmation dialog whose OK handler clears the login state, calls the logout API on a
 * background thread and re-shows this controller so onShow redraws the logged-out layout.
 */
package com.veldatro.android.lexisnexis.controllers;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.veldatro.android.lexisnexis.R;
import com.veldatro.android.lexisnexis.UserManagement;
import com.veldatro.android.lexisnexis.api.API;
import com.veldatro.android.lexisnexis.api.APICallErrorException;
import com.veldatro.android.lexisnexis.core.App;
import com.veldatro.android.lexisnexis.core.Controller;
import com.veldatro.android.lexisnexis.core.DownloadException;
import com.veldatro.android.lexisnexis.pojos.BackStackItem;
import com.veldatro.android.lexisnexis.pojos.ContentList;

import java.net.MalformedURLException;
import java.util.ArrayList;

public class MoreView extends Controller {

	/**
	 * Kept as a field so the button listeners created inside openOptionDialog can dismiss the
	 * dialog; each call replaces it with a new Dialog.
	 */
	private Dialog optionDialog;
	
    @Override
    protected void onCreate() throws Exception {
        super.onCreate();

        // Each navigation handler discards the current back stack and starts a new list holding
        // only the target controller, so the opened sub-screen becomes the base of its own
        // navigation.
        ui.id(R.id.button_content_type).clicked(new View.OnClickListener() {
            public void onClick(View v) {
                activity.backStack = new ArrayList<BackStackItem>();
                activity.backStack.add(new BackStackItem(MoreContentTypes.class, null, 1));
                activity.getController(MoreContentTypes.class).show();
            }
        });

        ui.id(R.id.button_right_fields).clicked(new View.OnClickListener() {
            public void onClick(View v) {
                activity.backStack = new ArrayList<BackStackItem>();
                activity.backStack.add(new BackStackItem(MoreFieldsOfLaw.class, null, 1));
                // Unlike the content-type row, fields of law and topics are flagged for a requery
                // before showing, so their data is asked for again on each entry from this screen.
                activity.getController(MoreFieldsOfLaw.class).forceRequery();
                activity.getController(MoreFieldsOfLaw.class).show();
            }
        });

        ui.id(R.id.button_topics).clicked(new View.OnClickListener() {
            public void onClick(View v) {
                activity.backStack = new ArrayList<BackStackItem>();
                activity.backStack.add(new BackStackItem(MoreTopics.class, null, 1));
                activity.getController(MoreTopics.class).forceRequery();
                activity.getController(MoreTopics.class).show();
            }
        });

        ui.id(R.id.button_event_notification).clicked(new View.OnClickListener() {
            public void onClick(View v) {
            	// The background is chosen from the flag before it is toggled, so it shows the new
            	// state: if notifications are on now, the plain selector (off) is set, then
            	// toggleEventNotification flips the flag.
            	if(App.eventsNotificationIsActivated){
            		ui.id(R.id.button_event_notification).background(R.drawable.list_item_selector_bottom);
            	} else
            		ui.id(R.id.button_event_notification).background(R.drawable.list_item_checkmark_bottom);
            	
            	App.instance.toggleEventNotification();
            }
        });

        ui.id(R.id.button_push_notification).clicked(new View.OnClickListener() {
            public void onClick(View v) {
            	// Same inverted pattern as the event row: with pushEnabled true the plain selector
            	// is set and setPushNotificationsEnabled is called with false, and the reverse
            	// when it is false.
            	if(App.pushEnabled){
            		ui.id(R.id.button_push_notification).background(R.drawable.list_item_selector_top);
            	} else{
            		ui.id(R.id.button_push_notification).background(R.drawable.list_item_checkmark_top);
            	}
            	
            	App.instance.setPushNotificationsEnabled(activity, !App.pushEnabled);
            }
        });

        ui.id(R.id.button_register).clicked(new View.OnClickListener() {
            public void onClick(View v) {
                // Marks this screen as the origin in the shared App state before UserManagement is
                // launched.
                App.startedFrom = App.startedActivityFrom.MORE;
                Intent setIntent = new Intent(activity.getBaseContext(),UserManagement.class);
                
                Bundle b = new Bundle();
                // flipper position of the registration page
                b.putInt("viewFlipperPosition", UserManagement.REGISTRATION);

                setIntent.putExtras(b);
                activity.startActivity(setIntent);
                // Replaces the default activity transition with a fade; it has to follow
                // startActivity to apply to that launch.
                activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });

        ui.id(R.id.button_login).clicked(new View.OnClickListener() {
            public void onClick(View v) {
            	// One button serves as both login and logout; onShow relabels it from
            	// App.isLoggedIn, and this branch picks the action.
            	if(!App.isLoggedIn){
                	App.startedFrom = App.startedActivityFrom.MORE;
                    Intent setIntent = new Intent(activity.getBaseContext(),UserManagement.class);
                    
                    Bundle b = new Bundle();
                    // flipper position of the login page
                    b.putInt("viewFlipperPosition", UserManagement.LOGIN);
                    
                    setIntent.putExtras(b);
                    activity.startActivity(setIntent);
                    activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                } else {
                	// A null cancel caption keeps the abort button's layout text; the dialog's OK
                	// handler always performs the logout, whatever title is passed.
                	openOptionDialog("Wollen Sie sich wirklich ausloggen?", "Accountdaten werden vom Ger\u00e4t entfernt.", "logout", null);
                }
            }
        });

        ui.id(R.id.button_agb).clicked(new View.OnClickListener() {
            public void onClick(View v) {
            	// MoreWebView reads the URL and title only in onShow, so setWebViewData has to run
            	// before show().
            	activity.getController(MoreWebView.class).setWebViewData("http://www.legalpublisher.example/geschaeftsbedingungen/agb-online-services.aspx", "AGB");
            	activity.backStack = new ArrayList<BackStackItem>();
                activity.backStack.add(new BackStackItem(MoreWebView.class, null, 1));
                activity.getController(MoreWebView.class).show();
            }
        });

        ui.id(R.id.button_contact).clicked(new View.OnClickListener() {
            public void onClick(View v) {                
            	// The contact row reuses MoreContent, choosing its list type before it is shown.
            	activity.getController(MoreContent.class).setType(ContentList.Type.CONTACT);
                activity.backStack = new ArrayList<BackStackItem>();
                activity.backStack.add(new BackStackItem(MoreContent.class, null, 1));
                activity.getController(MoreContent.class).show();
            }
        });

        ui.id(R.id.button_legal).clicked(new View.OnClickListener() {
            public void onClick(View v) {
            	activity.getController(MoreWebView.class).setWebViewData("file:///android_asset/impressum.html", "Impressum");
            	activity.backStack = new ArrayList<BackStackItem>();
                activity.backStack.add(new BackStackItem(MoreWebView.class, null, 1));
                activity.getController(MoreWebView.class).show();
            }
        });

        ui.id(R.id.button_help).clicked(new View.OnClickListener() {
            public void onClick(View v) {
            	activity.getController(MoreWebView.class).setWebViewData("http://www.legalpublisher.example/vie/newsmonitor_hilfe/", "Hilfe");
            	activity.backStack = new ArrayList<BackStackItem>();
                activity.backStack.add(new BackStackItem(MoreWebView.class, null, 1));
                activity.getController(MoreWebView.class).forceRequery();
                activity.getController(MoreWebView.class).show();
            }
        });
    }

	/**
	 * Nothing is loaded for this screen; all of its state comes from App fields read in onShow.
	 */
	@Override
	protected void onQuery() throws Exception
	{
	}

	@Override
	protected void onShow() throws Exception {
        // Hides the star and sort header buttons, which this screen does not use.
        activity.setHeaderText("Einstellungen");
        ui.id(R.id.header_star_button).gone();
        ui.id(R.id.header_star_empty_button).gone();
        ui.id(R.id.header_sort_button).gone();
        
        if (App.isLoggedIn) {
        	// Shows the glp_username when valid_glpuser is set, otherwise the account email.
        	if (App.user.valid_glpuser)
        	{
        		ui.id(R.id.button_register).text("Registriert als " + App.user.glp_username);
        	}
        	else
        	{
        		ui.id(R.id.button_register).text("Registriert als " + App.user.email);
        	}
            // Each enabled change is paired with an explicit text color so disabled rows look
            // greyed out and enabled ones normal again.
            ui.id(R.id.button_register).enabled(false);
            ((TextView)ui.id(R.id.button_register).getView()).setTextColor(activity.getResources().getColor(R.color.textColorDisabled));
            
        	ui.id(R.id.button_login).text("logout");
            
            ui.id(R.id.button_content_type).enabled(true);
            ((TextView)ui.id(R.id.button_content_type).getView()).setTextColor(activity.getResources().getColor(R.color.textColor));
            
            ui.id(R.id.button_right_fields).enabled(true);
            ((TextView)ui.id(R.id.button_right_fields).getView()).setTextColor(activity.getResources().getColor(R.color.textColor));
            
            ui.id(R.id.button_topics).enabled(true);
            ((TextView)ui.id(R.id.button_topics).getView()).setTextColor(activity.getResources().getColor(R.color.textColor));
            
            ui.id(R.id.button_event_notification).enabled(true);
            ((TextView)ui.id(R.id.button_event_notification).getView()).setTextColor(activity.getResources().getColor(R.color.textColor));
            
            // Backgrounds are redrawn from the flags here so they match the current values,
            // including changes made by the toggles in onCreate.
            if(!App.pushEnabled){
            	ui.id(R.id.button_push_notification).background(R.drawable.list_item_selector_top);
            } else {
            	ui.id(R.id.button_push_notification).background(R.drawable.list_item_checkmark_top);
            }
            
            if(!App.eventsNotificationIsActivated){
            	ui.id(R.id.button_event_notification).background(R.drawable.list_item_selector_bottom);
            } else {
            	ui.id(R.id.button_event_notification).background(R.drawable.list_item_checkmark_bottom);
            }
        } else {
        	// Logged out, registration is offered again and the rows that need an account are
        	// disabled.
        	ui.id(R.id.button_register).text("Registrieren");
            ui.id(R.id.button_register).enabled(true);
            ((TextView)ui.id(R.id.button_register).getView()).setTextColor(activity.getResources().getColor(R.color.textColor));
            
        	ui.id(R.id.button_login).text("Einloggen");
            
            ui.id(R.id.button_content_type).enabled(false);
            ((TextView)ui.id(R.id.button_content_type).getView()).setTextColor(activity.getResources().getColor(R.color.textColorDisabled));
            
            ui.id(R.id.button_right_fields).enabled(false);
            ((TextView)ui.id(R.id.button_right_fields).getView()).setTextColor(activity.getResources().getColor(R.color.textColorDisabled));
            
            ui.id(R.id.button_topics).enabled(false);
            ((TextView)ui.id(R.id.button_topics).getView()).setTextColor(activity.getResources().getColor(R.color.textColorDisabled));
            
            ui.id(R.id.button_event_notification).enabled(false);
            ((TextView)ui.id(R.id.button_event_notification).getView()).setTextColor(activity.getResources().getColor(R.color.textColorDisabled));
            
            // The event row is forced to the unchecked look while logged out without changing
            // App.eventsNotificationIsActivated, so after a later login the checkmark returns if
            // the flag is still set; the push row keeps showing its real state.
            ui.id(R.id.button_event_notification).background(R.drawable.list_item_selector_bottom);
            
            if(!App.pushEnabled){
            	ui.id(R.id.button_push_notification).background(R.drawable.list_item_selector_top);
            } else {
            	ui.id(R.id.button_push_notification).background(R.drawable.list_item_checkmark_top);
            }
        }
	}
    
    /**
     * Builds a fresh dialog from the option_dialog layout on each call; a null msg hides the
     * message view, and null captions keep the layout's button texts.
     */
    private void openOptionDialog(String title, String msg, String okCaption, String cancelCaption) {
		optionDialog = new Dialog(activity, R.style.CustomDialogTheme);
		optionDialog.setContentView(R.layout.option_dialog);
		((TextView)optionDialog.findViewById(R.id.option_dialog_headertext)).setText(title);

		if (msg != null) {
			((TextView)optionDialog.findViewById(R.id.option_dialog_message)).setText(msg);
		} else {
			optionDialog.findViewById(R.id.option_dialog_message).setVisibility(View.GONE);
		}

		Button ok = (Button)optionDialog.findViewById(R.id.option_dialog_ok);
		if (okCaption != null) {
			ok.setText(okCaption);
		}
		Button abort = (Button)optionDialog.findViewById(R.id.option_dialog_abort);
		if (cancelCaption != null) {
			abort.setText(cancelCaption);
		}
		
		abort.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				optionDialog.dismiss(); 
			}
		});

		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    try
			    {
			    	// Cleared first so the re-shown screen renders the logged-out state at once,
			    	// without waiting for the server call.
			    	App.isLoggedIn = false;
			    	
			    	// The logout request runs on its own thread because Android does not allow
			    	// network calls on the main thread; its failures are only printed, so the
			    	// local logout stands even if the server call fails.
			    	final Thread t = new Thread (new Runnable(){
			    	    public void run() {
			    	    	try{
                    			API.logoutUser(App.general.superID, API.getHardwareId());
                            }catch(DownloadException e){
                                 e.printStackTrace();
                            }catch(APICallErrorException e){
                                 e.printStackTrace();
                            }catch(MalformedURLException e){
                                 e.printStackTrace();
                            }
			    	    }});
	                t.start();
			    	
                    // Runs right after start(), so the user state changes without waiting for the
                    // logout request to finish.
                    App.instance.setUserState("USER_UNREGISTERED");
			    }
			    catch (Exception e)
			    {
			        App.handleException(e);
			        e.printStackTrace();
			    }

				// Outside the try, so it also runs after an exception above. Re-showing this
				// controller runs onShow again to relabel the buttons for the logged-out state,
				// and the two flags ask the news and events screens to reload.
				activity.getController(MoreView.class).forceRequery();
				activity.getController(MoreView.class).show();
				App.forceNewsToRequery = true;
				App.forceEventsToRequery = true;
				
		        optionDialog.dismiss(); 
			}
		});
		
		optionDialog.show();
	}
	}
