/*
 * Lets the user switch three document kinds on or off, stored as the preference booleans News,
 * Article and Event, which count as on when absent. Each button click reads its key, stores the
 * opposite value and swaps the button background. onShow redraws all three buttons from the stored
 * values, so the screen matches the preferences on every show. A checkmark drawable marks on and a
 * plain selector drawable marks off, each in a top, middle or bottom variant depending on the
 * button.
 */
package com.veldatro.android.lexisnexis.controllers;

import android.view.View;

import com.veldatro.android.lexisnexis.R;
import com.veldatro.android.lexisnexis.core.App;
import com.veldatro.android.lexisnexis.core.Controller;

public class MoreContentTypes extends Controller {

    @Override
    protected void onQuery() throws Exception {

    }

    @Override
    protected void onCreate() throws Exception {
        super.onCreate();
        ui.id(R.id.button_news).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: with News unset, getBoolean returns the default true, so the first tap
                // shows the plain selector and stores false, and the next tap restores the
                // checkmark and true. commit writes the change before the handler returns.
                if(App.preferences.getBoolean("News",true)) {
                    ui.id(R.id.button_news).background(R.drawable.list_item_selector_top);
                    App.preferences.edit().putBoolean("News",false).commit();
                } else {
                    ui.id(R.id.button_news).background(R.drawable.list_item_checkmark_top);
                    App.preferences.edit().putBoolean("News",true).commit();
                }
            }
        });
        ui.id(R.id.button_article).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(App.preferences.getBoolean("Article",true)) {
                    ui.id(R.id.button_article).background(R.drawable.list_item_selector_middle);
                    App.preferences.edit().putBoolean("Article",false).commit();
                } else {
                    ui.id(R.id.button_article).background(R.drawable.list_item_checkmark_middle);
                    App.preferences.edit().putBoolean("Article",true).commit();
                }
            }
        });
        ui.id(R.id.button_events).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The key is Event, not Events, and onShow reads the same key.
                if(App.preferences.getBoolean("Event", true)) {
                    ui.id(R.id.button_events).background(R.drawable.list_item_selector_bottom);
                    App.preferences.edit().putBoolean("Event",false).commit();
                } else {
                    ui.id(R.id.button_events).background(R.drawable.list_item_checkmark_bottom);
                    App.preferences.edit().putBoolean("Event",true).commit();
                }
            }
        });
    }

    @Override
    protected void onShow() throws Exception {
        activity.setHeaderText("Dokumenttypen", 1);
        // Uses the same mapping as the click handlers, tested from the other side: false gives the
        // selector drawable, while true or absent gives the checkmark.
        if(!App.preferences.getBoolean("News",true)) {
            ui.id(R.id.button_news).background(R.drawable.list_item_selector_top);
        } else {
            ui.id(R.id.button_news).background(R.drawable.list_item_checkmark_top);
        }
        if(!App.preferences.getBoolean("Article",true)) {
            ui.id(R.id.button_article).background(R.drawable.list_item_selector_middle);
        } else {
            ui.id(R.id.button_article).background(R.drawable.list_item_checkmark_middle);
        }
        if(!App.preferences.getBoolean("Event",true)) {
            ui.id(R.id.button_events).background(R.drawable.list_item_selector_bottom);
        } else {
            ui.id(R.id.button_events).background(R.drawable.list_item_checkmark_bottom);
        }
    }
}
