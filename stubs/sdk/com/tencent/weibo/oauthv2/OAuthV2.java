/*
 * Stand-in for the Tencent Weibo Android SDK (not the SDK itself): the OAuth 2 sign-in state
 * (access token, openid, lifetime in seconds) passed between activities as the "oauth" extra.
 */
package com.tencent.weibo.oauthv2;

import java.io.Serializable;

public class OAuthV2 implements Serializable {
	private static final long serialVersionUID = 1L;
	private String accessToken;
	private String openid;
	private String expiresIn;

	public OAuthV2() {
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getOpenid() {
		return openid;
	}

	public void setOpenid(String openid) {
		this.openid = openid;
	}

	public String getExpiresIn() {
		return expiresIn;
	}

	public void setExpiresIn(String expiresIn) {
		this.expiresIn = expiresIn;
	}
}
