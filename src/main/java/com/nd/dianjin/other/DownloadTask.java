/*
 * Downloads one url on its own thread into a file named from the url, appending to any bytes
 * already on disk. It reports start, percent progress and a result code on the main thread.
 * execute starts the thread, which takes a lock per file path, posts start, runs download, then
 * posts the result. stop sets a flag and disconnects; this ends the copy loop and drops every
 * callback not yet delivered. fileSize and progress are written by the worker and read by the UI,
 * hence volatile.
 */
package com.nd.dianjin.other;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

/**
 * 一个下载任务：在后台线程用 HttpURLConnection 把 url 下载到 dir 下（文件名见 FileUtil.getFileName），
 * 已有的部分用 Range 续传；开始、进度（百分比）和结果在主线程回调 listener。
 * stop() 之后不再回调。
 */
public class DownloadTask {

	/**
	 * Result codes passed to onResult; getErrorMessage turns them into user text.
	 */
	public static final int RESULT_OK = 0;
	public static final int ERROR_NO_SPACE = 1;
	public static final int ERROR_NETWORK = 2;
	public static final int ERROR_SERVER = 3;
	public static final int ERROR_FILE_EXISTS = 4;

	/** 同一文件同时只让一个线程写：暂停后马上继续时，新线程等旧线程退出再读已下载长度 */
	private static final HashMap<String, Object> fileLocks = new HashMap<String, Object>();

	private Context context;
	private String url;
	private String name;
	private File file;
	private DownloadListener listener;
	/**
	 * Bound to the main looper, so every listener call runs on the UI thread, whichever thread
	 * posts it.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	private volatile long fileSize;
	private volatile long progress;
	private volatile boolean waiting;
	private volatile boolean stopped;
	/**
	 * Kept so that stop, called from another thread, can disconnect the worker's open request;
	 * cleared when download ends.
	 */
	private volatile HttpURLConnection connection;

	public DownloadTask(Context context, String url, String dir, String fileName,
			DownloadListener listener) throws MalformedURLException {
		// Parsed only to reject a malformed url early; the URL object is discarded.
		new URL(url);
		this.context = context;
		this.url = url;
		this.name = fileName;
		// The file name comes from this constructor url, not from the url later passed to execute.
		this.file = new File(dir, FileUtil.getFileName(url));
		this.listener = listener;
	}

	/**
	 * 在新线程中下载 fileUrl
	 */
	public void execute(final String fileUrl, final boolean restart, Object... args) {
		// Reset so a task stopped earlier can run again.
		stopped = false;
		new Thread("DownloadTask") {
			@Override
			public void run() {
				Object lock;
				// The lock for a path is looked up or created while holding the map's own lock, so
				// two threads never create two locks for one path.
				synchronized (fileLocks) {
					lock = fileLocks.get(file.getPath());
					if (lock == null) {
						lock = new Object();
						fileLocks.put(file.getPath(), lock);
					}
				}
				// Held for the whole download. A second task on the same file waits here and
				// measures the existing length only after the first has closed the file.
				synchronized (lock) {
					// A stop that arrives while waiting for the lock ends the thread with no
					// callbacks at all.
					if (stopped) {
						return;
					}
					post(-1);
					int code = download(fileUrl);
					// A stopped download returns ERROR_NETWORK internally, but the listener is
					// never told.
					if (!stopped) {
						post(code);
					}
				}
			}
		}.start();
	}

	public void stop() {
		// Set before disconnecting, so a result produced by the broken stream is not posted.
		stopped = true;
		HttpURLConnection conn = connection;
		if (conn != null) {
			conn.disconnect();
		}
	}

	private int download(String fileUrl) {
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			File dir = file.getParentFile();
			if (!dir.isDirectory()) {
				dir.mkdirs();
			}
			// Bytes already on disk become the resume offset; 0 means a fresh download with no
			// Range header.
			long done = file.isFile() ? file.length() : 0;

			conn = (HttpURLConnection) new URL(fileUrl).openConnection();
			connection = conn;
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (done > 0) {
				// Asks only for the rest: with 1000 bytes on disk the header is bytes=1000-.
				conn.setRequestProperty("Range", "bytes=" + done + "-");
			}
			int status = conn.getResponseCode();
			if (status == 416 && done > 0) {
				// 服务器没有更多内容：文件已完整
				fileSize = done;
				progress = 100;
				return ERROR_FILE_EXISTS;
			}
			boolean append;
			if (status == HttpURLConnection.HTTP_PARTIAL) {
				append = true;
			} else if (status == HttpURLConnection.HTTP_OK) {
				// A 200 means the server ignored the Range, so the file is rewritten from the
				// start instead of appended to.
				append = false;
				done = 0;
			} else {
				Logger.e("DownloadTask", "HTTP " + status + " for " + fileUrl);
				return ERROR_SERVER;
			}
			long length = conn.getContentLength();
			// An unknown length (-1) leaves total at -1 and fileSize at 0, which turns off percent
			// updates and the final short-read check. Otherwise total includes the bytes already
			// on disk: 1000 + 3000 = 4000.
			long total = length < 0 ? -1 : done + length;
			fileSize = total < 0 ? 0 : total;
			// Only the bytes still to fetch are compared with free space, not the whole file.
			if (length > 0 && dir.getUsableSpace() < length) {
				return ERROR_NO_SPACE;
			}

			in = conn.getInputStream();
			// Catches a stop made during connect before the file is opened for writing.
			if (stopped) {
				return ERROR_NETWORK;
			}
			out = new FileOutputStream(file, append);
			byte[] buffer = new byte[8192];
			int n;
			// stopped is checked before each read, so a stop ends the loop once the current read
			// returns.
			while (!stopped && (n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				done += n;
				if (total > 0) {
					// A whole percent of the full file: with 4000 total and 1000 done this gives
					// 25. A callback is posted only when that number changes.
					long percent = done * 100 / total;
					if (percent != progress) {
						progress = percent;
						post(-2);
					}
				}
			}
			if (stopped) {
				return ERROR_NETWORK;
			}
			// A stream that ends early with a known total counts as a network failure, and the
			// partial file stays for the next resume.
			if (total > 0 && done < total) {
				return ERROR_NETWORK;
			}
			fileSize = done;
			progress = 100;
			return RESULT_OK;
		} catch (IOException e) {
			Logger.e("DownloadTask", "download failed: " + fileUrl + ", " + e);
			// An IOException with no usable space left is reported as ERROR_NO_SPACE instead of a
			// network error.
			if (file.getParentFile() != null && file.getParentFile().getUsableSpace() == 0) {
				return ERROR_NO_SPACE;
			}
			return ERROR_NETWORK;
		} finally {
			close(out);
			close(in);
			if (conn != null) {
				conn.disconnect();
			}
			// Cleared so a later stop does not disconnect a finished request.
			connection = null;
		}
	}

	/**
	 * 到主线程回调：-1 开始，-2 进度，其他为结果码
	 */
	private void post(final int what) {
		handler.post(new Runnable() {
			public void run() {
				// Checked again on the main thread, so callbacks queued before stop are dropped as
				// well.
				if (stopped) {
					return;
				}
				if (what == -1) {
					listener.onStarted(DownloadTask.this);
				} else if (what == -2) {
					listener.onProgress(DownloadTask.this);
				} else {
					listener.onResult(DownloadTask.this, what);
				}
			}
		});
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// 关闭失败无需处理
			}
		}
	}

	public static String getErrorMessage(Context context, int code) {
		// Unknown codes get the generic retry message; context is not used.
		switch (code) {
		case ERROR_NO_SPACE:
			return "存储空间不足，无法下载";
		case ERROR_NETWORK:
			return "网络连接失败";
		case ERROR_SERVER:
			return "服务器返回错误";
		case ERROR_FILE_EXISTS:
			return "文件已存在";
		default:
			return "下载失败，请检查网络后重试";
		}
	}

	public String getUrl() {
		return url;
	}

	public String getName() {
		return name;
	}

	public String getFilePath() {
		return file.getPath();
	}

	public long getFileSize() {
		return fileSize;
	}

	public long getProgress() {
		return progress;
	}

	public void setProgress(long progress) {
		this.progress = progress;
	}

	public boolean isWaiting() {
		return waiting;
	}

	public void setWaiting(boolean waiting) {
		this.waiting = waiting;
	}
}
