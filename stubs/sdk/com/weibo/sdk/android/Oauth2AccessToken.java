/*
 * Stand-in for the Sina Weibo Android SDK (not the SDK itself): the sign-in token the app keeps
 * for one publish. Holds the token text and its lifetime in seconds as given.
 */
package com.weibo.sdk.android;

public class Oauth2AccessToken {
	private String token;
	private String expiresIn;

	public Oauth2AccessToken(String token, String expiresIn) {
		this.token = token;
		this.expiresIn = expiresIn;
	}

	public String getToken() {
		return token;
	}
}
