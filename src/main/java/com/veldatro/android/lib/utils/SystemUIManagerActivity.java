/*
 * Shows a layout with two buttons that call LauncherUtils.showSystemUI or hideSystemUI with this
 * activity and then finish it; the layout must contain both button ids, or setting the listeners
 * fails on null.
 */
package com.veldatro.android.lib.utils;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class SystemUIManagerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_systemui_manager);
		
		Button btnShow = (Button)findViewById(R.id.activity_systemui_manager_btn_show);
		Button btnHide = (Button)findViewById(R.id.activity_systemui_manager_btn_hide);
		
		btnShow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LauncherUtils.showSystemUI(SystemUIManagerActivity.this);
				SystemUIManagerActivity.this.finish();
			}
		});
		
		btnHide.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LauncherUtils.hideSystemUI(SystemUIManagerActivity.this);
				SystemUIManagerActivity.this.finish();
			}
		});
	}
	

}
