/*
 * Builds the news home screen and runs the start-up sequence. onCreate adds layouts to the view
 * flippers, registers the main news list, a web view and three other list controllers on flipper
 * slots, and shows the main list. A three-second splash dialog leads into a chain of dialogs: push
 * opt-in, then info, then a registration offer. onResume reads static App flags to switch the main
 * list between the personal and the default feed, force a requery, or only refresh it. Whether the
 * splash was showing is carried across a configuration change by onRetainNonConfigurationInstance
 * and getLastNonConfigurationInstance.
 */
package com.veldatro.android.lexisnexis;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.veldatro.android.lexisnexis.controllers.ContentListView;
import com.veldatro.android.lexisnexis.controllers.ContentWebView;
import com.veldatro.android.lexisnexis.core.App;
import com.veldatro.android.lexisnexis.core.Controller;
import com.veldatro.android.lexisnexis.core.Presenter;
import com.veldatro.android.lexisnexis.core.Utils;
import com.veldatro.android.lexisnexis.pojos.Content;
import com.veldatro.android.lexisnexis.pojos.ContentList;

public class News extends Presenter {

    /**
     * Main list controller. It is replaced by the fallback in onCreate's catch, and onResume
     * changes its model and type. onResume and onDestroy always act on the current instance.
     */
    private Controller<ContentList> news;
    /**
     * Non-null only while the splash is visible. removeSplashScreen and
     * onRetainNonConfigurationInstance dismiss it and set it back to null.
     */
    protected Dialog mSplashDialog;
    /**
     * Set by the splash timer and never cleared. From then on every onResume calls showDialog(),
     * which acts only on a first start or when App.becameActive is set.
     */
    private boolean splashScreenWasShown = false;

    /**
     * Static, so other code can request a reset. onResume consumes it once and clears it.
     */
    public static boolean resetView = false;
    /**
     * Dialog ids passed to showDialog(int) and switched on in onCreateDialog.
     */
    private static final int DIALOG_PUSH = 0;
    private static final int DIALOG_REGISTRATION = 1;
    private static final int DIALOG_INFO = 2;

    /**
     * Holds state from the previous instance, or a new saver built in
     * onRetainNonConfigurationInstance. It is null on a fresh start.
     */
    private MyStateSaver data;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returns the object from the previous instance's onRetainNonConfigurationInstance, or
        // null when the Activity starts fresh.
        this.data = (MyStateSaver) getLastNonConfigurationInstance();

        // On recreation the splash is shown again only if it was showing before. The header text
        // and the push setting are applied only on a fresh start.
        if (this.data != null) {
            if (this.data.showSplashScreen) {
                // re-create the splash screen if it was shown when the Activity
                // got destroyed
                this.showSplashScreen();
            }

            // Both branches call loadContent, so the flipper children exist before the controllers
            // below are assigned to flipper slots.
            loadContent();
        } else {
            this.showSplashScreen();
            loadContent();

            setHeaderText("Lexis Nexis");

            // apply the push notification setting from App.pushEnabled
            App.instance.setPushNotificationsEnabled(News.this, App.pushEnabled);
        }

        // News list
        news = addController(ContentListView.class);
        // Starts as the default feed. onResume may switch it to NEWS_USER.
        news.setType(ContentList.Type.NEWS);

        // Both conditions must hold. A tablet with App.supportTablet false uses the phone layout
        // and titles.
        if (Utils.getDeviceType(this) == Utils.DeviceType.TABLET && App.supportTablet) {
            // Tablet title "News" with the header bar shown and both user buttons hidden. Phones
            // get "Newsmonitor" and the options button instead.
            news.setModel(new ContentList(ContentList.Type.NEWS, "News"));
            ui.id(R.id.headerBar).visible();
            ui.id(R.id.header_user_button).gone();
            ui.id(R.id.header_user_button_white).gone();
            setHeaderOptionsButtonVisible(false);
        } else {
            news.setModel(new ContentList(ContentList.Type.NEWS, "Newsmonitor"));

            setHeaderOptionsButtonVisible(true);
        }

        // content web view
        Controller<Content> contentWebView = addController(ContentWebView.class);
        // The three secondary lists share flipper slot 2 and differ only in their type.
        Controller<ContentList> fieldsOfLaw = addController(ContentListView.class);
        fieldsOfLaw.setType(ContentList.Type.FIELDSOFLAW);
        Controller<ContentList> topics = addController(ContentListView.class);
        topics.setType(ContentList.Type.TOPICS);
        Controller<ContentList> newsEventsListView = addController(ContentListView.class);
        newsEventsListView.setType(ContentList.Type.NEWSEVENTS);

        // On tablets the main list lives in its own ViewFlipperDefault. On phones it is slot 0 of
        // the shared ViewFlipper, next to the web view (1) and the lists (2).
        if (Utils.getDeviceType(this) == Utils.DeviceType.TABLET && App.supportTablet) {
            news.assignViewFlipper(R.id.ViewFlipperDefault, 0);
        } else {
            news.assignViewFlipper(R.id.ViewFlipper, 0);
        }
        // assign contentWebView to flipper 1
        contentWebView.assignViewFlipper(R.id.ViewFlipper, 1);
        // list views are all on flipper 2
        fieldsOfLaw.assignViewFlipper(R.id.ViewFlipper, 2);
        topics.assignViewFlipper(R.id.ViewFlipper, 2);
        newsEventsListView.assignViewFlipper(R.id.ViewFlipper, 2);

        useLoading(false);
        useViewFlipperForBack(R.id.ViewFlipper);

        // If show() fails, the catch builds a plain NEWS controller titled "News" with no flipper
        // assigned.
        try {
            news.show();
        } catch (Exception e) {
            e.printStackTrace();

            // Reassigning the field makes the fallback, not the first controller, the one that
            // onResume and onDestroy act on.
            news = addController(ContentListView.class);
            news.setType(ContentList.Type.NEWS);
            news.setModel(new ContentList(ContentList.Type.NEWS, "News"));
            news.show();
        }
    }

    @Override
    protected void onReady() {
        super.onReady();
    }

    @Override
    protected void onResume() {
        // The reset runs before any list change below.
        if (resetView) {
            resetView();
            resetView = false;
        }

        // load personal or default news if requested
        Typeface tfBold = Typeface.createFromAsset(this.getAssets(), "OpenSans-Bold.ttf");

        // The flags are checked in priority order and each branch clears only its own flag. If
        // loadPersonalView and loadDefaultView are both set, the personal feed loads now and the
        // default feed on the next resume.
        if (App.loadPersonalView) {
            if (Utils.getDeviceType(this) == Utils.DeviceType.TABLET && App.supportTablet) {
                // Tablet side menu: the news entry is blacked out and deselected, and the personal
                // entry gets the highlight colour and selected state. The default branch mirrors
                // this.
                ui.id(R.id.news_butt_indicator).invisible();
                ui.id(R.id.nav_news).as(RelativeLayout.class).setBackgroundColor(Color.BLACK);
                ui.id(R.id.nav_news).selected(false);
                ui.id(R.id.news_text).as(TextView.class).setTextAppearance(this, R.style.TextAppearance_TabletMenu);
                ui.id(R.id.news_text).as(TextView.class).setTypeface(tfBold);

                ui.id(R.id.nav_news_pers).as(RelativeLayout.class).setBackgroundColor(Color.parseColor("#839cb4"));
                ui.id(R.id.news_pers_text).as(TextView.class).setTextAppearance(this, R.style.TextAppearance_TabletMenu_Selected);
                ui.id(R.id.news_pers_text).as(TextView.class).setTypeface(tfBold);
                ui.id(R.id.nav_news_pers).as(View.class).setSelected(true);
            }

            if (Utils.getDeviceType(this) == Utils.DeviceType.TABLET && App.supportTablet) {
                news.setModel(new ContentList(ContentList.Type.NEWS_USER, "Persönlicher Newsmonitor"));
                ui.id(R.id.header_user_button).gone();
                ui.id(R.id.header_user_button_white).gone();
                ui.id(R.id.headerBar).visible();
            } else {
                news.setModel(new ContentList(ContentList.Type.NEWS_USER, "Mein Newsmonitor"));
            }
            // Same sequence in both branches: set the model, set the type, force a requery, show.
            news.setType(ContentList.Type.NEWS_USER);
            news.forceRequery();
            news.show();
            // Cleared after loading, so later resumes fall through to the other branches.
            App.loadPersonalView = false;
        } else if (App.loadDefaultView) {
            // load default news
            if (Utils.getDeviceType(this) == Utils.DeviceType.TABLET && App.supportTablet) {
                ui.id(R.id.nav_news_pers).as(RelativeLayout.class).setBackgroundColor(Color.BLACK);
                ui.id(R.id.nav_news_pers).selected(false);
                ui.id(R.id.news_pers_text).as(TextView.class).setTextAppearance(this, R.style.TextAppearance_TabletMenu);
                ui.id(R.id.news_pers_text).as(TextView.class).setTypeface(tfBold);

                ui.id(R.id.nav_news).as(RelativeLayout.class).setBackgroundColor(Color.parseColor("#839cb4"));
                ui.id(R.id.news_text).as(TextView.class).setTextAppearance(this, R.style.TextAppearance_TabletMenu_Selected);
                ui.id(R.id.news_text).as(TextView.class).setTypeface(tfBold);

                ui.id(R.id.nav_news).as(View.class).setSelected(true);
            }

            if (Utils.getDeviceType(this) == Utils.DeviceType.TABLET && App.supportTablet) {
                news.setModel(new ContentList(ContentList.Type.NEWS, "News"));
                ui.id(R.id.headerBar).visible();
                ui.id(R.id.header_user_button).gone();
                ui.id(R.id.header_user_button_white).gone();
            } else {
                news.setModel(new ContentList(ContentList.Type.NEWS, "Newsmonitor"));
            }
            news.setType(ContentList.Type.NEWS);
            news.forceRequery();
            news.show();
            App.loadDefaultView = false;
        } else if (App.forceNewsToRequery) {
            news.forceRequery();
            news.show();
            App.forceNewsToRequery = false;
        } else {
            // With no flag set, the current list is only refreshed; the personal list keeps its
            // model. Any failure, including the cast, is printed and otherwise ignored.
            try {
                ((ContentListView) news).updateList();
                // On tablets a non-personal list gets the "News" title and header layout again. On
                // phones it gets "Newsmonitor". These match the titles set in onCreate.
                if (news.type != ContentList.Type.NEWS_USER && Utils.getDeviceType(this) == Utils.DeviceType.TABLET && App.supportTablet) {
                    news.setModel(new ContentList(ContentList.Type.NEWS, "News"));
                    ui.id(R.id.headerBar).visible();
                    ui.id(R.id.header_user_button).gone();
                    ui.id(R.id.header_user_button_white).gone();
                } else if (news.type != ContentList.Type.NEWS_USER) {
                    news.setModel(new ContentList(ContentList.Type.NEWS, "Newsmonitor"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Called after the list changes above. Dialogs follow.
        super.onResume();

        // Show Dialog (Push, Info, Registration) if splash screen was shown
        if (this.splashScreenWasShown) {
            showDialog();
        }
    }

    @Override
    protected void onDestroy() {
        // Only the main list controller is destroyed here.
        news.doDestroy();
        if (this.data != null) {
            this.data = null;
        }
        super.onDestroy();
    }

    /**
     * Called by the framework before a configuration change destroys this instance. The returned
     * saver reaches the next instance's onCreate.
     */
    public Object onRetainNonConfigurationInstance() {
        this.data = new MyStateSaver();
        if (this.mSplashDialog != null) {
            // Records that the splash was up, so the new instance shows it again.
            this.data.showSplashScreen = true;
            // Dismissed without the dialogs: the new instance shows them after its splash.
            this.mSplashDialog.dismiss();
            this.mSplashDialog = null;
        }
        return this.data;
    }

    /**
     * Carries only whether the splash was visible across recreation.
     */
    private class MyStateSaver {
        public boolean showSplashScreen = false;
    }

    /**
     * No-argument start of the dialog chain, separate from Activity.showDialog(int). On a first
     * start it goes push, then info, then, on dismissal, showRegistrationHint. When
     * App.becameActive is set, it shows the info dialog if the hint is enabled, otherwise it goes
     * straight to the registration hint.
     */
    private void showDialog() {
        // First app start: Ask for push
        if (App.instance.isFirstStart()) {
            // Sets the registration hint due, because the dialog chain ends in showRegistrationHint.
            App.showRegistrationHint = true;
            // firstStart is stored as false before any dialog appears, so the push question is
            // asked once.
            SharedPreferences.Editor editor = App.preferences.edit();
            editor.putBoolean("firstStart", false);
            editor.commit();
            showDialog(DIALOG_PUSH);
        } else if (App.becameActive) {
            // Cleared first, so each activation shows the dialogs at most once.
            App.becameActive = false;
            if (App.showInfoHint) {
                showDialog(DIALOG_INFO);
            } else {
                showRegistrationHint();
            }
        }
    }

    /**
     * Three cases. A logged-out user with the hint due gets the registration dialog and the hint
     * is cleared. A logged-in user has firstStart stored as false and appStartCounter reset to 0.
     * A logged-out user without a due hint gets nothing.
     */
    private void showRegistrationHint() {
        // Offer registration to not logged in users when the hint is due
        if (App.isLoggedIn == false && App.showRegistrationHint == true) {
            App.showRegistrationHint = false;
            showDialog(DIALOG_REGISTRATION);
        } else if (App.isLoggedIn) {
            SharedPreferences.Editor editor = App.preferences.edit();
            editor.putBoolean("firstStart", false);
            editor.commit();
            // A separate editor and commit, so both values are written before the method returns.
            App.preferences.edit().putInt("appStartCounter", 0).commit();
        }
    }

    /**
     * Runs from the 3 second timer. The null check means that the timer of an instance whose splash
     * was dismissed for a configuration change triggers no dialogs.
     */
    protected void removeSplashScreen() {
        // Set even when the splash was already dismissed elsewhere, so later resumes still run
        // showDialog.
        splashScreenWasShown = true;
        if (this.mSplashDialog != null) {
            this.mSplashDialog.dismiss();
            this.mSplashDialog = null;
            showDialog();
        }
    }

    /**
     * Shows the splash screen over the full Activity
     */
    protected void showSplashScreen() {
        // Not cancelable, so the back key cannot close the splash. Only the timer or a
        // configuration change removes it.
        this.mSplashDialog = new Dialog(this, R.style.SplashScreen);
        this.mSplashDialog.setContentView(R.layout.splashscreen);
        this.mSplashDialog.setCancelable(false);

        this.mSplashDialog.show();

        // Remove the splash screen after 3 seconds
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                removeSplashScreen();
            }
        }, 3000);
    }

    /**
     * Loads content of home page
     */
    private void loadContent() {
        LayoutInflater layoutInflater = this.getLayoutInflater();

        // Tablet: home_news goes into ViewFlipperDefault, and the web view and field-of-law
        // layouts go into ViewFlipper. Phone: all three go into ViewFlipper in the order 0, 1, 2,
        // matching the slots assigned in onCreate.
        if (Utils.getDeviceType(this) == Utils.DeviceType.TABLET && App.supportTablet) {
            View newsLayout = layoutInflater.inflate(R.layout.home_news, null);
            ViewFlipper viewFlipper = (ViewFlipper) ui.id(R.id.ViewFlipperDefault).getView();
            viewFlipper.addView(newsLayout);

            View webViewLayout = layoutInflater.inflate(R.layout.content_web_view_tablet, null);
            View fieldsOfLawLayout = layoutInflater.inflate(R.layout.fields_of_law_listview_tablet, null);

            ViewFlipper viewFlippers = (ViewFlipper) ui.id(R.id.ViewFlipper).getView();
            viewFlippers.addView(webViewLayout);

            viewFlippers.addView(fieldsOfLawLayout);

        } else {
            View newsLayout = layoutInflater.inflate(R.layout.home_news, null);
            View webViewLayout = layoutInflater.inflate(R.layout.content_web_view, null);
            View fieldsOfLawLayout = layoutInflater.inflate(R.layout.fields_of_law_listview, null);

            ViewFlipper viewFlipper = (ViewFlipper) ui.id(R.id.ViewFlipper).getView();
            viewFlipper.addView(newsLayout);
            viewFlipper.addView(webViewLayout);

            viewFlipper.addView(fieldsOfLawLayout);
        }

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused by later showDialog(int) calls, so
        // the texts, listeners and checkbox state set here are fixed at first creation.
        // DIALOG_INFO returns its own dialog, and this one goes unused in that case.
        final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
        dialog.setContentView(R.layout.option_dialog);

        Button ok = (Button) dialog.findViewById(R.id.option_dialog_ok);
        Button abort = (Button) dialog.findViewById(R.id.option_dialog_abort);

        switch (id) {
            case DIALOG_PUSH:
                ((TextView) dialog.findViewById(R.id.option_dialog_headertext)).setText(getText(R.string.push_alert_header));
                ((TextView) dialog.findViewById(R.id.option_dialog_message)).setText(getText(R.string.push_alert_text));

                // Not cancelable, so the user must answer either way.
                dialog.setCancelable(false);

                ok.setText("Ja");
                abort.setText("Nein");

                // "Nein" changes no setting. Both answers continue to the info dialog, and only
                // "Ja" enables push.
                abort.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        showDialog(DIALOG_INFO);
                    }
                });

                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        App.instance.setPushNotificationsEnabled(News.this, true);
                        showDialog(DIALOG_INFO);
                    }
                });
                return dialog;
            case DIALOG_REGISTRATION:
                ((TextView) dialog.findViewById(R.id.option_dialog_headertext)).setText(getText(R.string.registration_alert_header));
                ((TextView) dialog.findViewById(R.id.option_dialog_message)).setText(getText(R.string.registration_alert_text));

                ok.setText("OK");
                abort.setText("Abbrechen");

                // Cancelling only closes the dialog and ends the chain.
                abort.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                        // Records News as the origin before UserManagement starts.
                        App.startedFrom = App.startedActivityFrom.NEWS;

                        Intent intent = new Intent(getBaseContext(), UserManagement.class);
                        startActivity(intent);
                        News.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    }
                });
                return dialog;
            case DIALOG_INFO:
                final Dialog infoDialog = new Dialog(this, R.style.InfoDialog);
                infoDialog.setContentView(R.layout.info_dialog);
                // Cancelable, so the close button and the back key both dismiss it and reach the
                // dismiss listener.
                infoDialog.setCancelable(true);

                ((TextView) infoDialog.findViewById(R.id.info_close_button)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        infoDialog.dismiss();
                    }
                });

                ((CheckBox) infoDialog.findViewById(R.id.info_showagain_checkbox)).setChecked(App.showInfoHint);
                ((CheckBox) infoDialog.findViewById(R.id.info_showagain_checkbox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        App.instance.setShowInfoHint(isChecked);
                    }
                });

                // Every way of closing the info dialog continues the chain to the registration
                // hint.
                infoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        showRegistrationHint();
                    }
                });

                return infoDialog;
        }
        // Unknown ids yield no dialog.
        return null;
    }

}
