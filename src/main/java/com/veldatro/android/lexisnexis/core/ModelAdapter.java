/*
 * List adapter over a ModelList. Each row view is inflated once from layoutId, tagged with a
 * UiQuery and passed with its model to the subclass's fillView. Row ids are each model's @Key
 * value. changeModelList replaces the list and add appends to it; both notify the attached view.
 */
package com.veldatro.android.lexisnexis.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public abstract class ModelAdapter<ModelType extends Model<ModelType>>
        extends BaseAdapter {

    private LayoutInflater layoutInflater;
    private int layoutId;

    protected ModelList<ModelType> models;

    public ModelAdapter(Context context, int layoutId, ModelList<ModelType> models) {
        this.layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutId = layoutId;

        this.setModelList(models);
    }

    /**
     * With no inflater and no layout id, createView inflates nothing, so a subclass using this
     * constructor supplies rows by overriding createView.
     */
    public ModelAdapter(ModelList<ModelType> models) {

        this.setModelList(models);
    }

    /**
     * Each element of the raw list is copied into a new ModelList through an unchecked cast, so a
     * wrong element type fails only when it is used.
     */
    public ModelAdapter(Context context, int layoutId, ArrayList contentList) {
        this.layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutId = layoutId;
        this.models = new ModelList<ModelType>();
        for (int i = 0; i < contentList.size(); i++) {
            this.models.add((ModelType) contentList.get(i));
        }
    }

    private void setModelList(ModelList<ModelType> models) {
        this.models = models;
    }

    public void changeModelList(ModelList<ModelType> models) {
        this.setModelList(models);
        this.notifyDataSetChanged();
    }

    public ModelList<ModelType> getModelList() {
        return this.models;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the view shows no rows.
        return this.models == null ? 0 : this.models.size();
    }

    @Override
    public Object getItem(int position) {
        return this.models.get(position);
    }

    @Override
    public long getItemId(int position) {
        // A position past the end gives id 0 instead of throwing.
        return position >= this.models.size() ? 0 : this.models.get(position).getKey();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ModelType model = this.models.get(position);
        convertView = this.createView(position, model, convertView, parent);
        UiQuery ui = (UiQuery) convertView.getTag();

        this.fillView(position, model, convertView, ui);

        return convertView;
    }

    /**
     * Appends to the current list and refreshes the view; returns what the list's add returned.
     */
    public boolean add(ModelType object) {
        boolean res = this.models.add(object);
        this.notifyDataSetChanged();
        return res;
    }

    protected View createView(int position, ModelType model, View convertView, ViewGroup parent) {
        // A recycled row keeps its UiQuery tag, so only newly inflated rows get a new one.
        if (convertView == null && this.layoutInflater != null && this.layoutId != 0) {
            convertView = this.layoutInflater.inflate(this.layoutId, parent, false);
            convertView.setTag(new UiQuery(convertView));
        }

        return convertView;
    }

    abstract protected void fillView(int position, ModelType model, View convertView, UiQuery ui);

}
