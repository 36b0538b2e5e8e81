/*
 * Drives the forum and publishing screens end to end under Robolectric, against the seeded server
 * that AppHost answers for, with one user scenario per test. Each test launches a screen through
 * AppHost, acts on it with clicks, typed text and synthetic touch events, and then polls for the
 * expected state with until, because loads and sends finish asynchronously. Started screens are
 * taken in order with next (a running activity) or nextIntent (only its intent), and results are
 * handed back with receiveResult in place of the system. The Media provider and the tests share
 * its static path, so a test sets Media.path before a pick and the camera flow sets it through
 * call.
 */
package com.quaralix.linkshop.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.quaralix.linkshop.R;
import com.quaralix.linkshop.activities.common.AdvancedAutoCompleteTextView;
import com.quaralix.linkshop.androidext.LinkshopApplication;
import com.quaralix.linkshop.biz.MixDO;
import com.quaralix.linkshop.biz.ThreadDO;
import com.quaralix.linkshop.biz.UserDO;
import com.quaralix.linkshop.biz.enums.CommentTypeEnum;
import com.quaralix.linkshop.common.UserDOHolder;
import com.quaralix.linkshop.host.AppHost;
import com.quaralix.linkshop.localcache.ImageCache;
import com.quaralix.linkshop.remote.Response;
import com.quaralix.linkshop.util.MD5;
import com.tencent.weibo.api.TAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The forum and publishing screens as a user uses them, against the server replacement (seed data):
 * hot threads, thread search, thread detail, shuo detail, and SinaWeiboPublishActivity for each
 * kind. The album, camera and crop answer as the system would; a media provider stands in for
 * the system's (it turns the camera's file output into a content uri and names album files).
 */
@RunWith(RobolectricTestRunner.class)
public class ForumTest {
	/**
	 * File name under ImageCache's target directory; crop asserts that the screen's crop output is
	 * exactly this file, and the repost test compares the posted picture path against it.
	 */
	private static final String CROP_FILE = "quaralix_take_pic_temp.jpg";

	@Before
	public void seed() {
		AppHost.server(true);
		Robolectric.setupContentProvider(Media.class, "media");
	}

	@Test
	public void hotThreadsCategoriesPagesGalleryAndNewThread() throws Exception {
		HotThreadListActivity hot = hotTab();
		ListView hotList = (ListView) hot.findViewById(R.id.hot_thread_list_view);
		ListView other = (ListView) hot.findViewById(R.id.hot_thread_list_view_another);
		// The first hot page is ten seed ids, newest first.
		assertEquals(Arrays.asList(530L, 529L, 528L, 526L, 524L, 523L, 521L, 519L, 517L, 515L), ids(hotList, 10));
		// seed: 11 supermarket threads (a page of 10), 9 department stores, 5 convenience, 5 marketing
		int[][] tabs = { { R.id.chaoshi, 10, 530 }, { R.id.baihuo, 9, 528 }, { R.id.bianlidian, 5, 526 },
				{ R.id.yingxiao, 5, 524 } };
		// Each row holds the category button, the rows expected in the second list and its first
		// id; picking a category fills the second list and hides the hot list.
		for (int[] tab : tabs) {
			hot.findViewById(tab[0]).performClick();
			assertEquals(tab[2], (long) ids(other, tab[1]).get(0));
			assertEquals(View.GONE, hotList.getVisibility());
		}
		// Returns to the hot list; ids waits until it is shown again with its ten rows.
		hot.findViewById(R.id.hot_thread).performClick();
		ids(hotList, 10);
		AppHost.stopServer(); // a failed refresh ends, a failed load-more keeps its page
		// The pull fails while the server is down, and the header falls back to its idle pull
		// text.
		pull(hotList);
		AppHost.settle(300);
		assertEquals("下拉刷新", textOf(hotList, R.id.head_tipsTextView));
		// This load-more also fails; the later 15-row check shows the failed attempt did not
		// advance the page, since the next success appends rows 10 to 14 rather than skipping
		// them.
		bottom(hotList);
		AppHost.settle(300);
		AppHost.server(true);
		// Back to the top, so the next bottom call scrolls down to the last row afresh.
		hotList.setSelection(0);
		AppHost.settle(100);
		bottom(hotList);
		assertEquals(Arrays.asList(513L, 510L, 507L, 505L, 501L), ids(hotList, 15).subList(10, 15));
		// A third page has nothing, so only the no-more toast appears.
		bottom(hotList);
		toast("已经没有更多信息");

		final Gallery gallery = (Gallery) hot.findViewById(R.id.autoGallery);
		// The gallery is filled by its own load, so wait until it is visible with its four seed
		// items.
		until("gallery", new AppHost.Condition() {
			public boolean met() {
				return gallery.getVisibility() == View.VISIBLE && gallery.getCount() == 4;
			}
		});
		// Position 1 holds thread 528; the click starts ThreadDetailActivity with that id as the
		// "id" extra.
		gallery.performItemClick(gallery.getSelectedView(), 1, 1);
		Intent detail = nextIntent();
		assertEquals(ThreadDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(528L, detail.getLongExtra("id", 0));

		// Publishing needs a user, so the click opens LoginActivity first; login signs in and
		// returns the result to the hot screen.
		click(hot, "发帖");
		login(hot, "demo", "demo123");
		Activity publish = next();
		// The "type" extra selects the publish mode, and only the thread mode shows the title
		// field.
		assertEquals(CommentTypeEnum.PUBLISH_THREAD.getId(), publish.getIntent().getIntExtra("type", 0));
		assertEquals(View.VISIBLE, publish.findViewById(R.id.weiboUpdater_title).getVisibility());
		text(publish, R.id.weiboUpdater_edit, "周末客流怎么样");
		// With body text but no title the send is refused, and the screen stays open.
		click(publish, "发送");
		toast("标题不能为空");
		assertFalse(publish.isFinishing());
		text(publish, R.id.weiboUpdater_title, "新店开业求经验");
		click(publish, "发送");
		finished(publish, Activity.RESULT_OK);
		// Hands the publish result back to the hot screen, which then starts UserCenterActivity.
		shadowOf(hot).receiveResult(publish.getIntent(), Activity.RESULT_OK, null);
		assertEquals(UserCenterActivity.class.getName(), nextIntent().getComponent().getClassName());

		// After a refresh the new thread must head a ten-row page, written under the demo user's
		// nick.
		pull(hotList);
		final ListView list = hotList;
		until("refreshed", new AppHost.Condition() {
			public boolean met() {
				List<ThreadDO> l = threads(list);
				return l.size() == 10 && "新店开业求经验".equals(l.get(0).getTitle())
						&& "演示用户".equals(l.get(0).getUserNick());
			}
		});

		// gallery news without a picture, one to download, then a cached one: each keeps its slot
		jpeg(ImageCache.getLocalCacheManager().getTargetFile("gal_cached.png"));
		// URL prefix on the local server; the nanoTime suffix makes item 2's file name new on each
		// run, so no cache file exists and it has to be downloaded.
		String img = "\"http://127.0.0.1:" + AppHost.PORT + "/img/gal_";
		// Feeds a reply straight to onPostExecute: no threads and three gallery items (no picture,
		// one to download, one already cached).
		hot.onPostExecute(new Response("{\"code\":0,\"data\":[],\"data1\":[{\"id\":1,\"imgUrl\":\"\"},"
				+ "{\"id\":2,\"imgUrl\":" + img + System.nanoTime() + ".png\"},{\"id\":3,\"imgUrl\":" + img
				+ "cached.png\"}]}"));
		// Item 0 is any non-null placeholder; item 1 is the downloaded picture, 240 pixels wide;
		// item 2 is the cached file that jpeg wrote at 40x30, so its width is 40.
		until("gallery of three", new AppHost.Condition() {
			public boolean met() {
				Adapter a = gallery.getAdapter();
				return a.getCount() == 3 && a.getItem(0) != null && width(a.getItem(1)) == 240
						&& width(a.getItem(2)) == 40;
			}
		});
	}

	@Test
	public void threadSearchPagesKeywordResults() {
		HotThreadListActivity hot = hotTab();
		// The search button on the hot screen opens ThreadSearchActivity; on that screen the same
		// text is its own search button.
		click(hot, "搜索");
		ThreadSearchActivity search = (ThreadSearchActivity) next();
		ListView list = (ListView) search.findViewById(R.id.item_list_view_search);
		// Searching with an empty keyword hides the progress frame and lists nothing.
		click(search, "搜索");
		AppHost.settle(300);
		assertEquals(View.GONE, search.findViewById(R.id.process_framelayout).getVisibility());
		assertEquals(0, threads(list).size());

		((AdvancedAutoCompleteTextView) search.findViewById(R.id.sreach_input)).getAutoCompleteTextView()
				.setText("超市");
		// The "超市" search fills a first page of ten.
		click(search, "搜索");
		ids(list, 10);
		AppHost.stopServer(); // a failed load-more keeps its page
		bottom(list);
		AppHost.settle(300);
		AppHost.server(true);
		// After the restart the next page adds one row (11 in all), and every title contains the
		// keyword.
		bottom(list);
		ids(list, 11);
		for (ThreadDO t : threads(list)) {
			assertTrue(t.getTitle(), t.getTitle().contains("超市"));
		}
		// The footer switches from the next-page hint to the no-more hint once the last page is
		// in.
		assertEquals(View.VISIBLE, search.findViewById(R.id.toast_no_more).getVisibility());
		assertEquals(View.GONE, search.findViewById(R.id.toast_next_page).getVisibility());
		// Another load-more past the last page only raises the toast.
		bottom(list);
		toast("已经没有更多帖子");
		click(search, "搜索"); // a new search starts with the load-more footer
		ids(list, 10);
		assertEquals(View.VISIBLE, search.findViewById(R.id.toast_next_page).getVisibility());
	}

	@Test
	public void threadDetailContentCommentsNeighboursAndReplyWithPhoto() throws Exception {
		HotThreadListActivity hot = hotTab();
		ListView hotList = (ListView) hot.findViewById(R.id.hot_thread_list_view);
		ids(hotList, 10);
		// Clicks by position with a null view; position finds thread 530 among the adapter's
		// items.
		hotList.performItemClick(null, position(hotList, 530), 0);
		final ThreadDetailActivity detail = (ThreadDetailActivity) next();
		// Ten comments show first, out of the 12 named in the header line below.
		final ViewGroup comments = shown(detail, R.id.thread_detail_comment_list, 10);
		assertEquals("超市店长们都在聊什么", textOf(detail, R.id.thread_detail_title));
		// The header joins date, author and comment count in one line.
		assertEquals("2013-05-11 作者:零售观察家 12跟帖", textOf(detail, R.id.thread_detail_user_time));
		assertTrue(textOf(detail, R.id.thread_detail_content).contains("想听听各位同行的意见"));
		final TextView content = (TextView) detail.findViewById(R.id.thread_detail_content);
		// The content's picture is loaded later and shown as one ImageSpan whose bitmap is 240
		// wide.
		until("picture", new AppHost.Condition() {
			public boolean met() {
				ImageSpan[] spans = spans(content);
				return spans.length == 1 && spans[0].getSource().endsWith("/img/tp530.png")
						&& ((BitmapDrawable) spans[0].getDrawable()).getBitmap().getWidth() == 240;
			}
		});
		// The label counts the comments left: 12 in all minus the 10 shown gives 2.
		assertEquals("更多跟帖(还有2条)", textOf(detail, R.id.load_more_tv));
		AppHost.stopServer(); // a failed load-more keeps its comment page
		click(detail, "更多跟帖(还有2条)");
		// A failed load ends by hiding the progress bar, and the label keeps its count.
		until("load failed", new AppHost.Condition() {
			public boolean met() {
				return detail.findViewById(R.id.load_more_progress_bar).getVisibility() == View.GONE;
			}
		});
		AppHost.server(true);
		// The retry loads the last two, so 12 rows, and the label changes to no more.
		click(detail, "更多跟帖(还有2条)");
		shown(detail, R.id.thread_detail_comment_list, 12);
		assertEquals("没有更多跟帖", textOf(detail, R.id.load_more_tv));
		click(detail, "没有更多跟帖");
		toast("已经没有更多评论");
		assertEquals(View.GONE, detail.findViewById(R.id.thread_detail_prefix).getVisibility());

		// Next article finishes this detail and starts the detail of the older thread, 529.
		click(detail, "下一篇");
		assertTrue(detail.isFinishing());
		ThreadDetailActivity older = (ThreadDetailActivity) next();
		assertEquals(529L, older.getIntent().getLongExtra("id", 0));
		// Thread 529 has no comments, so the list stays empty and the no-comments view shows.
		shown(older, R.id.thread_detail_comment_list, 0);
		assertEquals(View.VISIBLE, older.findViewById(R.id.thread_detail_no_comments).getVisibility());

		// The reply button asks for a login first, just like the publish button.
		click(older, "我来说几句");
		login(older, "demo", "demo123");
		Activity publish = next();
		assertEquals(CommentTypeEnum.REPLY_THREAD.getId(), publish.getIntent().getIntExtra("type", 0));
		assertEquals(529L, publish.getIntent().getLongExtra("id", 0));
		// The text carries a face token, shown later as an ImageSpan with no source.
		text(publish, R.id.weiboUpdater_edit, "我们也在试[em05]");
		// camera: the camera writes to the output it was given, then the crop to the cache file
		publish.findViewById(R.id.weiboUpdater_bottom_pic).performClick();
		// Item 0 of the picture dialog is the camera, which the screen starts as
		// ACTION_IMAGE_CAPTURE.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = nextIntent();
		assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// Media.path holds the last value set by a test or passed to Media.call; the camera is
		// played by writing a JPEG at that path.
		jpeg(new File(Media.path));
		shadowOf(publish).receiveResult(camera, Activity.RESULT_OK, null);
		// crop answers the crop that follows the camera result and checks that the picture is
		// attached.
		crop(publish);
		click(publish, "发送");
		finished(publish, Activity.RESULT_OK);
		shadowOf(older).receiveResult(publish.getIntent(), Activity.RESULT_OK, null);

		// The new reply is the thread's only comment row, numbered floor 1.
		View row = shown(older, R.id.thread_detail_comment_list, 1).getChildAt(0);
		assertEquals("演示用户", textOf(row, R.id.thread_comments_1_nick));
		assertEquals("1楼", textOf(row, R.id.thread_comments_1_floor));
		final TextView reply = (TextView) row.findViewById(R.id.thread_comments_2_content);
		// Waits for the reply text with two ImageSpans: the face, whose source is null, and the
		// uploaded photo served under /img/up<digits>.jpg.
		until("reply with face and uploaded photo", new AppHost.Condition() {
			public boolean met() {
				ImageSpan[] spans = spans(reply);
				if (!reply.getText().toString().startsWith("我们也在试")) {
					return false;
				}
				String sources = spans.length == 2 ? spans[0].getSource() + " " + spans[1].getSource() : "";
				// The alternation accepts either order of the two spans.
				return sources.matches("(null .*/img/up\\d+\\.jpg|.*/img/up\\d+\\.jpg null)");
			}
		});
		// The header count of thread 529 now reads 1.
		assertEquals("2013-05-11 作者:路人甲 1跟帖", textOf(older, R.id.thread_detail_user_time));

		// Replying to a comment opens the publish screen with that commenter's prefix already in
		// the edit.
		click(older, "回复");
		Activity answer = next();
		assertEquals("回复【演示用户】: ", textOf(answer, R.id.weiboUpdater_edit));
		click(older, "我来说几句"); // the prefix belonged to that reply
		assertEquals("", textOf(next(), R.id.weiboUpdater_edit));
		// Previous article goes back to 530; only the started intent is checked.
		click(older, "上一篇");
		assertEquals(530L, nextIntent().getLongExtra("id", 0));
	}

	@Test
	public void shuoDetailFromUserCentreCommentReplyAndDelete() throws Exception {
		// Binds the demo user directly, so the centre and the shuo reply need no login.
		bind("demo", "演示用户", "demo123");
		Activity centre = centre();
		final ListView mine = (ListView) centre.findViewById(R.id.user_center_list);
		// The user centre list loads asynchronously; wait until item 803 appears.
		until("my list", new AppHost.Condition() {
			public boolean met() {
				return position(mine, 803) >= 0;
			}
		});
		mine.performItemClick(null, position(mine, 803), 0);
		ShuoDetailActivity shuo = (ShuoDetailActivity) next();
		ViewGroup comments = shown(shuo, R.id.shuo_detail_comment_list, 1);
		// One comment, and the header line uses the shorter month-day time format.
		assertEquals("05-05 02:00 作者:演示用户 1评论", textOf(shuo, R.id.shuo_detail_user_time));
		assertEquals("周末加班盘点，累但是充实", textOf(shuo, R.id.shuo_detail_content));
		assertEquals("零售观察家", textOf(comments.getChildAt(0), R.id.thread_comments_1_nick));
		// With one comment already shown, load more has nothing left and only toasts.
		click(shuo, "加载更多");
		toast("已经没有更多评论");

		click(shuo, "我来说几句");
		Activity publish = next();
		assertEquals(CommentTypeEnum.REPLY_SHUO.getId(), publish.getIntent().getIntExtra("type", 0));
		text(publish, R.id.weiboUpdater_edit, "注意休息");
		click(publish, "发送");
		finished(publish, Activity.RESULT_OK);
		shadowOf(shuo).receiveResult(publish.getIntent(), Activity.RESULT_OK, null);
		// The new comment is appended as the second row.
		comments = shown(shuo, R.id.shuo_detail_comment_list, 2);
		assertEquals("注意休息", textOf(comments.getChildAt(1), R.id.thread_comments_2_content));

		click(shuo, "删除");
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要删除说说吗？", shadowOf(confirm).getMessage().toString());
		// Confirming the delete finishes the screen with RESULT_OK and toasts.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		finished(shuo, Activity.RESULT_OK);
		toast("删除成功");
		// Reads the server directly with the md5 password; the shuo is gone.
		assertEquals("该说说不存在", get("shuodetail?id=803&account=demo&password=" + md5("demo123")).getString("msg"));
	}

	@Test
	public void newShuoWithFacesAndAlbumPhotoUploads() throws Exception {
		bind("demo", "演示用户", "demo123");
		Activity centre = centre();
		centre.findViewById(R.id.publish_comment_et).performClick();
		Activity publish = next();
		assertEquals(CommentTypeEnum.PUBLISH_SHUO.getId(), publish.getIntent().getIntExtra("type", 0));
		// Sending empty content is refused with a toast, and the screen stays.
		click(publish, "发送");
		toast("内容不能为空");
		assertFalse(publish.isFinishing());

		// The face button shows a grid of 33 faces.
		publish.findViewById(R.id.weiboUpdater_bottom_face).performClick();
		GridView faces = (GridView) publish.findViewById(R.id.updater_faceGrid);
		assertEquals(View.VISIBLE, faces.getVisibility());
		assertEquals(33, faces.getAdapter().getCount());
		// Item 3 inserts the token [em03], drawn as one ImageSpan.
		faces.performItemClick(null, 3, 3);
		EditText edit = (EditText) publish.findViewById(R.id.weiboUpdater_edit);
		assertEquals("[em03]", edit.getText().toString());
		assertEquals(1, spans(edit).length);
		View scroll = publish.findViewById(R.id.my_scroll);
		// A tap 5 pixels above the bottom of the scroll view hides the face grid.
		tap(scroll, scroll.getHeight() - 5);
		assertEquals(View.GONE, faces.getVisibility());
		edit.append("新店开张");

		// The album picture; Media.path points at it, so Media.query names it as the _data of any
		// media uri.
		File album = new File(RuntimeEnvironment.getApplication().getCacheDir(), "album.jpg");
		jpeg(album);
		Media.path = album.getPath();
		publish.findViewById(R.id.weiboUpdater_bottom_pic).performClick();
		// Item 1 of the picture dialog is the album, started as ACTION_GET_CONTENT.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = nextIntent();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(publish).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		crop(publish);
		click(publish, "发送");
		// Keeps the upload's progress dialog before the screen finishes, to read it afterwards.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		finished(publish, Activity.RESULT_OK);
		// The dialog stops at 99 and is closed once the send is done.
		assertEquals(99, progress.getProgress());
		assertFalse(progress.isShowing());

		// The new shuo heads the user's list, with its face token kept as raw text.
		JSONObject first = get("mylist?page=1&account=demo&password=" + md5("demo123")).getJSONArray("data")
				.getJSONObject(0);
		assertEquals("[em03]新店开张", first.getString("title"));
		InputStream in = new URL(first.getString("pic")).openStream();
		// The served picture starts with 0xFF 0xD8, the JPEG start-of-image marker.
		assertEquals(0xff, in.read());
		assertEquals(0xd8, in.read());
		in.close();
	}

	@Test
	public void threadReplyAlbumPhotoCropsFromAnyProviderAndRepostsTheCrop() throws Exception {
		bind("demo", "演示用户", "demo123");
		// Opens the publish screen directly as a thread reply to 529, carrying the bound user.
		Intent open = new Intent(RuntimeEnvironment.getApplication(), SinaWeiboPublishActivity.class);
		open.putExtra("type", CommentTypeEnum.REPLY_THREAD.getId()).putExtra("id", 529L);
		open.putExtra("userDO", UserDOHolder.getUser(RuntimeEnvironment.getApplication()));
		Activity publish = AppHost.launch(SinaWeiboPublishActivity.class, open);
		// The tencent_pic button starts an authorize screen; its result code and intent are handed
		// back to the publish screen.
		publish.findViewById(R.id.tencent_pic).performClick();
		Activity authorize = next();
		shadowOf(publish).receiveResult(authorize.getIntent(), shadowOf(authorize).getResultCode(),
				shadowOf(authorize).getResultIntent());
		File album = new File(RuntimeEnvironment.getApplication().getCacheDir(), "album.jpg");
		jpeg(album);
		Media.path = album.getPath();
		// an album picture the media provider names, then one from a provider with no file column
		String[] picked = { "content://media/external/images/media/7", "content://docs/image/5" };
		File target = ImageCache.getLocalCacheManager().getTargetFile(CROP_FILE);
		// For each picked uri the crop is started on that same uri; its target file is written,
		// and the crop answers with no data intent.
		for (String uri : picked) {
			publish.findViewById(R.id.weiboUpdater_bottom_pic).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			shadowOf(publish).receiveResult(nextIntent(), Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
			Intent crop = nextIntent();
			assertEquals(uri, crop.getDataString());
			jpeg(target);
			shadowOf(publish).receiveResult(crop, Activity.RESULT_OK, null); // the crop answers with no data
			// The TRUE tag means a picture is attached, as crop also checks.
			assertEquals(Boolean.TRUE, publish.findViewById(R.id.updater_content_pic).getTag());
		}
		// Cleared so that the wait below sees only the post from this send.
		TAPI.lastPost = null;
		text(publish, R.id.weiboUpdater_edit, "陈列调整后");
		click(publish, "发送");
		finished(publish, Activity.RESULT_OK);
		until("reposted", new AppHost.Condition() {
			public boolean met() {
				return TAPI.lastPost != null;
			}
		});
		// The repost carries the crop target's path as its "pic".
		assertEquals(target.getPath(), new JSONObject(TAPI.lastPost).getString("pic"));
	}

	@Test
	public void newsReplyRepostsThroughBothWeiboServices() throws Exception {
		// Binds a second seed user, so the stored comment is checked under that nick.
		bind("retail01", "零售观察家", "retail123");
		Intent open = new Intent(RuntimeEnvironment.getApplication(), NewsDetailActivity.class);
		open.putExtra("id", 2L);
		Activity news = AppHost.launch(NewsDetailActivity.class, open);
		// Waits for the news detail to load before the reply button is used.
		AppHost.settle(500);
		click(news, "我来说几句");
		Activity publish = next();
		assertEquals(CommentTypeEnum.REPLY_NEWS.getId(), publish.getIntent().getIntExtra("type", 0));
		// A news reply has no picture button but shows the share row.
		assertEquals(View.GONE, publish.findViewById(R.id.weiboUpdater_bottom_pic).getVisibility());
		assertEquals(View.VISIBLE, publish.findViewById(R.id.share_layout).getVisibility());
		final LinkshopApplication app = (LinkshopApplication) publish.getApplication();
		// The sina_pic click sets its tag to 1 and stores an access token on the application, with
		// no further screen.
		publish.findViewById(R.id.sina_pic).performClick();
		assertEquals(1, publish.findViewById(R.id.sina_pic).getTag());
		assertNotNull(app.getAccessToken());
		// tencent_pic goes through an authorize screen whose result is handed back, after which
		// tag and token are set.
		publish.findViewById(R.id.tencent_pic).performClick();
		Activity authorize = next();
		shadowOf(publish).receiveResult(authorize.getIntent(), shadowOf(authorize).getResultCode(),
				shadowOf(authorize).getResultIntent());
		assertEquals(1, publish.findViewById(R.id.tencent_pic).getTag());
		assertNotNull(app.getoAuthV2().getAccessToken());
		text(publish, R.id.weiboUpdater_edit, "生鲜区调整得好");
		click(publish, "发送");
		finished(publish, Activity.RESULT_OK);
		// the repost runs after the reply is stored; each service's token is dropped once used
		until("reposted", new AppHost.Condition() {
			public boolean met() {
				return app.getAccessToken() == null && app.getoAuthV2().getAccessToken() == null;
			}
		});
		// No token upload failure toast was shown during the repost.
		assertFalse(ShadowToast.showedToast("token上传服务器失败"));
		// The newest comment on news 2 is this reply, under the bound user's nick.
		JSONObject comment = get("newsdetail?id=2").getJSONObject("data").getJSONArray("comments").getJSONObject(0);
		assertEquals("零售观察家", comment.getString("commentNick"));
		assertEquals("生鲜区调整得好", comment.getString("commentContent"));
	}

	@Test
	public void publishRefusedByServerKeepsScreenAndText() throws Exception {
		// Binds demo with a password the server refuses.
		bind("demo", "演示用户", "old-password");
		centre().findViewById(R.id.publish_comment_et).performClick();
		Activity publish = next();
		text(publish, R.id.weiboUpdater_edit, "发不出去的说说");
		click(publish, "发送");
		// The refusal is toasted, and both the screen and the typed text stay.
		toast("账号或密码错误，请重新登录");
		assertFalse(publish.isFinishing());
		assertEquals("发不出去的说说", textOf(publish, R.id.weiboUpdater_edit));
		// Read with the right password, the list still starts with 528, so nothing was stored.
		assertEquals(528, get("mylist?page=1&account=demo&password=" + md5("demo123")).getJSONArray("data")
				.getJSONObject(0).getInt("id"));
	}

	// ------------------------------------------------------------------ host side

	/** The system's media provider: names the album's file, and the camera output's content uri. */
	public static class Media extends ContentProvider {
		/**
		 * Shared between the tests and the provider: a test sets it before an album pick, and call
		 * overwrites it.
		 */
		static String path;

		public boolean onCreate() {
			return true;
		}

		/**
		 * Ignores uri, projection and selection: every query gets one row whose only column,
		 * _data, is path, so every uri under the authority names the same file.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "_data" });
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		/**
		 * Records arg as path and answers with the fixed content uri .../media/9 under
		 * EXTRA_STREAM.
		 */
		public Bundle call(String method, String arg, Bundle extras) {
			path = arg;
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/9"));
			return out;
		}

		/**
		 * Every uri reports the JPEG type.
		 */
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		/**
		 * Writes are not part of the flows here: insert returns null, and delete and update change
		 * nothing.
		 */
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Answers the crop the screen started: the cropped picture goes to ImageCache's target file. */
	private static void crop(Activity publish) throws Exception {
		// The next started intent must be the crop; it is consumed here.
		Intent crop = nextIntent();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		File target = ImageCache.getLocalCacheManager().getTargetFile(CROP_FILE);
		// The screen must give the cache target file as the crop output.
		assertEquals(Uri.fromFile(target), crop.getParcelableExtra("output"));
		jpeg(target);
		// Answers with an intent whose action string is the target's file uri, with empty extras.
		shadowOf(publish).receiveResult(crop, Activity.RESULT_OK,
				new Intent(Uri.fromFile(target).toString()).putExtras(new Bundle()));
		assertEquals(Boolean.TRUE, publish.findViewById(R.id.updater_content_pic).getTag());
	}

	/**
	 * Returns 0 for null or for any drawable that is not a BitmapDrawable, such as a placeholder.
	 */
	private static int width(Object drawable) {
		return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() : 0;
	}

	/**
	 * Writes a 40x30 solid-colour JPEG at quality 90, creating missing parent folders first.
	 */
	private static void jpeg(File file) throws Exception {
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff336699);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	private static HotThreadListActivity hotTab() {
		// Tab index 1 of the navigation screen is the hot list, which runs as the local activity
		// manager's current activity.
		NavigationActivity nav = AppHost.launch(NavigationActivity.class, new Intent());
		((TabHost) nav.findViewById(android.R.id.tabhost)).getTabWidget().getChildAt(1).performClick();
		return (HotThreadListActivity) nav.getLocalActivityManager().getCurrentActivity();
	}

	/** The user centre as its menu opens it. */
	private static Activity centre() {
		// The main_state click on the menu starts the user centre, taken by next.
		UserCenterMainActivity menu = AppHost.launch(UserCenterMainActivity.class, new Intent());
		menu.findViewById(R.id.main_state).performClick();
		return next();
	}

	/** Binds a seed user as LoginActivity does after a successful login. */
	private static void bind(String account, String nick, String password) {
		// Stores the plain password; direct server reads in get pass it through md5.
		UserDO user = new UserDO();
		user.setAccount(account);
		user.setNick(nick);
		user.setPassword(password);
		user.setSign("");
		user.setImgurl("noimg");
		UserDOHolder.saveUser(RuntimeEnvironment.getApplication(), user);
	}

	/** The login the caller started, filled in and sent; its result goes back to the caller. */
	private static void login(Activity caller, String account, String password) {
		// The caller must have just started LoginActivity; it has to finish with RESULT_OK before
		// the result is returned to the caller.
		Activity login = next();
		assertEquals(LoginActivity.class, login.getClass());
		text(login, R.id.account_edit, account);
		text(login, R.id.psw_edit, password);
		click(login, "登录");
		finished(login, Activity.RESULT_OK);
		shadowOf(caller).receiveResult(login.getIntent(), Activity.RESULT_OK, null);
	}

	private static Activity next() {
		// Waits with a 5000 limit for the next started screen and fails when none comes.
		Activity next = AppHost.startNext(5000);
		assertNotNull(next);
		return next;
	}

	private static Intent nextIntent() {
		// Takes the next started intent off the shadow application's queue, so each call sees the
		// one after.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(next);
		return next;
	}

	/**
	 * Waits until the activity is finishing, then checks the result code it set.
	 */
	private static void finished(final Activity a, int resultCode) {
		until(a.getClass().getSimpleName() + " finishes", new AppHost.Condition() {
			public boolean met() {
				return a.isFinishing();
			}
		});
		assertEquals(resultCode, shadowOf(a).getResultCode());
	}

	private static void toast(final String text) {
		until(text, new AppHost.Condition() {
			public boolean met() {
				// Compares only the latest toast, so an earlier match does not count.
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	private static void until(String what, AppHost.Condition condition) {
		// Fails with the label when AppHost.waitFor returns false within its 10000 limit.
		assertTrue(what, AppHost.waitFor(condition, 10000));
	}

	/** The comment list of a detail screen once it holds n rows. */
	private static ViewGroup shown(final Activity a, final int id, final int n) {
		until(n + " rows", new AppHost.Condition() {
			public boolean met() {
				// The view is looked up again on each poll, since the screen may not have it yet.
				ViewGroup g = (ViewGroup) a.findViewById(id);
				return g != null && g.getChildCount() == n;
			}
		});
		return (ViewGroup) a.findViewById(id);
	}

	/**
	 * Keeps only ThreadDO items; header, footer and other items are skipped.
	 */
	private static List<ThreadDO> threads(ListView list) {
		List<ThreadDO> threads = new ArrayList<ThreadDO>();
		Adapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof ThreadDO) {
				threads.add((ThreadDO) adapter.getItem(i));
			}
		}
		return threads;
	}

	/** The ids of the shown list once it holds n threads. */
	private static List<Long> ids(final ListView list, final int n) {
		// Waits until the list is visible and holds exactly n threads, then reads their ids in
		// order.
		until(n + " threads", new AppHost.Condition() {
			public boolean met() {
				return list.getVisibility() == View.VISIBLE && threads(list).size() == n;
			}
		});
		List<Long> ids = new ArrayList<Long>();
		for (ThreadDO t : threads(list)) {
			ids.add(t.getId());
		}
		return ids;
	}

	private static int position(ListView list, long id) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			// && binds tighter than ||, so an item matches as a ThreadDO or as a MixDO with this
			// id; -1 when none does.
			if (o instanceof ThreadDO && ((ThreadDO) o).getId() == id || o instanceof MixDO && ((MixDO) o).getId() == id) {
				return i;
			}
		}
		return -1;
	}

	/** Scrolls to the last row, then drags up a little, as a finger at the bottom of the list does. */
	private static void bottom(ListView list) {
		// Selects the last row first, so the drag happens at the end of the list.
		list.setSelection(list.getCount() - 1);
		AppHost.settle(100);
		drag(list, 300, 100);
	}

	/** Pulls the list down from its top far enough to refresh. */
	private static void pull(ListView list) {
		list.setSelection(0);
		AppHost.settle(100);
		// From y 10 down to y 900, past the distance that triggers a refresh.
		drag(list, 10, 900);
	}

	private static void drag(View v, int fromY, int toY) {
		// Down, four moves at quarter steps, then up at 60 ms; for 10 to 900 the moves land at y
		// 232, 455, 677 and 900 in integer maths.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
		for (int i = 1; i <= 4; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50,
					fromY + (toY - fromY) * i / 4, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 50, toY, 0));
		AppHost.settle(100);
	}

	private static void tap(View v, int y) {
		// A down and an up 50 ms apart at the same point, read as a tap.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, y, 0));
	}

	private static ImageSpan[] spans(TextView v) {
		CharSequence s = v.getText();
		// Plain text, with no spans, gives an empty array instead of null.
		return s instanceof Spanned ? ((Spanned) s).getSpans(0, s.length(), ImageSpan.class) : new ImageSpan[0];
	}

	private static void text(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String textOf(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String textOf(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Clicks the shown view with this text, or the clickable view holding it. */
	private static void click(final Activity a, final String text) {
		// A one-slot array lets the anonymous condition hand the found view out.
		final View[] v = new View[1];
		until(text, new AppHost.Condition() {
			public boolean met() {
				return (v[0] = AppHost.find(a.getWindow().getDecorView(), text)) != null;
			}
		});
		// performClick returns true only when a click listener ran, so a view that ignores clicks
		// fails here.
		assertTrue(v[0].performClick());
	}

	/** A reply of the server replacement, read as a client would. */
	private static JSONObject get(String path) throws Exception {
		InputStream in = new URL("http://127.0.0.1:" + AppHost.PORT + "/" + path).openStream();
		try {
			// The \A delimiter makes the whole body one token, read as UTF-8.
			return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		} finally {
			in.close();
		}
	}

	private static String md5(String password) {
		// Hashes the password bytes as the server's account queries expect.
		return MD5.getMD5(password.getBytes());
	}
}
