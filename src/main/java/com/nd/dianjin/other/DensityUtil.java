/*
 * Converts dp to pixels and formats byte counts as short size text.
 */
package com.nd.dianjin.other;

import android.content.Context;

public class DensityUtil {

	/**
	 * dp转px，四舍五入到整像素：密度为 1.5 时 10dp 为 15
	 */
	public static int dip2px(Context context, float dipValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}

	/**
	 * 文件大小文字：500 字节为 "500B"，327680 为 "320K"，1572864 为 "1.5M"
	 */
	public static String formatFileSize(Context context, long size) {
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024 * 1024) {
			// Integer division truncates here: 1535 bytes gives 1K.
			return (size / 1024) + "K";
		}
		return String.format("%.1fM", size / (1024f * 1024f));
	}
}
