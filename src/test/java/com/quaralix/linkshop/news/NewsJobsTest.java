/*
 * End-to-end tests of the news screens, run under Robolectric against the stub server. Each test
 * resets the server to seed data and clears the DAO factory. It then enters through the launcher
 * and first-run pages and acts only by clicking shown texts, dragging lists and calling lifecycle
 * methods. The helpers wrap AppHost waits in assertions, so any condition not met within ten
 * seconds fails the test. Expected counts, titles, ids and type codes all come from the server's
 * seed data.
 */
package com.quaralix.linkshop.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quaralix.linkshop.R;
import com.quaralix.linkshop.activities.LoginActivity;
import com.quaralix.linkshop.activities.NavigationActivity;
import com.quaralix.linkshop.activities.NewsDetailActivity;
import com.quaralix.linkshop.activities.NewsHouseActivity;
import com.quaralix.linkshop.activities.NewsListActivity;
import com.quaralix.linkshop.activities.NewsSearchActivity;
import com.quaralix.linkshop.activities.SinaWeiboPublishActivity;
import com.quaralix.linkshop.activities.SubjectListActivity;
import com.quaralix.linkshop.activities.WelcomeActivity;
import com.quaralix.linkshop.androidext.LinkshopApplication;
import com.quaralix.linkshop.biz.NewsDO;
import com.quaralix.linkshop.biz.SubjectDO;
import com.quaralix.linkshop.db.dao.DAOFactory;
import com.quaralix.linkshop.db.dao.NewsDAO;
import com.quaralix.linkshop.host.AppHost;
import com.quaralix.linkshop.localcache.ImageCache;
import com.quaralix.linkshop.util.cache.LRUCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The news jobs as a user runs them: launcher, navigation, news tab, and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class NewsJobsTest {
	/**
	 * Title of the row at adapter position 2 after the first headlines load; several tests open or
	 * compare it.
	 */
	private static final String NEWEST = "沃尔玛宣布在华新开门店计划";

	@Before
	public void setUp() throws Exception {
		// A fresh server per test, so comments, favourites and follows do not carry over; the DAO
		// factory is cleared because each test has a new application context.
		AppHost.server(true);
		AppHost.forgetDaoFactory();
	}

	// ------------------------------------------------------------------ jobs

	@Test
	public void newsListTabsGalleryRefreshAndMore() {
		NewsListActivity news = newsTab();
		ListView list = (ListView) news.findViewById(R.id.item_list_view_images);
		// "0" must be among each row's "|"-separated type codes, and exactly 8 rows are needed.
		waitRows(list, NewsDO.class, "0", 8);
		// The position is an adapter position, counting the list's header rows.
		assertEquals(NEWEST, shownTitle(list, 2));
		final AdapterView<?> gallery = (AdapterView<?>) news.findViewById(R.id.autoGallery);
		assertTrue(AppHost.waitFor(new AppHost.Condition() {
			public boolean met() {
				return gallery.isShown() && gallery.getCount() == 4;
			}
		}, 10000));
		gallery.performItemClick(null, 1, 1); // iszt 1: a subject
		// startNext launches whatever the gallery click started; a subject slide must open
		// SubjectListActivity.
		Activity subject = AppHost.startNext(5000);
		assertTrue(subject instanceof SubjectListActivity);
		assertTrue(texts(subject).contains("超市生鲜经营专题"));
		gallery.performItemClick(null, 0, 0); // iszt 0: a news
		Activity detail = AppHost.startNext(5000);
		assertTrue(detail instanceof NewsDetailActivity);
		// The news slide passes its id as the long extra "id"; 48 is that slide's seed id.
		assertEquals(48L, detail.getIntent().getLongExtra("id", 0));

		// codes[t] pairs with tabs[t]: tab 2 must load rows carrying "4", tab 3 rows carrying "3",
		// and so on, ending on tab 4 with code "a".
		String[] codes = {"4", "3", "8", "98", "a"};
		int[] tabs = {2, 3, 5, 6, 4};
		for (int t = 0; t < codes.length; t++) {
			tab(news, tabs[t]);
			waitRows(list, NewsDO.class, codes[t], 8);
		}
		// exclusive: 9 news, so the second page is short; a refresh brings page 1 back
		toBottom(list);
		waitRows(list, NewsDO.class, "a", 9);
		// The footer is the last adapter position; its text marks that no page is left.
		assertTrue(AppHost.texts(footer(list)).contains("没有更多了"));
		pull(list);
		// Back to 8 rows with code "a" after the pull-to-refresh.
		waitRows(list, NewsDO.class, "a", 8);
	}

	@Test
	public void offlineTheStoredPagesComeBack() {
		NewsListActivity news = newsTab();
		ListView list = (ListView) news.findViewById(R.id.item_list_view_images);
		final AdapterView<?> gallery = (AdapterView<?>) news.findViewById(R.id.autoGallery);
		waitRows(list, NewsDO.class, "0", 8);
		assertTrue(AppHost.waitFor(new AppHost.Condition() {
			public boolean met() {
				return gallery.getCount() == 4;
			}
		}, 10000));
		tab(news, 2);
		waitRows(list, NewsDO.class, "4", 8);
		// Reads the local store directly through a DAO built on the activity's context.
		final NewsDAO stored = new NewsDAO(news);
		assertTrue(AppHost.waitFor(new AppHost.Condition() {
			public boolean met() {
				// Going offline is only meaningful once page 1 of code "4" has been stored.
				return stored.selectWithType("4", 1).size() == 8;
			}
		}, 10000));
		AppHost.stopServer();
		((LinkshopApplication) news.getApplication()).setCurrentNet(-1);
		// With the server gone and setCurrentNet(-1), the headlines tab must be filled from
		// storage.
		tab(news, 0);
		// headlines page 1 and the stores page hold 10 headlines, a stored page is 10
		waitRows(list, NewsDO.class, "0", 10);
		// The stored rows keep the same order, with the newest still at position 2.
		assertEquals(NEWEST, shownTitle(list, 2));
		assertEquals(4, gallery.getCount());
	}

	@Test
	public void subjectsAndTheNewsOfOne() {
		NewsListActivity news = newsTab();
		tab(news, 1);
		ListView subjects = (ListView) news.findViewById(R.id.item_list_view_subjects);
		// A null code skips the type check, which only NewsDO rows have.
		waitRows(subjects, SubjectDO.class, null, 20);
		assertEquals("年度零售大事", ((TextView) row(subjects, 1).findViewById(R.id.subject_title)).getText());
		toBottom(subjects);
		waitRows(subjects, SubjectDO.class, null, 23);
		// count - 1 is the footer, so count - 2 is the last subject.
		int last = subjects.getCount() - 2;
		assertEquals("超市生鲜经营专题", ((SubjectDO) subjects.getItemAtPosition(last)).getTitle());
		// Passes the row view, position and id as a tap on the list would.
		subjects.performItemClick(row(subjects, last), last, 0);
		SubjectListActivity subject = (SubjectListActivity) AppHost.startNext(5000);
		assertTrue(texts(subject).contains("超市生鲜经营专题"));
		ListView list = (ListView) subject.findViewById(R.id.item_list_view_subject);
		waitRows(list, NewsDO.class, null, 10); // subject 1 holds 11 news, 10 a page
		toBottom(list);
		waitRows(list, NewsDO.class, null, 11);
		// With the header at position 0, position 11 is the eleventh and last news.
		assertEquals("永辉超市生鲜直采模式解析", shownTitle(list, 11));
		for (NewsDO n : rows(list, NewsDO.class)) {
			// Each row must be one of subject 1's eleven seed news; the title is the failure
			// message.
			assertTrue(n.getTitle(), Arrays.asList(1L, 2L, 8L, 12L, 17L, 21L, 26L, 30L, 35L, 40L, 45L).contains(n.getId()));
		}
	}

	@Test
	public void newsDetailCommentsNeighboursAndFavourite() {
		final NewsDetailActivity detail = openNewest();
		// Header line with time and comment count, rendered as one exact text.
		assertTrue(texts(detail).contains("发表时间:05-11 08:00     12评论"));
		final TextView content = (TextView) detail.findViewById(R.id.news_detail_content);
		assertTrue(AppHost.waitFor(new AppHost.Condition() {
			public boolean met() {
				if (!(content.getText() instanceof Spanned)) {
					return false;
				}
				Spanned s = (Spanned) content.getText();
				ImageSpan[] spans = s.getSpans(0, s.length(), ImageSpan.class);
				// the inline picture fetched from the server (240x160), not the placeholder
				return spans.length == 1 && spans[0].getSource().endsWith("/img/newsc48.png")
						&& spans[0].getDrawable().getBounds().equals(new Rect(0, 0, 240, 160));
			}
		}, 10000));
		assertTrue(content.getText().toString().contains("记者近日从业内了解到"));
		final ViewGroup comments = (ViewGroup) detail.findViewById(R.id.news_detail_comment_list);
		// Ten child views means the first comment page is in.
		waitChildren(comments, 10);
		assertTrue(AppHost.texts(comments).contains("有机会去实地看看"));
		AppHost.stopServer(); // a load more that fails asks for the same page again
		click(detail, "加载更多");
		// The progress bar hiding marks the end of the failed attempt.
		final View loading = detail.findViewById(R.id.load_more_progress_bar);
		assertTrue(AppHost.waitFor(new AppHost.Condition() {
			public boolean met() {
				return loading.getVisibility() != View.VISIBLE;
			}
		}, 10000));
		AppHost.server(true);
		click(detail, "加载更多");
		// Twelve means the retry appended the two comments on page 2, so the failed attempt
		// skipped no page.
		waitChildren(comments, 12);
		assertTrue(AppHost.texts(comments).contains("说得很有道理"));
		click(detail, "加载更多");
		// A third load finds nothing more and only shows a toast.
		assertTrue(AppHost.waitFor(new AppHost.Condition() {
			public boolean met() {
				return ShadowToast.showedToast("已经没有更多评论");
			}
		}, 10000));

		final View house = detail.findViewById(R.id.house_tag);
		detail.findViewById(R.id.house_layout).performClick();
		// The tag on house_tag carries the favourite state: 1 after adding, 0 after removing.
		waitTag(house, 1);
		assertTrue(ShadowToast.showedToast("收藏成功"));
		detail.findViewById(R.id.house_layout).performClick();
		waitTag(house, 0);
		assertTrue(ShadowToast.showedToast("取消收藏成功"));

		assertFalse(detail.findViewById(R.id.news_detail_prefix).isShown()); // the newest has no previous
		click(detail, "下一篇");
		// Next finishes the current detail screen before the next one is launched.
		assertTrue(detail.isFinishing());
		NewsDetailActivity next = (NewsDetailActivity) AppHost.startNext(5000);
		waitText(next, "独家：服装零售商的会员营销");
		click(next, "上一篇");
		// Previous on the second item leads back to the newest.
		waitText(AppHost.startNext(5000), NEWEST);
	}

	@Test
	public void publishCommentLogsInFirstAndReachesTheServer() {
		NewsDetailActivity detail = openNewest();
		final ViewGroup comments = (ViewGroup) detail.findViewById(R.id.news_detail_comment_list);
		waitChildren(comments, 10);
		// Commenting needs a login, so LoginActivity opens first.
		click(detail, "我来说几句");
		login(detail);
		// Once the login result is back, the detail screen starts the publish screen.
		SinaWeiboPublishActivity publish = (SinaWeiboPublishActivity) AppHost.startNext(5000);
		click(publish, "发送");
		// Empty text gives a toast and the screen stays open.
		assertTrue(ShadowToast.showedToast("内容不能为空"));
		assertFalse(publish.isFinishing());
		((TextView) publish.findViewById(R.id.weiboUpdater_edit)).setText("门店调整值得关注");
		click(publish, "发送");
		// The publish screen finishes and its result reaches the detail screen the way the system
		// would deliver it.
		returnResult(detail, publish);
		assertTrue(AppHost.waitFor(new AppHost.Condition() {
			public boolean met() {
				List<String> t = AppHost.texts(comments);
				// The new comment comes first, under the seed account's display name.
				return t.size() > 1 && t.get(0).equals("演示用户") && t.contains("门店调整值得关注");
			}
		}, 10000));
	}

	@Test
	public void searchHistoryAndFollowingKeys() {
		NewsListActivity news = newsTab();
		click(news, "搜索");
		NewsSearchActivity search = (NewsSearchActivity) AppHost.startNext(5000);
		ListView list = (ListView) search.findViewById(R.id.item_list_view_search);
		search(search, "超市");
		// First page of 10, and every title must contain the keyword.
		waitRows(list, NewsDO.class, null, 10);
		for (NewsDO n : rows(list, NewsDO.class)) {
			assertTrue(n.getTitle(), n.getTitle().contains("超市"));
		}
		toBottom(list);
		// Page 2 brings the total to 14.
		waitRows(list, NewsDO.class, null, 14);
		final TextView key = (TextView) search.findViewById(R.id.head_btn1);
		assertEquals("超市", key.getText().toString());
		assertEquals("社区超市", ((TextView) search.findViewById(R.id.head_btn2)).getText().toString());
		assertFalse(search.findViewById(R.id.head_btn3).isShown());
		// 0 means the keyword is not followed.
		assertEquals(0, key.getTag());

		key.performClick(); // not logged in: login first, then the search runs again
		login(search);
		waitTag(key, 1); // the seed account follows it
		key.performClick();
		waitTag(key, 0);
		// Unfollowing is confirmed by a toast.
		assertTrue(ShadowToast.showedToast("取消关注"));
		key.performClick();
		waitTag(key, 1);
		search(search, "超市"); // the state the server keeps; a full first page, so more to load
		assertEquals(1, key.getTag());
		assertEquals(View.VISIBLE, search.findViewById(R.id.toast_next_page).getVisibility());
		key.performClick();
		waitTag(key, 0);
		search(search, "超市");
		assertEquals(0, key.getTag());
		search(search, "沃尔玛"); // one key: the second button of the last search goes
		assertFalse(search.findViewById(R.id.head_btn2).isShown());

		// The news tab activity is still live, so its search button can be clicked again.
		click(search, "返回");
		click(news, "搜索");
		NewsSearchActivity again = (NewsSearchActivity) AppHost.startNext(5000);
		AutoCompleteTextView input = ((com.quaralix.linkshop.activities.common.AdvancedAutoCompleteTextView) again
				.findViewById(R.id.sreach_input)).getAutoCompleteTextView();
		// Focus makes the input offer its history through the adapter.
		input.requestFocus();
		AppHost.settle(300);
		assertEquals(2, input.getAdapter().getCount()); // each keyword once
		// With two keywords, each once, the other keyword searched later sits at 0 and this one at
		// 1.
		assertEquals("超市", input.getAdapter().getItem(1));
	}

	@Test
	public void favouritesFromTheUserCentre() throws Exception {
		NewsDetailActivity detail = openNewest();
		detail.findViewById(R.id.house_layout).performClick();
		waitTag(detail.findViewById(R.id.house_tag), 1);
		// The detail screen closes; NavigationActivity is looked up through the application.
		click(detail, "返回");
		NavigationActivity nav = (NavigationActivity) ((LinkshopApplication) detail.getApplication())
				.getActivity(NavigationActivity.class);
		// iv4 switches the tab host to the user centre, which the shadow manager then reports as
		// current.
		nav.findViewById(R.id.iv4).performClick();
		Activity centre = nav.getLocalActivityManager().getCurrentActivity();
		login(centre);
		click(centre, "我的收藏");
		NewsHouseActivity house = (NewsHouseActivity) AppHost.startNext(5000);
		ListView list = (ListView) house.findViewById(R.id.item_list_view_search);
		waitRows(list, NewsDO.class, null, 1);
		assertEquals(NEWEST, shownTitle(list, 0));
		list.performItemClick(row(list, 0), 0, 0);
		NewsDetailActivity shown = (NewsDetailActivity) AppHost.startNext(5000);
		waitText(shown, NEWEST);
		click(shown, "下一篇");
		NewsDetailActivity next = (NewsDetailActivity) AppHost.startNext(5000);
		waitText(next, "独家：服装零售商的会员营销");
		next.findViewById(R.id.house_layout).performClick();
		waitTag(next.findViewById(R.id.house_tag), 1);
		// Pausing and resuming the favourites screen makes it read its page again, now with the
		// second favourite.
		Instrumentation host = ActivityThread.currentActivityThread().getInstrumentation();
		host.callActivityOnPause(house);
		host.callActivityOnResume(house);
		Thread.sleep(1000); // the page is read meanwhile; the main looper does not run
		assertEquals(2, list.getAdapter().getCount()); // the rows change on the UI thread only
		waitRows(list, NewsDO.class, null, 2);
	}

	@Test
	public void newsListFootersGalleryOrderAndFailedRefresh() throws Exception {
		NewsListActivity news = newsTab();
		ListView list = (ListView) news.findViewById(R.id.item_list_view_images);
		waitRows(list, NewsDO.class, "0", 8);
		final AdapterView<?> gallery = (AdapterView<?>) news.findViewById(R.id.autoGallery);
		// A null before accepts any adapter that has four items.
		waitSlides(gallery, null);
		// the first slide's picture is no longer cached, the others are
		@SuppressWarnings("unchecked")
		List<NewsDO> slides = (List<NewsDO>) field(NewsListActivity.class, "imgNewsList").get(news);
		// getNameByUrl gives the cache name of the first slide's picture. Removing it from disk
		// and from the memory LRU makes the refresh fetch it again.
		String name = news.getNameByUrl(slides.get(0).getImgUrl());
		ImageCache.getLocalCacheManager().getTargetFile(name).delete();
		@SuppressWarnings("unchecked")
		LRUCache<String, ?> memory = (LRUCache<String, ?>) field(ImageCache.class, "memoryCache").get(null);
		memory.remove(name);
		// The adapter before the refresh; waitSlides demands a different instance.
		Object shown = gallery.getAdapter();
		pull(list);
		waitSlides(gallery, shown);

		toBottom(list); // the news footer shows, then the subject list lays out its own
		tab(news, 1);
		ListView subjects = (ListView) news.findViewById(R.id.item_list_view_subjects);
		waitRows(subjects, SubjectDO.class, null, 20);
		toBottom(subjects);
		waitRows(subjects, SubjectDO.class, null, 23);
		assertTrue(AppHost.texts(footer(subjects)).contains("没有更多了"));
		assertNotSame(footer(list), footer(subjects)); // a view has one parent

		AppHost.stopServer();
		tab(news, 0); // stored rows, and a refresh that fails
		final TextView tips = (TextView) row(list, 0).findViewById(R.id.head_tipsTextView);
		// Right after the switch the header shows the refreshing text.
		assertEquals("正在刷新...", tips.getText().toString());
		assertTrue(AppHost.waitFor(new AppHost.Condition() {
			public boolean met() {
				// The header returns to its pull text once the refresh has failed.
				return tips.getText().toString().equals("下拉刷新");
			}
		}, 10000));
	}

	@Test
	public void subjectNewsAfterFailedLoads() {
		// Opens subject 1 directly, without the news tab.
		SubjectListActivity subject = AppHost.launch(SubjectListActivity.class, subjectIntent());
		ListView list = (ListView) subject.findViewById(R.id.item_list_view_subject);
		waitRows(list, NewsDO.class, null, 10);
		AppHost.stopServer();
		toBottom(list); // page 2 fails
		// Gives the failed page 2 request time to end.
		AppHost.settle(300);
		AppHost.server(true);
		drag(list, 100, 300);
		toBottom(list); // and is asked for again
		waitRows(list, NewsDO.class, null, 11);
		AppHost.stopServer();
		final TextView updated = (TextView) row(list, 0).findViewById(R.id.head_lastUpdatedTextView);
		pull(list); // a refresh that fails ends
		assertTrue(AppHost.waitFor(new AppHost.Condition() {
			public boolean met() {
				// A last-updated text means the failed refresh has completed.
				return updated.getText().toString().startsWith("最近更新");
			}
		}, 10000));
	}

	@Test
	public void subjectListClosesAtOnceWhileTheServerIsSlow() throws Exception {
		AppHost.stopServer();
		ServerSocket silent = new ServerSocket(AppHost.PORT); // takes the request, never answers
		try {
			ActivityController<SubjectListActivity> subject = Robolectric
					.buildActivity(SubjectListActivity.class, subjectIntent()).setup();
			// Lets the load reach the socket, which never answers.
			AppHost.settle(300);
			long start = System.currentTimeMillis();
			subject.destroy();
			shadowOf(Looper.getMainLooper()).idle();
			// Destroy plus one idle must finish within 3 seconds while the request is still open.
			assertTrue(System.currentTimeMillis() - start < 3000);
		} finally {
			silent.close();
		}
	}

	// ------------------------------------------------------------------ helpers

	static Intent subjectIntent() {
		// Subject 1 with its title, as the tests that launch SubjectListActivity directly expect.
		return new Intent().putExtra("id", 1L).putExtra("title", "超市生鲜经营专题");
	}

	/**
	 * Opens a private field for reading; static fields are read with get(null).
	 */
	static Field field(Class<?> type, String name) throws NoSuchFieldException {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Waits for a gallery of four pictures, none missing, other than the one shown before. */
	static void waitSlides(final AdapterView<?> gallery, final Object before) {
		assertTrue(AppHost.waitFor(new AppHost.Condition() {
			public boolean met() {
				// Identity check: the same adapter means no new load has arrived yet.
				if (gallery.getAdapter() == before || gallery.getCount() != 4) {
					return false;
				}
				for (int i = 0; i < 4; i++) {
					if (gallery.getAdapter().getItem(i) == null) {
						return false;
					}
				}
				return true;
			}
		}, 10000));
	}

	/** Launcher, first-run pages, enter, navigation: the news tab as the app starts it. */
	static NewsListActivity newsTab() {
		AppHost.launch(WelcomeActivity.class, new Intent(Intent.ACTION_MAIN));
		Activity first = AppHost.startNext(5000);
		ViewPager pager = (ViewPager) first.findViewById(R.id.my_welcome);
		// Jumps to the last page, where btn1 is; settle lets the pager lay it out.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		AppHost.settle(100);
		first.findViewById(R.id.btn1).performClick();
		NavigationActivity nav = (NavigationActivity) AppHost.startNext(5000);
		// The news tab is the one the navigation screen starts on.
		return (NewsListActivity) nav.getLocalActivityManager().getCurrentActivity();
	}

	/** The newest headline opened from the news tab. */
	static NewsDetailActivity openNewest() {
		ListView list = (ListView) newsTab().findViewById(R.id.item_list_view_images);
		waitRows(list, NewsDO.class, "0", 8);
		// Position 2 is the newest headline, as in the list test.
		list.performItemClick(row(list, 2), 2, 0);
		NewsDetailActivity detail = (NewsDetailActivity) AppHost.startNext(5000);
		waitText(detail, NEWEST);
		return detail;
	}

	/** The login screen the caller opened: a seed account logs in, the result goes back. */
	static void login(Activity caller) {
		// The caller must already have triggered the login screen; this only takes it from the
		// started queue.
		Activity login = AppHost.startNext(5000);
		assertTrue(login instanceof LoginActivity);
		((TextView) login.findViewById(R.id.account_edit)).setText("demo");
		((TextView) login.findViewById(R.id.psw_edit)).setText("demo123");
		click(login, "登录");
		returnResult(caller, login);
	}

	/**
	 * Waits for the started screen to finish; the screen that started it, paused meanwhile, gets
	 * the result and resumes.
	 */
	static void returnResult(Activity caller, final Activity started) {
		assertTrue(AppHost.waitFor(new AppHost.Condition() {
			public boolean met() {
				return started.isFinishing();
			}
		}, 10000));
		Instrumentation host = ActivityThread.currentActivityThread().getInstrumentation();
		// Pause, result, then resume, the order the system uses, so the caller's result handling
		// runs while it is paused.
		host.callActivityOnPause(caller);
		// The result code and data come from the finished activity's shadow, together with the
		// intent it was started with.
		shadowOf(caller).receiveResult(started.getIntent(), shadowOf(started).getResultCode(),
				shadowOf(started).getResultIntent());
		host.callActivityOnResume(caller);
		AppHost.settle(50);
	}

	static void search(NewsSearchActivity search, String keyword) {
		((com.quaralix.linkshop.activities.common.AdvancedAutoCompleteTextView) search
				.findViewById(R.id.sreach_input)).getAutoCompleteTextView().setText(keyword);
		click(search, "搜索");
		waitSearch(search);
	}

	/** The list shows again when a search reply is in, after the keys it carries. */
	static void waitSearch(final NewsSearchActivity search) {
		assertTrue(AppHost.waitFor(new AppHost.Condition() {
			public boolean met() {
				return search.findViewById(R.id.item_list_view_search).isShown();
			}
		}, 10000));
	}

	static String texts(Activity a) {
		return AppHost.texts(a.getWindow().getDecorView()).toString();
	}

	static void waitText(final Activity a, final String text) {
		assertTrue(text, AppHost.waitFor(new AppHost.Condition() {
			public boolean met() {
				return AppHost.texts(a.getWindow().getDecorView()).contains(text);
			}
		}, 10000));
	}

	static void waitChildren(final ViewGroup group, final int n) {
		assertTrue(AppHost.waitFor(new AppHost.Condition() {
			public boolean met() {
				return group.getChildCount() == n;
			}
		}, 10000));
	}

	static void waitTag(final View v, final int tag) {
		assertTrue(AppHost.waitFor(new AppHost.Condition() {
			public boolean met() {
				// A null or non-Integer tag never matches.
				return Integer.valueOf(tag).equals(v.getTag());
			}
		}, 10000));
	}

	/** Clicks the shown text, that is the clickable view holding it. */
	static void click(Activity a, String text) {
		// Searches the whole decor view; the assertion message names the missing text.
		View v = AppHost.find(a.getWindow().getDecorView(), text);
		assertNotNull(text, v);
		v.performClick();
		// Lets work posted by the click run.
		AppHost.settle(50);
	}

	/** The items of a type the list shows (header and footer left out). */
	static <T> List<T> rows(ListView list, Class<T> type) {
		List<T> l = new ArrayList<T>();
		for (int i = 0; i < list.getCount(); i++) {
			Object o = list.getItemAtPosition(i);
			// Header and footer items are not of the type and are skipped.
			if (type.isInstance(o)) {
				l.add(type.cast(o));
			}
		}
		return l;
	}

	/** Waits for n rows; a news code, when given, must be among each row's categories. */
	static <T> void waitRows(final ListView list, final Class<T> type, final String code, final int n) {
		// The failure message shows the code and the current row count, such as "4: 7".
		assertTrue(code + ": " + rows(list, type).size(), AppHost.waitFor(new AppHost.Condition() {
			public boolean met() {
				List<T> rows = rows(list, type);
				for (T r : rows) {
					// Applied only with a code: "0|4" splits to ["0", "4"], which contains "4".
					// The bar is escaped because split takes a regex.
					if (code != null && !Arrays.asList(((NewsDO) r).getType().split("\\|")).contains(code)) {
						return false;
					}
				}
				// Exact count, so extra rows fail the wait as well.
				return rows.size() == n;
			}
		}, 10000));
	}

	/** The view the list shows at a position, through its own adapter. */
	static View row(ListView list, int position) {
		// Builds a new row view from the adapter (no convertView) instead of reading the on-screen
		// child; positions include headers.
		return list.getAdapter().getView(position, null, list);
	}

	static View footer(ListView list) {
		// The last adapter position is the footer.
		return row(list, list.getCount() - 1);
	}

	static String shownTitle(ListView list, int position) {
		return ((TextView) row(list, position).findViewById(R.id.news_list_news_title)).getText().toString();
	}

	static void tab(NewsListActivity news, int position) {
		GridView bar = (GridView) ((LinearLayout) news.findViewById(R.id.navi_layout)).getChildAt(0);
		// The tab bar is the first child of navi_layout; the click passes the position as both
		// position and id.
		bar.performItemClick(bar.getChildAt(position), position, position);
	}

	static void drag(View v, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		// Horizontal middle of the view.
		float x = v.getWidth() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
		// Ten evenly spaced moves 10 ms apart: from 100 to 300 they are 120, 140, … 300, then up
		// at t+120.
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x,
					fromY + (toY - fromY) * i / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, toY, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150)); // the clock passes the gesture's end
		AppHost.settle(50);
	}

	/** The user scrolls back to the top, pulls the list down and lets go. */
	static void pull(ListView list) {
		// Back to the top so the header is the first row the pull drags.
		list.setSelection(0);
		AppHost.settle(100);
		// A 990-pixel downward drag.
		drag(list, 10, 1000);
	}

	/** The user scrolls the list up until its last row shows. */
	static void toBottom(ListView list) {
		// At most 20 upward drags, stopping once the last adapter position is visible.
		for (int i = 0; i < 20 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
			drag(list, list.getHeight() - 10, 10);
		}
		// One drag always follows, so even a list already showing its last row gets a gesture at
		// its end.
		drag(list, list.getHeight() - 10, 10);
	}
}
