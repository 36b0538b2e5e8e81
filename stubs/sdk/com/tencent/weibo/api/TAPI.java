/*
 * Stand-in for the Tencent Weibo Android SDK (not the SDK itself): posting a weibo. Nothing is
 * sent; add/addPic return at once a JSON text of the post, and throw when the OAuthV2 carries
 * no access token (not signed in).
 */
package com.tencent.weibo.api;

import org.json.JSONObject;

import com.tencent.weibo.oauthv2.OAuthV2;

public class TAPI {
	/** The last post, as the JSON text add/addPic returned (for a test to read). */
	public static volatile String lastPost;
	private String oauthVersion;

	public TAPI(String oauthVersion) {
		this.oauthVersion = oauthVersion;
	}

	public String add(OAuthV2 oAuth, String format, String content, String clientip) throws Exception {
		return post(oAuth, content, null);
	}

	public String addPic(OAuthV2 oAuth, String format, String content, String clientip, String picpath) throws Exception {
		return post(oAuth, content, picpath);
	}

	private String post(OAuthV2 oAuth, String content, String picpath) throws Exception {
		if (oAuth == null || oAuth.getAccessToken() == null) {
			throw new Exception("no access token");
		}
		return lastPost = "{\"ret\":0,\"openid\":" + JSONObject.quote(oAuth.getOpenid())
				+ ",\"content\":" + (content == null ? "null" : JSONObject.quote(content))
				+ ",\"pic\":" + (picpath == null ? "null" : JSONObject.quote(picpath)) + "}";
	}
}
