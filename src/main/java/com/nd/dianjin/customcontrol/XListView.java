/*
 * Keeps two small state machines on top of ListView. The header height follows the finger in
 * onTouchEvent, and a refresh locks it at refreshHeight until stopRefresh. The footer shows
 * loading, a more prompt, or nothing, depending on firstLoading, loadingMore, pullLoadEnable and
 * the two item counts; updateFooter recomputes it after every change. Both starts call the
 * XListViewListener, and neither starts while no listener is set. The header and footer are built
 * in the constructor, so the view fields they fill are set before any public method runs.
 */
package com.nd.dianjin.customcontrol;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nd.dianjin.other.DensityUtil;

/**
 * A ListView with a pull-to-refresh header and a load-more footer, both built in code. Dragging
 * the list down from the top past refreshHeight and letting go starts a refresh; tapping the
 * footer or scrolling to it starts loading more. The owner ends them with stopRefresh and
 * stopLoadMore.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	public interface XListViewListener {
		void onRefreshStarted();

		void onLoadMoreStarted();
	}

	/**
	 * May be null; without it, neither a refresh nor a load-more can start.
	 */
	private XListViewListener listener;

	// 下拉超过该高度松开即刷新
	private int refreshHeight;
	/**
	 * -1 means no gesture is being tracked; it is reset on ACTION_UP and ACTION_CANCEL.
	 */
	private float lastY = -1;

	private LinearLayout headerContent;
	private ProgressBar headerProgress;
	private TextView headerHint;
	private TextView headerTime;
	private boolean pullRefreshEnable = true;
	private boolean refreshing = false;

	private LinearLayout footerContent;
	private ProgressBar footerProgress;
	private TextView footerHint;
	private boolean pullLoadEnable = false;
	private boolean loadingMore = false;
	// setListViewIsLoading(2): the first page is loading
	private boolean firstLoading = false;

	/**
	 * 0 means the total is not known yet (see canLoadMore). The onScroll parameter of the same
	 * name hides this field inside that method.
	 */
	private int totalItemCount = 0;
	private int currentItemCount = 0;

	public XListView(Context context) {
		super(context);
		refreshHeight = DensityUtil.dip2px(context, 60);
		// Not selectable, so taps on the header and footer are not reported as list item clicks.
		addHeaderView(createHeader(context), null, false);
		addFooterView(createFooter(context), null, false);
		setOnScrollListener(this);
		// pullLoadEnable starts false, so this first update hides the footer content.
		updateFooter();
	}

	/**
	 * The header's content starts 0 px high and grows while the list is pulled down.
	 */
	private View createHeader(Context context) {
		LinearLayout header = new LinearLayout(context);
		headerContent = new LinearLayout(context);
		headerContent.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		// A height of 0 keeps the header invisible until the list is pulled.
		headerContent.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0));

		headerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		headerProgress.setVisibility(View.GONE);
		headerContent.addView(headerProgress);

		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(LinearLayout.VERTICAL);
		texts.setGravity(Gravity.CENTER);
		int padding = DensityUtil.dip2px(context, 10);
		texts.setPadding(padding, padding, padding, padding);
		headerHint = new TextView(context);
		headerHint.setTextColor(Color.DKGRAY);
		headerHint.setText("下拉可以刷新");
		texts.addView(headerHint);
		headerTime = new TextView(context);
		headerTime.setTextColor(Color.GRAY);
		headerTime.setTextSize(12);
		headerTime.setVisibility(View.GONE);
		texts.addView(headerTime);
		headerContent.addView(texts);

		header.addView(headerContent);
		return header;
	}

	private View createFooter(Context context) {
		LinearLayout footer = new LinearLayout(context);
		footerContent = new LinearLayout(context);
		footerContent.setGravity(Gravity.CENTER);
		footerContent.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(context, 48)));

		footerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		footerContent.addView(footerProgress);
		footerHint = new TextView(context);
		footerHint.setTextColor(Color.DKGRAY);
		footerHint.setPadding(DensityUtil.dip2px(context, 8), 0, 0, 0);
		footerContent.addView(footerHint);
		footerContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});

		footer.addView(footerContent);
		return footer;
	}

	public void setXListViewListener(XListViewListener listener) {
		this.listener = listener;
	}

	/**
	 * Turning it off hides the header unless a refresh is running; stopRefresh closes that one.
	 */
	public void setPullRefreshEnable(boolean enable) {
		pullRefreshEnable = enable;
		if (!enable && !refreshing) {
			setHeaderHeight(0);
		}
	}

	/**
	 * Turning it off also ends a running load-more.
	 */
	public void setPullLoadEnable(boolean enable) {
		pullLoadEnable = enable;
		if (!enable) {
			// Ends the loading state without telling the listener.
			loadingMore = false;
		}
		updateFooter();
	}

	public void stopRefresh() {
		// Calls made while no refresh is running change nothing.
		if (refreshing) {
			refreshing = false;
			headerProgress.setVisibility(View.GONE);
			headerHint.setText("下拉可以刷新");
			setHeaderHeight(0);
		}
	}

	public void stopLoadMore() {
		loadingMore = false;
		updateFooter();
	}

	public void setRefreshTime(String time) {
		headerTime.setText(time);
		headerTime.setVisibility(View.VISIBLE);
	}

	/**
	 * 2 shows the first-load state in the footer, 0 clears it.
	 */
	public void setListViewIsLoading(int state) {
		// Any value other than 2 clears the first-load state.
		firstLoading = state == 2;
		updateFooter();
	}

	public void setTotalItemCount(int count) {
		totalItemCount = count;
		updateFooter();
	}

	public void setCurrentItemCount(int count) {
		currentItemCount = count;
		updateFooter();
	}

	/**
	 * A total of 0 means not known yet, so the footer still offers more.
	 */
	private boolean canLoadMore() {
		// Example: total 20 and current 10 gives true, current 20 gives false, and total 0 gives
		// true as long as loading is enabled.
		return pullLoadEnable && (totalItemCount == 0 || currentItemCount < totalItemCount);
	}

	private void updateFooter() {
		// Loading outranks the more prompt; with nothing left to load, the whole footer content is
		// gone.
		if (firstLoading || loadingMore) {
			footerContent.setVisibility(View.VISIBLE);
			footerProgress.setVisibility(View.VISIBLE);
			footerHint.setText("加载中...");
		} else if (canLoadMore()) {
			footerContent.setVisibility(View.VISIBLE);
			footerProgress.setVisibility(View.GONE);
			footerHint.setText("查看更多");
		} else {
			footerContent.setVisibility(View.GONE);
		}
	}

	private void startLoadMore() {
		// No-op during a first load or a running load-more, when nothing is left to load, or when
		// no listener is set, so repeated taps and scrolls start at most one load.
		if (firstLoading || loadingMore || !canLoadMore() || listener == null) {
			return;
		}
		loadingMore = true;
		updateFooter();
		listener.onLoadMoreStarted();
	}

	private int getHeaderHeight() {
		return headerContent.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) headerContent.getLayoutParams();
		// Negative heights are clamped to 0, so pushing up past closed leaves the header closed.
		params.height = height < 0 ? 0 : height;
		headerContent.setLayoutParams(params);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// If this view never saw the gesture's ACTION_DOWN, the first event sets the baseline so
		// that deltaY starts at 0.
		if (lastY == -1) {
			lastY = ev.getRawY();
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// Applies only when the first row is at the top, and only if the header is already
			// open or the finger moves down; moving up shrinks an open header.
			if (pullRefreshEnable && !refreshing && getFirstVisiblePosition() == 0
					&& (getHeaderHeight() > 0 || deltaY > 0)) {
				// The header grows slower than the finger moves.
				setHeaderHeight((int) (getHeaderHeight() + deltaY / 1.8f));
				headerHint.setText(getHeaderHeight() > refreshHeight ? "松开立即刷新" : "下拉可以刷新");
				// Keeps the list pinned to the top while the header grows.
				setSelection(0);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			lastY = -1;
			if (!refreshing) {
				// Releasing past refreshHeight starts a refresh and snaps the header to exactly
				// refreshHeight; any other release closes it. While refreshing, releases leave the
				// header alone.
				if (pullRefreshEnable && getHeaderHeight() > refreshHeight && listener != null) {
					refreshing = true;
					headerProgress.setVisibility(View.VISIBLE);
					headerHint.setText("正在刷新...");
					setHeaderHeight(refreshHeight);
					listener.onRefreshStarted();
				} else {
					setHeaderHeight(0);
				}
			}
			break;
		default:
			break;
		}
		// The event is always passed on, so normal scrolling and clicks keep working.
		return super.onTouchEvent(ev);
	}

	/**
	 * Scrolling that stops with the footer in view loads more.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// getCount includes the header and footer, so the last position is the footer itself.
		if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
			startLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// Nothing to do: loading more waits for the scroll to stop.
	}
}
