/*
 * Declares the states an offered app can be in, plus static fields shared across the package.
 */
package com.nd.dianjin.other;

import java.io.File;

public class AppStorageConfig {

	public enum AppStatus {
		APP_NOT_INSTALLED,
		APP_INSTALLED,
		APP_CAN_UPDATE,
		APP_DOWNLOAD_PAUSE,
		APP_DOWNLOADING,
		APP_DOWNLOADED_NOT_INSTALL
	}
	
	public static String dataDirName = "";
	/**
	 * Computed once at class initialization from the value dataDirName has at that moment, so
	 * later assignments to dataDirName leave this path unchanged.
	 */
	public static String favoritePath = "data/data/" + AppStorageConfig.dataDirName + File.separator + "favrite.nd";
	public static  int lastStatus = -1;
	public static int lastProgress = -1;
	public static int lastError = -1;  
}
