/*
 * Releases an ImageView's image when it is detached from the window: clears the bitmap, drawable
 * and background, recycles any drawing cache, then requests garbage collection.
 */
package com.veldatro.android.lexisnexis.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GCImageView extends ImageView {
	
	public GCImageView(Context context) {
	    super(context);
	}
	
	public GCImageView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}
	
	public GCImageView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	}

    @Override
    protected void onDetachedFromWindow() {
        //Don't forget to remove any references to Drawable contents of the ImageView.
        setImageBitmap(null);
        Bitmap drawingCache = getDrawingCache();
        if (drawingCache != null) {
            // Recycling frees the cache's pixels, so nothing may draw this cache afterwards.
            drawingCache.recycle();
        }
        setImageDrawable(null);
        setBackgroundDrawable(null);
        System.gc();
    }

}
