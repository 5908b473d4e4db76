/*
 * Builds a flat row list over another adapter, inserting a section header row wherever the section
 * changes. Each list call is then routed either to the wrapped adapter or to this adapter's own
 * header view. findSections computes the rows, and getItem, getItemViewType and getView all read
 * them, so the rows must be rebuilt whenever the wrapped data changes.
 */
package com.veldatro.android.lexisnexis.core;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.veldatro.android.lexisnexis.R;

import java.util.ArrayList;

/**
 * Wraps an adapter of SectionListItems and puts a header row before each run of items with the
 * same section. getItem gives the linked adapter's item for its rows and the section name for a
 * header row, so any item that is not a SectionListItem is a header (or an empty slot).
 */
public class SectionListAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final ListAdapter linkedAdapter;
	/**
	 * Per row: the section name of a header row, or the Integer position in the linked adapter.
	 */
	private final ArrayList<Object> rows = new ArrayList<Object>();

	public SectionListAdapter(LayoutInflater inflater, ListAdapter linkedAdapter) {
		this.inflater = inflater;
		this.linkedAdapter = linkedAdapter;
		findSections();
	}

	/**
	 * Example: items in sections A, A, B and then a plain object give rows "A", 0, 1, "B", 2, 3. A
	 * null section adds no header and keeps the current one, so A, null, A gives "A", 0, 1, 2.
	 */
	private void findSections() {
		rows.clear();
		String current = null;
		for (int i = 0; i < linkedAdapter.getCount(); i++) {
			Object item = linkedAdapter.getItem(i);
			if (item instanceof SectionListItem) {
				String section = ((SectionListItem) item).section;
				if (section != null && !section.equals(current)) {
					rows.add(section);
					current = section;
				}
			}
			rows.add(Integer.valueOf(i));
		}
	}

	@Override
	public void notifyDataSetChanged() {
		// Rows are rebuilt before observers are told, so a list that re-reads getCount sees the
		// new rows; changes reported only to the linked adapter leave these rows as they were.
		findSections();
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int position) {
		Object row = rows.get(position);
		if (row instanceof Integer)
			return linkedAdapter.getItem((Integer) row);
		return row;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return linkedAdapter.getViewTypeCount() + 1;
	}

	/**
	 * Header rows take the type after the linked adapter's own types.
	 */
	@Override
	public int getItemViewType(int position) {
		Object row = rows.get(position);
		if (row instanceof Integer)
			return linkedAdapter.getItemViewType((Integer) row);
		// With a one-type linked adapter, its rows are type 0 and headers type 1.
		return linkedAdapter.getViewTypeCount();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object row = rows.get(position);
		if (row instanceof Integer)
			return linkedAdapter.getView((Integer) row, convertView, parent);
		// Headers have their own view type, so the list hands only header views back here and only
		// the text needs setting.
		View view = convertView;
		if (view == null)
			view = inflater.inflate(R.layout.list_section_header, parent, false);
		((TextView) view.findViewById(R.id.listSectionViewHeader)).setText((String) row);
		return view;
	}
}
