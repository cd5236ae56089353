package com.nd.dianjin.other;

import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppBeanRegistry {
	public static List<AppBean> appBeans = new ArrayList<AppBean>();
	public static List<AppBean> gameAppBeans = new ArrayList<AppBean>();
	public static List<AppBean> softwareAppBeans = new ArrayList<AppBean>();

	/** list type -> the server's total count for that type */
	public static HashMap<Integer, Integer> totalCountByType = new HashMap<Integer, Integer>();

	private static AppBean currentBean;

	public static SparseIntArray statusFieldMap = new SparseIntArray();
	static {
		statusFieldMap.put(0, AppStorageConfig.lastStatus);
		statusFieldMap.put(2, AppStorageConfig.lastProgress);
		statusFieldMap.put(1, AppStorageConfig.lastError);
	}

	/**
	 * Searches gameAppBeans, then softwareAppBeans, then appBeans. The loops do not break, so within a
	 * list the last match wins. Returns null if no list has the URL.
	 */
	public static AppBean getAppBean(String url) {
		AppBean bean = null;
		for (AppBean b : gameAppBeans) {
			if (b.getDownloadUrl().equals(url)) {
				bean = b;
			}
		}

		if (bean == null) {
			for (AppBean b : softwareAppBeans) {
				if (b.getDownloadUrl().equals(url)) {
					bean = b;
				}
			}
		}

		if (bean == null) {
			for (AppBean b : appBeans) {
				if (b.getDownloadUrl().equals(url)) {
					bean = b;
				}
			}
		}
		return bean;
	}

	public static void saveAppBean(AppBean bean) {
		currentBean = bean;
	}

}
