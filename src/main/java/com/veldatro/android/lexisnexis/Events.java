/*
 * Builds the events screen and, on each resume, chooses which event list to show from flags on
 * App. Views and controllers are set up as on the other screens, but on a tablet an extra
 * EventsPerYear calendar controller sits at index 1 of ViewFlipperDefault. onResume checks
 * App.loadPersonalView first, then App.loadDefaultView, then App.forceEventsToRequery, and clears
 * whichever flag it acts on. On a tablet it switches the calendar between user events and default
 * events and restyles the two nav tabs. On a phone it swaps the list controller's model and type
 * and forces a fresh query.
 */
package com.veldatro.android.lexisnexis;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.veldatro.android.lexisnexis.controllers.ContentListView;
import com.veldatro.android.lexisnexis.controllers.ContentWebView;
import com.veldatro.android.lexisnexis.controllers.EventsPerYear;
import com.veldatro.android.lexisnexis.core.App;
import com.veldatro.android.lexisnexis.core.Controller;
import com.veldatro.android.lexisnexis.core.Presenter;
import com.veldatro.android.lexisnexis.core.Utils;
import com.veldatro.android.lexisnexis.pojos.CalendarView;
import com.veldatro.android.lexisnexis.pojos.Content;
import com.veldatro.android.lexisnexis.pojos.ContentList;
import com.veldatro.android.lexisnexis.pojos.ContentList.Type;

public class Events extends Presenter {
	/**
	 * One controller serves both the default list and the personal list; onResume replaces its
	 * model and type to switch between EVENTS and EVENTS_USER.
	 */
	private Controller<ContentList> events;

	public static boolean resetView = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		useLoading(false);
		useViewFlipperForBack(R.id.ViewFlipper);

		setHeaderText("Events");
		setHeaderOptionsButtonVisible(true);

		LayoutInflater inflater = getLayoutInflater();
		View wvA, wvB, wvC;
		
		// On a tablet the events list and the per-year view fill ViewFlipperDefault at indices 0
		// and 1.
		if(Utils.getDeviceType(this)==Utils.DeviceType.TABLET && App.supportTablet) {
			wvA = inflater.inflate(R.layout.events_events, null);
			wvB = inflater.inflate(R.layout.events_per_year, null);
			ViewFlipper vf = (ViewFlipper) ui.id(R.id.ViewFlipperDefault).getView();
			vf.addView(wvA); //0
			vf.addView(wvB); //1
			
			wvA = inflater.inflate(R.layout.content_web_view_tablet, null);
			wvB = inflater.inflate(R.layout.fields_of_law_listview_tablet, null);
			vf = (ViewFlipper) ui.id(R.id.ViewFlipper).getView();
			vf.addView(wvA);
			vf.addView(wvB);
		}
		else {
			// On a phone, index 0 is the events list, 1 the web view and 2 the fields-of-law list.
			wvA = inflater.inflate(R.layout.events_events, null);
			wvB = inflater.inflate(R.layout.content_web_view, null);
			wvC = inflater.inflate(R.layout.fields_of_law_listview, null);
			
			ViewFlipper vf = (ViewFlipper) ui.id(R.id.ViewFlipper).getView();
		
			vf.addView(wvA); // 0
			vf.addView(wvB); // 1
			vf.addView(wvC); // 2
		}
	
		events = addController(ContentListView.class);
		events.setType(Type.EVENTS);
		// Starts with the default events model; onResume may replace it with the user events
		// model.
		events.setModel(new ContentList(Type.EVENTS, "Termine"));

		Controller<Content> web = addController(ContentWebView.class);

		Controller<ContentList> fieldsOfLaw = addController(ContentListView.class);
		fieldsOfLaw.type = Type.FIELDSOFLAW;
		Controller<ContentList> topic = addController(ContentListView.class);
		topic.type = Type.TOPICS;
		Controller<ContentList> newsEvents = addController(ContentListView.class);
		newsEvents.type = Type.NEWSEVENTS;
		
		if(Utils.getDeviceType(this)==Utils.DeviceType.TABLET && App.supportTablet) {
			// EventsPerYear is added only on tablets, so each getController(EventsPerYear.class)
			// call in onResume sits behind the same tablet check.
			Controller<CalendarView> eventsPerYear = addController(EventsPerYear.class);
			eventsPerYear.setModel(new CalendarView());

			events.assignViewFlipper(R.id.ViewFlipperDefault, 0);
			eventsPerYear.assignViewFlipper(R.id.ViewFlipperDefault, 1);
		}
		else {
			events.assignViewFlipper(R.id.ViewFlipper, 0);
		}

		// The web view and the three detail lists use the same bindings on both device types.
		web.assignViewFlipper(R.id.ViewFlipper, 1);
		fieldsOfLaw.assignViewFlipper(R.id.ViewFlipper, 2);
		topic.assignViewFlipper(R.id.ViewFlipper, 2);
		// Unlike Bookmarks and More, onCreate calls no show(); the first display or list update
		// happens in onResume.
		newsEvents.assignViewFlipper(R.id.ViewFlipper, 2);
	}

	@Override
	protected void onReady() {
		super.onReady();
	}

	@Override
	protected void onResume() {
		// The reset runs before the flag branches, so they act on the reset state.
		if(resetView) {
			resetView();
			resetView = false;
		}
		// The bold typeface is loaded from assets on each resume and applied to both nav labels in
		// either branch.
		Typeface typefaceBold = Typeface.createFromAsset( getAssets(), "OpenSans-Bold.ttf");
		
		// Priority order: the personal view wins over the default view, which wins over a plain
		// requery request.
		if (App.loadPersonalView) {
			if(Utils.getDeviceType(this)==Utils.DeviceType.TABLET && App.supportTablet) {
				// The default events tab is deselected, with a black background and the normal
				// text style; the personal tab gets the selected colour and style.
				ui.id(R.id.events_butt_indicator).invisible();
				ui.id(R.id.nav_events).as(RelativeLayout.class).setBackgroundColor(Color.BLACK);
				ui.id(R.id.nav_events).selected(false);
				ui.id(R.id.events_nav_text).as(TextView.class).setTextAppearance(this, R.style.TextAppearance_TabletMenu);
				ui.id(R.id.events_nav_text).as(TextView.class).setTypeface(typefaceBold);
				
				
				ui.id(R.id.nav_events_pers).as(RelativeLayout.class).setBackgroundColor(Color.parseColor("#839cb4"));
				ui.id(R.id.events_pers_nav_text).as(TextView.class).setTextAppearance(this, R.style.TextAppearance_TabletMenu_Selected);
				ui.id(R.id.events_pers_nav_text).as(TextView.class).setTypeface(typefaceBold);
				ui.id(R.id.nav_events_pers).as(View.class).setSelected(true);	
			}
			
			if(Utils.getDeviceType(this)==Utils.DeviceType.TABLET && App.supportTablet) {
				// This static flag is set before setType and show so EventsPerYear can read it
				// when it displays.
				EventsPerYear.userEvents = true;
				
				getController(EventsPerYear.class).setType(Type.EVENTS_USER);
				getController(EventsPerYear.class).show();
			}
			else {
				// The model is replaced first, then the type is set and a requery is forced, so
				// the list does not reuse data loaded for the default view.
				events.setModel(new ContentList(Type.EVENTS_USER, "Meine Termine"));
				events.setType(Type.EVENTS_USER);
				events.forceRequery();
				events.show();
			}

			// Cleared so later resumes do not repeat the switch.
			App.loadPersonalView = false;
		} 
		
		
		else if (App.loadDefaultView) {
			// Mirrors the personal branch with the two tabs swapped, highlighting the default
			// events tab.
			if(Utils.getDeviceType(this)==Utils.DeviceType.TABLET && App.supportTablet) {
				ui.id(R.id.events_pers_butt_indicator).invisible();
				ui.id(R.id.nav_events_pers).as(RelativeLayout.class).setBackgroundColor(Color.BLACK);
				ui.id(R.id.nav_events_pers).selected(false);
				ui.id(R.id.events_pers_nav_text).as(TextView.class).setTextAppearance(this, R.style.TextAppearance_TabletMenu);
				ui.id(R.id.events_pers_nav_text).as(TextView.class).setTypeface(typefaceBold);

				ui.id(R.id.nav_events).as(RelativeLayout.class).setBackgroundColor(Color.parseColor("#839cb4"));
				ui.id(R.id.events_nav_text).as(TextView.class).setTextAppearance(this, R.style.TextAppearance_TabletMenu_Selected);
				ui.id(R.id.events_nav_text).as(TextView.class).setTypeface(typefaceBold);
				ui.id(R.id.nav_events).as(View.class).setSelected(true);
			}

			if(Utils.getDeviceType(this)==Utils.DeviceType.TABLET && App.supportTablet) {
				EventsPerYear.userEvents = false;

				getController(EventsPerYear.class).show();
			}
			else {
				events.setModel(new ContentList(Type.EVENTS, "Termine"));
				events.setType(Type.EVENTS);
				events.forceRequery();
				events.show();
			}

			// Cleared so later resumes fall through to the refresh branch.
			App.loadDefaultView = false;
		} 
		
		
		else {
			// A requery request acts on the list controller on both device types, not on the
			// calendar.
			if(App.forceEventsToRequery) {
				events.forceRequery();
				events.show();
				App.forceEventsToRequery = false;
			}
			else {
				// With no flag set, a tablet re-shows the calendar and a phone refreshes the list
				// without a forced requery.
				if(Utils.getDeviceType(this)==Utils.DeviceType.TABLET && App.supportTablet) {
					getController(EventsPerYear.class).show();
				}
				else {
					((ContentListView)events).updateList();
				}
			}
		}
		super.onResume();
	}
}
