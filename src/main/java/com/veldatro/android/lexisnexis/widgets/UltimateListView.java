/*
 * ListView that adds a text header as a refresh bar and reads raw touches to decide when a pull
 * has happened. onTouchEvent records where a gesture starts and whether the bar was fully visible
 * then, and updates the bar text while moving. On release it either starts a refresh or scrolls
 * the bar away. The refreshing flag set by prepareForRefresh stops this handling until
 * onRefreshComplete clears it.
 */
package com.veldatro.android.lexisnexis.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.veldatro.android.lexisnexis.core.SectionListItem;

/**
 * A ListView with pull to refresh. Its one header view, at position 0, is the refresh bar, which
 * stays scrolled out of sight until the list is pulled down past its top. Releasing the list with
 * the bar fully shown calls the OnRefreshListener; the bar shows until onRefreshComplete.
 */
public class UltimateListView extends ListView {

    public interface OnRefreshListener {
        public void onRefresh();
    }

    private static final String TEXT_PULL = "Zum Aktualisieren herunterziehen";
    private static final String TEXT_RELEASE = "Zum Aktualisieren loslassen";
    private static final String TEXT_REFRESHING = "Wird aktualisiert …";

    private OnRefreshListener onRefreshListener;
    private TextView refreshHeader;
    private boolean refreshing;
    private float downY;
    private boolean pullFromTop;

    public UltimateListView(Context context) {
        super(context);
        init(context);
    }

    public UltimateListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        refreshHeader = new TextView(context);
        refreshHeader.setGravity(Gravity.CENTER);
        // 15 dp converted to pixels with the screen density, e.g. 30 px at density 2.
        int padding = (int) (15 * context.getResources().getDisplayMetrics().density);
        refreshHeader.setPadding(padding, padding, padding, padding);
        refreshHeader.setText(TEXT_PULL);
        // Added as not selectable, so the bar does not act as a list item.
        addHeaderView(refreshHeader, null, false);
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    /**
     * Shows the bar in its loading state; the caller scrolls it into view.
     */
    public void prepareForRefresh() {
        refreshing = true;
        refreshHeader.setText(TEXT_REFRESHING);
    }

    /**
     * Resets the bar and scrolls it out of sight again.
     */
    public void onRefreshComplete() {
        refreshing = false;
        refreshHeader.setText(TEXT_PULL);
        if (getFirstVisiblePosition() == 0) {
            // Position 1 is the first row after the bar, so this hides the bar only when it is at
            // least partly in view.
            setSelection(1);
        }
    }

    /**
     * Scrolls to the section header above the item at itemPosition, counting the SectionListItems
     * of the adapter only.
     */
    public void selectHeaderWithPosition(int itemPosition) {
        ListAdapter adapter = getAdapter();
        if (adapter == null) {
            return;
        }
        int header = getHeaderViewsCount();
        int item = -1;
        // Positions start after the list's header views, because getAdapter includes them.
        // Example: rows bar, "A", item, item, "B", item with itemPosition 2 select position 4. If
        // itemPosition is never reached, the list does not scroll.
        for (int position = getHeaderViewsCount(); position < adapter.getCount(); position++) {
            if (!(adapter.getItem(position) instanceof SectionListItem)) {
                header = position;
            } else if (++item == itemPosition) {
                setSelection(header);
                return;
            }
        }
    }

    /**
     * A pull is a downward drag, at least the bar's height long, that starts with the bar fully shown.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!refreshing) {
            // pulled compares the current event with the start values from the last ACTION_DOWN.
            // Example: with a bar 60 px high and a touch down at 100, release at 170 is a pull and
            // release at 150 is not.
            boolean pulled = pullFromTop && event.getY() - downY >= refreshHeader.getHeight();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downY = event.getY();
                    pullFromTop = getFirstVisiblePosition() == 0 && refreshHeader.getTop() >= 0;
                    break;
                case MotionEvent.ACTION_MOVE:
                    refreshHeader.setText(pulled ? TEXT_RELEASE : TEXT_PULL);
                    break;
                case MotionEvent.ACTION_UP:
                    if (pulled) {
                        prepareForRefresh();
                        if (onRefreshListener != null) {
                            onRefreshListener.onRefresh();
                        }
                    } else if (getFirstVisiblePosition() == 0) {
                        refreshHeader.setText(TEXT_PULL);
                        setSelection(1);
                    }
                    break;
            }
        }
        // Every event still reaches the ListView, so the list scrolls normally during a pull.
        return super.onTouchEvent(event);
    }
}
