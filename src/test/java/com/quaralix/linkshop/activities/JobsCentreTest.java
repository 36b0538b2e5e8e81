/*
 * Drives the jobs centre under Robolectric against a running stub server. Each test opens
 * NavigationActivity, clicks its third tab and takes the embedded ZhaopinCenterActivity from the
 * LocalActivityManager. It then fills forms by clicking fields and picking items from the alert
 * dialog each one opens, and reads back what the lists and the started screens show. The
 * "userprovince" shared preference decides which province the tab loads, so tests write it before
 * opening the tab. Loads finish asynchronously, so every read polls through AppHost.waitFor, and
 * the drag and pull helpers synthesize the gestures that trigger load-more and refresh.
 */
package com.quaralix.linkshop.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.quaralix.linkshop.R;
import com.quaralix.linkshop.host.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The jobs centre (third tab): jobs of the province, job search, job detail, salary comparison. */
@RunWith(RobolectricTestRunner.class)
public class JobsCentreTest {

	@Before
	public void seed() {
		// Runs before every test, so each request a screen makes has a server to answer;
		// failThenRetry stops it and starts it again mid-test.
		AppHost.server(true);
	}

	@Test
	public void tabListsTheSavedProvincesJobsAndLoadsMore() {
		// Written before the tab opens, because the tab's first request is made while it starts.
		savedProvince("北京");
		ZhaopinCenterActivity centre = openJobsTab();
		ListView lv = (ListView) centre.findViewById(R.id.new_job_list_view);
		// The first page holds exactly ten data rows, and while more pages exist the footer shows
		// the loading text.
		List<List<String>> rows = rows(lv, 10);
		assertEquals(Arrays.asList("软件工程师", "北京", "新天地购物中心", "2013-06-13"), rows.get(0));
		assertEquals(Arrays.asList("正在加载下一页…"), footer(lv));

		// Reaching the list's end asks for page two; the total becomes 12, so that page held two
		// rows, and the footer then reports that nothing is left.
		drag(lv);
		rows = rows(lv, 12);
		assertEquals(Arrays.asList("店长", "北京", "华联百货集团", "2013-06-02"), rows.get(11));
		// Every loaded row, from either page, carries the saved province in its place column.
		for (List<String> row : rows) {
			assertEquals("北京", row.get(1));
		}
		assertEquals(Arrays.asList("没有更多了"), footer(lv));
	}

	@Test
	public void provinceComesFromTheLocationBeforeThePreferenceElseAll() {
		// neither: every province, newest first
		List<List<String>> rows = rows((ListView) openJobsTab().findViewById(R.id.new_job_list_view), 10);
		// With no saved province and no location, the first row is the newest job across all
		// provinces.
		assertEquals(Arrays.asList("软件工程师", "江苏", "优选电商", "2013-06-29"), rows.get(0));

		// a later run from the start: the location stand-in reports 广东, 广州, which is also saved
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("first_flag", false).commit();
		// With "first_flag" false the welcome screen takes its later-run path, and startNext waits
		// up to ten seconds for the NavigationActivity it starts.
		AppHost.launch(WelcomeActivity.class, new Intent());
		NavigationActivity nav = (NavigationActivity) AppHost.startNext(10000);
		// The located province has been written into "userprovince" by the time navigation starts.
		assertEquals("广东", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getString("userprovince", ""));
		// Overwriting the preference with 北京 after the location arrived still yields only 广东 rows,
		// so the located province wins over the saved one.
		savedProvince("北京");
		ZhaopinCenterActivity centre = jobsTab(nav);
		rows = rows((ListView) centre.findViewById(R.id.new_job_list_view), 5);
		for (List<String> row : rows) {
			assertEquals("广东", row.get(1));
		}
		// The located province is toasted, and the salary form's city field is filled with the
		// located city.
		assertEquals("广东", ShadowToast.getTextOfLatestToast());
		assertEquals("广州", ((EditText) centre.findViewById(R.id.bijiao_city)).getText().toString());
	}

	@Test
	public void searchFormOpensTheMatchingJobs() {
		ZhaopinCenterActivity centre = openJobsTab();
		showTab(centre, R.id.job_search);
		((EditText) centre.findViewById(R.id.search_key)).setText("销售");
		// Each pick is checked against the text the field then shows, so an index shift in a list
		// fails here rather than in the result.
		choose(centre, R.id.search_leibie, 4, "销售/导购");
		choose(centre, R.id.search_hangye, 5, "家电"); // sent as its code 10
		choose(centre, R.id.search_sheng, 22, "四川");
		click(centre, "搜索");

		// The search starts JobsListActivity, and with these four filters exactly one job matches.
		Activity list = AppHost.startNext(5000);
		assertTrue(list instanceof JobsListActivity);
		assertEquals(Arrays.asList(Arrays.asList("销售代表", "四川", "数码港电器", "2013-06-27")),
				rows((ListView) list.findViewById(R.id.job_list_view), 1));
	}

	@Test
	public void searchedJobsComeInPages() {
		ZhaopinCenterActivity centre = openJobsTab();
		showTab(centre, R.id.job_search);
		// Index 0 of the province list is 北京; its search results page like the tab: ten rows, then
		// twelve after a drag.
		choose(centre, R.id.search_sheng, 0, "北京");
		click(centre, "搜索");
		Activity list = AppHost.startNext(5000);
		ListView lv = (ListView) list.findViewById(R.id.job_list_view);
		rows(lv, 10);
		drag(lv);
		assertEquals(Arrays.asList("店长", "北京", "华联百货集团", "2013-06-02"), rows(lv, 12).get(11));
	}

	@Test
	public void failedRequestsEndTheRefreshAndKeepThePage() {
		savedProvince("北京");
		ZhaopinCenterActivity centre = openJobsTab();
		// The same failure sequence is run on the tab's list and on the search result list.
		failThenRetry((ListView) centre.findViewById(R.id.new_job_list_view));
		showTab(centre, R.id.job_search);
		choose(centre, R.id.search_sheng, 0, "北京");
		click(centre, "搜索");
		failThenRetry((ListView) AppHost.startNext(5000).findViewById(R.id.job_list_view));
	}

	/** With 北京's first page shown: a load-more and a refresh fail, then both are tried again. */
	private static void failThenRetry(ListView lv) {
		// Precondition: 北京's first page of ten rows is already showing.
		rows(lv, 10);
		// With the server stopped, both the load-more started by drag and the refresh started by
		// pull fail, and pull still requires the refresh header to go away.
		AppHost.stopServer();
		drag(lv);
		pull(lv);
		AppHost.server(true);
		pull(lv); // replaces the list, though the failed load-more was the last request
		// After the successful refresh the list holds its first ten rows again.
		rows(lv, 10);
		// A second load-more fails with the server down; the server is back before the retry.
		AppHost.stopServer();
		drag(lv);
		AppHost.server(true);
		// Scrolling back to the top and settling lets the next drag be a fresh scroll to the end,
		// which fires a new load-more.
		lv.setSelection(0);
		AppHost.settle(100);
		drag(lv); // asks for page 2 again
		// The retried page two arrives in full, so the failed attempt did not advance the page
		// counter.
		assertEquals(Arrays.asList("店长", "北京", "华联百货集团", "2013-06-02"), rows(lv, 12).get(11));
	}

	@Test
	public void jobOpensItsPanesAndTheCompanysOtherJobs() {
		savedProvince("北京");
		ListView lv = (ListView) openJobsTab().findViewById(R.id.new_job_list_view);
		rows(lv, 10);
		// The view, the adapter position and the row id are all passed as 1.
		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
		final Activity detail = AppHost.startNext(5000);
		assertTrue(detail instanceof ZhaopinDetail);
		// The detail fills in asynchronously, so the test waits for the job name before checking
		// the whole pane.
		AppHost.waitFor(new AppHost.Condition() {
			public boolean met() {
				return shown(detail).contains("软件工程师");
			}
		}, 5000);
		assertTrue(shown(detail).containsAll(Arrays.asList("职位详情", "软件工程师", "2013-06-13", "北京",
				"8000-12000元/月", "2年以上", "本科")));

		// The company pane replaces the job pane: the company fields appear and the job name is no
		// longer shown.
		detail.findViewById(R.id.company_js).performClick();
		assertTrue(shown(detail).containsAll(Arrays.asList("公司介绍", "新天地购物中心", "股份制企业", "购物中心",
				"北京市朝阳区建国路80号")));
		assertTrue(!shown(detail).contains("软件工程师"));

		// The contact pane also hides the bottom layout.
		detail.findViewById(R.id.relationship).performClick();
		assertTrue(shown(detail).containsAll(Arrays.asList("赵经理", "www.xtd-mall.example", "010-85001234",
				"zhaopin@xtd-mall.example", "100025")));
		assertEquals(View.GONE, detail.findViewById(R.id.bottom_layout).getVisibility());

		// The other-jobs button is reached from the job pane, so that pane is shown again first.
		detail.findViewById(R.id.job_js).performClick();
		click(detail, "该公司其他职位");
		Activity others = AppHost.startNext(5000);
		assertTrue(others instanceof JobsListActivity);
		List<List<String>> rows = rows((ListView) others.findViewById(R.id.job_list_view), 5);
		// The list opened from the detail holds only jobs of the same company, in the company
		// column.
		for (List<String> row : rows) {
			assertEquals("新天地购物中心", row.get(2));
		}
	}

	@Test
	public void salaryFormShowsTheServersFiguresAgainstMine() {
		ZhaopinCenterActivity centre = openJobsTab();
		// The city field is already filled when the salary tab appears, before anything is typed.
		showTab(centre, R.id.salary_search);
		assertEquals("北京", ((EditText) centre.findViewById(R.id.bijiao_city)).getText().toString());
		// The yearly figure typed here is compared against the server's figures.
		type(centre, "120000");
		choose(centre, R.id.salary_hangye, 0, "百货");
		choose(centre, R.id.salary_zhiwei_leibie, 0, "店长/店务管理");
		choose(centre, R.id.salary_zhiwei, 0, "店长");
		click(centre, "比较");

		final Activity result = AppHost.startNext(5000);
		assertTrue(result instanceof SalaryCompareResultActivity);
		// The chart is drawn after the screen starts, so the test waits until the ImageView holds
		// a drawable before reading the level labels.
		AppHost.waitFor(new AppHost.Condition() {
			public boolean met() {
				return ((ImageView) result.findViewById(R.id.table)).getDrawable() != null;
			}
		}, 5000);
		// the one matching job pays 8000-12000 a month: lowest, middle and highest a year, and the
		// points between them
		assertEquals(Arrays.asList("96000", "108000", "120000", "132000", "144000"), Arrays.asList(
				text(result, R.id.level1), text(result, R.id.level2), text(result, R.id.level3),
				text(result, R.id.level4), text(result, R.id.level5)));
		// Worked through, 8000 × 12 = 96000 and 12000 × 12 = 144000; 120000 lies midway, and
		// 108000 and 132000 lie halfway between it and each end.
		assertTrue(((ImageView) result.findViewById(R.id.table)).getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void salaryFormChecksTheFigureAndTheEmptyFields() {
		ZhaopinCenterActivity centre = openJobsTab();
		showTab(centre, R.id.salary_search);
		// The industry, category and job fields are still empty here. Both bounds 10000 and
		// 2000000 are rejected, and a figure too long for an int gets the range message, not the
		// integer one. "12,000元" gets the empty-field message rather than a figure message.
		assertEquals("年薪请输入正整数", compare(centre, "abc"));
		assertEquals("合理年薪(10000-2000000)", compare(centre, "10000"));
		assertEquals("合理年薪(10000-2000000)", compare(centre, "2000000"));
		assertEquals("合理年薪(10000-2000000)", compare(centre, "12345678901"));
		assertEquals("请填上未填的数据", compare(centre, "12,000元"));

		// The job picker refuses to open until a category is chosen.
		centre.findViewById(R.id.salary_zhiwei).performClick();
		assertEquals("请先选择职位类别", ShadowToast.getTextOfLatestToast());
		choose(centre, R.id.salary_hangye, 0, "百货");
		choose(centre, R.id.salary_zhiwei_leibie, 0, "店长/店务管理");
		choose(centre, R.id.salary_zhiwei, 0, "店长");
		((EditText) centre.findViewById(R.id.bijiao_city)).setText(" ");
		assertEquals("请填上未填的数据", compare(centre, "120000"));
		// None of the rejected forms started the result screen.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	// ---------------------------------------------------------------- helpers
	private static void savedProvince(String province) {
		// commit() writes synchronously, so the tab opened next reads the new value.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("userprovince", province).commit();
	}

	/** The navigation, then its third tab, as the user opens it. */
	private static ZhaopinCenterActivity openJobsTab() {
		return jobsTab(AppHost.launch(NavigationActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), NavigationActivity.class)));
	}

	private static ZhaopinCenterActivity jobsTab(NavigationActivity nav) {
		((TabWidget) nav.findViewById(android.R.id.tabs)).getChildAt(2).performClick();
		// The tab's content is an embedded activity, so it comes from the LocalActivityManager,
		// not from a view lookup.
		return (ZhaopinCenterActivity) nav.getLocalActivityManager().getCurrentActivity();
	}

	/** Picks a tab of the centre and lets it lay out, as the screen does before a finger can reach it. */
	private static void showTab(Activity centre, int tab) {
		centre.findViewById(tab).performClick();
		AppHost.settle(100);
	}

	/** What each job row shows (name, place, company, date), once there are that many. */
	private static List<List<String>> rows(final ListView lv, final int count) {
		final List<List<String>> rows = new ArrayList<List<String>>();
		AppHost.waitFor(new AppHost.Condition() {
			public boolean met() {
				rows.clear();
				// Only positions between the headers and the footers are taken as rows, and the
				// list is rebuilt on every poll, so stale rows never count.
				for (int i = lv.getHeaderViewsCount(); i < lv.getAdapter().getCount() - lv.getFooterViewsCount(); i++) {
					rows.add(AppHost.texts(lv.getAdapter().getView(i, null, lv)));
				}
				// The count must match exactly: a list holding more rows also times out, and the
				// assertion below then reports the real size.
				return rows.size() == count;
			}
		}, 5000);
		assertEquals(count, rows.size());
		return rows;
	}

	/** A finger drags the list up to its end. */
	private static void drag(View v) {
		long t = SystemClock.uptimeMillis();
		// The touch starts five pixels above the bottom edge and rises 200 px a step for 20 steps,
		// ending 4000 px higher. The short settles let the list handle each move before the next.
		float x = v.getWidth() / 2f, y = v.getHeight() - 5;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 20; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 200, 0));
			AppHost.settle(10);
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y - 4000, 0));
	}

	/** A finger pulls the list down from its top and lets go; the refresh header is gone once it ends. */
	private static void pull(final ListView lv) {
		// The pull must start with the list at its top.
		lv.setSelection(0);
		AppHost.settle(100);
		long t = SystemClock.uptimeMillis();
		// Eleven events 10 ms apart: down at y = 10, moves every 100 px, and up at y = 1010.
		for (int i = 0; i <= 10; i++) {
			lv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, i == 0 ? MotionEvent.ACTION_DOWN
					: i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 50, 10 + i * 100, 0));
		}
		assertTrue("refresh ended", AppHost.waitFor(new AppHost.Condition() {
			public boolean met() {
				// Adapter position 0 is checked for the refreshing text, which is where the pull
				// header shows it.
				return !AppHost.texts(lv.getAdapter().getView(0, null, lv)).contains("正在刷新...");
			}
		}, 5000));
		AppHost.settle(100);
	}

	/** Taps a form field and picks an item of the list it offers. */
	private static void choose(Activity screen, int field, int which, String expected) {
		screen.findViewById(field).performClick();
		// The latest alert dialog is the item list the tapped field just opened.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		assertEquals(expected, text(screen, field));
	}

	/** Taps the salary field and types the figure. */
	private static void type(Activity screen, String salary) {
		EditText field = (EditText) screen.findViewById(R.id.bijiao_salary);
		long t = SystemClock.uptimeMillis();
		// The field gets a real down/up touch before its text is set.
		field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		field.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		field.setText(salary);
	}

	/** Types the salary, taps compare, and returns the toast it gave. */
	private static String compare(Activity screen, String salary) {
		type(screen, salary);
		// Clearing toasts first makes the return value come only from this tap, or null if the tap
		// gave none.
		ShadowToast.reset();
		click(screen, "比较");
		AppHost.settle(50);
		return ShadowToast.getTextOfLatestToast();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static List<String> shown(Activity screen) {
		return AppHost.texts(screen.getWindow().getDecorView());
	}

	/** What the list's footer shows. */
	private static List<String> footer(ListView lv) {
		AppHost.settle(50);
		// The last adapter position is the footer view.
		return AppHost.texts(lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv));
	}

	/** Clicks the shown view with that text. */
	private static void click(Activity screen, String text) {
		// performClick returns false when the view found has no click listener, and the failure
		// message is then the text looked for.
		assertTrue(text, AppHost.find(screen.getWindow().getDecorView(), text).performClick());
	}
}
