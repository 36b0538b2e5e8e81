/*
 * Looks up pictures by file name, first in an in-memory LRUCache and then in the disk cache
 * directory. A file decoded from disk is put into the memory cache. The url overload downloads a
 * missing file through ImageUtil and then reads it back through the same path. getBitmapSample
 * decodes straight from disk at a reduced size and never touches the memory cache.
 */
package com.quaralix.linkshop.localcache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.quaralix.linkshop.common.ImageUtil;
import com.quaralix.linkshop.common.MobileUseInfo;
import com.quaralix.linkshop.util.cache.LRUCache;

import java.io.File;

/**
 * Cached pictures, by file name: a memory cache of soft references in front of the files in
 * the disk cache directory (ImageUtil.getBitmap downloads into it).
 */
public class ImageCache {

	private static final LRUCache<String, Bitmap> memoryCache = new LRUCache<String, Bitmap>();
	private static final LocalCacheManager localCacheManager = new LocalCacheManager();

	public static LocalCacheManager getLocalCacheManager() {
		return localCacheManager;
	}

	/** The picture from memory, else decoded from its file; null when it is not cached. */
	public static Bitmap getBitmap(String fileName) {
		Bitmap bitmap = memoryCache.get(fileName);
		if (bitmap == null) {
			File file = localCacheManager.getTargetFile(fileName);
			if (file.exists()) {
				// A file that cannot be decoded gives null and is kept out of the memory cache, so
				// it is tried again on the next call.
				bitmap = BitmapFactory.decodeFile(file.getPath());
				if (bitmap != null) {
					memoryCache.put(fileName, bitmap);
				}
			}
		}
		return bitmap;
	}

	/**
	 * The picture from the cache, downloaded into it first (ImageUtil.getBitmap) when it is not
	 * there; throws when the download fails.
	 */
	public static Bitmap getBitmap(String fileName, String url) throws Exception {
		Bitmap bitmap = getBitmap(fileName);
		if (bitmap == null) {
			ImageUtil.getBitmap(fileName, url);
			// Reads the fresh file back through the one-argument lookup, so the downloaded picture
			// also lands in the memory cache.
			bitmap = getBitmap(fileName);
		}
		return bitmap;
	}

	/**
	 * The cached file decoded at a reduced size, so that it is at most about the screen wide;
	 * null when it is not cached.
	 */
	public static Bitmap getBitmapSample(String fileName) {
		File file = localCacheManager.getTargetFile(fileName);
		if (!file.exists()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass only reads the image's dimensions into options, without allocating
		// pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		int maxWidth = MobileUseInfo.getMobileUseInfo().getWidth();
		int sampleSize = 1;
		// Halves until the width fits. A 2000 px image on a 720 px screen goes through 2000 > 720
		// to 2, 1000 > 720 to 4, then 500 fits, so sampleSize is 4. A width of 0 or less skips
		// sampling.
		while (maxWidth > 0 && options.outWidth / sampleSize > maxWidth) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(file.getPath(), options);
	}
}
