/*
 * Holds bitmaps in memory in two tiers behind one lazily created instance: a strong access-ordered
 * map of at most 15 entries, and a static map of soft references that receives whatever the first
 * map evicts. get checks the strong tier first and then the soft one; scheduleClear empties both
 * after 30 seconds with no further scheduleClear call.
 */
package com.nd.dianjin.other;

import android.graphics.Bitmap;
import android.os.Handler;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 图片内存缓存
 *
 */
public class ImageMemoryCache {
	private static ImageMemoryCache instance;

	/**
	 * Access-ordered, so each get or put moves the entry to the end; once a put makes the size 16,
	 * the eldest entry moves to softBitmaps and leaves this map.
	 */
	private final HashMap<String, Bitmap> hardCache = new LinkedHashMap<String, Bitmap>(7, 0.75F, true) {
		private static final long serialVersionUID = -7547187865297433349L;

		@Override
		protected boolean removeEldestEntry(final Map.Entry<String, Bitmap> eldest) {
			if (this.size() > 15) {
				ImageMemoryCache.softBitmaps.put(eldest.getKey(),
						new SoftReference<Bitmap>(eldest.getValue()));
				return true;
			}
			return false;
		}
	};

	private static final ConcurrentHashMap<String, SoftReference<Bitmap>> softBitmaps = new ConcurrentHashMap<String, SoftReference<Bitmap>>(
			7);

	/**
	 * Created with the instance, so it posts to the Looper of the thread that first calls
	 * getInstance.
	 */
	private final Handler handler = new Handler();

	private final Runnable clearRunnable = new Runnable() {
		@Override
		public void run() {
			ImageMemoryCache.this.clear();
		}
	};

	private ImageMemoryCache() {
	}

	public static synchronized ImageMemoryCache getInstance() {
		if (instance == null) {
			instance = new ImageMemoryCache();
		}
		return instance;
	}

	/**
	 * <b>Function: </b> put 
	 * <b>功能描述：</b>添加图片到内存中
	 * <br>------------------------------<br>
	 * @param url
	 * @param bitmap
	 */
	public void put(final String url, final Bitmap bitmap) {
		if (bitmap != null) {
			synchronized (this.hardCache) {
				this.hardCache.put(url, bitmap);
			}
		}
	}

	/**
	 * <b>Function: </b> get 
	 * <b>功能描述：</b>从内存中获取图片
	 * <br>------------------------------<br>
	 * @param url 
	 * @return Bitmap
	 */
	public Bitmap get(final String url) {
		synchronized (this.hardCache) {
			Bitmap bitmap = this.hardCache.get(url);
			if (bitmap != null) {
				this.hardCache.remove(url);
				this.hardCache.put(url, bitmap);
				return bitmap;
			}
		}

		// A softly held bitmap is returned without being moved back to hardCache; a reference
		// cleared by the collector is dropped from the map.
		SoftReference<Bitmap> softReference = ImageMemoryCache.softBitmaps.get(url);
		if (softReference != null) {
			Bitmap bitmap = softReference.get();
			if (bitmap != null) {
				return bitmap;
			} else {
				ImageMemoryCache.softBitmaps.remove(url);
			}
		}

		return null;
	}

	/**
	 * <b>Function: </b> scheduleClear 
	 * <b>功能描述：</b>设置内存清理缓存
	 * <br>------------------------------<br>
	 */
	public void scheduleClear() {
		// Removing the pending callback first restarts the 30-second delay on every call.
		handler.removeCallbacks(clearRunnable);
		handler.postDelayed(clearRunnable, 30 * 1000L);
	}

	/**
	 * <b>Function: </b> clear 
	 * <b>功能描述：</b>清理缓存
	 * <br>------------------------------<br>
	 */
	public void clear() {
		synchronized (this.hardCache) {
			this.hardCache.clear();
		}
		ImageMemoryCache.softBitmaps.clear();
	}

}
