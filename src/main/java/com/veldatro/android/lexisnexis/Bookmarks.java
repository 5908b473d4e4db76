/*
 * Builds the bookmarks screen by inflating child views into ViewFlipper containers, then
 * registering list and web controllers and binding each one to a flipper index. The layout depends
 * on whether the device is a tablet and App.supportTablet is set. On a tablet the bookmark list
 * has its own flipper, ViewFlipperDefault, and the detail views go into ViewFlipper. On a phone
 * all three views share ViewFlipper at indices 0 to 2. The static resetView flag is consumed on
 * the next onResume, which also refreshes the bookmark list on every resume.
 */
package com.veldatro.android.lexisnexis;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ViewFlipper;

import com.veldatro.android.lexisnexis.controllers.ContentListView;
import com.veldatro.android.lexisnexis.controllers.ContentWebView;
import com.veldatro.android.lexisnexis.core.App;
import com.veldatro.android.lexisnexis.core.Controller;
import com.veldatro.android.lexisnexis.core.Presenter;
import com.veldatro.android.lexisnexis.core.Utils;
import com.veldatro.android.lexisnexis.pojos.Content;
import com.veldatro.android.lexisnexis.pojos.ContentList;
import com.veldatro.android.lexisnexis.pojos.ContentList.Type;

public class Bookmarks extends Presenter {
	/**
	 * Kept as a field because onResume refreshes it and onDestroy tears it down.
	 */
	private Controller<ContentList> bookmarks;

	/**
	 * Static, so it is shared by every instance; when set, the next onResume calls resetView()
	 * once and clears the flag.
	 */
	public static boolean resetView = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		useLoading(false);
		useViewFlipperForBack(R.id.ViewFlipper);

		setHeaderText("Bookmarks");
		setHeaderOptionsButtonVisible(true);
		
		LayoutInflater inflater = getLayoutInflater();
		View wvA, wvB, wvC;
		
		// The same tablet test appears again before the controller bindings and the header code,
		// and all three must agree so each controller is bound to the flipper that holds its view.
		if(Utils.getDeviceType(this)==Utils.DeviceType.TABLET && App.supportTablet) {
			wvA = inflater.inflate(R.layout.bookmarks_list_view, null);
			// On a tablet the list goes into ViewFlipperDefault, separate from the detail flipper
			// filled below.
			ViewFlipper vf = (ViewFlipper) ui.id(R.id.ViewFlipperDefault).getView();
			vf.addView(wvA); //0
			
			wvA = inflater.inflate(R.layout.content_web_view_tablet, null);
			wvB = inflater.inflate(R.layout.fields_of_law_listview_tablet, null);
			vf = (ViewFlipper) ui.id(R.id.ViewFlipper).getView();
			vf.addView(wvA);
			vf.addView(wvB);
		}
		else {
			// On a phone the child index follows the order of addView: 0 is the list, 1 the web
			// view, 2 the fields-of-law list, and the assignViewFlipper indices below must match
			// this order.
			wvA = inflater.inflate(R.layout.bookmarks_list_view, null);
			wvB = inflater.inflate(R.layout.content_web_view, null);
			wvC = inflater.inflate(R.layout.fields_of_law_listview, null);
			
			ViewFlipper vf = (ViewFlipper) ui.id(R.id.ViewFlipper).getView();
		
			vf.addView(wvA); // 0
			vf.addView(wvB); // 1
			vf.addView(wvC); // 2
		}
	
		// Type and model are both set to BOOKMARKS so the list controller loads bookmark entries.
		bookmarks = addController(ContentListView.class);
		bookmarks.setType(Type.BOOKMARKS);
		bookmarks.setModel(new ContentList(Type.BOOKMARKS, "Lesezeichen"));


		Controller<Content> web = addController(ContentWebView.class);

		// These three list controllers all bind to index 2 and differ only in their type, which is
		// set through the public field rather than setType.
		Controller<ContentList> fieldsOfLaw = addController(ContentListView.class);
		fieldsOfLaw.type = Type.FIELDSOFLAW;
		Controller<ContentList> topic = addController(ContentListView.class);
		topic.type = Type.TOPICS;
		Controller<ContentList> newsEvents = addController(ContentListView.class);
		newsEvents.type = Type.NEWSEVENTS;
		
		if(Utils.getDeviceType(this)==Utils.DeviceType.TABLET && App.supportTablet) {
			// The tablet list is bound to index 0 of its own flipper, matching the single view
			// added there.
			bookmarks.assignViewFlipper(R.id.ViewFlipperDefault, 0);

			web.assignViewFlipper(R.id.ViewFlipper, 1);
		}
		else {
			web.assignViewFlipper(R.id.ViewFlipper, 1);
			bookmarks.assignViewFlipper(R.id.ViewFlipper, 0);
		}
		
		fieldsOfLaw.assignViewFlipper(R.id.ViewFlipper, 2);
		topic.assignViewFlipper(R.id.ViewFlipper, 2);
		newsEvents.assignViewFlipper(R.id.ViewFlipper, 2);
		
		// The bookmark list is the only controller shown when the screen is created.
		bookmarks.show();
		
		if(Utils.getDeviceType(this)==Utils.DeviceType.TABLET && App.supportTablet) {
			// The header bar is made visible only in the tablet layout.
			ui.id(R.id.headerBar).visible();
		}
	}

	
	@Override
	protected void onReady() {
		super.onReady();
	}

	@Override
	protected void onResume() {
		// The reset runs before the list update, so the refresh below works on the reset state.
		if(resetView) {
			resetView();
			resetView = false;
		}
		((ContentListView) bookmarks).updateList();
		// The list refreshes on every resume, not only after a reset; the cast assumes
		// addController returned a ContentListView for ContentListView.class.
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Of the controllers created in onCreate, only the bookmarks controller is destroyed
		// explicitly, and this happens before the superclass teardown.
		bookmarks.doDestroy();
		super.onDestroy();
	}
}
