/*
 * Extends the AQuery chain with a cast of the current view, a selected-state setter and a text
 * setter that shows or hides the view.
 */
package com.veldatro.android.lexisnexis.core;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.androidquery.AbstractAQuery;

/**
 * AQuery with the few additions the app needs.
 */
public class UiQuery extends AbstractAQuery<UiQuery> {

	public UiQuery(Activity activity) {
		super(activity);
	}

	public UiQuery(View root) {
		super(root);
	}

	/**
	 * The current view cast to the given class, or null if there is none.
	 */
	public <T> T as(Class<T> cls) {
		// A view of another type makes cast throw ClassCastException.
		return cls.cast(view);
	}

	public UiQuery selected(boolean selected) {
		if (view != null)
			view.setSelected(selected);
		return this;
	}

	/**
	 * Shows the text, or hides the view when the text is null or empty.
	 */
	public UiQuery textOrGone(CharSequence text) {
		// Example: null or "" hides the view; any other text is set and the view made visible.
		if (TextUtils.isEmpty(text))
			return gone();
		return text(text).visible();
	}
}
