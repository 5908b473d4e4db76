/*
 * Shows its layout under a confirmation dialog that back cannot dismiss: the positive button
 * finishes the activity and calls LauncherUtils.shutDown with it and true, and the negative button
 * cancels the dialog and finishes.
 */
package com.veldatro.android.lib.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class RestartSystemActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_restart_system);
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		
		alertDialogBuilder.setTitle(R.string.restart_system_activity_diag_title);
		
		alertDialogBuilder.setCancelable(false).setMessage(R.string.restart_system_activity_diag_msg)
		.setPositiveButton(R.string.restart_system_activity_diag_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	// finish only schedules the close, so the activity is still usable as the context
            	// passed to shutDown.
            	RestartSystemActivity.this.finish();
            	LauncherUtils.shutDown(RestartSystemActivity.this, true);
               }
            })
	       .setNegativeButton(R.string.restart_system_activity_diag_no, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	                dialog.cancel();
	                RestartSystemActivity.this.finish();
	            }
	        });

		
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
	}
	


}
