/*
 * Builds one clickable title per pager page, colours the selected title, and draws the indicator
 * drawable along the bottom edge beneath it. setViewPager must run after the pager has its
 * adapter. setCurrentItem stores the position, recolours the titles and redraws. onMeasure gives
 * each title an equal share of the width, and dispatchDraw paints the indicator over the children.
 */
package com.nd.dianjin.utility;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nd.dianjin.other.DensityUtil;

/**
 * A row of page titles with the indicator drawable drawn under the selected one. Each title is
 * the row's width divided by the visible title count. A tapped title goes to the listener; the
 * pager's page change listener moves the indicator (setCurrentItem).
 */
public class ViewPagerTitleIndicator extends LinearLayout
{

	public interface OnItemClickListener
	{
		void onItemClick(int position, String title);
	}

	private Drawable indicator;
	private int selectedColor;
	private int normalColor = Color.DKGRAY;
	/**
	 * Must stay positive, because both onMeasure and dispatchDraw divide by it.
	 */
	private int visibleCount = 1;
	private OnItemClickListener listener;

	private int currentItem = 0;

	public ViewPagerTitleIndicator(Context context, Drawable indicator, int selectedColor)
	{
		super(context);
		this.indicator = indicator;
		this.selectedColor = selectedColor;
		setOrientation(LinearLayout.HORIZONTAL);
	}

	public void setOnItemClickListener(OnItemClickListener listener)
	{
		this.listener = listener;
	}

	public void setVisibleTitleCount(int count)
	{
		visibleCount = count;
		// Title widths depend on this count, so a new layout pass is needed.
		requestLayout();
	}

	/**
	 * Adds one title per page, read from the adapter's getPageTitle, and selects the pager's
	 * current page.
	 */
	public void setViewPager(ViewPager viewPager)
	{
		// Starting from an empty row means a repeated call, for example after the adapter changes,
		// does not duplicate titles.
		removeAllViews();
		PagerAdapter adapter = viewPager.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
		{
			// Captured as finals so each click listener reports its own position and title.
			final int position = i;
			final TextView title = new TextView(getContext());
			title.setText(adapter.getPageTitle(i));
			title.setGravity(Gravity.CENTER);
			title.setTextSize(16);
			// A width of 0 is only a placeholder; onMeasure overwrites it before measuring.
			title.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT));
			title.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (listener != null)
					{
						listener.onItemClick(position, title.getText().toString());
					}
				}
			});
			addView(title);
		}
		// Matches the colours and indicator to the page the pager already shows.
		setCurrentItem(viewPager.getCurrentItem());
	}

	/**
	 * Colours the selected title and puts the indicator under it.
	 */
	public void setCurrentItem(int position)
	{
		currentItem = position;
		for (int i = 0; i < getChildCount(); i++)
		{
			((TextView) getChildAt(i)).setTextColor(i == position ? selectedColor : normalColor);
		}
		// The indicator is drawn in dispatchDraw, so the view must redraw for it to move.
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// For example, 480 px wide with 2 visible titles gives each title 240 px.
		int titleWidth = MeasureSpec.getSize(widthMeasureSpec) / visibleCount;
		for (int i = 0; i < getChildCount(); i++)
		{
			getChildAt(i).getLayoutParams().width = titleWidth;
		}
		// Widths are set before super.onMeasure so that LinearLayout measures the children with
		// them.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);
		if (getChildCount() == 0)
		{
			return;
		}
		int titleWidth = getWidth() / visibleCount;
		// Uses the drawable's own height, or 3 dp when it reports none (-1 or 0).
		int height = indicator.getIntrinsicHeight() > 0 ? indicator.getIntrinsicHeight()
				: DensityUtil.dip2px(getContext(), 3);
		// Relies on the equal widths from onMeasure: with titles 240 px wide, item 2 starts at
		// 480.
		int left = currentItem * titleWidth;
		indicator.setBounds(left, getHeight() - height, left + titleWidth, getHeight());
		indicator.draw(canvas);
	}
}
