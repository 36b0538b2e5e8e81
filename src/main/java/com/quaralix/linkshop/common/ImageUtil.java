/*
 * Two independent picture helpers. change returns a Drawable's own bitmap when it has one, and
 * otherwise renders the Drawable onto a fresh ARGB bitmap. getBitmap streams an HTTP response into
 * a temporary file next to the cache target and only then renames it into place. A failed or
 * partial download therefore never replaces the target file that ImageCache reads.
 */
package com.quaralix.linkshop.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.quaralix.linkshop.localcache.ImageCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Picture helpers: a Drawable as a Bitmap, and downloading a picture into the disk cache.
 */
public class ImageUtil {

	/** The Drawable's bitmap; other Drawables are drawn into a new one. null gives null. */
	public static Bitmap change(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// Drawables without an intrinsic size report -1. Clamping to 1 keeps createBitmap from
		// being asked for a zero or negative size.
		int width = Math.max(1, drawable.getIntrinsicWidth());
		int height = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Downloads url into the cache file fileName (see ImageCache). Throws when the download
	 * fails; the file is then left as it was.
	 */
	public static void getBitmap(String fileName, String url) throws Exception {
		File target = ImageCache.getLocalCacheManager().getTargetFile(fileName);
		// Written under a temporary name first so that readers never decode half a file.
		File temp = new File(target.getPath() + ".tmp" + Thread.currentThread().getId());
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// Any status other than 200 aborts the download before a byte is written, so redirects
			// and errors alike end in this IOException.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(temp);
			try {
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			// The cache file only appears once the whole body is on disk. If the rename fails, the
			// target stays untouched and the caller sees an exception.
			if (!temp.renameTo(target)) {
				throw new IOException("cannot store " + target);
			}
		} finally {
			// Runs on every path. After a successful rename the temporary file no longer exists,
			// so this only clears leftovers from failed downloads.
			temp.delete();
			conn.disconnect();
		}
	}
}
