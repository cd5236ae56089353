/*
 * Each setter applies its value to the one Button made in the constructor and returns the builder,
 * so calls chain. build can be called at any point and returns that same button. The two
 * background setters take their arguments in different orders. setBackgrounds takes normal then
 * pressed and swaps them for ResourceHelper. setNinePatchBackgrounds takes pressed first and
 * passes both straight through.
 */
package com.nd.dianjin.other;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * Chained setters for a Button built in code; build() returns the button they configured.
 * Backgrounds are pressed/normal state lists made by ResourceHelper from asset names.
 */
public class ButtonBuilder {
	private Context context;
	private Button button;

	public ButtonBuilder(Context context) {
		this.context = context;
		button = new Button(context);
	}

	public ButtonBuilder setTextSize(float size) {
		button.setTextSize(size);
		return this;
	}

	public ButtonBuilder setTextColor(int color) {
		button.setTextColor(color);
		return this;
	}

	public ButtonBuilder setGravity(int gravity) {
		button.setGravity(gravity);
		return this;
	}

	public ButtonBuilder setLayoutParams(ViewGroup.LayoutParams params) {
		button.setLayoutParams(params);
		return this;
	}

	public ButtonBuilder setFocusable(boolean focusable) {
		button.setFocusable(focusable);
		return this;
	}

	/**
	 * Plain images; ResourceHelper takes the pressed image first.
	 */
	public ButtonBuilder setBackgrounds(String normal, String click) {
		ResourceHelper.setButtonBackground(context, button, click, normal);
		return this;
	}

	/**
	 * .9.png images, read through NinePatchLoader.
	 */
	public ButtonBuilder setNinePatchBackgrounds(String press, String normal) {
		ResourceHelper.setButtonBackgroundSafely(context, button, press, normal);
		return this;
	}

	public Button build() {
		return button;
	}
}
