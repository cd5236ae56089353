/*
 * Thin wrappers over android.util.Log. d and debug both log at debug level, e and error both at
 * error level, and log at verbose.
 */
package com.nd.dianjin.other;

import android.util.Log;

/**
 * 日志输出
 */
public class Logger {

	public static void log(String tag, String message) {
		Log.v(tag, message);
	}

	public static void info(String tag, String message) {
		Log.i(tag, message);
	}

	public static void debug(String tag, String message) {
		Log.d(tag, message);
	}

	public static void d(String tag, String message) {
		Log.d(tag, message);
	}

	public static void warning(String tag, String message) {
		Log.w(tag, message);
	}

	public static void error(String tag, String message) {
		Log.e(tag, message);
	}

	public static void e(String tag, String message) {
		Log.e(tag, message);
	}
}
