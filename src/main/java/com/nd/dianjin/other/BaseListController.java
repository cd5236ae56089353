/*
 * Base for one offer-wall list page. Subclasses build their XListView in initialize and fetch
 * further pages through loadMoreItems.
 */
package com.nd.dianjin.other;

import com.nd.dianjin.customcontrol.XListView;

/**
 * One page of the offer wall: a list and the loading of its items.
 */
public abstract class BaseListController {

	/**
	 * Shows or fetches the next page of the given list type.
	 */
	public abstract void loadMoreItems(int type);

	public abstract XListView getListView();

	/**
	 * Builds the list; called from the constructor.
	 */
	protected abstract void initialize();
}
