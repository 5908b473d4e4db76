/*
 * Lets the user sign in with one of two account kinds through a dialog, then reports the outcome
 * in a second dialog. Each screen button opens the credential dialog for its kind. That dialog's
 * OK button hands the user name and password to LoginTask, which calls the matching API login off
 * the main thread and stores the returned user and superID on App. onPostExecute shows the alert:
 * after a success its OK sets App flags and starts the activity chosen by App.startedFrom. The
 * field currentLogin carries the login kind, or LOGINSUCCESS, between these steps.
 */
package com.veldatro.android.lexisnexis.controllers;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.veldatro.android.lexisnexis.Events;
import com.veldatro.android.lexisnexis.More;
import com.veldatro.android.lexisnexis.News;
import com.veldatro.android.lexisnexis.R;
import com.veldatro.android.lexisnexis.api.API;
import com.veldatro.android.lexisnexis.api.APICallErrorException;
import com.veldatro.android.lexisnexis.core.App;
import com.veldatro.android.lexisnexis.core.Controller;
import com.veldatro.android.lexisnexis.core.DownloadException;
import com.veldatro.android.lexisnexis.pojos.User;

import java.net.MalformedURLException;

public class Login extends Controller {

    /**
     * Values of currentLogin: the two login kinds, plus LOGINSUCCESS, which is never a login kind
     * and only marks the alert shown after a successful login.
     */
    private static final int MONITOR_LOGIN = 0;
    private static final int ONLINE_LOGIN = 1;
	private static final int LOGINSUCCESS = 2;
    /**
     * Written by openDialog, tryToLogin and openAlertDialog and read by the dialog click handlers,
     * so a handler sees whatever value was written last.
     */
    private int currentLogin;
    /**
     * Both dialogs are rebuilt on each open, and these fields keep only the latest one.
     */
    private Dialog loginDialog;
	private Dialog alert;

    @Override
    protected void onQuery() throws Exception {

    }

    @Override
    protected void onCreate() throws Exception {
        super.onCreate();
        ui.id(R.id.news_monitor_login_button).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDialog(MONITOR_LOGIN);
            }
        });
        ui.id(R.id.online_login_button).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDialog(ONLINE_LOGIN);
            }
        });
    }

    @Override
    protected void onShow() throws Exception {
        activity.setHeaderText("Login", 1);
        // The font is loaded from assets on every show and applied to both login buttons.
        Typeface tfNormal = Typeface.createFromAsset(
                activity.getBaseContext().getAssets(),
                "OpenSans-Regular.ttf");
        ui.id(R.id.news_monitor_login_button).as(Button.class).setTypeface(tfNormal);
        ui.id(R.id.online_login_button).as(Button.class).setTypeface(tfNormal);
    }

    /**
     * Builds a new dialog on every call and replaces loginDialog. The click handlers read the
     * field, so they always act on the most recent dialog.
     */
    private void openDialog(final int loginType) {
        currentLogin = loginType;
            loginDialog = new Dialog(activity, R.style.CustomDialogTheme);
            loginDialog.setContentView(R.layout.login_dialog);
            final Button ok = (Button) loginDialog.findViewById(R.id.login_dialog_ok);
            final Button login_abort = (Button) loginDialog.findViewById(R.id.login_dialog_abort);
            login_abort.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loginDialog.dismiss();
                }
            });
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both fields are read from the current loginDialog before it is dismissed,
                    // and an empty field is passed on as an empty string.
                    String user = ((EditText) loginDialog.findViewById(R.id.login_dialog_username)).getText().toString();
                    String password = ((EditText) loginDialog.findViewById(R.id.login_dialog_password)).getText().toString();
                    loginDialog.dismiss();
                    // Each case passes its own constant on to tryToLogin; any other value, such as
                    // LOGINSUCCESS, matches no case and starts no login.
                    switch (currentLogin) {
                        case MONITOR_LOGIN: {
                            tryToLogin(MONITOR_LOGIN, user, password);
                            break;
                        }
                        case ONLINE_LOGIN: {
                            tryToLogin(ONLINE_LOGIN, user, password);
                            break;
                        }
                    }
                }
            });

            Typeface tfBold = Typeface.createFromAsset(
                    activity.getBaseContext().getAssets(),
                    "OpenSans-Bold.ttf");
            ((TextView) loginDialog.findViewById(R.id.login_dialog_headertext)).setTypeface(tfBold);
            // A type other than the two kinds keeps the header text from the layout.
            switch (loginType) {
                case MONITOR_LOGIN: {
                    ((TextView) loginDialog.findViewById(R.id.login_dialog_headertext)).setText("Newsmonitor Zugangsdaten");
                    break;
                }
                case ONLINE_LOGIN: {
                    ((TextView) loginDialog.findViewById(R.id.login_dialog_headertext)).setText("LexisNexis Online Zugangsdaten");
                    break;
                }
            }
            loginDialog.show();

    }

	private void openAlertDialog(final int loginType, String title, String msg) {
        Typeface tfBold = Typeface.createFromAsset(
                activity.getBaseContext().getAssets(),
                "OpenSans-Bold.ttf");
        Typeface tfNormal = Typeface.createFromAsset(
                activity.getBaseContext().getAssets(),
                "OpenSans-Regular.ttf");

        alert = new Dialog(activity, R.style.CustomDialogTheme);
        // The alert leaves its state here: LOGINSUCCESS makes its OK button navigate away, while a
        // login kind makes it reopen that kind's credential dialog.
        currentLogin = loginType;
        alert.setContentView(R.layout.alert_dialog);
        ((TextView) alert.findViewById(R.id.alert_dialog_headertext)).setText(title);
        ((TextView) alert.findViewById(R.id.alert_dialog_headertext)).setTypeface(tfBold);
        // The success alert passes null, which shows an empty message.
        if(msg != null) {
            ((TextView) alert.findViewById(R.id.alert_dialog_message)).setText(msg);
        } else {
            ((TextView) alert.findViewById(R.id.alert_dialog_message)).setText("");
        }
        ((TextView) alert.findViewById(R.id.alert_dialog_message)).setTypeface(tfNormal);
		final Button ok = (Button) alert.findViewById(R.id.alert_dialog_ok);
        ok.setTypeface(tfNormal);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // after a failed login the login dialog is shown again
                if (currentLogin!=LOGINSUCCESS) {
                    openDialog(currentLogin);
                }
                // After a failure, openDialog above has already set currentLogin back to a login
                // kind, so only the success alert gets past this test.
                if(currentLogin==LOGINSUCCESS) {
					Intent intent;
					App.forceMoreToRequery = true;
                    App.loadPersonalView = true;
                    // Picks the activity to go to; for example, App.startedFrom of EVENTS starts
                    // Events, and any value without its own case starts News.
                    switch (App.startedFrom) {
                        case NEWS: {
                            intent = new Intent(activity.getBaseContext(), News.class);
                            break;
                        }
                        case EVENTS: {
                            intent = new Intent(activity.getBaseContext(), Events.class);
                            break;
                        }
                        case MORE: {
                            intent = new Intent(activity.getBaseContext(), More.class);
                            break;
                        }
                        default: {
                            intent = new Intent(activity.getBaseContext(), News.class);
                            break;
                        }
                }
                    App.becameActive = false;
					App.wasStartedInteranly = true;
					activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
                // After a failure, the new credential dialog is already showing when the alert is
                // dismissed.
                alert.dismiss();
			}
		});
		alert.show();
	}

    /**
     * Only user and password go to execute, so the login type reaches the task through
     * currentLogin. The task copies it when it is created, so a login button tapped while it
     * runs does not change it.
     */
    private void tryToLogin(int loginType, String user, String password) {
        currentLogin = loginType;
        LoginTask loginTask = new LoginTask();
        loginTask.execute(user, password);
    }

    private class LoginTask extends AsyncTask<String, Integer, Boolean> {
        private final int loginType = currentLogin;

        /**
         * Runs on a worker thread: params[0] is the user and params[1] the password, and the
         * current App.general.superID is sent along and then replaced by the one returned.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            User loginUser = null;
            try {

                if (loginType == ONLINE_LOGIN) {
                    loginUser = API.loginGLPUser(params[0], params[1], App.general.superID);
                }
                if(loginType == MONITOR_LOGIN) {
                    loginUser = API.loginNewsMonitorUser(params[0], params[1], App.general.superID);
                }
                // If neither branch ran or loginUser is still null, this dereference throws
                // NullPointerException, which the first catch handles.
                App.general.superID = loginUser.superID;
                App.user = loginUser;
                App.isLoggedIn = true;
            } catch (NullPointerException e) {
                // Every failure returns false; only this case also calls App.initAPI, and only
                // APICallErrorException is passed to App.handleException.
                e.printStackTrace();
                App.initAPI();
                return false;
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return false;
            } catch (DownloadException e) {
                e.printStackTrace();
                return false;
            } catch (APICallErrorException e) {
                App.handleException(e);
                e.printStackTrace();
                return false;
            }
            // Reaching this line means the try block finished and set isLoggedIn to true just
            // above.
            return App.isLoggedIn;
        }



        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread. Every kind of failure shows the same connection error text,
            // and the login kind passed along lets the alert's OK reopen that kind's dialog.
            if (result==true) {
                // The user state string is set before the success alert opens.
                if(loginType==ONLINE_LOGIN) App.instance.setUserState("USER_GLP");
                if(loginType==MONITOR_LOGIN) App.instance.setUserState("USER_NEWSMONITOR");
				openAlertDialog(LOGINSUCCESS, activity.getString(R.string.login_success), null);
            } else {
                openAlertDialog(loginType, activity.getString(R.string.login_failed), activity.getString(R.string.error_connection));
            }
            
            super.onPostExecute(result);
        }

    }
}
