/*
 * Creates the TextViews used on the offer wall. createView maps each TextViewType to one factory
 * method, and several of those methods are also public for direct calls. Each method configures a
 * TextViewBuilder with size, color, single-line and ellipsize settings, plus layout params where
 * given, then builds the view.
 */
package com.nd.dianjin.other;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nd.dianjin.DianJinPlatform;

import java.util.HashMap;

public class OfferWallTextViewFactory {
	private Context context;
	private DianJinPlatform.OfferWallStyle style;

	private HashMap<DianJinPlatform.OfferWallStyle, Integer> colors = new HashMap<DianJinPlatform.OfferWallStyle, Integer>();

	private HashMap<DianJinPlatform.OfferWallStyle, String> backgrounds = new HashMap<DianJinPlatform.OfferWallStyle, String>();

	public OfferWallTextViewFactory(Context context) {
		super();
		this.context = context;
	}

	public OfferWallTextViewFactory(Context context, DianJinPlatform.OfferWallStyle style) {
		super();
		this.context = context;
		this.style = style;
	}

	/**
	 * Every TextViewType has a case, so the result is one of the built views. A null viewType
	 * throws NullPointerException at the switch.
	 */
	public TextView createView(TextViewType viewType) {
		TextView result = null;
		switch (viewType) {
		case TITLE:
			result = createTitleView();
			break;

		case DETAIL_MODULE_TITLE:
			result = createModuleTitleView();
			break;

		case OFFERWALL_ITEM_APPNAME:
			result = createAppNameView();
			break;

		case REMAIN_FILE_SIZE:
			result = createFileSizeView();
			break;

		case APPSUMMARY:
			result = createSummaryView();
			break;
		}
		return result;
	}

	public TextView createTitleView() {

		// Fills the per-style navbar image map on the first title view made by this instance.
		if (backgrounds.isEmpty()) {
			initBackgrounds();
		}
		TextViewBuilder builder = new TextViewBuilder(context);

		// applyDimension scales 45 dp by the display density and the cast truncates; at density
		// 1.5 that is 67.5, giving 67 px.
		int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45,
				context.getResources().getDisplayMetrics());

		// Full width of the parent and centered in it, with a 6 dp top margin computed by the same
		// conversion.
		RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				height);
		rp.addRule(RelativeLayout.CENTER_IN_PARENT);
		rp.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
				context.getResources().getDisplayMetrics());
		builder.setTextSize(18.0F);
		builder.setTextColor(Color.WHITE);
		builder.setGravity(Gravity.CENTER);
		builder.setLayoutParams(rp);
		return builder.build();
	}

	public TextView createAppNameView() {
		// A 167 by 20 dp box with small margins; single-line text that does not fit is cut with an
		// ellipsis at the end.
		int width = DensityUtil.dip2px(context, 167f);
		int height = DensityUtil.dip2px(context, 20f);
		int marginLeft = DensityUtil.dip2px(context, 6.67f);
		int marginTop = DensityUtil.dip2px(context, 5f);
		int marginRight = DensityUtil.dip2px(context, 1.34f);
		int marginBottom = DensityUtil.dip2px(context, 1.34f);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(new ViewGroup.LayoutParams(width,
				height));
		params.setMargins(marginLeft, marginTop, marginRight, marginBottom);
		TextViewBuilder builder = new TextViewBuilder(context);
		builder.setSingleLine().setTextSize(16.0F).setTextColor(Color.BLACK).setEllipsize(TextUtils.TruncateAt.END)
				.setLayoutParams(params);
		return builder.build();
	}

	public TextView createFileSizeView() {
		TextViewBuilder builder = new TextViewBuilder(context);
		// Same gray and size 11 as the summary view, but limited to one line.
		builder.setSingleLine().setTextSize(11.0F).setTextColor(Color.rgb(140, 139, 139));
		return builder.build();
	}

	private void initBackgrounds() {
		backgrounds.put(DianJinPlatform.OfferWallStyle.BLUE, "dianjin_navbar_blue.png");
		backgrounds.put(DianJinPlatform.OfferWallStyle.BROWN, "dianjin_navbar_brown.png");
		backgrounds.put(DianJinPlatform.OfferWallStyle.ORANGE, "dianjin_navbar_orange.png");
		backgrounds.put(DianJinPlatform.OfferWallStyle.PINK, "dianjin_navbar_pink.png");
	}

	public TextView createSummaryView() {
		TextViewBuilder builder = new TextViewBuilder(context);
		// Unlike the file-size view, this one is not restricted to a single line.
		builder.setTextSize(11.0F).setTextColor(Color.rgb(140, 139, 139)).setEllipsize(TextUtils.TruncateAt.END);
		return builder.build();
	}

	private TextView createModuleTitleView() {
		TextViewBuilder builder = new TextViewBuilder(context);
		builder.setTextColor(Color.BLACK);
		builder.setTextSize(18.0F);
		// Wrap-content params of the base ViewGroup type, so the view sizes to its text in any
		// parent.
		builder.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		return builder.build();
	}

	/**
	 * Each value selects one factory method in createView.
	 */
	public enum TextViewType {
		TITLE, OFFERWALL_ITEM_APPNAME, REMAIN_FILE_SIZE, APPSUMMARY, DETAIL_MODULE_TITLE
	}
}
