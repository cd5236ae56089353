/*
 * Holds colour settings for an OfferBanner, starting from defaults: a blue background, white name
 * and reward text, pale yellow detail text and a transparent overlay. Each setter replaces one
 * value.
 */
package com.nd.dianjin.utility;

import android.graphics.Color;

import com.nd.dianjin.OfferBanner;

/**
 * 广告栏（OfferBanner）的颜色配置：背景色、应用名、详情、奖励提示和前景叠加层的颜色，以及背景图的色系。
 * 背景色系为 null 时使用背景色，不加载背景图。
 */
public class BannerColorConfig
{
	/**
	 * Colours are packed ARGB ints and Color.rgb gives full alpha, so rgb(0x16, 0x73, 0xB1) is
	 * 0xFF1673B1.
	 */
	private int backgroundColor = Color.rgb(0x16, 0x73, 0xB1);
	private int nameColor = Color.WHITE;
	private int detailColor = Color.rgb(0xFF, 0xFF, 0x66);
	private int rewardColor = Color.WHITE;
	private int overlayColor = Color.TRANSPARENT;
	private OfferBanner.BackgroundStyle backgroundStyle;

	public int getBackgroundColor()
	{
		return backgroundColor;
	}

	public void setBackgroundColor(int backgroundColor)
	{
		this.backgroundColor = backgroundColor;
	}

	public int getNameColor()
	{
		return nameColor;
	}

	public void setNameColor(int nameColor)
	{
		this.nameColor = nameColor;
	}

	public void setDetailColor(int detailColor)
	{
		this.detailColor = detailColor;
	}

	public int getRewardColor()
	{
		return rewardColor;
	}

	public void setRewardColor(int rewardColor)
	{
		this.rewardColor = rewardColor;
	}

	public void setOverlayColor(int overlayColor)
	{
		this.overlayColor = overlayColor;
	}

	public OfferBanner.BackgroundStyle getBackgroundStyle()
	{
		return backgroundStyle;
	}

	public void setBackgroundStyle(OfferBanner.BackgroundStyle backgroundStyle)
	{
		this.backgroundStyle = backgroundStyle;
	}
}
