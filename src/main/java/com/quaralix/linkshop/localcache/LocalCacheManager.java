/*
 * Resolves file names inside <external storage>/linkshop. The directory is created on each lookup
 * when it is missing, so callers get a File whether or not the file itself exists yet.
 */
package com.quaralix.linkshop.localcache;

import android.os.Environment;

import java.io.File;

/**
 * The disk cache directory <external storage>/linkshop/, made when missing.
 */
public class LocalCacheManager {

	public File getCacheDir() {
		File dir = new File(Environment.getExternalStorageDirectory(), "linkshop");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/** The file called name in the cache directory. */
	public File getTargetFile(String name) {
		return new File(getCacheDir(), name);
	}
}
