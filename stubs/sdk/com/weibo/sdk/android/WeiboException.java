/*
 * Stand-in for the Sina Weibo Android SDK (not the SDK itself): the error type of sign-in and
 * API calls. The stand-in calls do not fail, so nothing makes one here.
 */
package com.weibo.sdk.android;

public class WeiboException extends Exception {
	private static final long serialVersionUID = 1L;

	public WeiboException(String message) {
		super(message);
	}
}
