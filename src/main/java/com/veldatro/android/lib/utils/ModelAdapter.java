/*
 * Base list adapter over a caller-owned model list: getView reuses a recycled row or makes one
 * with createView, then hands the row, its model and the UiQuery stored in the row's tag to the
 * subclass's fillView. The list reference is kept, not copied, so add and changeModelList change
 * what the adapter shows and then notify observers.
 */
package com.veldatro.android.lib.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import java.util.List;

/**
 * Abstract BaseAdapter with add-on methods as createView(), fillView() and add(T)
 * 
 * @param <T>
 */

public abstract class ModelAdapter<T> extends BaseAdapter {

	protected List<T> models;
	private LayoutInflater layoutInflater;
	private Context context;
	private int layoutId;

	public ModelAdapter(Context ctx, int layoutId, List<T> modelList) {
		this.layoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = ctx;
		this.layoutId = layoutId;
		setModelList(modelList);
	}
	
	/**
	 * This leaves inflater and context unset, so createView takes its RelativeLayout branch, built
	 * with the list's context.
	 */
	public ModelAdapter( List<T> modelList ) {
		setModelList(modelList);
	}

	private void setModelList(List<T> modelList) {
		this.models = modelList;
	}
	
	public void changeModelList(List<T> modelList) {
		setModelList(modelList);
		notifyDataSetChanged();
	}

	public List<T> getModelList(){
		return models;
	}
	
	@Override
	public int getCount() {
		return (models == null) ? 0 : models.size();
	}

	@Override
	public Object getItem(int position) {
		return models.get(position);
	}

	/**
	 * The id is the hash of the model's class, so models of one class share an id; a position at
	 * or past the end gives 0.
	 */
	@Override
	public long getItemId(int position) {
		if (position >= models.size())
			return 0;
		return models.get(position).getClass().hashCode();
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int position, View convertViewInput, ViewGroup parent) {
		T model = models.get(position);
		View convertView = convertViewInput;
		// Only a missing row is built; a recycled row must already carry the UiQuery tag that
		// createView sets.
		if ( convertView == null )
			convertView = createView(convertView, parent);
		UiQuery uiQuery = (UiQuery) convertView.getTag();
		fillView(position, model, convertView, uiQuery);
		return convertView;
	}

	public boolean add(T model) {
		boolean result = models.add(model);
		notifyDataSetChanged();
		return result;
	}

	protected View createView( View convertView, ViewGroup parent) {
		View v;
		// Without an inflater or with layout id 0, an empty RelativeLayout is built from the
		// stored context or else the parent's.
		if ( layoutInflater != null && layoutId != 0 ){
			v = layoutInflater.inflate(layoutId, parent, false);
			v.setTag(new UiQuery(v));
		} else {
			v = new RelativeLayout( context != null ? context : parent.getContext() );
			v.setTag(new UiQuery(v));
		}
		return v;
	}
	
	protected abstract void fillView(int position, T model, View convertView, UiQuery uiQuery);

}
