/*
 * Singleton that answers network type and screen size questions from a Context given once through
 * init. Nothing is cached: every call asks the system again, so the answers follow connectivity
 * changes and rotation. The context field is null until init runs, and every method then fails
 * with a NullPointerException.
 */
package com.quaralix.linkshop.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

/**
 * The device's current network type and screen size. LinkshopApplication.onCreate gives it the
 * application Context; the values are read live on each call.
 */
public class MobileUseInfo {

	private static final MobileUseInfo instance = new MobileUseInfo();

	private volatile Context context;

	private MobileUseInfo() {
	}

	public static MobileUseInfo getMobileUseInfo() {
		return instance;
	}

	public void init(Context context) {
		// Keeps the application Context rather than the one passed in, so the singleton holds no
		// Activity. It falls back to the given Context only when getApplicationContext returns
		// null.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/** "wifi", "mobile" or "none" (no connected network). */
	public String getNetWork() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A null info means there is no active network at all. A network that exists but is not
		// connected also counts as "none".
		if (info == null || !info.isConnected()) {
			return "none";
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return "wifi";
		}
		// Every connected type other than Wi-Fi, such as Ethernet or Bluetooth, is reported as
		// "mobile".
		return "mobile";
	}

	/** Screen width in pixels. */
	public int getWidth() {
		return getDisplayMetrics().widthPixels;
	}

	/** Screen height in pixels. */
	public int getHeight() {
		return getDisplayMetrics().heightPixels;
	}

	private DisplayMetrics getDisplayMetrics() {
		return context.getResources().getDisplayMetrics();
	}
}
