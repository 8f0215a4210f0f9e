/*
 * loadImage answers from a static cache shared by every loader when it can. Otherwise it starts a
 * thread that downloads and decodes the URL, stores the bitmap in the cache and posts it to the
 * listener through a Handler. The Handler binds to the Looper of the thread that creates the
 * loader, so a loader has to be created on a thread that has a Looper.
 */
package com.dalnodex.callcard.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

/**
 * Loads images from URLs on a background thread and keeps them cached; the listener hears of
 * each image on the thread that asked for it.
 */
public class ImageThreadLoader {
	/**
	 * Entries are never removed and live as long as the process; every access synchronizes on the
	 * map itself.
	 */
	private static final HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();
	/**
	 * Listener calls land on this Looper's thread.
	 */
	private final Handler handler = new Handler();

	public interface ImageLoadedListener {
		void imageLoaded(Bitmap imageBitmap);
	}

	public ImageThreadLoader(Context context) {
	}

	/** The cached image, or null while it is fetched for the listener. */
	public Bitmap loadImage(final String url, final ImageLoadedListener listener)
			throws MalformedURLException {
		synchronized (cache) {
			// The lookup and the later put take the lock separately, so two calls for the same URL
			// before it is cached start two downloads, and the later put replaces the earlier one.
			if (cache.containsKey(url)) {
				return cache.get(url);
			}
		}
		// Parsed on the caller's thread, so a malformed URL throws to the caller instead of
		// failing inside the thread.
		final URL address = new URL(url);
		new Thread(new Runnable() {
			public void run() {
				try {
					InputStream in = address.openStream();
					final Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					// A response that does not decode is neither cached nor reported, so the
					// listener is never called for it.
					if (bitmap == null) {
						return;
					}
					synchronized (cache) {
						cache.put(url, bitmap);
					}
					handler.post(new Runnable() {
						public void run() {
							listener.imageLoaded(bitmap);
						}
					});
				} catch (Exception e) {
					// Network errors are only logged, and the listener is not called.
					VnetLog.e("ImageThreadLoader", "loadImage: " + e);
				}
			}
		}).start();
		// Null here means a download has started, not that the image is missing; the bitmap
		// arrives through the listener.
		return null;
	}
}
