/*
 * Lays out a flowing row of buttons, one per field of law, through PredicateLayout. setCount
 * rebuilds the buttons from a list and tags each with its list index. A single shared click
 * listener forwards that index as the position to the registered OnItemClickListener, so the
 * caller maps it back to its own list.
 */
package com.veldatro.android.lexisnexis.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import com.veldatro.android.lexisnexis.R;
import com.veldatro.android.lexisnexis.core.NousActivity;
import com.veldatro.android.lexisnexis.pojos.FieldOfLaw;

import java.util.ArrayList;

public class FieldOfLawButtonList extends PredicateLayout {

    private LayoutInflater layoutInflater;

    /**
     * Size of the list last passed to setCount; zero before the first call.
     */
    private int count;

    private AdapterView.OnItemClickListener itemClickListener;

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            if (itemClickListener != null) {
                // The AdapterView argument is null and id is always 0; only the position (the tag)
                // and the view (this list) carry data.
                itemClickListener.onItemClick(null, FieldOfLawButtonList.this, (Integer) view.getTag(), 0);
            }
        }
    };

    public FieldOfLawButtonList(Context context) {

        super(context);

        init();
    }

    public FieldOfLawButtonList(Context context, AttributeSet attrs) {

        super(context, attrs);

        init();
    }

    private void init() {
        // Requires the hosting context to be a NousActivity; any other context fails the cast.
        layoutInflater = ((NousActivity) getContext()).getLayoutInflater();
    }

    public void setCount(ArrayList<FieldOfLaw> fieldsOfLaw) {

        this.count = fieldsOfLaw.size();

        // Clears earlier buttons, so repeated calls replace the row rather than append to it.
        removeAllViews();

        for (int i = 0; i < this.count; i++) {

            View view = this.layoutInflater.inflate(R.layout.fields_of_law_button, this, false);

            Button button = ((Button) view.findViewById(R.id.field_of_law_button));
            button.setTag(i);
            button.setText(fieldsOfLaw.get(i).name);
            button.setOnClickListener(clickListener);
            button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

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
