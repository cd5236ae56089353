/*
 * Stores downloaded bitmaps as PNG files in a disk cache and reads them back by URL. Files live
 * under dianjin/imgCache on external storage when it is mounted, otherwise under the app's cache
 * directory, and are named from the URL's last path segment. Creating an instance trims the
 * external cache first; get decodes a file and deletes it if decoding fails, and put writes only
 * when there is room.
 */
package com.nd.dianjin.other;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * <b>Function: </b> 图片文件缓存
 */
public class ImageFileCache {
	private Context context;
	/**
	 * Bytes per megabyte, used for the 10 MB cache limit and to convert free space.
	 */
	private int sizeUnit = 1024 * 1024;

	public ImageFileCache(Context context) {
		this.context = context;
		// 清理文件缓存
		trimCache(getCacheDirectory());
	}

	/**
	 * <br>
	 * <b>Function</b>: get <br>
	 * 功能描述：从文件中获取图片
	 * 
	 * <br>
	 * @param url
	 * @return Bitmap
	 */
	public Bitmap get(String url) {
		String filePath = getCacheDirectory() + "/" + this.fileName(url);

		File file = new File(filePath);

		Bitmap bitmap = null;
		if (file.exists()) {
			bitmap = BitmapFactory.decodeFile(filePath);
			if (bitmap == null) {
				file.delete();
			} else {
				// Called on each hit; trimCache removes the files with the oldest modification
				// times first.
				FileUtil.touch(filePath);
			}
		}

		return bitmap;
	}

	/**
	 * <br>
	 * <b>Function</b>: put <br>
	 * 功能描述：图片保存到文件中
	 * 
	 * <br>
	 * @param bitmap
	 * @param url
	 */
	public void put(Bitmap bitmap, String url) {
		if (bitmap != null) {
			// On external storage a write needs more than 10 MB free, so 10 MB or less skips it
			// silently; the internal cache directory has no such check.
			if (isExternalMounted()) {
				int freeSpace = this.getFreeMegabytes();
				if (10 < freeSpace) {
					this.writeBitmap(bitmap, url);
				}
			} else {
				this.writeBitmap(bitmap, url);
			}
		}
	}

	/**
	 * <b>Function: </b> writeBitmap <br>
	 * 功能描述：保存图片
	 * 
	 * <br>
	 * @param bitmap
	 * @param url
	 */
	private void writeBitmap(Bitmap bitmap, String url) {
		String filename = this.fileName(url);
		String directory = getCacheDirectory();
		File dir = new File(directory);
		if (!dir.exists())
			dir.mkdirs();
		File file = new File(directory + "/" + filename);
		Logger.d("file1", "file path" + file.getAbsolutePath());
		try {
			if (!file.exists())
				file.createNewFile();
			// Overwrites any earlier file of the same name; PNG output ignores the quality
			// argument.
			OutputStream outStream = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
			outStream.flush();
			outStream.close();
		} catch (FileNotFoundException ex) {
			Logger.e("ImageFileCache", "FileNotFoundException");
		} catch (IOException ex) {
			Logger.e("ImageFileCache", "IOException");
		}
	}

	/**
	 * <br>
	 * 功能描述：清理图片存储缓存目录
	 * <br>
	 * @param directory
	 */
	private boolean trimCache(String directory) {
		File dir = new File(directory);
		File[] files = dir.listFiles();

		if (files != null && files.length > 0) {
			// Trimming runs only on mounted external storage; the internal cache directory is
			// never trimmed here.
			if (this.isExternalMounted()) {
				// 计算所有.macache文件的大小
				int size = 0;
				for (int i = 0; i < files.length; i++) {
					String name = files[i].getName();
					if (name.contains(".macache")) {
						size += files[i].length();
					}
				}

				// 如果大于已设置的文件缓存大小或小于已设置剩余空间SD卡缓存大小，则清理约40%的旧文件
				if (size > 10 * sizeUnit || 10 > this.getFreeMegabytes()) {
					Arrays.sort(files, new LastModifiedComparator());
					// Deletes about 40% of the listed files, oldest first: 10 files give (int)(1.0
					// + 4.0) = 5, so indices 0 to 4. The count covers every file in the directory,
					// but only .macache names are deleted.
					int removeFactor = (int) (1.0 + 0.4 * files.length);
					for (int i = 0; i < removeFactor; ++i) {
						if (files[i].getName().contains(".macache")) {
							files[i].delete();
						}
					}
				}

				// False when 10 MB or less is still free after trimming; the constructor ignores
				// the result.
				int freeSpace = this.getFreeMegabytes();
				if (10 >= freeSpace) {
					return false;
				} else {
					return true;
				}
			}

			return true;
		} else {
			return true;
		}
	}

	/**
	 * <br>
	 * <b>Function</b>: fileName <br>
	 * 功能描述：获取缓存文件名
	 * <br>
	 * @param url
	 * @return String
	 */
	private String fileName(String url) {
		// Only the last path segment is kept, so a URL ending in /icons/b.png maps to
		// b.png.macache and URLs ending in the same segment share one file.
		String[] nodes = url.split("/");
		String filename = nodes[nodes.length - 1] + ".macache";
		return filename;
	}

	/**
	 * <br>
	 * <b>Function</b>: getFreeMegabytes <br>
	 * 功能描述：获取剩余空间的大小
	 * <br>
	 * @return int
	 */
	private int getFreeMegabytes() {
		File parent = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(parent.getPath());

		// Multiplied as double so large storage does not overflow int before dividing: 500000
		// blocks of 4096 bytes is 2048000000 bytes, or 1953 MB.
		int availSize = (int) ((double) stat.getAvailableBlocks() * stat.getBlockSize() / sizeUnit);
		return availSize;
	}

	/**
	 * <br>
	 * <b>Function</b>: getCacheDirectory <br>
	 * 功能描述：获取缓存目录
	 * <br>
	 * @return String
	 */
	public String getCacheDirectory() {
		String directory;

		String dirType = "dianjin/imgCache";
		if (this.getExternalPath().equals(""))
			directory = this.context.getCacheDir() + "/" + dirType;
		else
			directory = this.getExternalPath() + "/" + dirType;

		return directory;
	}

	/**
	 * <br>
	 * <b>Function</b>: isExternalMounted <br>
	 * 功能描述：判断sd卡是否装载
	 * <br>
	 * @return boolean
	 */
	private boolean isExternalMounted() {
		boolean externalMounted = false;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			externalMounted = true;
		}
		return externalMounted;
	}

	/**
	 * <br>
	 * <b>Function</b>: getExternalPath <br>
	 * 功能描述：获取绝对路径
	 * <br>
	 * @return String
	 */
	private String getExternalPath() {
		String externalPath = "";
		if (this.isExternalMounted()) {
			externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		return externalPath;
	}

	/**
	 * 按最后修改时间排序
	 * <br><b>Function: </b> LastModifiedComparator
	 */
	class LastModifiedComparator implements Comparator<File> {

		private LastModifiedComparator() {
		}

		/**
		 * Orders by ascending modification time, so the sort in trimCache puts the oldest files
		 * first.
		 */
		public int compareFiles(File file1, File file2) {
			if (file1.lastModified() > file2.lastModified()) {
				return 1;
			} else if (file1.lastModified() == file2.lastModified()) {
				return 0;
			} else {
				return -1;
			}
		}

		@Override
		public int compare(File file1, File file2) {
			return compareFiles(file1, file2);
		}
	}
}
