/*
 * Stand-in for the Sina Weibo Android SDK (not the SDK itself): posting a status. Nothing is
 * sent; update/upload answer onComplete with a JSON text of the post (status, position, picture).
 */
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboParameters;
import com.weibo.sdk.android.net.RequestListener;

public class StatusesAPI extends WeiboAPI {
	private static final String SERVER_URL_PRIX = "https://api.weibo.com/2/statuses";

	public StatusesAPI(Oauth2AccessToken accessToken) {
		super(accessToken);
	}

	public void update(String content, String lat, String lon, RequestListener listener) {
		request(SERVER_URL_PRIX + "/update.json", post(content, lat, lon), "POST", listener);
	}

	public void upload(String content, String file, String lat, String lon, RequestListener listener) {
		WeiboParameters params = post(content, lat, lon);
		params.add("pic", file);
		request(SERVER_URL_PRIX + "/upload.json", params, "POST", listener);
	}

	private WeiboParameters post(String content, String lat, String lon) {
		WeiboParameters params = new WeiboParameters();
		params.add("status", content);
		params.add("lat", lat);
		params.add("long", lon);
		return params;
	}
}
