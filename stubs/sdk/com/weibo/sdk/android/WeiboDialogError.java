/*
 * Stand-in for the Sina Weibo Android SDK (not the SDK itself): the error type of the sign-in
 * dialog. The stand-in sign-in never fails, so nothing makes one here.
 */
package com.weibo.sdk.android;

public class WeiboDialogError extends Exception {
	private static final long serialVersionUID = 1L;

	public WeiboDialogError(String message) {
		super(message);
	}
}
