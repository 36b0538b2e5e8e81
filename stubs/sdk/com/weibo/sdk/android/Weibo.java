/*
 * Stand-in for the Sina Weibo Android SDK (not the SDK itself). Sina sign-in is not rebuilt:
 * authorize() shows no dialog and uses no network; it makes up a token here and answers
 * onComplete with access_token, expires_in (seconds, decimal) and uid, on the main thread.
 */
package com.weibo.sdk.android;

import java.util.UUID;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Weibo {
	private static Weibo instance;

	public static synchronized Weibo getInstance(String appKey, String redirectUrl) {
		if (instance == null) {
			instance = new Weibo();
		}
		return instance;
	}

	public void authorize(Context context, final WeiboAuthListener listener) {
		final Bundle values = new Bundle();
		values.putString("access_token", UUID.randomUUID().toString().replace("-", ""));
		values.putString("expires_in", "86400");
		values.putString("uid", String.valueOf(UUID.randomUUID().getMostSignificantBits() & 0xffffffffL));
		if (Looper.myLooper() == Looper.getMainLooper()) {
			listener.onComplete(values);
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					listener.onComplete(values);
				}
			});
		}
	}
}
