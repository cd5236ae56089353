/*
 * read and write store one object per file with Java serialization. Both log any failure and
 * return null or false instead of throwing, and both close their stream in finally.
 */
package com.nd.dianjin.other;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 用 Java 序列化把对象存入文件、从文件读出
 */
public class ObjectFileStore {

	/**
	 * 读出文件中的对象；文件不存在或读取失败时返回 null
	 */
	public static Object read(String path) {
		File file = new File(path);
		// A missing path returns null before anything is opened, and nothing is logged.
		if (!file.isFile()) {
			return null;
		}
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new FileInputStream(file));
			return in.readObject();
		} catch (Exception e) {
			Logger.e("ObjectFileStore", "read failed: " + path + ", " + e);
			return null;
		} finally {
			close(in);
		}
	}

	/**
	 * 把对象写入文件，先建好上级目录；成功返回 true
	 */
	public static boolean write(String path, Object obj) {
		File file = new File(path);
		File parent = file.getParentFile();
		if (parent != null && !parent.isDirectory()) {
			parent.mkdirs();
		}
		ObjectOutputStream out = null;
		try {
			// The existing file is replaced, not appended to.
			out = new ObjectOutputStream(new FileOutputStream(file));
			out.writeObject(obj);
			out.flush();
			return true;
		} catch (Exception e) {
			Logger.e("ObjectFileStore", "write failed: " + path + ", " + e);
			return false;
		} finally {
			close(out);
		}
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception e) {
				// 关闭失败无需处理
			}
		}
	}
}
