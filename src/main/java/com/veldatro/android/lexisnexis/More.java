/*
 * Builds the settings screen: a menu controller plus five detail controllers. The detail
 * controllers are bound to ViewFlipper indices 1 to 5 on both device types, and only the menu
 * binding differs: ViewFlipperDefault index 0 on a tablet, ViewFlipper index 0 on a phone. Each
 * detail page has its own index, unlike the shared index 2 used by the list screens. onResume
 * first consumes resetView, then starts the News screen when App.loadPersonalView is set, then
 * requeries and re-shows the menu when App.forceMoreToRequery is set.
 */
package com.veldatro.android.lexisnexis;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ViewFlipper;

import com.veldatro.android.lexisnexis.controllers.MoreContent;
import com.veldatro.android.lexisnexis.controllers.MoreContentTypes;
import com.veldatro.android.lexisnexis.controllers.MoreFieldsOfLaw;
import com.veldatro.android.lexisnexis.controllers.MoreTopics;
import com.veldatro.android.lexisnexis.controllers.MoreView;
import com.veldatro.android.lexisnexis.controllers.MoreWebView;
import com.veldatro.android.lexisnexis.core.App;
import com.veldatro.android.lexisnexis.core.Controller;
import com.veldatro.android.lexisnexis.core.Presenter;
import com.veldatro.android.lexisnexis.core.Utils;

public class More extends Presenter {
	/**
	 * Held as a field because onResume requeries and re-shows it.
	 */
	private Controller<?> more;

	/**
	 * Static and shared by all instances; consumed and cleared on the next onResume.
	 */
	public static boolean resetView = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This screen turns the loading indicator on, while Bookmarks and Events turn it off.
		useLoading(true);
		useViewFlipperForBack(R.id.ViewFlipper);
		setViewFlipperHirachyIsFlat(false);
		
		setHeaderText("Settings");

		LayoutInflater inflater = getLayoutInflater();
		View menuView, wvA, wvB, wvC, wvD, wvE;

		// On a tablet the menu goes into ViewFlipperDefault and the five detail pages go into
		// ViewFlipper in a fixed order.
		if(Utils.getDeviceType(this)==Utils.DeviceType.TABLET && App.supportTablet) {
			menuView = inflater.inflate(R.layout.more_list, null);
			ViewFlipper vf = (ViewFlipper) ui.id(R.id.ViewFlipperDefault).getView();
			vf.addView(menuView); //0
			
			wvA = inflater.inflate(R.layout.more_content_types_tablet, null);
			wvB = inflater.inflate(R.layout.more_fields_of_law_tablet, null);
			wvC = inflater.inflate(R.layout.more_topics_tablet, null);
			wvD = inflater.inflate(R.layout.more_webview_tablet, null);
			wvE = inflater.inflate(R.layout.more_content_tablet, null);
			vf = (ViewFlipper) ui.id(R.id.ViewFlipper).getView();
			vf.addView(wvA);
			vf.addView(wvB);
			vf.addView(wvC);
			vf.addView(wvD);
			vf.addView(wvE);
		}
		else {
			// On a phone all six views share one flipper: menu at 0, then content types, fields of
			// law, topics, web view and content at 1 to 5, the same order used by the bindings
			// below.
			menuView = inflater.inflate(R.layout.more_list, null);
			wvA = inflater.inflate(R.layout.more_content_types, null);
			wvB = inflater.inflate(R.layout.more_fields_of_law, null);
			wvC = inflater.inflate(R.layout.more_topics, null);
			wvD = inflater.inflate(R.layout.more_webview, null);
			wvE = inflater.inflate(R.layout.more_content, null);
			
			ViewFlipper vf = (ViewFlipper) ui.id(R.id.ViewFlipper).getView();
			
			vf.addView(menuView); // 0
			vf.addView(wvA); // 1
			vf.addView(wvB); // 2
			vf.addView(wvC); // 3
			vf.addView(wvD); // 4
			vf.addView(wvE); // 5
		}
	
		more = addController(MoreView.class);
		
		// Each detail controller gets its own flipper index, so the order of addView above must
		// match the indices assigned below.
		Controller<?> moreContentTypes = addController(MoreContentTypes.class);
		Controller<?> moreFieldsOfLaw = addController(MoreFieldsOfLaw.class);
		Controller<?> moreTopics = addController(MoreTopics.class);
		Controller<?> moreWebView = addController(MoreWebView.class);
		Controller<?> moreContentView = addController(MoreContent.class);
		
		// Only the menu binding differs between the branches; the five detail bindings are the
		// same.
		if(Utils.getDeviceType(this)==Utils.DeviceType.TABLET && App.supportTablet) {
			more.assignViewFlipper(R.id.ViewFlipperDefault, 0);
			
			moreContentTypes.assignViewFlipper(R.id.ViewFlipper, 1);
			moreFieldsOfLaw.assignViewFlipper(R.id.ViewFlipper, 2);
			moreTopics.assignViewFlipper(R.id.ViewFlipper, 3);
			moreWebView.assignViewFlipper(R.id.ViewFlipper, 4);
			moreContentView.assignViewFlipper(R.id.ViewFlipper, 5);
		}
		else {
			more.assignViewFlipper(R.id.ViewFlipper, 0);
			
			moreContentTypes.assignViewFlipper(R.id.ViewFlipper, 1);
			moreFieldsOfLaw.assignViewFlipper(R.id.ViewFlipper, 2);
			moreTopics.assignViewFlipper(R.id.ViewFlipper, 3);
			moreWebView.assignViewFlipper(R.id.ViewFlipper, 4);
			moreContentView.assignViewFlipper(R.id.ViewFlipper, 5);
		}
		
		
		// The menu is the only controller shown when the screen is created.
		more.show();
	}
	
	@Override
	protected void onReady() {
		super.onReady();
	}

	@Override
	protected void onResume() {
		if(resetView) {
			resetView();
			resetView = false;
		}
		
		 // This branch leaves App.loadPersonalView set; it only starts News with a fade
		 // transition.
		 if (App.loadPersonalView) {
			 
			 startActivity(new Intent(this.getBaseContext(), News.class));
			 overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	        }
		 
	            
		 // The flag is cleared after the requery and show, so the reload happens once per request.
		 if (App.forceMoreToRequery) {
				more.forceRequery();
				more.show();
				App.forceMoreToRequery = false;
			}
		// The superclass onResume runs last, after the flag handling above.
		super.onResume();
	}
	
	
	
}
