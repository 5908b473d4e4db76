/*
 * Sets the typeface from the OpenSans-Bold.ttf asset in every constructor, so it also applies when
 * the view is inflated from XML.
 */
package com.veldatro.android.lexisnexis.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class OpenSansBoldTextView extends TextView {

    public OpenSansBoldTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setType(context);
    }

    public OpenSansBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setType(context);
    }

    public OpenSansBoldTextView(Context context) {
        super(context);
        setType(context);
    }

    private void setType(Context context) {
        // Loads the font from assets again for each instance; a missing asset makes construction
        // fail.
        Typeface type = Typeface.createFromAsset(context.getAssets(), "OpenSans-Bold.ttf");
        this.setTypeface(type);
    }
}
