/*
 * Returns the display's current width and height in pixels as a two-element array, width first,
 * read from the given context's resources.
 */
package com.nd.dianjin.other;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenUtils {

	/**
	 * 屏幕尺寸（像素）：{宽, 高}
	 */
	public static int[] getScreenSize(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return new int[] { metrics.widthPixels, metrics.heightPixels };
	}
}
