/*
 * When the pager settles on a page, moves the title indicator to it and, if that page's list has
 * no rows of its own, asks the page's controller to load the first batch. The caller supplies the
 * position-to-controller map and the indicator, and this class only reads them.
 */
package com.nd.dianjin.other;

import android.support.v4.view.ViewPager;
import android.widget.ListAdapter;

import com.nd.dianjin.customcontrol.XListView;
import com.nd.dianjin.utility.ViewPagerTitleIndicator;

import java.util.HashMap;

/**
 * Moves the title indicator to the selected page, and loads a selected page whose list is still empty.
 * Page n shows list type n + 1 (1 apps, 2 games), the order OfferAppActivity builds them in.
 */
public class OfferPageChangeListener implements ViewPager.OnPageChangeListener {
	private HashMap<Integer, BaseListController> pages;
	private ViewPagerTitleIndicator indicator;

	public OfferPageChangeListener(HashMap<Integer, BaseListController> pages,
			ViewPagerTitleIndicator indicator) {
		this.pages = pages;
		this.indicator = indicator;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		indicator.setCurrentItem(position);
		BaseListController page = pages.get(position);
		// A position with no controller only moves the indicator.
		if (page == null) {
			return;
		}
		XListView listView = page.getListView();
		// The adapter counts the header and footer views as well.
		ListAdapter adapter = listView.getAdapter();
		// Counts data rows only. For example, an adapter count of 3 with one header and one footer
		// gives 1 item, so no load is made.
		int items = adapter.getCount() - listView.getHeaderViewsCount()
				- listView.getFooterViewsCount();
		// Only an empty list starts a load, so going back to a page that already has rows does not
		// fetch them again.
		if (items == 0) {
			page.loadMoreItems(position + 1);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// Nothing to do: onPageSelected moves the indicator.
	}
}
