/*
 * Shows a share chooser and sends the caller's text and optional picture to Sina weibo or Tencent
 * weibo, or hands the WeChat choice back to the caller. Every button dismisses the dialog first.
 * Outcomes come back by three paths: empty Handler messages, a CallBackOauthEvent on EventBus, or
 * the caller's onActivityResult for request code 100. The caller must handle all three. Tokens and
 * their absolute expiry times are kept in the default shared preferences under sina_* and
 * tencent_* keys.
 */
package com.quaralix.linkshop.androidext;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;

import com.quaralix.linkshop.R;
import com.quaralix.linkshop.localcache.ImageCache;
import com.quaralix.linkshop.util.StringUtil;
import com.quaralix.linkshop.util.TextUtil;
import com.tencent.weibo.oauthv2.OAuthV2;
import com.tencent.weibo.webview.OAuthV2AuthorizeWebView;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.net.RequestListener;

import de.greenrobot.event.EventBus;

import java.io.IOException;

/**
 * 分享弹出框: Sina weibo, Tencent weibo, WeChat, cancel.
 * Sina posts here and reports to the handler (what 0 success, -1 failure). Tencent hands a valid
 * saved sign-in to the page as a CallBackOauthEvent, else opens the sign-in page with request
 * code 100 and the page's onActivityResult shares. WeChat: what -8.
 */
public class SocialDialog extends Dialog {

	/**
	 * A text ending in this marker has one copy cut off before sharing; text without it is left
	 * alone.
	 */
	private static final String SUFFIX = "&&&&&&";

	private final Activity activity;
	private final String text;
	private final String imageUrl;
	private final Handler handler;
	private final SharedPreferences preferences;

	public SocialDialog(Activity activity, String text, String imageUrl, Handler handler) {
		super(activity);
		this.activity = activity;
		// "hi" followed by one marker becomes "hi"; with two markers at the end, one marker
		// remains.
		if (text != null && text.endsWith(SUFFIX)) {
			text = text.substring(0, text.length() - SUFFIX.length());
		}
		this.text = text;
		this.imageUrl = imageUrl;
		this.handler = handler;
		// Tokens are read when a button is pressed, not here, so a sign-in saved after the dialog
		// is built is still used.
		this.preferences = PreferenceManager.getDefaultSharedPreferences(activity);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since Android refuses window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.social_dialog);
		findViewById(R.id.sina_wb).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is gone before the sign-in page or the post starts.
				dismiss();
				shareSina();
			}
		});
		findViewById(R.id.tx_wb).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				shareTencent();
			}
		});
		findViewById(R.id.tx_wx).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				// no WeChat here
				handler.sendEmptyMessage(-8);
			}
		});
		findViewById(R.id.share_qx).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/*-----------------新浪微博-----------------*/
	private void shareSina() {
		boolean sina_state = preferences.getBoolean("sina_state", false);
		String token = preferences.getString("sina_token", null);
		String expire_in = preferences.getString("sina_expire_in", null);
		long mExpiresTime = preferences.getLong("sina_mExpiresTime", 0);
		// A saved Sina token is reused only when the flag is set, both strings exist and the
		// stored expiry is still ahead; otherwise the sign-in runs again.
		if (sina_state && token != null && expire_in != null && mExpiresTime > System.currentTimeMillis()) {
			postSina(new Oauth2AccessToken(token, expire_in));
		} else {
			Weibo weibo = Weibo.getInstance("YOUR_SINA_APP_KEY", "http://www.shop-portal.example");
			weibo.authorize(activity, new WeiboAuthListener() {
				@Override
				public void onComplete(Bundle values) {
					String token = values.getString("access_token");
					String expires_in = values.getString("expires_in");
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("sina_token", token);
					editor.putString("sina_expire_in", expires_in);
					// Expiry is saved as absolute milliseconds, so expires_in "86400" at time t
					// gives t + 86,400,000. A non-numeric value throws here, before commit, so
					// nothing is saved or posted.
					editor.putLong("sina_mExpiresTime", System.currentTimeMillis() + Long.parseLong(expires_in) * 1000);
					editor.putBoolean("sina_state", true);
					editor.commit();
					postSina(new Oauth2AccessToken(token, expires_in));
				}

				@Override
				public void onWeiboException(WeiboException e) {
					handler.sendEmptyMessage(-1);
				}

				@Override
				public void onError(WeiboDialogError e) {
					handler.sendEmptyMessage(-1);
				}

				// Cancelling the sign-in sends no message, so the caller is not told.
				@Override
				public void onCancel() {
				}
			});
		}
	}

	private void postSina(Oauth2AccessToken accessToken) {
		// The callbacks send 0 on success and -1 on any error, and the Handler delivers the
		// message on its own thread.
		RequestListener listener = new RequestListener() {
			public void onComplete(String response) {
				handler.sendEmptyMessage(0);
			}

			public void onError(WeiboException e) {
				handler.sendEmptyMessage(-1);
			}

			public void onIOException(IOException e) {
				handler.sendEmptyMessage(-1);
			}
		};
		StatusesAPI api = new StatusesAPI(accessToken);
		String fileName = TextUtil.getFileName(imageUrl);
		// A picture is attached only when imageUrl is set and its bitmap is already in the local
		// cache. Nothing is downloaded here, so an uncached picture leads to a text-only post.
		if (StringUtil.isNotEmpty(imageUrl) && ImageCache.getBitmap(fileName) != null) {
			// 带图片
			api.upload(text, ImageCache.getLocalCacheManager().getTargetFile(fileName).getPath(), "0", "0", listener);
		} else {
			api.update(text, "0", "0", listener);
		}
	}

	/*-----------------腾讯微博-----------------*/
	private void shareTencent() {
		String token = preferences.getString("tencent_token", null);
		String tencent_id = preferences.getString("tencent_id", null);
		long mExpiresTime = preferences.getLong("tencent_mExpiresTime", 0);
		// Unlike Sina, no state flag is kept: a token, an open id and an unexpired time are enough
		// to reuse the sign-in.
		if (token != null && tencent_id != null && mExpiresTime > System.currentTimeMillis()) {
			OAuthV2 oAuth = new OAuthV2();
			oAuth.setAccessToken(token);
			oAuth.setOpenid(tencent_id);
			// On this path the handler gets no message; the rebuilt sign-in goes only to the
			// EventBus subscriber.
			EventBus.getDefault().post(new CallBackOauthEvent(oAuth));
		} else {
			LinkshopApplication app = (LinkshopApplication) activity.getApplication();
			Intent intent = new Intent(activity, OAuthV2AuthorizeWebView.class);
			intent.putExtra("oauth", app.getoAuthV2());
			// The calling activity must match request code 100 in onActivityResult; the
			// application's shared OAuthV2 travels as the "oauth" extra.
			activity.startActivityForResult(intent, 100);
		}
	}

}
