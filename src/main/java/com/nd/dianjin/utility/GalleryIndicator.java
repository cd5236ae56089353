/*
 * Draws a centred horizontal row of small round dots, one per screenshot, with 8 dp of padding
 * above and below. setCount rebuilds the dot views and setSelection stores the index; both then
 * recolour every dot through refreshDots.
 */
package com.nd.dianjin.utility;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.nd.dianjin.other.DensityUtil;

/**
 * 截图指示器：一排圆点，当前截图对应的圆点高亮。
 */
public class GalleryIndicator extends LinearLayout
{
	private static final int COLOR_NORMAL = Color.rgb(0xCC, 0xCC, 0xCC);
	private static final int COLOR_SELECTED = Color.rgb(0x66, 0x66, 0x66);

	private int selection;

	public GalleryIndicator(Context context)
	{
		super(context);
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER);
		int padding = DensityUtil.dip2px(getContext(), 8);
		setPadding(0, padding, 0, padding);
	}

	/**
	 * 重建圆点
	 */
	public void setCount(int count)
	{
		removeAllViews();
		// Each dot is 6 dp square with 4 dp on each side, so three dots take 3 × 14 = 42 dp of
		// width.
		int size = DensityUtil.dip2px(getContext(), 6);
		int margin = DensityUtil.dip2px(getContext(), 4);
		for (int i = 0; i < count; i++)
		{
			View dot = new View(getContext());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
			params.setMargins(margin, 0, margin, 0);
			dot.setLayoutParams(params);
			addView(dot);
		}
		// Recolouring after a rebuild keeps the stored selection highlighted. A selection beyond
		// the new count leaves every dot in the normal colour.
		refreshDots();
	}

	public void setSelection(int position)
	{
		selection = position;
		refreshDots();
	}

	private void refreshDots()
	{
		for (int i = 0; i < getChildCount(); i++)
		{
			// Each dot gets its own oval drawable, so each can be coloured separately without
			// sharing state.
			GradientDrawable dot = new GradientDrawable();
			dot.setShape(GradientDrawable.OVAL);
			dot.setColor(i == selection ? COLOR_SELECTED : COLOR_NORMAL);
			getChildAt(i).setBackgroundDrawable(dot);
		}
	}
}
