/*
 * Base activity that picks the phone or tablet layout, keeps App.activity pointing at the current
 * instance, and counts app starts. startActivity sets the static App.wasStartedInteranly flag, so
 * the onResume that follows treats the resume as in-app navigation instead of a fresh start, and
 * onResume then clears the flag. On tablets with App.supportTablet, the two flipper containers are
 * sized to a percentage of screen width in onCreate and again when the orientation changes.
 * onDestroy detaches background drawables and removes child views from the content tree.
 */
package com.veldatro.android.lexisnexis.core;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import com.veldatro.android.lexisnexis.R;

public class NousActivity extends Activity {

	/**
	 * Percent of screen width given to flipperContainer; DEFAULT_VIEW_WIDTH_P sizes
	 * flipperContainerDefault the same way.
	 */
	public static final int MAIN_VIEW_WIDTH_P = 65;
	public static final int DEFAULT_VIEW_WIDTH_P = 85;

	protected SharedPreferences preferences;

	public SharedPreferences.Editor editor;
	public UiQuery ui;
	/** Screen orientation the tablet flipper widths were last computed for. */
	private int flipperOrientation;

	public NousActivity() {
	}

	@Override
	public void startActivity(Intent intent) {
		// Set before the new activity resumes, so its onResume skips the start count and then
		// clears the flag.
		App.wasStartedInteranly = true;
		super.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Phones are locked to portrait, so only tablets go through the resize path on
		// configuration changes.
		if (Utils.getDeviceType(this) == Utils.DeviceType.PHONE) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Set in onCreate and again in onStart so that code such as Progress reaches whichever
		// activity is now in front.
		App.activity = this;
		Log.v(this.toString(), "create");

		ui = new UiQuery(this);
		// set layout
		if (Utils.getDeviceType(this) == Utils.DeviceType.TABLET && App.supportTablet) {
			setContentView(R.layout.main_layout_tablet);
			// resize views based on screensize
			resizeFlipperLayouts();	
		} else {
			setContentView(R.layout.main_layout);
		}
	}

	private void resizeFlipperLayouts() {
		// Recorded so that onConfigurationChanged can resize only when the orientation actually
		// differs.
		flipperOrientation = getScreenOrientation();
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ui.id(R.id.flipperContainer)
				.as(View.class).getLayoutParams();
		params.width = getPercentageWidth(MAIN_VIEW_WIDTH_P);
		ui.id(R.id.flipperContainer).as(View.class).setLayoutParams(params);

		RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) ui.id(R.id.flipperContainerDefault)
		.as(View.class).getLayoutParams();
		params2.width = getPercentageWidth(DEFAULT_VIEW_WIDTH_P);
		ui.id(R.id.flipperContainerDefault).as(View.class).setLayoutParams(params2);
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	
		int orientation = flipperOrientation;

		if (Utils.getDeviceType(this) == Utils.DeviceType.TABLET
				&& App.supportTablet) {

			// Compares the stored orientation, which was computed from display dimensions, with
			// the new configuration, and recomputes the widths only on a change.
			if (orientation != newConfig.orientation) {
				resizeFlipperLayouts();
			}
		}

		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		Log.v(this.toString(), "destroy");
		// Walks the whole content tree before the activity goes away.
		unbindDrawables(findViewById(R.id.ActivityContent));
		System.gc();
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();

		App.activity = this;
		Log.v(this.toString(), "start");
	}

	@Override
	protected void onStop() {
		Log.v(this.toString(), "stop");
		super.onStop();

	}

	@Override
	protected void onResume() {

		App.becameActive = false;
		if (App.wasStartedInteranly == false) {
			// the activity has not been started via the startActivity method
			// of another activity, so count it as an app start
			int value = App.preferences.getInt("appStartCounter", 0);
			value++;
			Log.v("ln", "AppStartCounter: " + value);
			if (value >= 3) {
				App.showRegistrationHint = true;
				value = 0;
			}
			App.preferences.edit().putInt("appStartCounter", value).commit();
			App.becameActive = true;

		}

		Log.v(this.toString(), "resume");
		// Cleared on every resume so that a later return from outside the app is counted.
		App.wasStartedInteranly = false;

		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.v(this.toString(), "pause");

		super.onPause();

	}

	@Override
	public void finish() {

		super.finish();

		// Runs after finish so the closing transition uses the fade animations.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	@Override
	public void onAttachedToWindow() {

		super.onAttachedToWindow();

		Window window = getWindow();

		window.setFormat(PixelFormat.RGBA_8888);
	}

	private void unbindDrawables(View view) {
		if (view != null) {
			if (view.getBackground() != null) {
				// Clearing the callback stops the drawable from holding a reference back to the
				// view.
				view.getBackground().setCallback(null);
			}
			if (view instanceof ViewGroup) {

				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

					unbindDrawables(((ViewGroup) view).getChildAt(i));

				}

				// AdapterView subclasses throw UnsupportedOperationException from removeAllViews;
				// the catch lets the teardown go on.
				try {

					((ViewGroup) view).removeAllViews();

				} catch (Exception ex) {

				}
			}
		}
	}

	public int getPercentageWidth(int percentage) {
		assert percentage >= 0 && percentage <= 100;
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Example: with widthPixels 1280, 65 percent gives 832.
		int width = (int) (metrics.widthPixels * (percentage / 100.00));
		// Falls back to the full width when the percentage lies outside 0 to 100.
		if (width > metrics.widthPixels || width < 0)
			width = metrics.widthPixels;

		return width;
	}

	public DisplayMetrics getDisplayMetrics() {
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}

	/**
	 * Rounds to the nearest pixel: 11 dips at density 1.5 gives 16.5 + 0.5 = 17.
	 */
	public int getPixelsFromDips(float dips) {
		// Get the screen's density scale
		final float scale = getResources().getDisplayMetrics().density;
		// Convert the dps to pixels, based on density scale
		return (int) (dips * scale + 0.5f);
	}

	public int getScreenOrientation() {
		Display display = getWindowManager().getDefaultDisplay();
		int orientation = Configuration.ORIENTATION_UNDEFINED;
		// Equal width and height counts as square; otherwise the longer side decides between
		// portrait and landscape.
		if (display.getWidth() == display.getHeight()) {
			orientation = Configuration.ORIENTATION_SQUARE;
		} else {
			if (display.getWidth() < display.getHeight()) {
				orientation = Configuration.ORIENTATION_PORTRAIT;
			} else {
				orientation = Configuration.ORIENTATION_LANDSCAPE;
			}
		}
		return orientation;
	}
}
