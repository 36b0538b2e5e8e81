/*
 * Robolectric tests of the start screens, run against a LinkshopServer from AppHost.server whose
 * latest-version reply decides whether an update is offered. With first_flag unset, the launch
 * clears it and goes to FirstWelcomeActivity. laterRun stores false beforehand to take the path
 * with the welcome picture, update check and ad. Started activities are read from the launching
 * activity's shadow, one Intent per call, and dialogs through ShadowAlertDialog.
 */
package com.quaralix.linkshop.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TabWidget;
import android.widget.TextView;

import com.quaralix.linkshop.R;
import com.quaralix.linkshop.host.AppHost;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.LinkshopServer;

/**
 * The start: launcher -> first-run pager, or welcome picture, update check, ad and navigation.
 * The welcome path waits 2 s + 3 s in real time, so only one test goes all the way through it.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
	private LinkshopServer server;

	@Before
	public void seed() {
		server = AppHost.server(true);
	}

	@After
	public void noNewerVersion() {
		// Puts the server back to version 1 so no later test finds an update it did not ask for.
		server.setLatestVersion(1, "1.0");
	}

	@Test
	public void laterRunShowsWelcomeAndAdThenNavigationWithServerHeadlines() {
		// Set before the launch so the activity is created under this screen configuration.
		RuntimeEnvironment.setQualifiers("w360dp-h640dp"); // ratio 0.5625: the 540x960 picture
		laterRun();
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertEquals(WelcomeActivity.class.getName(), launcher.getComponent().getClassName());
		final WelcomeActivity welcome = AppHost.launch(WelcomeActivity.class, launcher);
		final View picture = welcome.findViewById(R.id.welcomelinear);
		assertEquals(R.drawable.lwelcome_pic_540_960, resId(picture.getBackground()));
		// Polls the background until it is the ad drawable, giving up after 4000 ms.
		assertTrue("ad after the wait", AppHost.waitFor(new AppHost.Condition() {
			public boolean met() {
				return resId(picture.getBackground()) == R.drawable.welcome_ad;
			}
		}, 4000));
		// Version 1 on the server gives no offer, so no AlertDialog has been shown in this test.
		assertNull("no update offered", ShadowAlertDialog.getLatestAlertDialog());
		// Waits up to 5000 ms for the next started activity, which covers the 3 s ad wait.
		Activity next = AppHost.startNext(5000);
		assertTrue(next instanceof NavigationActivity);
		TabWidget tabs = (TabWidget) next.findViewById(android.R.id.tabs);
		assertEquals(Arrays.asList("资讯", "热帖", "招聘", "我的联商", "更多"), AppHost.texts(tabs));
		final View content = next.findViewById(android.R.id.tabcontent);
		// the newest headline of seed.txt, read from the server (a fresh install has no offline copy)
		assertTrue(AppHost.waitFor(new AppHost.Condition() {
			public boolean met() {
				return AppHost.texts(content).contains("沃尔玛宣布在华新开门店计划");
			}
		}, 10000));
	}

	@Test
	public void firstRunShowsFourPicturesThenEnterLoginRegister() {
		AppHost.launch(WelcomeActivity.class, new Intent());
		assertFalse("the first launch clears the flag", PreferenceManager
				.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("first_flag", true));
		Activity first = AppHost.startNext(2000);
		assertTrue(first instanceof FirstWelcomeActivity);
		ViewPager pager = (ViewPager) first.findViewById(R.id.my_welcome);
		// There are five pages, yet the picture set below must hold only four drawables: a page
		// whose child is not an ImageView adds nothing.
		assertEquals(5, pager.getAdapter().getCount());
		Set<Integer> pictures = new HashSet<Integer>();
		for (int i = 0; i < 5; i++) { // swiped through, as a user would
			// Jumping without animation and then settling lets the pager attach the pages around
			// the current one. Every attached ImageView is collected, so each picture is counted
			// once its page has been attached.
			pager.setCurrentItem(i, false);
			AppHost.settle(0);
			for (int c = 0; c < pager.getChildCount(); c++) {
				if (pager.getChildAt(c) instanceof ImageView) {
					pictures.add(resId(((ImageView) pager.getChildAt(c)).getDrawable()));
				}
			}
		}
		assertEquals(new HashSet<Integer>(Arrays.asList(R.drawable.app01, R.drawable.app02, R.drawable.app03,
				R.drawable.app04)), pictures);
		// Each click returns the button's label, and nextStarted takes the Intent that click
		// started, so the three pairs must stay in this order to line up.
		assertEquals("登录", click(pager, R.id.btn2));
		assertEquals(LoginActivity.class.getName(), nextStarted(first));
		assertEquals("注册", click(pager, R.id.btn3));
		assertEquals(RegisterActivity.class.getName(), nextStarted(first));
		assertEquals("进入", click(pager, R.id.btn1));
		assertEquals(NavigationActivity.class.getName(), nextStarted(first));
		assertTrue(first.isFinishing());
	}

	@Test
	public void declinedUpdateGoesOnToNavigationAndSkipsTheAd() {
		// With 2 reported the check shows an offer, while the test that keeps 1 sees none.
		server.setLatestVersion(2, "2.0");
		laterRun();
		WelcomeActivity welcome = AppHost.launch(WelcomeActivity.class, new Intent());
		AlertDialog offer = awaitDialog();
		assertTrue(AppHost.texts(offer.getWindow().getDecorView()).contains("发现新版本 2.0"));
		// the welcome wait ends while the offer is up: the offer owns the screen, no ad, no navigation
		AppHost.settle(2500);
		assertNotEquals(R.drawable.welcome_ad, resId(welcome.findViewById(R.id.welcomelinear).getBackground()));
		assertNull(shadowOf(welcome).getNextStartedActivity());
		// Only declining lets navigation start; settle(100) gives that start time to happen before
		// the shadow is read.
		offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.settle(100);
		assertEquals(NavigationActivity.class.getName(), nextStarted(welcome));
	}

	@Test
	public void acceptedUpdateDownloadsWithProgressAndStartsTheInstaller() {
		server.setLatestVersion(3, "3.0");
		laterRun();
		final WelcomeActivity welcome = AppHost.launch(WelcomeActivity.class, new Intent());
		// Accepting replaces the offer with a download dialog; the short settle lets it appear, so
		// getLatestAlertDialog returns it rather than the offer.
		awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.settle(50);
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		TextView percent = (TextView) progress.findViewById(R.id.download_apk_grogress);
		ProgressBar bar = (ProgressBar) progress.findViewById(R.id.update_client_download_progress_bar);
		// A one-slot array is used because the anonymous Condition can only write through a final
		// reference, and getNextStartedActivity hands each Intent out once.
		final Intent[] installer = new Intent[1];
		assertTrue(AppHost.waitFor(new AppHost.Condition() {
			public boolean met() {
				installer[0] = shadowOf(welcome).getNextStartedActivity();
				return installer[0] != null;
			}
		}, 10000));
		assertEquals(Intent.ACTION_VIEW, installer[0].getAction());
		assertEquals("application/vnd.android.package-archive", installer[0].getType());
		// The file the installer Intent points to must hold the whole 100 × 1024 = 102400 bytes.
		assertEquals(100 * 1024, new File(installer[0].getData().getPath()).length());
		// Read after the installer starts: the label and bar end at 100, the dialog is closed and
		// the welcome screen is finishing.
		assertEquals("100%", percent.getText().toString());
		assertEquals(100, bar.getProgress());
		assertFalse(progress.isShowing());
		assertTrue(welcome.isFinishing());
	}

	/** The preference as a first launch leaves it. */
	private static void laterRun() {
		// commit writes synchronously, so the launch that follows reads false.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("first_flag", false).commit();
	}

	private static AlertDialog awaitDialog() {
		// Robolectric resets ShadowAlertDialog between tests, so a non-null value here is a dialog
		// from this test.
		assertTrue("update offered", AppHost.waitFor(new AppHost.Condition() {
			public boolean met() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		}, 2000));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static int resId(Drawable drawable) {
		// Maps a drawable to the resource id it was loaded from. A null drawable gives 0, which
		// matches no resource, so the comparisons never throw.
		return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
	}

	private static String click(ViewGroup page, int id) {
		View v = page.findViewById(id);
		v.performClick();
		// settle(0) lets the click's work run before the label is read and the started Intent is
		// checked.
		AppHost.settle(0);
		return ((TextView) v).getText().toString();
	}

	private static String nextStarted(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		// Returns null when nothing was started. Otherwise the Intent is taken off the shadow's
		// queue, so the next call sees the next one.
		return next == null ? null : next.getComponent().getClassName();
	}
}
