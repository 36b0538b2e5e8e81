/*
 * Stand-in for the Tencent Weibo Android SDK (not the SDK itself): the sign-in screen. Tencent
 * sign-in is not rebuilt: no web page, no network. It fills the "oauth" extra with a token and
 * openid made up here and a lifetime of 604800 seconds, returns it with result code 2 and closes.
 */
package com.tencent.weibo.webview;

import java.util.UUID;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.weibo.oauthv2.OAuthV2;

public class OAuthV2AuthorizeWebView extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		OAuthV2 oauth = (OAuthV2) getIntent().getSerializableExtra("oauth");
		oauth.setAccessToken(UUID.randomUUID().toString().replace("-", ""));
		oauth.setOpenid(UUID.randomUUID().toString().replace("-", "").toUpperCase());
		oauth.setExpiresIn("604800");
		setResult(2, new Intent().putExtra("oauth", oauth));
		finish();
	}
}
