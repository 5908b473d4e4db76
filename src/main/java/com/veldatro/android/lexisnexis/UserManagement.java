/*
 * Hosts the login and registration screens in one activity. onCreate inflates a layout for each
 * screen, stacks them in view flippers (on tablets the info screen goes in a separate flipper) and
 * binds each layout to a controller at a flipper position. onResume reads the screen to show from
 * the intent's "viewFlipperPosition" extra and falls back to the info screen. It also runs one
 * reset if the static resetView flag is set. onNewIntent stores the new intent so that the next
 * onResume reads its extra, and onDestroy destroys every controller.
 */
package com.veldatro.android.lexisnexis;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ViewFlipper;

import com.veldatro.android.lexisnexis.controllers.Login;
import com.veldatro.android.lexisnexis.controllers.LoginInfo;
import com.veldatro.android.lexisnexis.controllers.MoreWebView;
import com.veldatro.android.lexisnexis.controllers.Registration;
import com.veldatro.android.lexisnexis.controllers.RegistrationFieldsOfLaw;
import com.veldatro.android.lexisnexis.controllers.RegistrationTopics;
import com.veldatro.android.lexisnexis.core.App;
import com.veldatro.android.lexisnexis.core.Controller;
import com.veldatro.android.lexisnexis.core.Presenter;
import com.veldatro.android.lexisnexis.core.Utils;

public class UserManagement extends Presenter {
    /**
     * Screen codes read from the intent extra. They equal the flipper positions assigned below to
     * the info, login and registration controllers.
     */
    public static final int INFO = 0;
    public static final int LOGIN = 1;
    public static final int REGISTRATION = 2;

    /**
     * Static, so the last chosen screen is shared by all instances. Every onResume overwrites it
     * from the intent.
     */
    public static int viewFlipperPosition = INFO;

    /**
     * When true, the next onResume calls resetView() once and then clears the flag. Nothing in
     * this class sets it to true.
     */
    public static boolean resetView = false;

    private Controller<?> info;
    private Controller<?> login;
    private Controller<?> registration;
    private Controller<?> registrationFieldsOfLaw;
    private Controller<?> registrationTopics;
    private Controller<?> moreWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        useLoading(true);

        setHeaderText("Login");

        useViewFlipperForBack(R.id.ViewFlipper);
        setViewFlipperDoNotFlipOnBack(true);

        /* inflate views */
        LayoutInflater inflater = this.getLayoutInflater();
        View infoView;
        View loginView;
        View registrationView;
        View registrationFieldsOfLawView;
        View registrationTopicsView;
        View webView;

        // Tablet layouts are used only when the device is a tablet and App.supportTablet is also
        // on. Otherwise the phone layouts are used, even on tablets.
        if (Utils.getDeviceType(this) == Utils.DeviceType.TABLET &&
            App.supportTablet) {
            /* add info parts, which should show up on the default ViewFlipper */
            infoView = inflater.inflate(R.layout.user_login_info, null);
            ((ViewFlipper) ui.id(R.id.ViewFlipperDefault).getView()).addView(infoView);

            /* tablet */
            loginView = inflater.inflate(R.layout.user_login_tablet, null);
            registrationView = inflater.inflate(R.layout.user_registration_tablet, null);
            webView = inflater.inflate(R.layout.more_webview_tablet, null);
            registrationFieldsOfLawView = inflater.inflate(
                R.layout.user_registration_fields_of_law_tablet, null);
            registrationTopicsView = inflater.inflate(R.layout.user_registration_topics_tablet,
                                                      null);

            ViewFlipper vf = (ViewFlipper) ui.id(R.id.ViewFlipper).getView();
            vf.addView(loginView);
            vf.addView(registrationView);
            vf.addView(webView);
            vf.addView(registrationFieldsOfLawView);
            vf.addView(registrationTopicsView);
        } else {
            /* smartphones */

            infoView = inflater.inflate(R.layout.user_login_info, null);
            loginView = inflater.inflate(R.layout.user_login, null);
            registrationView = inflater.inflate(R.layout.user_registration, null);
            webView = inflater.inflate(R.layout.more_webview, null);
            registrationFieldsOfLawView = inflater.inflate(R.layout.user_registration_fields_of_law,
                                                           null);
            registrationTopicsView = inflater.inflate(R.layout.user_registration_topics, null);

            ViewFlipper vf = (ViewFlipper) ui.id(R.id.ViewFlipper).getView();
            // The order of the addView calls sets each child's index: info 0, login 1,
            // registration 2, web view 3, fields of law 4, topics 5. These match the positions
            // assigned to the controllers below, so reordering them would show the wrong screen.
            vf.addView(infoView);
            vf.addView(loginView);
            vf.addView(registrationView);
            vf.addView(webView);
            vf.addView(registrationFieldsOfLawView);
            vf.addView(registrationTopicsView);
        }

        /* include controllers */
        info = addController(LoginInfo.class);
        login = addController(Login.class);
        registration = addController(Registration.class);
        registrationFieldsOfLaw = addController(RegistrationFieldsOfLaw.class);
        registrationTopics = addController(RegistrationTopics.class);
        moreWebView = addController(MoreWebView.class);

        /* associate ViewFlipperPositions to controllers */
        if (Utils.getDeviceType(this) == Utils.DeviceType.TABLET &&
            App.supportTablet) {
            info.assignViewFlipper(R.id.ViewFlipperDefault, 0);
            login.assignViewFlipper(R.id.ViewFlipper, 1);
            registration.assignViewFlipper(R.id.ViewFlipper, 2);

            moreWebView.assignViewFlipper(R.id.ViewFlipper, 3);
            registrationFieldsOfLaw.assignViewFlipper(R.id.ViewFlipper, 4);
            registrationTopics.assignViewFlipper(R.id.ViewFlipper, 5);
        } else {
            info.assignViewFlipper(R.id.ViewFlipper, 0);
            login.assignViewFlipper(R.id.ViewFlipper, 1);
            registration.assignViewFlipper(R.id.ViewFlipper, 2);

            moreWebView.assignViewFlipper(R.id.ViewFlipper, 3);
            registrationFieldsOfLaw.assignViewFlipper(R.id.ViewFlipper, 4);
            registrationTopics.assignViewFlipper(R.id.ViewFlipper, 5);
        }
    }

    @Override
    protected void onReady() {
        super.onReady();
    }

    @Override
    protected void onResume() {
        try {
            Log.w("ln", "loading Bundle");
            if (this.getIntent() == null) {
                Log.w("ln", "Intent NULL");
            }
            // If the intent or its extras are null, this chain throws and the catch selects INFO.
            // A missing key also yields INFO.
            viewFlipperPosition = this.getIntent().getExtras().getInt("viewFlipperPosition", INFO);
        } catch (Exception e) {
            viewFlipperPosition = INFO;
        }

        // Only INFO, LOGIN and REGISTRATION have their own cases. Any other value, for example 5,
        // shows the info screen.
        switch (viewFlipperPosition) {
        case INFO:
            info.show();
            break;

        case LOGIN:
            login.show();
            break;

        case REGISTRATION:
            registration.show();
            break;

        default:
            info.show();
        }

        // The reset runs after the screen is chosen and before super.onResume. Clearing the flag
        // makes it fire once per request.
        if (resetView) {
            resetView();
            resetView = false;
        }
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replacing the stored intent lets the following onResume read the new extra instead of
        // the extra the activity was first started with.
        this.setIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // Each controller is destroyed and its reference dropped before the superclass teardown.
        // The null checks skip any field that is unset.
        if (info != null) {
            info.doDestroy();
            info = null;
        }
        if (login != null) {
            login.doDestroy();
            login = null;
        }
        if (registration != null) {
            registration.doDestroy();
            registration = null;
        }
        if (moreWebView != null) {
            moreWebView.doDestroy();
            moreWebView = null;
        }
        if (registrationFieldsOfLaw != null) {
            registrationFieldsOfLaw.doDestroy();
            registrationFieldsOfLaw = null;
        }
        if (registrationTopics != null) {
            registrationTopics.doDestroy();
            registrationTopics = null;
        }
        super.onDestroy();
    }
}
