/*
 * Stand-in for the Sina Weibo Android SDK (not the SDK itself): base of the API classes. The
 * weibo service is not rebuilt: request() sends nothing and answers onComplete, on the caller's
 * thread, with a JSON text of the parameters it was given.
 */
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboParameters;
import com.weibo.sdk.android.net.RequestListener;

public class WeiboAPI {
	protected Oauth2AccessToken mAccessToken;
	/** The parameters of the last request, as JSON (what was posted, for a test to read). */
	public static volatile String lastRequest;

	public WeiboAPI(Oauth2AccessToken accessToken) {
		mAccessToken = accessToken;
	}

	protected void request(String url, WeiboParameters params, String httpMethod, RequestListener listener) {
		lastRequest = params.toJson();
		listener.onComplete(lastRequest);
	}
}
