/*
 * Opens a path relative to the assets folder through the context's AssetManager, which throws an
 * IOException when no such asset exists.
 */
package com.quaralix.linkshop.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * Access to files under the app's assets folder.
 */
public class AssetsUtil {

	/**
	 * Opens assets/&lt;path&gt;, e.g. "configs/dao.properties". The caller closes the stream.
	 */
	public static InputStream getAssetAsStream(Context context, String path) throws IOException {
		return context.getAssets().open(path);
	}
}
