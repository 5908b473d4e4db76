/*
 * Builds the search screen. onCreate adds the search, web view, field-of-law and filter layouts to
 * the view flippers and registers a SearchView as the main controller. It also registers a web
 * view, three ContentListView lists that share flipper slot 2, and a SearchFilter on slot 3, then
 * shows the search. The header gets a "Filter" button tied to slot 3. onResume consumes the static
 * resetView flag before the base resume runs.
 */
package com.veldatro.android.lexisnexis;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ViewFlipper;

import com.veldatro.android.lexisnexis.controllers.ContentListView;
import com.veldatro.android.lexisnexis.controllers.ContentWebView;
import com.veldatro.android.lexisnexis.controllers.SearchFilter;
import com.veldatro.android.lexisnexis.controllers.SearchView;
import com.veldatro.android.lexisnexis.core.App;
import com.veldatro.android.lexisnexis.core.Controller;
import com.veldatro.android.lexisnexis.core.Presenter;
import com.veldatro.android.lexisnexis.core.Utils;
import com.veldatro.android.lexisnexis.pojos.Content;
import com.veldatro.android.lexisnexis.pojos.ContentList;
import com.veldatro.android.lexisnexis.pojos.FieldOfLaw;

public class Search extends Presenter {

    /**
     * Static, so other code can request a reset. onResume consumes it once and clears it.
     */
    public static boolean resetView = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Unlike News, the loading option is on, and the header text is fixed at "Suchen".
        useLoading(true);
        useViewFlipperForBack(R.id.ViewFlipper);
        setHeaderText("Suchen");

        LayoutInflater layoutInflater = this.getLayoutInflater();

        // Both conditions must hold. On tablets the search layout goes into ViewFlipperDefault and
        // the others into ViewFlipper. On phones all four go into ViewFlipper in the order 0 to 3,
        // matching the slots assigned below.
        if (Utils.getDeviceType(this) == Utils.DeviceType.TABLET && App.supportTablet) {
            View searchLayout = layoutInflater.inflate(R.layout.search_search, null);
            ViewFlipper viewFlipper = (ViewFlipper) ui.id(R.id.ViewFlipperDefault).getView();
            viewFlipper.addView(searchLayout);

            View webViewLayout = layoutInflater.inflate(R.layout.content_web_view_tablet_search, null);
            View fieldsOfLawLayout = layoutInflater.inflate(R.layout.fields_of_law_listview_tablet, null);
            View searchFilterLayout = layoutInflater.inflate(R.layout.search_filter_tablet, null);

            ViewFlipper viewFlippers = (ViewFlipper) ui.id(R.id.ViewFlipper).getView();
            viewFlippers.addView(webViewLayout);

            viewFlippers.addView(fieldsOfLawLayout);
            viewFlippers.addView(searchFilterLayout);
        } else {
            View searchLayout = layoutInflater.inflate(R.layout.search_search, null);
            View webViewLayout = layoutInflater.inflate(R.layout.content_web_view, null);
            View fieldsOfLawLayout = layoutInflater.inflate(R.layout.fields_of_law_listview, null);
            View searchFilterLayout = layoutInflater.inflate(R.layout.search_filter, null);

            ViewFlipper viewFlipper = (ViewFlipper) ui.id(R.id.ViewFlipper).getView();
            viewFlipper.addView(searchLayout);
            viewFlipper.addView(webViewLayout);
            viewFlipper.addView(fieldsOfLawLayout);
            viewFlipper.addView(searchFilterLayout);
        }

        // Search
        Controller<ContentList> search = addController(SearchView.class);
        search.setModel(new ContentList(ContentList.Type.SEARCH, "Suchen"));

        // content web view
        Controller<Content> contentWebView = addController(ContentWebView.class);
        Controller<ContentList> fieldsOfLaw = addController(ContentListView.class);
        Controller<ContentList> topics = addController(ContentListView.class);
        // Types are set on the type field directly, where News uses setType. The three lists
        // differ only by type.
        topics.type = ContentList.Type.TOPICS;
        Controller<FieldOfLaw> filter = addController(SearchFilter.class);
        filter.assignViewFlipper(R.id.ViewFlipper, 3);

        fieldsOfLaw.type = ContentList.Type.FIELDSOFLAW;
        Controller<ContentList> newsEventsListView = addController(ContentListView.class);
        newsEventsListView.type = ContentList.Type.NEWSEVENTS;

        // On tablets the search sits alone in ViewFlipperDefault. On phones it is slot 0 of the
        // shared ViewFlipper.
        if (Utils.getDeviceType(this) == Utils.DeviceType.TABLET && App.supportTablet) {
            search.assignViewFlipper(R.id.ViewFlipperDefault, 0);
        } else {
            search.assignViewFlipper(R.id.ViewFlipper, 0);
        }

        // assign contentWebView to flipper 1
        contentWebView.assignViewFlipper(R.id.ViewFlipper, 1);
        // list views are all on flipper 2
        fieldsOfLaw.assignViewFlipper(R.id.ViewFlipper, 2);
        topics.assignViewFlipper(R.id.ViewFlipper, 2);
        newsEventsListView.assignViewFlipper(R.id.ViewFlipper, 2);

        // search filter on flipper 3
        filter.assignViewFlipper(R.id.ViewFlipper, 3);
        // Index 3 is the filter controller's slot.
        setHeaderTextButton("Filter", 3);

        search.show();
    }

    @Override
    protected void onReady() {
        super.onReady();
    }

    @Override
    protected void onResume() {
        // The reset runs before super.onResume.
        if (resetView) {
            resetView();
            resetView = false;
        }
        super.onResume();
    }
}
