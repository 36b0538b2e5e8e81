/*
 * Lazily created singleton that loads key/value settings from a class path properties file the
 * first time getConfig is called. A missing or unreadable file is only logged, which leaves the
 * settings empty rather than failing.
 */
package com.quaralix.linkshop.config;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The app's settings (server URLs), read once from the class path resource
 * /configs/linkshop.properties.
 */
public class Config {

	private static final String RESOURCE = "/configs/linkshop.properties";

	/**
	 * Created once, under the lock held by the synchronized getConfig, so concurrent first calls
	 * still build a single instance.
	 */
	private static Config config;

	private final Properties properties = new Properties();

	private Config() {
		InputStream in = Config.class.getResourceAsStream(RESOURCE);
		if (in == null) {
			Log.e("Config", RESOURCE + " not found");
			// Returning here leaves properties empty, so every later getProperty call returns
			// null.
			return;
		}
		try {
			properties.load(in);
		} catch (IOException e) {
			Log.e("Config", "load " + RESOURCE + " error", e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// nothing left to do
			}
		}
	}

	public static synchronized Config getConfig() {
		if (config == null) {
			config = new Config();
		}
		return config;
	}

	/**
	 * The value of key, or null when the settings do not have it.
	 */
	public String getProperty(String key) {
		return properties.getProperty(key);
	}
}
