/*
 * Checks sharing from the news, thread and shuo detail screens through SocialDialog, and the weibo
 * binds of the publishing screen, against a running stub server. Each test opens a detail screen
 * the way a user does, taps share, picks a service in the dialog and reads the toast the choice
 * left. The "sina_token" and "tencent_token" preferences decide whether a share signs in first.
 * Tencent sign-in is played out by starting the pending OAuthV2AuthorizeWebView and handing its
 * result back to the screen. Every detail screen opened is recorded, so the @After method can
 * unregister it from the process-wide EventBus.
 */
package com.quaralix.linkshop.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.quaralix.linkshop.R;
import com.quaralix.linkshop.androidext.SocialDialog;
import com.quaralix.linkshop.biz.MixDO;
import com.quaralix.linkshop.biz.UserDO;
import com.quaralix.linkshop.common.UserDOHolder;
import com.quaralix.linkshop.host.AppHost;
import com.tencent.weibo.api.TAPI;
import com.tencent.weibo.webview.OAuthV2AuthorizeWebView;
import com.weibo.sdk.android.api.WeiboAPI;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import stubserver.LinkshopServer;

/** Sharing through SocialDialog from the detail screens, and the weibo binds of the publishing screen. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {
	/**
	 * Kept so tests can ask which token the server bound for an account.
	 */
	private LinkshopServer server;
	private SharedPreferences prefs;
	/**
	 * Every detail screen clickFirstItem opened during the test.
	 */
	private final List<Activity> opened = new ArrayList<Activity>();

	@Before
	public void seed() {
		server = AppHost.server(true);
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** The screens leave with the test: they stop taking the (process-wide) share events. */
	@After
	public void leave() {
		for (Activity screen : opened) {
			// Without this, screens from earlier tests would stay registered and react to later
			// tests' share events.
			EventBus.getDefault().unregister(screen);
		}
	}

	@Test
	public void newsDetailSharesToEachService() {
		// Tab 0 is news; its first list item opens a news detail.
		Activity news = openFromList(0, R.id.item_list_view_images);
		assertTrue(news instanceof NewsDetailActivity);
		String title = ((TextView) news.findViewById(R.id.news_detail_news_title)).getText().toString();
		assertTrue(title.length() > 0);

		// Sina: signs in through the stand-in, then posts the news with the new token
		assertEquals("发布成功", share(news, R.id.sina_wb));
		// The last Sina request body is parsed as JSON, and its status must begin with the shown
		// title and the share-address text.
		assertTrue(posted(WeiboAPI.lastRequest, "status").startsWith(title + ", 分享地址：http://"));
		// The first share leaves a Sina token in the preferences.
		String sinaToken = prefs.getString("sina_token", null);
		assertNotNull(sinaToken);
		// a second share posts with the saved token, without a new sign-in
		assertEquals("发布成功", share(news, R.id.sina_wb));
		// The token is unchanged, so no new sign-in replaced it.
		assertEquals(sinaToken, prefs.getString("sina_token", null));

		// Tencent: the sign-in activity answers request 100 with result 2, the screen posts with TAPI
		share(news, R.id.tx_wb);
		assertEquals("分享成功", signInTencent(news));
		assertTrue(posted(TAPI.lastPost, "content").startsWith(title + ", 详情查看：http://"));
		assertNotNull(prefs.getString("tencent_token", null));
		// then the saved token comes back as a CallBackOauthEvent, with no sign-in
		assertEquals("分享成功", share(news, R.id.tx_wb));
		// The second Tencent share started no activity, which rules out another sign-in.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// The WeChat choice only toasts; the share_qx choice toasts nothing and starts nothing.
		assertEquals("微信4.2以上支持此功能", share(news, R.id.tx_wx));
		assertNull(share(news, R.id.share_qx));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void threadDetailSharesToEachService() {
		Activity thread = openFromList(1, R.id.hot_thread_list_view);
		assertTrue(thread instanceof ThreadDetailActivity);
		assertEquals("发布成功", share(thread, R.id.sina_wb));
		share(thread, R.id.tx_wb);
		assertEquals("分享成功", signInTencent(thread));
		assertEquals("分享成功", share(thread, R.id.tx_wb));
		// a saved token past its time signs in again
		prefs.edit().putLong("tencent_mExpiresTime", System.currentTimeMillis() - 1000).commit();
		share(thread, R.id.tx_wb);
		assertEquals("分享成功", signInTencent(thread));
		assertEquals("微信4.2以上支持此功能", share(thread, R.id.tx_wx));
	}

	@Test
	public void shuoDetailSharesToEachService() {
		// The user centre shows the saved user's list, from which the first shuo item is opened.
		login("demo", "演示用户", "demo123");
		Activity centre = AppHost.launch(UserCenterActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), UserCenterActivity.class));
		Activity shuo = clickFirstItem((ListView) centre.findViewById(R.id.user_center_list), true);
		assertTrue(shuo instanceof ShuoDetailActivity);
		assertEquals("发布成功", share(shuo, R.id.sina_wb));
		share(shuo, R.id.tx_wb);
		assertEquals("分享成功", signInTencent(shuo));
	}

	@Test
	public void publishingBindsEachWeiboToTheAccount() {
		login("demo", "演示用户", "demo123");
		Activity publish = openPublishing();
		publish.findViewById(R.id.sina_pic).performClick();
		// After the tap the Sina icon is tagged 1.
		assertEquals(1, publish.findViewById(R.id.sina_pic).getTag());
		final String sina = prefs.getString("sina_token", null);
		assertTrue(AppHost.waitFor(new AppHost.Condition() {
			public boolean met() {
				// Polls up to five seconds for the server to hold this token for type 1.
				return sina.equals(server.boundToken("demo", 1));
			}
		}, 5000));

		publish.findViewById(R.id.tencent_pic).performClick();
		signInTencent(publish);
		assertEquals(1, publish.findViewById(R.id.tencent_pic).getTag());
		final String tencent = prefs.getString("tencent_token", null);
		assertTrue(AppHost.waitFor(new AppHost.Condition() {
			public boolean met() {
				// The Tencent token is bound under type 2.
				return tencent.equals(server.boundToken("demo", 2));
			}
		}, 5000));
	}

	@Test
	public void bindTheServerRefusesIsReported() {
		login("nobody", "无名", "nobody123"); // bound here, unknown to the server
		Activity publish = openPublishing();
		// Cleared so that only a toast produced by the bind can satisfy the wait.
		ShadowToast.reset();
		publish.findViewById(R.id.sina_pic).performClick();
		assertTrue(AppHost.waitFor(new AppHost.Condition() {
			public boolean met() {
				return "token上传服务器失败".equals(ShadowToast.getTextOfLatestToast());
			}
		}, 5000));
		// The refused bind leaves the server with no token for this account.
		assertNull(server.boundToken("nobody", 1));
	}

	// ---------------------------------------------------------------- helpers

	/** The news detail's publish line opens the publishing screen for a reply. */
	private Activity openPublishing() {
		Activity news = openFromList(0, R.id.item_list_view_images);
		// The publish line is found by the text of the publish_comment_hint resource.
		AppHost.find(news.getWindow().getDecorView(), news.getString(R.string.publish_comment_hint)).performClick();
		Activity publish = AppHost.startNext(5000);
		assertTrue(publish instanceof SinaWeiboPublishActivity);
		return publish;
	}

	private static String posted(String post, String key) {
		try {
			// A body that is not JSON fails the test, and the AssertionError carries the raw body.
			return new JSONObject(post).getString(key);
		} catch (JSONException e) {
			throw new AssertionError(post, e);
		}
	}

	/** Binds a user the way LoginActivity does. */
	private static void login(String account, String nick, String password) {
		UserDO user = new UserDO();
		user.setAccount(account);
		user.setNick(nick);
		user.setPassword(password);
		// The user is saved through UserDOHolder, which is what the screens read as the signed-in
		// account.
		UserDOHolder.saveUser(RuntimeEnvironment.getApplication(), user);
	}

	/** Opens the navigation's tab and the first item of its list, as a user does. */
	private Activity openFromList(int tab, int listId) {
		NavigationActivity nav = AppHost.launch(NavigationActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), NavigationActivity.class));
		((TabWidget) nav.findViewById(android.R.id.tabs)).getChildAt(tab).performClick();
		// The tab's list lives in the embedded activity, not in the navigation's own views.
		Activity list = nav.getLocalActivityManager().getCurrentActivity();
		return clickFirstItem((ListView) list.findViewById(listId), false);
	}

	/** Clicks the list's first item (its first shuo) and starts the screen it opens. */
	private Activity clickFirstItem(final ListView lv, boolean shuo) {
		assertTrue(AppHost.waitFor(new AppHost.Condition() {
			public boolean met() {
				// Waits until the list has at least one data row beyond its headers and footers.
				return lv.getAdapter() != null && lv.getAdapter().getCount() > lv.getHeaderViewsCount() + lv.getFooterViewsCount();
			}
		}, 5000));
		int position = lv.getHeaderViewsCount();
		// When a shuo is wanted, positions after the headers are walked until an item whose MixDO
		// reports isShuo.
		while (shuo && !((MixDO) lv.getItemAtPosition(position)).isShuo()) {
			position++;
		}
		// The position is passed as both the adapter position and the row id.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
		Activity detail = AppHost.startNext(5000);
		opened.add(detail);
		// loaded once its progress dialog has gone
		AppHost.waitFor(new AppHost.Condition() {
			public boolean met() {
				Dialog loading = ShadowDialog.getLatestDialog();
				return loading == null || !loading.isShowing();
			}
		}, 5000);
		return detail;
	}

	/** Taps share, then the dialog's choice; returns the toast it gave, or null. */
	private static String share(Activity screen, int choice) {
		ShadowToast.reset();
		AppHost.find(screen.getWindow().getDecorView(), screen.getString(R.string.app_share)).performClick();
		// The share tap must have opened a SocialDialog that is showing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof SocialDialog && dialog.isShowing());
		dialog.findViewById(choice).performClick();
		AppHost.settle(200);
		// Picking a service must close the dialog within the 200 ms settle.
		assertFalse(dialog.isShowing());
		return ShadowToast.getTextOfLatestToast();
	}

	/** Runs the Tencent sign-in the screen started (request 100) and hands its result back, as the system does. */
	private static String signInTencent(Activity screen) {
		// Peeking leaves the pending start in place, so startNext can still launch the sign-in
		// activity.
		ShadowActivity.IntentForResult started = shadowOf(screen).peekNextStartedActivityForResult();
		assertEquals(100, started.requestCode);
		ShadowToast.reset();
		Activity auth = AppHost.startNext(1000);
		// The sign-in activity finishes itself with a result as soon as it starts.
		assertTrue(auth instanceof OAuthV2AuthorizeWebView && auth.isFinishing());
		// The sign-in's result code and intent are delivered back to the screen, as
		// onActivityResult would get them.
		shadowOf(screen).receiveResult(started.intent, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
		AppHost.settle(200);
		return ShadowToast.getTextOfLatestToast();
	}
}
