package com.veldatro.android.lexisnexis.core;

import com.veldatro.android.lexisnexis.R;

/**
 * Static class to show progress-indicator
 */
public class Progress {

	/** counter of concurrent "sessions" */
	private static int counter = 0;
	/** enabled flag */
	private static boolean enabled = true;

	/**
	 * Starts progress-indication if not yet running<br>
	 */
	public static void start() {
		// Nested sessions: each start needs one stop, and the icon shows while the count is above
		// 0.
		counter++;
		update();
	}

	/**
	 * Stops progress-indication if all sessions have finished<br>
	 */
	public static void stop() {
		// An unpaired stop drives the count negative, so the next start will not show the icon.
		counter--;
		update();
	}

	/**
	 * updates (show-/hide-) Progress-Icon<br>
	 */
	private static void update() {
		// Only a Presenter has the icon; otherwise just the count changes.
		if (App.activity instanceof Presenter) {
			if (enabled && counter > 0) {
				((Presenter)App.activity).ui.id(R.id.Progress).visible();
			} else {
				((Presenter)App.activity).ui.id(R.id.Progress).gone();
			}
		}
	}
	
	/**
	 * enable or disable progress indication
	 * @param isEnabled new value
	 */
	public static void setEnabled(boolean isEnabled) {
	  // Disabling hides the icon without touching the count, so re-enabling shows it again while
	  // sessions are open.
	  enabled = isEnabled;
	  update();
	}

	/**
	 * check if any concurrent process is running
	 * @return true if running, false otherwise
	 */
	public static boolean isBusy() {
		return counter > 0;
	}

}
