/*
 * Shows a URL's image in a view. A bitmap already in the memory map is set at once; otherwise the
 * stub is set, and a pool thread downloads the image, caches it and posts it to the UI thread. The
 * view-to-URL map is written on every call and read back on the UI thread, so only the last URL
 * asked for a view is drawn into it.
 */
package com.welnofen.rokujuice;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from URLs on background threads into image views, showing the stub image
 * meanwhile. The view's tag is left alone: a recycled view is matched to its latest URL here.
 */
public class ImageLoader {

	private final Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	/**
	 * Weak keys: an entry goes away once its view is no longer referenced anywhere else.
	 */
	private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	/**
	 * At most three downloads run at once; further requests wait in the pool's queue, and two
	 * calls for the same uncached URL each start their own download.
	 */
	private final ExecutorService executor = Executors.newFixedThreadPool(3);
	private final int stubId;

	public ImageLoader(Context context, Activity activity, int stubResId) {
		stubId = stubResId;
	}

	public void DisplayImage(final String url, final Activity activity, final ImageView imageView) {
		imageViews.put(imageView, url);
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(stubId);
		executor.submit(new Runnable() {
			public void run() {
				final Bitmap bm = download(url);
				// After a failed download the stub stays and nothing is cached, so the next call
				// for this URL tries again.
				if (bm == null) return;
				memoryCache.put(url, bm);
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// The view may have been recycled for another URL in the meantime.
						if (url.equals(imageViews.get(imageView))) {
							imageView.setImageBitmap(bm);
						}
					}
				});
			}
		});
	}

	private Bitmap download(String url) {
		try {
			InputStream is = new URL(url).openStream();
			Bitmap bm = BitmapFactory.decodeStream(is);
			is.close();
			return bm;
		} catch (Exception e) {
			return null;
		}
	}

	public void clearCache() {
		memoryCache.clear();
	}
}
