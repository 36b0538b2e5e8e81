/*
 * Checks NavigationActivity's five tabs under Robolectric, with AppHost.server(false) run before
 * each launch. After every tap, fling or marker-strip click, assertShows requires that the
 * TabHost's current tab, the embedded activity's class, each tab title's top icon and each
 * marker's visibility all agree. Three tables indexed by tab position hold those expectations, and
 * after each action the main looper is idled so posted tab changes have run.
 */
package com.quaralix.linkshop.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.quaralix.linkshop.R;
import com.quaralix.linkshop.host.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Navigation: the five bottom tabs, their icon states and markers, and the fling between tabs. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
	/**
	 * The content activity class expected for each tab position.
	 */
	private static final Class<?>[] CONTENT = { NewsListActivity.class, HotThreadListActivity.class,
			ZhaopinCenterActivity.class, UserCenterMainActivity.class, MoreActivity.class };
	/**
	 * For each tab, the icon when not current (index 0) and when current (index 1).
	 */
	private static final int[][] ICONS = { { R.drawable.foot_news_1, R.drawable.foot_news_2 },
			{ R.drawable.foot_hot_thread_1, R.drawable.foot_hot_thread_2 },
			{ R.drawable.foot_zhaopin_1, R.drawable.foot_zhaopin_2 },
			{ R.drawable.foot_user_center_1, R.drawable.foot_user_center_2 },
			{ R.drawable.foot_more_1, R.drawable.foot_more_2 } };
	/**
	 * The marker image above each tab; only the current tab's marker is visible.
	 */
	private static final int[] MARKERS = { R.id.iv1_2, R.id.iv2_2, R.id.iv3_2, R.id.iv4_2, R.id.iv5_2 };

	private NavigationActivity nav;
	private TabHost tabs;

	@Before
	public void start() {
		AppHost.server(false);
		nav = AppHost.launch(NavigationActivity.class, new Intent());
		tabs = (TabHost) nav.findViewById(android.R.id.tabhost);
	}

	@Test
	public void tappingEachTabSwitchesContentAndIcons() {
		assertShows(0);
		// The order ends on tab 0, so returning to the first tab is covered too.
		for (int i : new int[] { 1, 2, 3, 4, 0 }) {
			tabs.getTabWidget().getChildTabViewAt(i).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertShows(i);
			if (i == 4) { // the More tab opens with its title
				assertEquals("[更多]", AppHost.texts(nav.findViewById(android.R.id.tabcontent)).toString());
			}
		}
		// the marker strip above the tabs switches too (android:onClick="dochange")
		nav.findViewById(R.id.iv3).performClick();
		assertShows(2);
	}

	@Test
	public void flingMovesToTheNextOrPreviousTab() {
		fling(300, 50); // left: news -> hot threads
		assertShows(1);
		fling(300, 50);
		assertShows(2);
		fling(50, 300); // right: back one
		assertShows(1);
		tabs.getTabWidget().getChildTabViewAt(4).performClick();
		// On the last tab a left fling moves nowhere.
		fling(300, 50); // more is the last tab
		assertShows(4);
		fling(50, 300);
		assertShows(3);
		tabs.getTabWidget().getChildTabViewAt(0).performClick();
		fling(50, 300); // right on news opens the slide menu, which was never built: stays
		assertShows(0);
	}

	/**
	 * A quick swipe across the tab bar (the tab content's gallery would keep scrolling back into
	 * place while Robolectric's clock stands still).
	 */
	private void fling(float fromX, float toX) {
		int[] at = new int[2];
		tabs.getTabWidget().getLocationInWindow(at);
		// Events are aimed at the vertical middle of the tab widget, in window coordinates.
		float y = at[1] + tabs.getTabWidget().getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// Down, a midpoint move and up, 20 ms apart: a 250 px sweep in 40 ms.
		float[] xs = { fromX, (fromX + toX) / 2, toX };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < 3; i++) {
			MotionEvent e = MotionEvent.obtain(t, t + i * 20, actions[i], xs[i], y, 0);
			nav.dispatchTouchEvent(e);
			e.recycle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Tab i is current: its activity is the content, its icon and marker are the selected ones. */
	private void assertShows(int i) {
		assertEquals(i, tabs.getCurrentTab());
		assertSame(CONTENT[i], nav.getLocalActivityManager().getCurrentActivity().getClass());
		assertEquals(View.VISIBLE, nav.getLocalActivityManager().getCurrentActivity().getWindow().getDecorView()
				.getVisibility());
		for (int j = 0; j < 5; j++) {
			TextView title = (TextView) tabs.getTabWidget().getChildTabViewAt(j).findViewById(android.R.id.title);
			// getCompoundDrawables()[1] is the top drawable; its source resource must be the
			// selected or unselected icon.
			assertEquals(ICONS[j][j == i ? 1 : 0], shadowOf(title.getCompoundDrawables()[1]).getCreatedFromResId());
			assertEquals(j == i ? View.VISIBLE : View.GONE, nav.findViewById(MARKERS[j]).getVisibility());
		}
	}
}
