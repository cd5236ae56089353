package com.nd.dianjin.other;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * 文件操作：下载文件的路径、是否存在、删除，以及 touch
 */
public class FileUtil {

	/**
	 * 下载地址对应的文件名：地址的 hashCode（十六进制）加 .apk，DownloadTask 按它写文件
	 */
	public static String getFileName(String url) {
		// The name is the url's String hashCode in hex. A negative hash gives eight digits: -1
		// becomes ffffffff.apk.
		return Integer.toHexString(url.hashCode()) + ".apk";
	}

	/**
	 * 下载地址对应的文件路径（下载目录 + 文件名）
	 */
	public static String getFilePath(Context context, String url) {
		// Goes through getDownloadDir, so it also updates AppManager.dataDir.
		return AppManager.getDownloadDir(context) + File.separator + getFileName(url);
	}

	/**
	 * 下载地址对应的文件（含未下完的部分）是否存在
	 */
	public static boolean exists(Context context, String url) {
		return new File(getFilePath(context, url)).isFile();
	}

	/**
	 * 删除下载地址对应的文件
	 */
	public static void delete(Context context, String url) {
		File file = new File(getFilePath(context, url));
		// A missing file is left alone, and the result of delete is not checked.
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * 文件不存在时建立文件（及上级目录），并把修改时间设为现在
	 */
	public static void touch(String path) {
		File file = new File(path);
		try {
			File parent = file.getParentFile();
			if (parent != null && !parent.isDirectory()) {
				parent.mkdirs();
			}
			if (!file.exists()) {
				file.createNewFile();
			}
			// Also runs for a file that already existed, updating only its time.
			file.setLastModified(System.currentTimeMillis());
		} catch (IOException e) {
			Logger.e("FileUtil", "touch failed: " + path);
		}
	}
}
