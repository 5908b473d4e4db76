/*
 * Wraps a root view in AQuery and keeps that root so that cleanUp can walk its whole tree.
 */
package com.veldatro.android.lib.utils;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.androidquery.AbstractAQuery;

/**
 * AQuery on a view, with cleanUp() for views that are thrown away.
 */
public class UiQuery extends AbstractAQuery<UiQuery> {
	private View root;

	public UiQuery(View root) {
		super(root);
		this.root = root;
	}

	/**
	 * Releases the drawables of the root view and all its children, so a discarded view holds no
	 * bitmaps and no drawable keeps a callback to it.
	 */
	public UiQuery cleanUp() {
		cleanUp(root);
		return this;
	}

	/**
	 * Walks the tree depth-first: backgrounds stay set with only their callback cleared, while
	 * ImageViews also lose their drawable.
	 */
	private static void cleanUp(View v) {
		// A null root ends the walk at once.
		if (v == null)
			return;
		Drawable background = v.getBackground();
		if (background != null)
			background.setCallback(null);
		if (v instanceof ImageView) {
			Drawable d = ((ImageView) v).getDrawable();
			if (d != null)
				d.setCallback(null);
			((ImageView) v).setImageDrawable(null);
		}
		if (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			for (int i = 0; i < group.getChildCount(); i++)
				cleanUp(group.getChildAt(i));
		}
	}
}
