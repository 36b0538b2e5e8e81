/*
 * Drives the app's activities under Robolectric the way a user would. Each test opens the
 * navigation, clicks views found by their text, and waits through AppHost.waitFor until async
 * loads or server replies reach the views before it asserts. Screens started by a click are taken
 * in order from AppHost.startNext. When a screen finishes, back passes its result to its caller by
 * hand. Logged-in state is set directly through UserDOHolder, and AppHost.server(true) runs before
 * every test.
 */
package com.quaralix.linkshop.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.quaralix.linkshop.R;
import com.quaralix.linkshop.biz.MixDO;
import com.quaralix.linkshop.biz.NewsDO;
import com.quaralix.linkshop.biz.UserDO;
import com.quaralix.linkshop.common.UserDOHolder;
import com.quaralix.linkshop.db.dao.DAOFactory;
import com.quaralix.linkshop.db.dao.DaoNames;
import com.quaralix.linkshop.db.dao.NewsDetailDAO;
import com.quaralix.linkshop.db.entity.NewsDetailInDB;
import com.quaralix.linkshop.host.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Register, login and logout, the user centre and following keywords, run as a user runs them:
 * from the fourth tab of the navigation against the server replacement with its seed data.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * Set by openUserTab; current() and back() read the tab host through it, so every test must
	 * call openUserTab before either of them.
	 */
	private ActivityController<NavigationActivity> nav;

	@Before
	public void seed() {
		AppHost.server(true);
	}

	@Test
	public void register() {
		// With no user stored, the user tab shows the login screen, which the cast checks.
		LoginActivity login = (LoginActivity) openUserTab();
		click(login, "注册");
		RegisterActivity register = (RegisterActivity) AppHost.startNext(5000);
		// Each row holds account, nick, password and the expected alert. Each row breaks exactly
		// one length rule (3, 3 and 5 characters), while the other two fields stay valid.
		String[][] refused = { { "abc", "新来的人", "secret1", "账号长度为：4 ~ 20 个字符" },
				{ "newbie", "新来的", "secret1", "昵称长度为：4 ~ 20 个字符" },
				{ "newbie", "新来的人", "12345", "密码长度为：6 ~ 20 个字符" } };
		for (String[] r : refused) {
			fill(register, R.id.register_account, r[0], R.id.register_nick, r[1], R.id.register_psw, r[2]);
			click(register, "注册");
			// These refusals appear as an alert dialog, not a toast.
			assertEquals(r[3], alertMessage());
		}
		// demo is already a seed account, so the server refuses it: the screen stays open and no
		// user is stored.
		fill(register, R.id.register_account, "demo", R.id.register_nick, "新来的人", R.id.register_psw, "secret1");
		click(register, "注册");
		assertEquals("该账号已被注册", toast());
		assertFalse(register.isFinishing());
		assertNull(UserDOHolder.getUser(register));

		// A new account succeeds: the register screen finishes back to login, which by then holds
		// the new user.
		fill(register, R.id.register_account, "newbie", R.id.register_nick, "新来的人", R.id.register_psw, "secret1");
		click(register, "注册");
		back(register, login);
		UserDO bound = UserDOHolder.getUser(login);
		assertEquals("newbie", bound.getAccount());
		assertEquals("新来的人", bound.getNick());
		// Back on the navigation, the user tab shows the new nick.
		back(login, current());
		assertTrue(shown(current()).contains("新来的人"));
		// the server knows the new account: its own (empty) list is served to it
		click(current(), "我的动态");
		// A new account's centre shows its no-comments view once the list request has ended, so
		// the test polls that visibility.
		final View none = AppHost.startNext(5000).findViewById(R.id.user_center_no_comments);
		assertTrue(AppHost.waitFor(new AppHost.Condition() {
			public boolean met() {
				return none.getVisibility() == View.VISIBLE;
			}
		}, 5000));
	}

	@Test
	public void loginAndLogout() {
		LoginActivity login = (LoginActivity) openUserTab();
		// A wrong password is refused by a toast and the login screen stays open, ready to take
		// the right password.
		fill(login, R.id.account_edit, "demo", R.id.psw_edit, "wrong12");
		click(login, "登录");
		assertEquals("密码错误", toast());
		assertFalse(login.isFinishing());
		fill(login, R.id.psw_edit, "demo123");
		click(login, "登录");
		back(login, current());
		// Login reports RESULT_OK to its caller. The stored user carries the nick and avatar from
		// the server's reply, not only what was typed.
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		UserDO bound = UserDOHolder.getUser(login);
		assertEquals("演示用户", bound.getNick());
		assertTrue(bound.getImgurl().endsWith("/img/avatar1.png"));
		assertTrue(shown(current()).contains("关注零售行业动态"));

		click(current(), "我的动态");
		UserCenterActivity centre = (UserCenterActivity) AppHost.startNext(5000);
		// Logout asks for confirmation; only the positive button clears the user, and the centre
		// then shows its own login form.
		click(centre, "注销");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.settle(50);
		assertNull(UserDOHolder.getUser(centre));
		assertTrue(shown(centre).contains("请先登录"));
		// The centre's inline login refuses a wrong password the same way. On success it confirms
		// by toast and loads the user's first ten rows.
		fill(centre, R.id.account_edit, "demo", R.id.psw_edit, "wrong12");
		click(centre, "登录");
		assertEquals("密码错误", toast());
		assertNull(UserDOHolder.getUser(centre));
		fill(centre, R.id.psw_edit, "demo123");
		click(centre, "登录");
		assertEquals("登录成功", toast());
		assertEquals("演示用户", UserDOHolder.getUser(centre).getNick());
		rows((ListView) centre.findViewById(R.id.user_center_list), 10);
	}

	@Test
	public void loginCancelledGoesBackToNews() {
		LoginActivity login = (LoginActivity) openUserTab();
		// Cancelling the login leaves no user and switches the navigation to the news list tab.
		click(login, "返回");
		back(login, current());
		assertTrue(current() instanceof NewsListActivity);
		assertNull(UserDOHolder.getUser(login));
	}

	@Test
	public void userCentre() {
		// With a user already stored, the user tab opens the centre main screen instead of login.
		bind("demo", "demo123");
		UserCenterMainActivity main = (UserCenterMainActivity) openUserTab();
		assertTrue(shown(main).contains("demo"));
		click(main, "我的关注");
		assertTrue(AppHost.startNext(5000) instanceof ForceMyListActivity);
		click(main, "我的收藏");
		assertTrue(AppHost.startNext(5000) instanceof NewsHouseActivity);
		click(main, "我的动态");
		final UserCenterActivity centre = (UserCenterActivity) AppHost.startNext(5000);
		final ListView list = (ListView) centre.findViewById(R.id.user_center_list);
		rows(list, 10);
		// Loading more appends the next page: three more rows, 13 in all.
		click(centre, "加载更多");
		rows(list, 13);
		// a shuo's picture comes through addLoadImage
		list.setSelection(5);
		AppHost.settle(100);
		// getChildAt counts from the first visible row, so the position is offset by
		// getFirstVisiblePosition.
		final ImageView pic = (ImageView) list.getChildAt(5 - list.getFirstVisiblePosition())
				.findViewById(R.id.user_center_item_pic);
		assertTrue(AppHost.waitFor(new AppHost.Condition() {
			public boolean met() {
				return pic.getDrawable() instanceof BitmapDrawable
						&& ((BitmapDrawable) pic.getDrawable()).getBitmap().getWidth() == 240;
			}
		}, 5000));
		// Row 5 is a shuo and row 0 a thread; each opens its own detail screen and passes the
		// item's id in the "id" extra.
		clickItem(list, 5);
		Activity shuo = AppHost.startNext(5000);
		assertTrue(shuo instanceof ShuoDetailActivity);
		assertEquals(804, shuo.getIntent().getLongExtra("id", 0));
		list.setSelection(0);
		AppHost.settle(100);
		clickItem(list, 0);
		Activity thread = AppHost.startNext(5000);
		assertTrue(thread instanceof ThreadDetailActivity);
		assertEquals(528, thread.getIntent().getLongExtra("id", 0));

		// Publishing from the centre returns to it and reloads the list: the new post comes first,
		// and one page of ten remains.
		click(centre, "我来说几句");
		SinaWeiboPublishActivity publish = (SinaWeiboPublishActivity) AppHost.startNext(5000);
		fill(publish, R.id.weiboUpdater_edit, "新店开业第一天");
		click(publish, "发送");
		back(publish, centre);
		rows(list, 10);
		assertEquals("新店开业第一天", ((MixDO) list.getItemAtPosition(0)).getTitle());
		assertTrue(shown(centre).contains("新店开业第一天"));
	}

	@Test
	public void followedNews() {
		bind("demo", "demo123");
		ForceMyListActivity followed = openFollowed();
		ListView list = (ListView) followed.findViewById(R.id.item_list_view_force);
		// The keyword menu is the first child the screen puts into navi_layout; its texts are the
		// followed keywords in order.
		GridView menu = (GridView) ((ViewGroup) followed.findViewById(R.id.navi_layout)).getChildAt(0);
		assertEquals("[超市, 百货, 沃尔玛]", shown(menu).toString());
		clickItem(menu, 2);
		// The third keyword filters the list to two rows. The title tested carries exactly one
		// ForegroundColorSpan, covering only the keyword.
		rows(list, 2);
		TextView title = (TextView) list.getChildAt(1 - list.getFirstVisiblePosition())
				.findViewById(R.id.news_list_news_title);
		assertEquals("沃尔玛宣布在华新开门店计划", title.getText().toString());
		Spanned spanned = (Spanned) title.getText();
		ForegroundColorSpan[] colour = spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class);
		assertEquals(1, colour.length);
		assertEquals("沃尔玛", spanned.subSequence(spanned.getSpanStart(colour[0]), spanned.getSpanEnd(colour[0])).toString());
	}

	@Test
	public void followedKeyWithoutNews() {
		bind("demo", "demo123");
		ForceMyListActivity followed = openFollowed();
		ListView list = (ListView) followed.findViewById(R.id.item_list_view_force);
		// follow 大卖场, which no news names, through all keywords
		click(followed, "管理");
		ForceMyActivity my = (ForceMyActivity) AppHost.startNext(5000);
		click(my, "全部");
		ForceAllActivity all = (ForceAllActivity) AppHost.startNext(5000);
		GridView keys = (GridView) all.findViewById(R.id.force_gridview);
		cells(keys, 8);
		click(all, "业态");
		secondMenu(all, View.VISIBLE);
		cells(keys, 8);
		// The first entry of the second menu narrows the grid to three keys, and the first of
		// those is followed.
		clickItem((GridView) ((ViewGroup) all.findViewById(R.id.navi_layout)).getChildAt(0), 0);
		cells(keys, 3);
		clickItem(keys, 0);
		assertEquals("已关注", toast());
		click(all, "返回");
		back(all, my);
		click(my, "返回");
		back(my, followed);
		final ViewGroup bar = (ViewGroup) followed.findViewById(R.id.navi_layout);
		// Back on the follow list, the menu is rebuilt with the new key as a fourth cell.
		assertTrue(AppHost.waitFor(new AppHost.Condition() {
			public boolean met() {
				return bar.getChildCount() == 1 && ((GridView) bar.getChildAt(0)).getChildCount() == 4;
			}
		}, 5000));
		clickItem((GridView) bar.getChildAt(0), 3);
		// The new key names no news, so its list shows no rows.
		rows(list, 0);
		// a refresh ends on an empty page and on a failed request
		assertEquals("下拉刷新", pull(list));
		// With the server stopped, the refresh still ends and the header returns to its idle text.
		AppHost.stopServer();
		assertEquals("下拉刷新", pull(list));
	}

	@Test
	public void nothingFollowedOpensMyKeywords() {
		// guest01 follows nothing, so the follow list starts the keyword screen by itself; two
		// startNext calls take the two screens in order.
		bind("guest01", "guest123");
		click(openUserTab(), "我的关注");
		ForceMyListActivity followed = (ForceMyListActivity) AppHost.startNext(5000);
		ForceMyActivity my = (ForceMyActivity) AppHost.startNext(5000);
		assertNotNull(my);
		click(my, "返回");
		back(my, followed);
		// The wait's result is ignored here; the assertTrue after it does the check.
		AppHost.waitFor(new AppHost.Condition() {
			public boolean met() {
				return followed.isFinishing();
			}
		}, 5000);
		assertTrue(followed.isFinishing());
	}

	@Test
	public void myKeywords() {
		bind("demo", "demo123");
		// Must run before openFollowed so the keyword screen finds this history when it loads.
		read(1, 12);
		ForceMyListActivity followed = openFollowed();
		click(followed, "管理");
		ForceMyActivity my = (ForceMyActivity) AppHost.startNext(5000);
		final GridView forced = (GridView) my.findViewById(R.id.forced_gridview);
		final GridView guess = (GridView) my.findViewById(R.id.guess_force_gridview);
		AppHost.waitFor(new AppHost.Condition() {
			public boolean met() {
				return forced.getChildCount() == 3;
			}
		}, 5000);
		assertEquals("[超市, 百货, 沃尔玛]", shown(forced).toString());
		// guessed from the titles of the two news last read (12, 1), less those followed
		assertEquals("[生鲜, 大润发, 永辉]", shown(guess).toString());
		clickItem(guess, 0);
		assertEquals("已关注", toast());
		clickItem(forced, 1);
		assertEquals("取消关注", toast());
		// Clicking forced cell 0 twice unfollows and then re-follows the same key, since the grid
		// keeps its cells in place until the page reloads.
		clickItem(forced, 0);
		assertEquals("取消关注", toast());
		clickItem(forced, 0);
		assertEquals("已关注", toast());
		// back from all keywords, the page reloads what the server now holds
		reload(my, new AppHost.Condition() {
			public boolean met() {
				return forced.getChildCount() == 3;
			}
		});
		assertEquals("[超市, 沃尔玛, 生鲜]", shown(forced).toString());
		// every guess followed, the guesses go; one unfollowed, they come back
		clickItem(guess, 0);
		assertEquals("已关注", toast());
		clickItem(guess, 1);
		assertEquals("已关注", toast());
		assertTrue(reload(my, new AppHost.Condition() {
			public boolean met() {
				return guess.getVisibility() == View.GONE;
			}
		}));
		cells(forced, 5);
		assertEquals("[超市, 沃尔玛, 生鲜, 永辉, 大润发]", shown(forced).toString());
		// Unfollowing the key at index 3 gives the guesses something to offer again.
		clickItem(forced, 3);
		assertEquals("取消关注", toast());
		assertTrue(reload(my, new AppHost.Condition() {
			public boolean met() {
				return guess.getVisibility() == View.VISIBLE;
			}
		}));
	}

	@Test
	public void allKeywords() {
		bind("demo", "demo123");
		ForceAllActivity all = openAll();
		final GridView keys = (GridView) all.findViewById(R.id.force_gridview);
		cells(keys, 8);
		// followed() reads each button's tag rather than its text, so this checks the follow
		// state.
		assertEquals("[超市, 百货, 沃尔玛]", followed(keys).toString());
		// The second menu stays hidden on the starting tab.
		assertEquals(View.GONE, all.findViewById(R.id.part_second_menu).getVisibility());
		click(all, "业态");
		secondMenu(all, View.VISIBLE);
		cells(keys, 8);
		GridView second = (GridView) ((ViewGroup) all.findViewById(R.id.navi_layout)).getChildAt(0);
		assertEquals(View.VISIBLE, all.findViewById(R.id.part_second_menu).getVisibility());
		// the menu shows each title and sends its attcategory back as the cat of the keys
		assertEquals("[超市卖场, 百货商场, 专业零售店]", shown(second).toString());
		// Choosing the second category narrows the grid to its two keys.
		clickItem(second, 1);
		cells(keys, 2);
		assertEquals("[百货店, 奥特莱斯]", shown(keys).toString());
		// Toggling the second key on and off, then following the first, must leave only the first
		// followed after the tabs switch away and back.
		clickItem(keys, 1);
		assertEquals("已关注", toast());
		clickItem(keys, 1);
		assertEquals("取消关注", toast());
		clickItem(keys, 0);
		assertEquals("已关注", toast());
		click(all, "热门");
		secondMenu(all, View.GONE);
		cells(keys, 8);
		click(all, "业态");
		secondMenu(all, View.VISIBLE);
		cells(keys, 8);
		assertEquals("[百货店]", followed(keys).toString());
	}

	@Test
	public void followRefusedByServer() {
		// The stored password differs from the seed's, so the server refuses the follow: the toast
		// asks for a new login and the buttons keep their earlier state.
		bind("demo", "stale-password");
		ForceAllActivity all = openAll();
		GridView keys = (GridView) all.findViewById(R.id.force_gridview);
		cells(keys, 8);
		clickItem(keys, 4);
		assertEquals("账号或密码错误，请重新登录", toast());
		assertEquals("[超市, 百货, 沃尔玛]", followed(keys).toString());
	}

	// ------------------------------------------------------------------ helpers

	/** Starts the navigation and picks the fourth tab (my centre); returns what then shows. */
	private Activity openUserTab() {
		// setup() takes the navigation through create, start and resume; the tab click then starts
		// or shows the user tab's screen.
		nav = Robolectric.buildActivity(NavigationActivity.class).setup();
		((TabWidget) nav.get().findViewById(android.R.id.tabs)).getChildTabViewAt(3).performClick();
		AppHost.settle(100);
		// A guest gets a newly started LoginActivity. With a user stored, startNext yields null
		// and the tab's own current activity is returned.
		Activity next = AppHost.startNext(1000);
		return next != null ? next : nav.get().getLocalActivityManager().getCurrentActivity();
	}

	/**
	 * Stores the user without asking the server, so the password is checked only when a screen
	 * sends it; the nick is set to the account.
	 */
	private static void bind(String account, String password) {
		UserDO user = new UserDO();
		user.setAccount(account);
		user.setPassword(password);
		user.setNick(account);
		UserDOHolder.saveUser(RuntimeEnvironment.getApplication(), user);
	}

	/** Waits until the list shows n rows of its own. */
	private static void rows(final ListView list, final int n) {
		// Header and footer views are subtracted so only data rows count; the wait's own result is
		// ignored and the assertEquals reports the count actually seen.
		AppHost.waitFor(new AppHost.Condition() {
			public boolean met() {
				return list.getVisibility() == View.VISIBLE && list.getAdapter() != null
						&& list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == n;
			}
		}, 5000);
		assertEquals(n, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
	}

	/** News the user has read, as the news detail stores them. */
	private static void read(int... ids) {
		// an earlier test's read news would count too: this history is the only one
		AppHost.forgetDaoFactory();
		DAOFactory.getFactory(RuntimeEnvironment.getApplication());
		NewsDetailDAO dao = (NewsDetailDAO) DAOFactory.getDAO(DaoNames.NEWSDETAIL_DAO);
		for (int id : ids) {
			NewsDO news = new NewsDO();
			news.setId(id);
			news.setTitle("news " + id);
			news.setPublishTime(new java.util.Date());
			dao.insert(NewsDetailInDB.changeFromNewsDO(news));
		}
	}

	/** From my centre to my follows, once their first page of ten news shows. */
	private ForceMyListActivity openFollowed() {
		click(openUserTab(), "我的关注");
		ForceMyListActivity followed = (ForceMyListActivity) AppHost.startNext(5000);
		rows((ListView) followed.findViewById(R.id.item_list_view_force), 10);
		return followed;
	}

	/** From my centre through my follows and their management to all keywords. */
	private ForceAllActivity openAll() {
		click(openFollowed(), "管理");
		click(AppHost.startNext(5000), "全部");
		return (ForceAllActivity) AppHost.startNext(5000);
	}

	/** Waits for a tab's reply to show or hide the second menu, as both tabs have eight keys. */
	private static void secondMenu(final Activity screen, final int visibility) {
		assertTrue(AppHost.waitFor(new AppHost.Condition() {
			public boolean met() {
				return screen.findViewById(R.id.part_second_menu).getVisibility() == visibility;
			}
		}, 5000));
	}

	private static void cells(final GridView grid, final int n) {
		AppHost.waitFor(new AppHost.Condition() {
			public boolean met() {
				// Both the adapter count and the laid-out children must reach n, because items are
				// clicked through their child views.
				return grid.getAdapter().getCount() == n && grid.getChildCount() == n;
			}
		}, 5000);
		assertEquals(n, grid.getChildCount());
	}

	/** The keywords whose buttons show them followed. */
	private static java.util.List<String> followed(GridView grid) {
		java.util.List<String> titles = new java.util.ArrayList<String>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			TextView b = (TextView) grid.getChildAt(i).findViewById(R.id.head_btn);
			// Integer.valueOf(1).equals treats a null or non-Integer tag as not followed, where a
			// cast would throw.
			if (Integer.valueOf(1).equals(b.getTag())) {
				titles.add(b.getText().toString());
			}
		}
		return titles;
	}

	private static void clickItem(AdapterView<?> grid, int position) {
		AppHost.settle(50);
		// Only visible rows have child views, indexed from the first visible position, so a row
		// out of view fails the assertNotNull.
		View v = grid.getChildAt(position - grid.getFirstVisiblePosition());
		assertNotNull("no row " + position, v);
		// Clearing the toast record first means toast() can only return a toast raised by this
		// click.
		ShadowToast.reset();
		grid.performItemClick(v, position, grid.getItemIdAtPosition(position));
		AppHost.settle(50);
	}

	private Activity current() {
		return nav.get().getLocalActivityManager().getCurrentActivity();
	}

	/** The finished screen hands its result to the one that started it, which then resumes. */
	private void back(Activity finished, Activity caller) {
		AppHost.waitFor(new AppHost.Condition() {
			public boolean met() {
				return finished.isFinishing();
			}
		}, 5000);
		assertTrue(finished.getClass().getSimpleName() + " did not finish", finished.isFinishing());
		// receiveResult hands the finished screen's result code and data to the caller's
		// onActivityResult.
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
		// When the caller is the tab's current activity, pausing and resuming the navigation
		// resumes it as a return to it would.
		if (caller == current()) {
			nav.pause().resume();
		}
		AppHost.settle(50);
	}

	/** Into all keywords and back: the page reloads what the server holds; whether it then shows what is awaited. */
	private boolean reload(ForceMyActivity my, AppHost.Condition shown) {
		click(my, "全部");
		Activity all = AppHost.startNext(5000);
		click(all, "返回");
		back(all, my);
		// Returns the wait's result instead of asserting it, so a caller may assert it or go on.
		return AppHost.waitFor(shown, 5000);
	}

	/** Pulls the list down from its top and lets go; returns the header's text once the list answers. */
	private static String pull(ListView list) {
		// All events share the down time t. Y goes from 10 to 890 in four moves of 220 px, far
		// enough for the list to start refreshing, which the assertEquals below checks.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		for (int i = 1; i <= 4; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50, 10 + 220 * i, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 50, 890, 0));
		// For a list with a header, adapter position 0 is the header view itself, so this TextView
		// is the live one.
		final TextView tips = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.head_tipsTextView);
		assertEquals("正在刷新...", tips.getText().toString());
		// The refresh counts as done once the text leaves the refreshing state, whatever the reply
		// was.
		AppHost.waitFor(new AppHost.Condition() {
			public boolean met() {
				return !"正在刷新...".equals(tips.getText().toString());
			}
		}, 5000);
		return tips.getText().toString();
	}

	private static String toast() {
		AppHost.waitFor(new AppHost.Condition() {
			public boolean met() {
				// Waits for any toast; since click and clickItem reset the record, it can only
				// come from the last click.
				return ShadowToast.getTextOfLatestToast() != null;
			}
		}, 5000);
		return ShadowToast.getTextOfLatestToast();
	}

	private static java.util.List<String> shown(Activity a) {
		return AppHost.texts(a.getWindow().getDecorView());
	}

	private static java.util.List<String> shown(View v) {
		return AppHost.texts(v);
	}

	private static void fill(Activity a, Object... idsAndTexts) {
		// Arguments come in pairs of view id and text, so their count must be even.
		for (int i = 0; i < idsAndTexts.length; i += 2) {
			((EditText) a.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
		}
	}

	/** Clicks the shown clickable view whose text is text. */
	private static void click(Activity a, String text) {
		View v = AppHost.find(a.getWindow().getDecorView(), text);
		assertNotNull("no view shows " + text, v);
		ShadowToast.reset();
		v.performClick();
		AppHost.settle(50);
	}

	private static String alertMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no alert has been shown.
		return d == null ? null : shadowOf(d).getMessage().toString();
	}
}
