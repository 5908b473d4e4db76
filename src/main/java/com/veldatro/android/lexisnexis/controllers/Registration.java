/*
 * Drives the registration screen: the register button starts a background task that wipes any
 * signed-in user, checks the form fields and, if all pass, creates the account through the API.
 * The task's onPostExecute reports the collected validation messages, the API failure or success
 * through openAlertDialog. That dialog's OK button moves on to RegistrationFieldsOfLaw once
 * App.isLoggedIn is set. onQuery wires the click handlers and the underlined AGB label, and
 * onDestroy closes any dialog still open.
 */
package com.veldatro.android.lexisnexis.controllers;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.veldatro.android.lexisnexis.R;
import com.veldatro.android.lexisnexis.api.API;
import com.veldatro.android.lexisnexis.api.APICallErrorException;
import com.veldatro.android.lexisnexis.core.App;
import com.veldatro.android.lexisnexis.core.Controller;
import com.veldatro.android.lexisnexis.core.DownloadException;
import com.veldatro.android.lexisnexis.core.UiQuery;

import java.net.MalformedURLException;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Registration extends Controller {
	/**
	 * The dialog last opened by openAlertDialog; a newer dialog replaces the reference to an older
	 * one, and both its OK handler and onDestroy dismiss through this field.
	 */
	private Dialog alert;
	/**
	 * Kept so a later tap can see whether the previous task is still pending or running; a
	 * finished task is replaced by a new instance because an AsyncTask can be executed only once.
	 */
	private RegistrationTask registrationTask;
	
	@Override
	protected void onQuery() throws Exception {
		ui.id(R.id.registration_register_button).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i ("ln", "registration_register_button clicked");
				// Wenn schon der Registrationtask lefuert wird der nächst nicht gestartet sonst wird er gestartet
				if (registrationTask == null || (registrationTask.getStatus() != AsyncTask.Status.RUNNING && registrationTask.getStatus() != AsyncTask.Status.PENDING)) {
					registrationTask = new RegistrationTask();
					registrationTask.execute();
				}
			}
		});
		
		
		ui.id(R.id.registration_agb_link).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The terms page is handed to the MoreWebView controller, and forceRequery is
				// called before show so that the controller queries again with the new data.
				activity.getController(MoreWebView.class).setWebViewData("http://www.agb-portal.example/geschaeftsbedingungen/agb-online-services.aspx","AGB");
				activity.getController(MoreWebView.class).forceRequery();
				activity.getController(MoreWebView.class).show();
			}
		});
		
		SpannableString agbString = new SpannableString("AGB");
		// Underlines all three characters of "AGB" so the label reads as a link.
		agbString.setSpan(new UnderlineSpan(), 0, 3, 0);
		ui.id(R.id.registration_agb_link).text(agbString);
	}
	
	@Override
	protected void onShow() throws Exception {
		activity.setHeaderText("Registrierung",2);
		
		Typeface tfNormal = Typeface.createFromAsset(activity.getBaseContext().getAssets(), "OpenSans-Regular.ttf");
		
		ui.id(R.id.registration_register_button).as(Button.class).setTypeface(tfNormal);
		ui.id(R.id.registration_first_name).as(EditText.class).setTypeface(tfNormal);
		ui.id(R.id.registration_last_name).as(EditText.class).setTypeface(tfNormal);
		ui.id(R.id.registration_email).as(EditText.class).setTypeface(tfNormal);
		ui.id(R.id.registration_password).as(EditText.class).setTypeface(tfNormal);
		ui.id(R.id.registration_password2).as(EditText.class).setTypeface(tfNormal);
	}
	
	/**
	 * Keeps its outcome in the four fields below, which onPostExecute reads on the UI thread:
	 * error and msg for failed form checks, and exception and exceptionMsg for a failed API call.
	 */
	private class RegistrationTask extends AsyncTask<Integer,Integer,Long> {
		private boolean error = false;
		private boolean exception = false;
		private String exceptionMsg = "";
		private String msg = "";
		
		@Override
		protected void onPreExecute() {
			// The progress view is shown only when this controller's activity is the one App
			// currently holds.
			if (activity == App.activity) {
				activity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						ui.id(R.id.Progress).visible();
					}
				});
			}
		}
		@Override
		protected Long doInBackground(Integer... positionArray) {
			
			
			// Alle benutzerbezogenen Daten löschen
			if (App.user != null) {
				if (App.user.fieldsOfLaw != null) {
					App.user.fieldsOfLaw.clear();
					App.user.fieldsOfLaw = null;
				}
				if (App.user.topics != null) {
					App.user.topics.clear();
					App.user.topics = null;
				}
				// The previous session ends here, before validation, so even a failed attempt
				// leaves the app logged out.
				App.user = null;
				App.isLoggedIn = false;
			}
			
			String firstName = ui.id(R.id.registration_first_name).getEditText().getText().toString();
			String lastName = ui.id(R.id.registration_last_name).getEditText().getText().toString();
			String email = ui.id(R.id.registration_email).getEditText().getText().toString();
			String password = ui.id(R.id.registration_password).getEditText().getText().toString();
			String password2 = ui.id(R.id.registration_password2).getEditText().getText().toString();
			boolean agb = ui.id(R.id.registration_agb).getCheckBox().isChecked();
			
			// Every check runs, so messages accumulate: an empty email adds both the empty and the
			// format message, and an empty password adds the empty and the length message. For
			// example, first name "Ann", everything else blank and AGB unchecked gives six
			// messages.
			if (firstName.equalsIgnoreCase("")) {
				msg += activity.getString(R.string.registration_error_firstname);
				error = true;
			}
			if (lastName.equalsIgnoreCase("")) {
				msg += activity.getString(R.string.registration_error_lastname);
				error = true;
			}
			if (email.equalsIgnoreCase("")) {
				msg += activity.getString(R.string.registration_error_email);
				error = true;
			}
			if (!validateEmail(email)) {
				msg += activity.getString(R.string.registration_error_email_format);
				error = true;
			}
			if (password.equalsIgnoreCase("")) {
				msg += activity.getString(R.string.registration_error_password);
				error = true;
			}
			if (password.length() < 6) {
				msg += activity.getString(R.string.registration_error_password_length);
				error = true;
			}
			if (!agb) {
				msg += activity.getString(R.string.registration_error_agb);
				error = true;
			}
			if (!password.equals(password2)) {
				msg += activity.getString(R.string.registration_error_password_match);
				error = true;
			}
			
			if (!error){
				try {
					// Reached only when no check failed; on success App.user holds the new user,
					// which onPostExecute takes as the success signal.
					App.user = API.createLexisAppUser(email, password, firstName, lastName, App.general.superID);
				} catch (NullPointerException e) {
					e.printStackTrace();
					// A NullPointerException is treated as a lost connection: the API is
					// re-initialised and a connection message is shown instead of the exception
					// text.
					App.initAPI();
					exception = true;
					exceptionMsg = activity.getString(R.string.error_connection);
				} catch (MalformedURLException e) {
					exception = true;
					exceptionMsg = e.getMessage();
					e.printStackTrace();
				} catch (DownloadException e) {
					exception = true;
					exceptionMsg = e.getMessage();
					e.printStackTrace();
				} catch (APICallErrorException e) {
					exception = true;
					exceptionMsg = e.getMessage();
					e.printStackTrace();
				}
			}
			
			// The result is always null; the outcome travels through the task's fields.
			return null;
		}
		
		@Override
		protected void onPostExecute(Long result) {
			if (error) {
				App.user = null;
				openAlertDialog(activity.getString(R.string.registration_error), msg);
			} else if (exception) {
				App.user = null;
				// An API message containing this phrase gets the email-specific header; any other
				// failure uses the generic error title.
				if (exceptionMsg.contains("dieser e-mail Adresse")) {
					openAlertDialog(activity.getString(R.string.registration_error_email_header), exceptionMsg);
				} else {
					openAlertDialog(activity.getString(R.string.error), exceptionMsg);					
				}
			} 
			
			// Both failure branches clear App.user, so it is non-null only after a successful
			// create call. The superID and logged-in state are set before the dialog opens, so its
			// OK button sees App.isLoggedIn.
			if (App.user != null) {
				App.general.superID = App.user.superID;
				App.isLoggedIn = true;
				App.instance.setUserState("USER_NEWSMONITOR");
				
				App.forceMoreToRequery = true;
				
				openAlertDialog(activity.getString(R.string.registration_complete), activity.getString(R.string.registration_complete_text));
			}
			
			
			ui.id(R.id.Progress).gone();
		}
	}
	
	private void openAlertDialog(String title, String msg) {
		Typeface tfBold = Typeface.createFromAsset(activity.getBaseContext().getAssets(), "OpenSans-Bold.ttf");
		Typeface tfNormal = Typeface.createFromAsset(activity.getBaseContext().getAssets(), "OpenSans-Regular.ttf");
		
		alert = new Dialog(activity, R.style.CustomDialogTheme);
		alert.setContentView(R.layout.alert_dialog);
		
		((TextView) alert.findViewById(R.id.alert_dialog_headertext)).setText(title);
		((TextView) alert.findViewById(R.id.alert_dialog_headertext)).setTypeface(tfBold);
		((TextView) alert.findViewById(R.id.alert_dialog_message)).setTypeface(tfNormal);
		
		if (msg != null) {
			((TextView) alert.findViewById(R.id.alert_dialog_message)).setText(msg);
		} else {
			((TextView) alert.findViewById(R.id.alert_dialog_message)).setText("");
		}
		
		Button ok = (Button) alert.findViewById(R.id.alert_dialog_ok);
		ok.setTypeface(tfNormal);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only after a successful registration does OK continue to the fields-of-law step;
				// otherwise it just closes and leaves the form for another try.
				if (App.isLoggedIn) {
					activity.getController(RegistrationFieldsOfLaw.class).show();
				}
				alert.dismiss();
			}
		});
		
		alert.show();
	}
	
	/**
	 * Prüft ob Strings valide E-Mails sind
	 * @param email
	 * @return boolean
	 */
	private boolean validateEmail(String email ) {
		// The whole string must match: at least one character, '@', at least one character, a dot,
		// then one or more ASCII letters.
		Pattern p = Pattern.compile(".+@.+\\.[a-zA-Z]+");
		Matcher m = p.matcher(email );
		boolean matchFound = m.matches();
		
		StringTokenizer st = new StringTokenizer(email, ".");
		String lastToken = null;
		while (st.hasMoreTokens()) {
			lastToken = st.nextToken();
		}
		
		if (matchFound && lastToken.length() >= 2 && email.length() - 1 != lastToken.length()){
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	protected void onDestroy() throws Exception {
		// A dialog still showing is closed and its reference dropped here.
		if (alert != null) alert.dismiss();
		alert = null;
		super.onDestroy();
	}
}
