/*
 * Lays out a flowing row of buttons, one per topic, through PredicateLayout. setCount replaces all
 * buttons with new ones tagged by list index. A shared click listener reports that index as the
 * position to the OnItemClickListener set by the caller.
 */
package com.veldatro.android.lexisnexis.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.veldatro.android.lexisnexis.R;
import com.veldatro.android.lexisnexis.core.NousActivity;
import com.veldatro.android.lexisnexis.pojos.Topic;

import java.util.ArrayList;

public class TopicsButtonList extends PredicateLayout {

    private LayoutInflater layoutInflater;

    /**
     * Matches the size of the list last given to setCount.
     */
    private int count;

    private AdapterView.OnItemClickListener itemClickListener;

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            if (itemClickListener != null) {
                // Passes a null AdapterView and id 0; the position is the tag set in setCount.
                itemClickListener.onItemClick(null, TopicsButtonList.this, (Integer) view.getTag(), 0);
            }
        }
    };

    public TopicsButtonList(Context context) {

        super(context);
        init();
    }

    public TopicsButtonList(Context context, AttributeSet attrs) {

        super(context, attrs);
        init();
    }

    private void init() {
        // The view's context must be a NousActivity, otherwise the cast throws.
        layoutInflater = ((NousActivity) getContext()).getLayoutInflater();
    }

    public void setCount(ArrayList<Topic> topics) {

        this.count = topics.size();

        removeAllViews();

        for (int i = 0; i < this.count; i++) {

            View view = this.layoutInflater.inflate(R.layout.topics_button, this, false);

            Button button = ((Button) view.findViewById(R.id.topics_button));
            button.setTag(i);
            button.setText(topics.get(i).name);
            // Unlike the field of law list, the button keeps the layout params from the inflated
            // topics_button layout.
            button.setOnClickListener(clickListener);

            PredicateLayout.LayoutParams params = new PredicateLayout.LayoutParams(2, 0);

            this.addView(view, params);
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener itemClickListener) {

        this.itemClickListener = itemClickListener;
    }

    public int getCount() {

        return this.count;
    }
}
