/*
 * Holds one shared map from image URL to decoded Bitmap. Background fetches fill it, and
 * MusicService reads it on the main thread. A fetch that fails or decodes to no image leaves the
 * map unchanged and never calls back.
 */
package com.obvizo.v2.core.common.music.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the big album art images by URL
 */
public class AlbumArtCache {

	private static final AlbumArtCache sInstance = new AlbumArtCache();

	/**
	 * Concurrent because fetch threads write while the main thread reads; it rejects null keys.
	 */
	private final Map<String, Bitmap> mBigImages = new ConcurrentHashMap<>();

	public static AlbumArtCache getInstance() {
		return sInstance;
	}

	/**
	 * Gives the cached big image for the URL, or null
	 */
	public Bitmap getBigImage(String url) {
		return mBigImages.get(url);
	}

	/**
	 * Fetches the image at the URL off the main thread and keeps it. onFetched
	 * runs on the main thread once it is kept; an image that can't be read is
	 * left out.
	 */
	public void fetch(final String url, final Runnable onFetched) {
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		// Every call starts its own thread, so two calls for one URL download it twice.
		new Thread(() -> {
			try (InputStream in = new URL(url).openStream()) {
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				if (bitmap != null) {
					mBigImages.put(url, bitmap);
					mainHandler.post(onFetched);
				}
			} catch (IOException ignored) {
			}
		}).start();
	}

}
