/*
 * Wraps the platform dialog theme: each setContentView overload, after setting content, builds a
 * UiQuery over the content's root view and sets the optional left icon, and dismiss tells an
 * optional close listener. getUi returns null until some setContentView call has run.
 */
package com.veldatro.android.lib.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

@SuppressWarnings("deprecation")
public class Dialog extends android.app.Dialog{
	protected UiQuery ui;
	private int iconResID;
	
	public interface DialogListener {
		public void onDialogClose();
	}

	protected DialogListener listener;
	
	public Dialog( Activity context, String title, int icon ){
		super(context, android.R.style.Theme_Dialog);
		// A null title removes the title bar; such feature requests must come before any content
		// is set.
		if ( title != null )
			setTitle(title);
		else
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		iconResID = icon;
		if ( iconResID != 0 )
			requestWindowFeature(Window.FEATURE_LEFT_ICON);
	}

	private void init( View v ){
		if ( v == null )
			ui = new UiQuery( getWindow().getDecorView().getRootView() );
		else
			ui = new UiQuery( v.getRootView() );
		// Zero means no icon; a nonzero id draws the icon whose feature the constructor requested.
		if ( iconResID != 0 )
			setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, iconResID);
		
	}
	
	public void dismiss(){
		super.dismiss();
		if ( listener != null )
			listener.onDialogClose();
	}
	
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		init(null);
	}

	public void setContentView(View view) {
		super.setContentView(view);
		init(view);
	}
	
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		init(view);
	}	
	
	public UiQuery getUi(){
		return ui;
	}

	/**
	 * Back cancels, and the cancel goes through dismiss, which tells the listener.
	 */
	public void onBackPressed(){
		super.onBackPressed();
	}
	
	public Dialog setListener( DialogListener listener ){
		this.listener = listener;
		return this;
	}
}
