package com.nd.dianjin.other;

import android.content.Context;

public class DensityUtil {

	/**
	 * dp转px, rounded to the nearest pixel: 10dp at density 1.5 gives 15.
	 */
	public static int dip2px(Context context, float dipValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}

	/**
	 * 文件大小文字 from a byte count: 500 gives "500B", 327680 "320K", 1572864 "1.5M".
	 */
	public static String formatFileSize(Context context, long size) {
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024 * 1024) {
			return (size / 1024) + "K";
		}
		return String.format("%.1fM", size / (1024f * 1024f));
	}
}
