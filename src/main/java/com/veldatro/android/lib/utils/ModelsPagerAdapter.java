/*
 * Pager adapter whose page objects are the page views themselves: instantiateItem inflates a page,
 * lets the subclass fill it through the UiQuery kept in its tag and adds it to the pager, and
 * destroyItem reverses that. No pager state is saved or restored, and the model list is held by
 * reference.
 */
package com.veldatro.android.lib.utils;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Abstract ModelsPagerAdapter with add-on methods as createView(), fillView()
 * 
 * @param <ModelType>
 */

@SuppressWarnings("deprecation")
public abstract class ModelsPagerAdapter<ModelType> extends PagerAdapter {

	protected List<ModelType> models;
	private LayoutInflater layoutInflater;
	private int layoutId;

	public ModelsPagerAdapter(Context ctx, int layoutId, List<ModelType> models) {
		this.layoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.layoutId = layoutId;
		setModels(models);
	}
	
	private void setModels(List<ModelType> models) {
		this.models = models;
	}
	
	public void changeModels(List<ModelType> models) {
		setModels(models);
		notifyDataSetChanged();
	}

	public List<ModelType> getModels(){
		return models;
	}
	
	@Override
	public int getCount() {
		return (models == null) ? 0 : models.size();
	}

	@Override
	public void restoreState(Parcelable arg0, ClassLoader arg1) {
		
	}

	@Override
	public Parcelable saveState() {
		return null;
	}
	
	public ModelType getModel( int position ){
		return models.get(position);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup pager, int position) {
		View v = null;
		// With layout id 0 no page is made and null is returned; new pages are added at index 0 of
		// the pager.
		if ( layoutInflater != null && layoutId != 0 ){
			v = createView(pager);
			fillView(position, getModel(position), v, (UiQuery) v.getTag());
			((ViewPager)pager).addView(v, 0);
		}
		return v;
	}
	
	public View createView( ViewGroup pager ){
		View v = layoutInflater.inflate(layoutId, pager, false);
		UiQuery uiQuery = new UiQuery(v);
		v.setTag(uiQuery);
		return v;
	}
	
	/**
	 * Fills a view made by createView outside the pager, passing position 0.
	 */
	public void fillView( ModelType model, View v ){
		fillView(0, model, v, (UiQuery) v.getTag());
	}
	
	@Override
	public void destroyItem(View pager, int position, Object object) {
		// The subclass hook runs first, while the view still has its UiQuery and is still in the
		// pager.
		destroyItem(position, (View) object);
		((UiQuery)((View) object).getTag()).cleanUp();
		((ViewPager)pager).removeView((View) object);
	}

	protected abstract void fillView(int position, ModelType model, View convertView, UiQuery uiQuery);
	protected abstract void destroyItem(int position, View view);

}
