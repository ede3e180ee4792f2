/*
 * Forwards every call to the single CacheStore instance, so all callers share one cache.
 */
package com.welnofen.rokujuice;

import android.graphics.Bitmap;

/**
 * Static face of the one CacheStore. getCacheFilePath() gives the file of the key last checked,
 * read or saved.
 */
public class Cache {

	public static boolean cacheFileExists(String cacheUri) {
		return CacheStore.getInstance().cacheFileExists(cacheUri);
	}

	public static Bitmap getCacheFile(String cacheUri) {
		// The check runs before the read so that the recorded path is this key's file.
		cacheFileExists(cacheUri);
		return CacheStore.getInstance().getCacheFile(cacheUri);
	}

	public static void saveCacheFile(String cacheUri, Bitmap image) {
		CacheStore.getInstance().saveCacheFile(cacheUri, image);
		// Checked again after the save, so the recorded path is this key's file once it has been
		// written.
		cacheFileExists(cacheUri);
	}

	public static String getCacheFilePath() {
		return CacheStore.getInstance().fileCachePath;
	}
}
