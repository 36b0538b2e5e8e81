/*
 * Tests requests end to end against the server that AppHost.server starts. Requests are built from
 * Config URLs and handed to asyInvoke in one of two ways. A ThreadAid's listener gets the Response
 * on a worker thread. A ThreadHelper is bound to a shown ProgressDialog whose dismiss listener
 * reads the Future. aid and helper wait for those ends and return what came back, while Listener
 * and Progress record calls made across threads.
 */
package com.quaralix.linkshop.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.quaralix.linkshop.activities.common.ThreadAid;
import com.quaralix.linkshop.activities.common.ThreadHelper;
import com.quaralix.linkshop.activities.common.ThreadListener;
import com.quaralix.linkshop.androidext.LinkshopApplication;
import com.quaralix.linkshop.biz.JSONHelper;
import com.quaralix.linkshop.biz.NewsDO;
import com.quaralix.linkshop.biz.UserDO;
import com.quaralix.linkshop.common.ProgressCallback;
import com.quaralix.linkshop.config.Config;
import com.quaralix.linkshop.host.AppHost;
import com.quaralix.linkshop.remote.RemoteManager;
import com.quaralix.linkshop.remote.Request;
import com.quaralix.linkshop.remote.Response;
import com.quaralix.linkshop.util.MD5;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The request layer as the screens use it: a Request from RemoteManager and Config, sent through
 * LinkshopApplication.asyInvoke by a ThreadAid (reply to a listener on the worker thread) or a
 * ThreadHelper (reply read when the progress dialog is dismissed), against the server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestTest {
	private LinkshopApplication app;

	@Before
	public void setUp() {
		// Runs before every test; noServerGivesNull stops the server after this.
		AppHost.server(true);
		app = (LinkshopApplication) RuntimeEnvironment.getApplication();
	}

	@Test
	public void pagedNewsListThroughThreadAid() {
		List<NewsDO> page1 = JSONHelper.json2NewsList(aid(newsPage(1)));
		List<NewsDO> page2 = JSONHelper.json2NewsList(aid(newsPage(2)));
		// The server's type-"4" news gives eight items on page 1 and one left for page 2.
		assertEquals(8, page1.size());
		assertEquals(1, page2.size());
		List<NewsDO> all = new ArrayList<NewsDO>(page1);
		all.addAll(page2);
		// Across both pages, every item carries "4" among its "|"-split codes, publish times never
		// rise and no id repeats its neighbour's.
		for (int i = 0; i < all.size(); i++) {
			assertTrue(Arrays.asList(all.get(i).getType().split("\\|")).contains("4"));
			if (i > 0) {
				assertFalse(all.get(i).getPublishTime().after(all.get(i - 1).getPublishTime()));
				assertTrue(all.get(i).getId() != all.get(i - 1).getId());
			}
		}
		// The same reply also holds a gallery list under its own key, whose first item has type
		// "4".
		assertEquals("4", JSONHelper.json2ImgNewsList(aid(newsPage(1))).get(0).getType());
	}

	@Test
	public void loginRefusedThenAccepted() {
		Response refused = helper(login("demo", "wrong"), null);
		// A refused login is still a Response: isSuccess is false, the code is non-zero and the
		// message comes from the server.
		assertFalse(refused.isSuccess());
		assertTrue(refused.getCode() != 0);
		assertEquals("密码错误", refused.getMessage());
		assertEquals("该账号不存在", helper(login("nobody", "demo123"), null).getMessage());
		Response accepted = helper(login("demo", "demo123"), null);
		assertTrue(accepted.isSuccess());
		UserDO user = JSONHelper.json2UserDO((JSONObject) accepted.getModel());
		assertEquals("demo", user.getAccount());
		assertEquals("演示用户", user.getNick());
		// The nick is in the raw model too, not only in the parsed UserDO.
		assertEquals("演示用户", ((JSONObject) accepted.getModel()).optString("nick"));
	}

	@Test
	public void multipartUploadReportsProgress() throws Exception {
		byte[] picture = new byte[10000];
		for (int i = 0; i < picture.length; i++) {
			// Six bytes repeat through the picture: CR, LF, two dashes, x and 0xFF. The round trip
			// at the end fails if the multipart body splits on them or re-encodes the high byte.
			picture[i] = "\r\n--x\u00ff".getBytes("ISO-8859-1")[i % 6];
		}
		Progress progress = new Progress();
		Response published = helper(shuo("带图的说说", picture), progress);
		assertTrue(published.getMessage(), published.isSuccess());
		// The first event is the total size, which must be larger than the picture alone.
		int max = progress.events.get(0);
		assertTrue(max > picture.length);
		assertTrue(progress.events.size() > 3);
		// From index 2 on, each count must rise; index 1 is the first count and is not compared
		// with the total before it.
		for (int i = 2; i < progress.events.size() - 1; i++) {
			assertTrue(progress.events.get(i) > progress.events.get(i - 1));
		}
		// The last count equals the total, and then onFinish's -1 closes the list.
		assertEquals(max, (int) progress.events.get(progress.events.size() - 2));
		assertEquals(-1, (int) progress.events.get(progress.events.size() - 1));

		Request detail = query("linkshop.shuodetail.url");
		detail.addParameter("account", "demo");
		detail.addParameter("password", MD5.getMD5("demo123".getBytes()));
		// The publish reply's justid names the new shuo, and the detail request needs the same
		// account and MD5 password.
		detail.addParameter("id", ((JSONObject) published.getModel()).getLong("justid"));
		String content = JSONHelper.json2ShuoDetail(aid(detail)).getContent();
		assertTrue(content, content.startsWith("带图的说说"));
		Matcher img = Pattern.compile("src=\"([^\"]+)\"").matcher(content);
		assertTrue(content, img.find());
		// The img src in the stored content is fetched and must give back the picture byte for
		// byte.
		InputStream in = new URL(img.group(1)).openStream();
		try {
			assertArrayEquals(picture, in.readAllBytes());
		} finally {
			in.close();
		}
	}

	/** With no server: the listener gets null, the dialog is still dismissed, the upload is told. */
	@Test
	public void noServerGivesNull() throws Exception {
		// With the server stopped, ThreadAid still calls its listener, with null. helper then
		// returns null, and the upload callback's onException runs.
		AppHost.stopServer();
		final Listener listener = new Listener();
		final Future<Response> future = app.asyInvoke(new ThreadAid(listener, newsPage(1)));
		assertTrue(AppHost.waitFor(new AppHost.Condition() {
			public boolean met() {
				return future.isDone();
			}
		}, 15000));
		assertTrue(listener.called);
		assertNull(listener.response);
		Progress progress = new Progress();
		assertNull(helper(shuo("说说", new byte[10]), progress));
		assertTrue(progress.failed);
	}

	private Request newsPage(int page) {
		Request request = query("linkshop.newslist.url");
		request.addParameter("page", page);
		// Every call sends the same img and type, so pages 1 and 2 differ only in page.
		request.addParameter("img", 4);
		request.addParameter("type", "4");
		return request;
	}

	private static Request query(String key) {
		// The Config key names a property whose value is the URL.
		return RemoteManager.getFullFeatureRemoteManager().createQueryRequest(Config.getConfig().getProperty(key));
	}

	private static Request login(String account, String password) {
		Request request = RemoteManager.getPostOnceRemoteManager()
				.createPostRequest(Config.getConfig().getProperty("linkshop.login.url"));
		request.addParameter("account", account);
		request.addParameter("password", password);
		return request;
	}

	private static Request shuo(String content, byte[] picture) {
		Request request = RemoteManager.getFullFeatureRemoteManager()
				.createPostRequest(Config.getConfig().getProperty("linkshop.shuopublish.url"));
		request.addParameter("content", content);
		request.addParameter("account", "demo");
		request.addParameter("nick", "演示用户");
		request.addParameter("password", MD5.getMD5("demo123".getBytes()));
		// The picture goes as a binary part named imageData beside the text fields.
		request.addBinaryItem("imageData", picture);
		return request;
	}

	/** Sends through a ThreadAid and returns the reply model its listener got on a worker thread. */
	private JSONObject aid(Request request) {
		final Listener listener = new Listener();
		final Future<Response> future = app.asyInvoke(new ThreadAid(listener, request));
		assertTrue(AppHost.waitFor(new AppHost.Condition() {
			public boolean met() {
				return future.isDone();
			}
		}, 15000));
		assertTrue(listener.called);
		// The listener ran on the worker thread, away from the main looper's thread.
		assertNotSame(Looper.getMainLooper().getThread(), listener.thread);
		assertTrue(listener.response.isSuccess());
		return (JSONObject) listener.response.getModel();
	}

	/** Sends through a ThreadHelper and reads the reply in the dialog's dismiss listener, as the screens do. */
	private Response helper(Request request, ProgressCallback callback) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setCancelable(false);
		// A list is used because it is filled after asyInvoke returns, and the dismiss listener
		// built before that must still reach the Future.
		final List<Future<Response>> future = new ArrayList<Future<Response>>();
		final Response[] reply = new Response[1];
		final boolean[] dismissed = new boolean[1];
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				try {
					// get blocks until the request ends, and any failure becomes an
					// IllegalStateException thrown from the dismiss callback.
					reply[0] = future.get(0).get();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
				dismissed[0] = true;
			}
		});
		// Shown before the request so that ThreadHelper has a showing dialog to dismiss when it
		// ends.
		dialog.show();
		if (callback != null) {
			// Set before asyInvoke so the callback is in place before the worker starts sending.
			request.setUploadFileCallback(callback);
		}
		future.add(app.asyInvoke(new ThreadHelper(dialog, request)));
		assertTrue(AppHost.waitFor(new AppHost.Condition() {
			public boolean met() {
				return dismissed[0];
			}
		}, 15000));
		return reply[0];
	}

	private static class Listener implements ThreadListener {
		/**
		 * These fields are volatile because the worker writes them and the test thread reads them.
		 * called is written last, so once it reads true the response and thread are visible.
		 */
		volatile boolean called;
		volatile Response response;
		volatile Thread thread;

		public void onPostExecute(Response response) {
			this.response = response;
			this.thread = Thread.currentThread();
			this.called = true;
		}
	}

	/** The callback's calls in order: the size, each count so far, -1 for the finish. */
	private static class Progress implements ProgressCallback {
		final List<Integer> events = new ArrayList<Integer>();
		volatile boolean failed;

		public void onSetMaxSize(int maxSize) {
			events.add(maxSize);
		}

		public void onProgress(int sizeSoFar) {
			events.add(sizeSoFar);
		}

		public void onFinish() {
			events.add(-1);
		}

		public void onException(Exception e) {
			failed = true;
		}
	}
}
