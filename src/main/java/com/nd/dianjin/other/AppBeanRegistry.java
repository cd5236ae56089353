package com.nd.dianjin.other;

import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

public class AppBeanRegistry {
	public static List<AppBean> beans = new ArrayList<AppBean>();
	public static List<AppBean> primaryBeans = new ArrayList<AppBean>();
	public static List<AppBean> secondaryBeans = new ArrayList<AppBean>();

	private static AppBean currentBean;

	public static SparseIntArray statusFieldMap = new SparseIntArray();
	static {
		statusFieldMap.put(0, AppStorageConfig.lastStatus);
		statusFieldMap.put(2, AppStorageConfig.lastProgress);
		statusFieldMap.put(1, AppStorageConfig.lastError);
	}

	/**
	 * Searches primaryBeans, then secondaryBeans, then beans. The loops do not break, so within a
	 * list the last match wins. Returns null if no list has the URL.
	 */
	public static AppBean findByUrl(String url) {
		AppBean bean = null;
		for (AppBean b : primaryBeans) {
			if (b.getDownloadUrl().equals(url)) {
				bean = b;
			}
		}

		if (bean == null) {
			for (AppBean b : secondaryBeans) {
				if (b.getDownloadUrl().equals(url)) {
					bean = b;
				}
			}
		}

		if (bean == null) {
			for (AppBean b : beans) {
				if (b.getDownloadUrl().equals(url)) {
					bean = b;
				}
			}
		}
		return bean;
	}

	public static void setCurrentBean(AppBean bean) {
		currentBean = bean;
	}

}
