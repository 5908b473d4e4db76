/*
 * Builds an expandable list from a flat list of child models. Each child's getGroupModel picks its
 * header, which is added to groups the first time it appears, and the child goes into the child
 * list at that header's index. Header and child rows are inflated once from their layouts, tagged
 * with a UiQuery and passed to the subclass's fillParentView or fillChildView with their model.
 */
package com.veldatro.android.lexisnexis.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import java.util.ArrayList;

/*
 * Holds an arrayList of children and wraps it to an expandableList
 */
public abstract class ExpandableModelAdapter<ModelType extends Model<ModelType>> extends BaseExpandableListAdapter {
	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	private LayoutInflater layoutInflater;
	private int layoutId;
	private int layoutHeaderId;

	/**
	 * Parent Items
	 */
	protected ModelList<ModelType> groups;
	/**
	 * Child items
	 */
	private ArrayList<ModelList<ModelType>> children;

	/**
	 * The groups list passed in is kept as it is and extended in place by addChildrens.
	 */
	public ExpandableModelAdapter(Context context, int layoutHeaderId,
			ModelList<ModelType> groups, int layoutId,
			ModelList<ModelType> children) {

		this.layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.layoutId = layoutId;
		this.layoutHeaderId = layoutHeaderId;
		this.groups = groups;

		this.children = new ArrayList<ModelList<ModelType>>();

		this.addChildrens(children);

	}

	/**
	 * Groups are matched with contains and indexOf, so by equals. Example: starting from no
	 * groups, children A(g1), B(g2), C(g1) give groups [g1, g2] and children [[A, C], [B]].
	 */
	public void addChildrens(ModelList<ModelType> children) {
		for (int i = 0; i < children.size(); i++) {
			ModelType model = children.get(i);
			if (!this.groups.contains(model.getGroupModel())) {
				this.groups.add(model.getGroupModel());
			}
			// Check position of parent
			int index = this.groups.indexOf(model.getGroupModel());
			// Add entry if necessary
			if (this.children.size() < index + 1) {
				this.children.add(new ModelList<ModelType>());
			}
			// Add modelitem to children for this position
			this.children.get(index).add(model);
		}
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return this.children.get(groupPosition).get(childPosition);
	}

	public ModelList<ModelType> getChildrenFromGroup(int groupPosition) {
		return this.children.get(groupPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// The id is the child's @Key value, or 0 for a position past the end; hasStableIds relies
		// on these keys.
		return childPosition >= this.children.get(groupPosition).size() ? 0 : this.children
				.get(groupPosition).get(childPosition).getKey();
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		final ModelType childModel = (ModelType) this.getChild(groupPosition,
				childPosition);
		convertView = this.createView(childPosition, childModel, convertView,
				parent);
		// The tag is the UiQuery set when the row was inflated, so recycled rows reuse it.
		UiQuery ui = (UiQuery) convertView.getTag();
		this.fillChildView(childPosition, childModel, convertView, ui);
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return this.children.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this.groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this.groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		// The group id is its position; a header that moves to another index gets a new id.
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		final ModelType groupModel = this.groups.get(groupPosition);
		convertView = this.createHeaderView(groupPosition, groupModel,
				convertView, parent);

		UiQuery ui = (UiQuery) convertView.getTag();
		this.fillParentView(groupPosition, groupModel, convertView, ui);

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/*
	 * Inflates the child row view, if not yet exists
	 */
	protected View createView(int position, ModelType model, View convertView,
			ViewGroup parent) {
		// Inflates only when there is no recycled view to reuse. It uses parent for layout params
		// but does not attach to it, because the list adds the row itself.
		if (convertView == null && this.layoutInflater != null
				&& this.layoutId != 0) {
			convertView = this.layoutInflater.inflate(this.layoutId, parent,
					false);
			convertView.setTag(new UiQuery(convertView));
		}

		return convertView;
	}

	/*
	 * Inflates the parent row view, if not yet exists
	 */
	protected View createHeaderView(int position, ModelType model,
			View convertView, ViewGroup parent) {
		if (convertView == null && this.layoutInflater != null
				&& this.layoutHeaderId != 0) {
			convertView = this.layoutInflater.inflate(this.layoutHeaderId,
					parent, false);
			convertView.setTag(new UiQuery(convertView));
		}

		return convertView;
	}

	/*
	 * Fill the data for a row view of a child item.
	 */
	abstract protected void fillChildView(int position, ModelType model,
			View convertView, UiQuery ui);

	/*
	 * Fill the data for a row view of a parent item.
	 */
	abstract protected void fillParentView(int position, ModelType model,
			View convertView, UiQuery ui);

}
