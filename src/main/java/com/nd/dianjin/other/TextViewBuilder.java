/*
 * Builds a single TextView in code. The constructor creates the view, each setter applies one
 * property and returns the builder so calls can be chained, and build hands back that same
 * instance.
 */
package com.nd.dianjin.other;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Chained setters for a TextView built in code; build() returns the view they configured.
 */
public class TextViewBuilder {
	private TextView textView;

	public TextViewBuilder(Context context) {
		// There is one view per builder. Calling build twice returns the same view, and setters
		// called after build still change it.
		textView = new TextView(context);
	}

	public TextViewBuilder setTextSize(float size) {
		textView.setTextSize(size);
		return this;
	}

	public TextViewBuilder setTextColor(int color) {
		textView.setTextColor(color);
		return this;
	}

	public TextViewBuilder setGravity(int gravity) {
		textView.setGravity(gravity);
		return this;
	}

	public TextViewBuilder setLayoutParams(ViewGroup.LayoutParams params) {
		textView.setLayoutParams(params);
		return this;
	}

	public TextViewBuilder setSingleLine() {
		textView.setSingleLine();
		return this;
	}

	public TextViewBuilder setEllipsize(TextUtils.TruncateAt where) {
		textView.setEllipsize(where);
		return this;
	}

	public TextView build() {
		return textView;
	}
}
