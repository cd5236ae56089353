/*
 * Serves a fixed array of list views as pager pages, one view per position, and gives each page
 * the title at the same index.
 */
package com.nd.dianjin.other;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.nd.dianjin.customcontrol.XListView;

/**
 * One list per page; the titles are read by ViewPagerTitleIndicator through getPageTitle.
 */
public class OfferPagerAdapter extends PagerAdapter {
	private XListView[] views;
	private String[] titles;

	public OfferPagerAdapter(XListView[] views, String[] titles, Context context) {
		this.views = views;
		this.titles = titles;
	}

	@Override
	public int getCount() {
		// The titles array must be at least this long, because getPageTitle indexes it with the
		// same positions.
		return views.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the view itself as the key object, so an identity check is
		// enough.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// A view can have only one parent, so destroyItem must remove it before the pager adds it
		// again.
		container.addView(views[position]);
		return views[position];
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles[position];
	}
}
