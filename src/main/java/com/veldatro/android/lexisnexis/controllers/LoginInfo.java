/*
 * Shows a prompt with a login button and a register button. Each replaces the activity's back
 * stack with a single entry for its target controller and then shows that controller. On tablets
 * with App.supportTablet set, onShow colours two navigation rows from the static flags
 * isPersonalNews and isPersonalEvents.
 */
package com.veldatro.android.lexisnexis.controllers;

import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;

import com.veldatro.android.lexisnexis.R;
import com.veldatro.android.lexisnexis.core.App;
import com.veldatro.android.lexisnexis.core.Controller;
import com.veldatro.android.lexisnexis.core.Utils;
import com.veldatro.android.lexisnexis.pojos.BackStackItem;

import java.util.ArrayList;

public class LoginInfo extends Controller {

    /**
     * Nothing in this class writes these flags; onShow only reads them, and they start false.
     */
    public static boolean isPersonalNews = false;
    public static boolean isPersonalEvents = false;

    @Override
    protected void onQuery() throws Exception {
    }

    @Override
    protected void onCreate() throws Exception {
        super.onCreate();
        ui.id(R.id.info_login_button).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh list drops every earlier entry, so the back stack holds only the Login
                // entry added next.
                activity.backStack = new ArrayList<>();
                activity.backStack.add(new BackStackItem(Login.class,
                        null, 1));
                activity.getController(Login.class).show();
            }
        });
        ui.id(R.id.info_register_button).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Works like the login button, with Registration as the only back stack entry.
                activity.backStack = new ArrayList<>();
                activity.backStack.add(new BackStackItem(Registration.class,
                        null, 1));
                activity.getController(Registration.class).show();
            }
        });
    }

    @Override
    protected void onShow() throws Exception {
        // On phones, or when App.supportTablet is false, both rows keep their backgrounds
        // untouched.
        if (Utils.getDeviceType(activity) == Utils.DeviceType.TABLET && App.supportTablet) {
            // A true flag paints its row #839cb4 and a false one black; both branches set a
            // colour, so a row coloured on an earlier show is reset.
            if(isPersonalNews) {
                ui.id(R.id.nav_news_pers).as(RelativeLayout.class).setBackgroundColor(Color.parseColor("#839cb4"));
            } else {
                ui.id(R.id.nav_news_pers).as(RelativeLayout.class).setBackgroundColor(Color.parseColor("#000000"));
            }
            if(isPersonalEvents) {
                ui.id(R.id.nav_events_pers).as(RelativeLayout.class).setBackgroundColor(Color.parseColor("#839cb4"));
            } else {
                ui.id(R.id.nav_events_pers).as(RelativeLayout.class).setBackgroundColor(Color.parseColor("#000000"));
            }
        }
    }
}
