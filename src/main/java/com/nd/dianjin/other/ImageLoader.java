/*
 * display shows a bitmap from the memory cache at once. Otherwise it shows the default image while
 * a ThreadPool task looks in the file cache and then on the network. A loaded bitmap goes into
 * both caches and is set through handler on the main thread. It is set only if pendingViews still
 * maps the view to the same url, which keeps recycled rows from showing an old image.
 */
package com.nd.dianjin.other;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 图片加载：先显示默认图片，再显示 ImageMemoryCache、ImageFileCache 或网络中的图片。
 * 加载在 ThreadPool 中进行，图片在主线程中设置。
 */
public class ImageLoader {

	/**
	 * The url each ImageView waits for. List rows are recycled, so a late result is set only if
	 * its view still waits for that url. Used on the main thread only.
	 */
	private static final Map<ImageView, String> pendingViews = new WeakHashMap<ImageView, String>();

	/**
	 * Stays null if the asset cannot be read, so views show no image until their own loads.
	 */
	private Bitmap defaultBitmap;
	private ImageMemoryCache memoryCache;
	private ImageFileCache fileCache;
	private Handler handler = new Handler(Looper.getMainLooper());

	private ImageLoader(Context context, String defaultAsset) {
		memoryCache = ImageMemoryCache.getInstance();
		// Each loader gets its own file cache, while the memory cache comes from
		// ImageMemoryCache.getInstance.
		fileCache = new ImageFileCache(context);
		try {
			InputStream is = context.getAssets().open(defaultAsset);
			defaultBitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			Logger.e("ImageLoader", "default image " + defaultAsset + " not found");
		}
	}

	/**
	 * A new loader whose default image is the given asset.
	 */
	public static ImageLoader getInstance(Context context, String defaultAsset) {
		// Returns a new loader on every call.
		return new ImageLoader(context, defaultAsset);
	}

	public void display(final String url, final ImageView imageView) {
		// Registered first, so a load still running for the view's previous url is ignored when it
		// finishes.
		pendingViews.put(imageView, url);
		Bitmap bitmap = url == null ? null : memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageBitmap(defaultBitmap);
		// A null or empty url ends with the default image and no background work.
		if (url == null || url.length() == 0) {
			return;
		}
		ThreadPool.getInstance().execute(new Task() {

			@Override
			public Object execute(Object... args) {
				// The file cache is tried before the network. A downloaded bitmap is written to
				// the file cache and, like a cached one, put in the memory cache.
				Bitmap result = fileCache.get(url);
				if (result == null) {
					result = download(url);
					fileCache.put(result, url);
				}
				memoryCache.put(url, result);
				return result;
			}

			@Override
			public void onPostExecute(final Object result, WorkerThread worker) {
				// A failed load leaves the default image in place.
				if (result == null) {
					return;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						// url is non-null here because null urls return before the task is queued.
						// A view re-registered since then with another url or null fails this
						// check.
						if (url.equals(pendingViews.get(imageView))) {
							imageView.setImageBitmap((Bitmap) result);
						}
					}
				});
			}
		});
	}

	/**
	 * Null when the request fails or the body is not an image.
	 */
	private static Bitmap download(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Connect and read each time out after 10 seconds.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			InputStream is = conn.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			return bitmap;
		} catch (IOException e) {
			Logger.e("ImageLoader", "download failed: " + url);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
