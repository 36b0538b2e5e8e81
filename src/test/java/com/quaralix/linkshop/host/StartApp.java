/*
 * Drives the app through two launches against the stub server and prints one line per screen
 * instead of asserting. On the first run the launcher opens the first-run pager, every page is
 * visited to gather its pictures, and each enter button is clicked to record the activity it
 * starts. On the second run it waits for either the update dialog or the welcome picture and
 * declines any offer. It then starts the next screen and prints its tab labels and two tabs'
 * content. Each step reads state the step before it left, so their order matters.
 */
package com.quaralix.linkshop.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabWidget;

import com.quaralix.linkshop.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start, not a test: Robolectric is the host. It serves the server replacement, launches
 * the manifest's launcher activity twice (a first run, then a later run), lets the main looper
 * run until each next screen opens, and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		// Not fresh: a server already running keeps its state, so both launches see the same data.
		AppHost.server(false);
		System.out.println("== first run");
		launch();
		Activity first = AppHost.startNext(15000);
		ViewPager pager = (ViewPager) first.findViewById(R.id.my_welcome);
		// TreeSet sorts and drops duplicates, so a picture on several pages is printed once, in
		// name order.
		Set<String> pictures = new TreeSet<String>();
		for (int i = 0; i < pager.getAdapter().getCount(); i++) { // swiped through
			// No smooth scroll; settle(0) then runs the layout so the page's children exist before
			// they are read.
			pager.setCurrentItem(i, false);
			AppHost.settle(0);
			// Only direct ImageView children of the pager are counted.
			for (int c = 0; c < pager.getChildCount(); c++) {
				if (pager.getChildAt(c) instanceof ImageView) {
					pictures.add(name(((ImageView) pager.getChildAt(c)).getDrawable()));
				}
			}
		}
		// btn1's parent is the page that holds all three buttons.
		View enter = (View) pager.findViewById(R.id.btn1).getParent();
		List<String> buttons = new ArrayList<String>();
		for (int id : new int[] { R.id.btn2, R.id.btn3, R.id.btn1 }) {
			enter.findViewById(id).performClick();
			// The started intent is read right after each click, so label and target stay paired.
			// The regex strips the package, turning "a.b.NavigationActivity" into
			// "NavigationActivity".
			buttons.add(AppHost.texts(enter.findViewById(id)).get(0) + " -> "
					+ shadowOf(first).getNextStartedActivity().getComponent().getClassName().replaceAll(".*\\.", ""));
		}
		System.out.println("[FirstWelcomeActivity] pictures " + pictures + ", enter page " + AppHost.texts(enter)
				+ " " + buttons);
		System.out.println("== later run");
		// The first launch printed "(first run)" because welcomelinear was absent; this one is
		// expected to show it.
		final Activity welcome = launch();
		final View picture = welcome.findViewById(R.id.welcomelinear);
		AppHost.waitFor(new AppHost.Condition() {
			public boolean met() {
				// Either an update dialog or the welcome_ad background ends the wait.
				return ShadowAlertDialog.getLatestAlertDialog() != null
						|| shadowOf(picture.getBackground()).getCreatedFromResId() == R.drawable.welcome_ad;
			}
		}, 15000);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		if (offer == null) {
			System.out.println("update check: no newer version, no offer");
			System.out.println("[WelcomeActivity] picture " + name(picture.getBackground()));
		} else {
			System.out.println("update check offers " + AppHost.texts(offer.getWindow().getDecorView())
					+ ": declined");
			// The negative button declines; the next started activity is awaited either way.
			offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		}
		Activity next = AppHost.startNext(15000);
		AppHost.settle(3000);
		System.out.println("[" + next.getClass().getSimpleName() + "] tabs "
				+ AppHost.texts(next.findViewById(android.R.id.tabs)) + ", news tab "
				+ AppHost.texts(next.findViewById(android.R.id.tabcontent)));
		((TabWidget) next.findViewById(android.R.id.tabs)).getChildAt(2).performClick();
		// Time for the newly selected tab to load its content before it is printed.
		AppHost.settle(3000);
		System.out.println("jobs tab " + AppHost.texts(next.findViewById(android.R.id.tabcontent)));
	}

	private static Activity launch() {
		// The launcher intent the manifest declares for this package.
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class
					.forName(launcher.getComponent().getClassName());
			Activity activity = AppHost.launch(type, launcher);
			// Null when the layout has no such view, which the printout treats as the first run.
			View picture = activity.findViewById(R.id.welcomelinear);
			System.out.println("[" + type.getSimpleName() + "] "
					+ (picture == null ? "(first run)" : "picture " + name(picture.getBackground())));
			return activity;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String name(Drawable drawable) {
		// Works only for drawables Robolectric built from a resource id; gives the entry name
		// without package or type.
		return RuntimeEnvironment.getApplication().getResources()
				.getResourceEntryName(shadowOf(drawable).getCreatedFromResId());
	}
}
