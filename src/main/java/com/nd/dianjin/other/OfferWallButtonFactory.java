/*
 * Creates the buttons of the offer wall screens. createButton maps each ButtonAction to a private
 * method that sizes and places the button in pixels converted from dp, then configures a
 * ButtonBuilder and builds it. Background image names are kept per OfferWallStyle in instance maps
 * that are filled lazily the first time a button needs them. The style passed to the constructor
 * chooses which entry is used. The install and detail buttons do not read those maps.
 */
package com.nd.dianjin.other;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nd.dianjin.DianJinPlatform;

import java.util.HashMap;

public class OfferWallButtonFactory {

	/**
	 * Pressed-state image names per style for the back button, filled together with
	 * normalBackgrounds by initClickBackgrounds.
	 */
	private HashMap<DianJinPlatform.OfferWallStyle, String> clickBackgrounds = new HashMap<DianJinPlatform.OfferWallStyle, String>();
	private HashMap<DianJinPlatform.OfferWallStyle, String> normalBackgrounds = new HashMap<DianJinPlatform.OfferWallStyle, String>();
	/**
	 * Download-manager button images per style, filled lazily by initDownloadBackgrounds on the
	 * first download-manager button.
	 */
	private HashMap<DianJinPlatform.OfferWallStyle, String> downloadNormalBackgrounds = new HashMap<DianJinPlatform.OfferWallStyle, String>();
	private HashMap<DianJinPlatform.OfferWallStyle, String> downloadClickBackgrounds = new HashMap<DianJinPlatform.OfferWallStyle, String>();
	private Context context;
	/**
	 * Selects the entry in each map. It stays null with the one-argument constructor, and
	 * HashMap.get(null) then finds no image.
	 */
	private DianJinPlatform.OfferWallStyle style;

	public OfferWallButtonFactory(Context context) {
		super();
		this.context = context;
	}

	public OfferWallButtonFactory(Context context, DianJinPlatform.OfferWallStyle style) {
		super();
		this.context = context;
		this.style = style;
	}

	/**
	 * Fills both back-button maps for all four styles regardless of the argument, which is not
	 * read.
	 */
	private void initClickBackgrounds(DianJinPlatform.OfferWallStyle style) {
		clickBackgrounds.put(DianJinPlatform.OfferWallStyle.ORANGE, "dianjin_bt_orange_click.png");
		normalBackgrounds.put(DianJinPlatform.OfferWallStyle.ORANGE, "dianjin_bt_orange.png");

		clickBackgrounds.put(DianJinPlatform.OfferWallStyle.BROWN, "dianjin_bt_brown_click.png");
		normalBackgrounds.put(DianJinPlatform.OfferWallStyle.BROWN, "dianjin_bt_brown.png");

		clickBackgrounds.put(DianJinPlatform.OfferWallStyle.BLUE, "dianjin_bt_blue_click.png");
		normalBackgrounds.put(DianJinPlatform.OfferWallStyle.BLUE, "dianjin_bt_blue.png");

		clickBackgrounds.put(DianJinPlatform.OfferWallStyle.PINK, "dianjin_bt_pink_click.png");
		normalBackgrounds.put(DianJinPlatform.OfferWallStyle.PINK, "dianjin_bt_pink.png");
	}

	private void initDownloadBackgrounds() {

		downloadNormalBackgrounds.put(DianJinPlatform.OfferWallStyle.BLUE, "dianjin_bt_download_manager_blue.png");
		downloadClickBackgrounds
			.put(DianJinPlatform.OfferWallStyle.BLUE, "dianjin_bt_download_manager_blue_click.png");

		downloadNormalBackgrounds.put(DianJinPlatform.OfferWallStyle.BROWN, "dianjin_bt_download_manager_brown.png");
		downloadClickBackgrounds.put(DianJinPlatform.OfferWallStyle.BROWN,
				"dianjin_bt_download_manager_brown_click.png");

		downloadNormalBackgrounds.put(DianJinPlatform.OfferWallStyle.ORANGE, "dianjin_bt_download_manager_orange.png");
		downloadClickBackgrounds.put(DianJinPlatform.OfferWallStyle.ORANGE,
				"dianjin_bt_download_manager_orange_click.png");

		downloadNormalBackgrounds.put(DianJinPlatform.OfferWallStyle.PINK, "dianjin_bt_download_manager_rosy.png");
		downloadClickBackgrounds.put(DianJinPlatform.OfferWallStyle.PINK,
				"dianjin_bt_download_manager_rosy_click.png");

	}

	/**
	 * Dispatches on the action. Every one of the five ButtonAction values has a case, so the null
	 * initial value is returned only if a builder returns null. A null action throws
	 * NullPointerException at the switch.
	 */
	public Button createButton(ButtonAction action) {
		Button button = null;
		switch (action) {
			case BACK:
				button = createNormalButton();
				break;
			case ENTER_DOWNLOAD_MANAGER:
				button = createDownloadManagerButton();
				break;
			case INSTALL:
				button = createTextButton();
				break;
			case APP_DETAIL:
				button = createAppDetailButton();
				break;
			case DOWNLOAD_EDIT:
				button = createRightButton();
				break;
		}

		return button;
	}

	/**
	 * Edit button for the download list: 68 by 37 dp, right-aligned and vertically centered with a
	 * 6 dp right margin, and no background or text settings of its own.
	 */
	private Button createRightButton() {
		int width = DensityUtil.dip2px(context, 68.0F);
		int height = DensityUtil.dip2px(context, 37.0F);
		// 设置编辑按钮显示
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);

		params.setMargins(0, 0, DensityUtil.dip2px(context, 6.0F), 0);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		ButtonBuilder builder = new ButtonBuilder(context);
		builder.setLayoutParams(params);
		Button button = builder.build();
		return button;
	}

	private Button createNormalButton() {
		// back button
		ButtonBuilder builder = new ButtonBuilder(context);
		// Lazy fill: the map is empty only before the first back button from this instance, so the
		// images are registered once.
		if (normalBackgrounds.isEmpty()) {
			initClickBackgrounds(this.style);
		}
		RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(DensityUtil.dip2px(context, 68.0F),
				DensityUtil.dip2px(context, 37.0F));
		rp.addRule(RelativeLayout.CENTER_VERTICAL);
		rp.leftMargin = DensityUtil.dip2px(context, 6.0F);

		// Passes the normal image first and the pressed image second, both looked up by the
		// constructor's style.
		builder.setLayoutParams(rp).setBackgrounds(normalBackgrounds.get(this.style), clickBackgrounds.get(this.style))
				.setGravity(Gravity.CENTER);

		Button button = builder.build();

		return button;
	}

	/**
	 * Same right-edge placement as the edit button but 74 dp wide, with per-style download-manager
	 * images.
	 */
	private Button createDownloadManagerButton() {
		int width = DensityUtil.dip2px(context, 74.0F);
		int height = DensityUtil.dip2px(context, 37.0F);

		RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(width, height);
		rParams.setMargins(0, 0, DensityUtil.dip2px(context, 6.0F), 0);

		rParams.addRule(RelativeLayout.CENTER_VERTICAL);
		rParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		ButtonBuilder builder = new ButtonBuilder(context);
		if (downloadNormalBackgrounds.isEmpty()) {
			initDownloadBackgrounds();
		}
		builder.setLayoutParams(rParams).setBackgrounds(downloadNormalBackgrounds.get(this.style),
				downloadClickBackgrounds.get(this.style));
		Button button = builder.build();
		return button;
	}

	/**
	 * 下载按钮
	 */
	private Button createTextButton() {
		int width = DensityUtil.dip2px(context, 66.0F);
		int height = DensityUtil.dip2px(context, 33.0F);
		// The 8 dp right margin is wider than the 6 dp used by the other right-aligned buttons.
		int rightMargin = DensityUtil.dip2px(context, 8.0F);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(new ViewGroup.LayoutParams(
				width, height));
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.setMargins(0, 0, rightMargin, 0);
		ButtonBuilder builder = new ButtonBuilder(context);
		builder.setLayoutParams(params).setGravity(Gravity.CENTER).setTextSize(12f).setFocusable(false)
				.setTextColor(this.style == DianJinPlatform.OfferWallStyle.ORANGE ? Color.WHITE : Color.BLACK);
		Button button = builder.build();
		return button;
	}

	/**
	 * 详情的按钮，比较特别
	 */
	private Button createAppDetailButton() {
		int width = DensityUtil.dip2px(context, 121.0F);
		int height = DensityUtil.dip2px(context, 38.0F);
		ButtonBuilder builder = new ButtonBuilder(context);
		// Uses LinearLayout params, so this button fits a LinearLayout parent, unlike the
		// RelativeLayout params of the other buttons.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
		builder.setLayoutParams(params).setFocusable(false).setGravity(Gravity.CENTER)
				.setNinePatchBackgrounds("dianjin_app_detail_press.9.png", "dianjin_app_detail.9.png");
		return builder.build();
	}

	/**
	 * Each value selects one private factory method in createButton.
	 */
	public static enum ButtonAction {
		BACK,
		ENTER_DOWNLOAD_MANAGER,
		INSTALL,
		APP_DETAIL,
		DOWNLOAD_EDIT
	}
}
