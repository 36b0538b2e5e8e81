package com.quaralix.linkshop.host;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, not a test: Robolectric is the host. It serves the server replacement, launches
 * the manifest's launcher activity twice (a first run, then a later run), lets the main looper
 * run until each next screen opens, and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		AppHost.server(false);
		System.out.println("== first run");
		launch();
		show(AppHost.startNext(15000));
		System.out.println("== later run");
		launch();
		Activity next = AppHost.startNext(15000);
		AppHost.settle(3000);
		show(next);
	}

	private static void launch() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class
					.forName(launcher.getComponent().getClassName());
			show(AppHost.launch(type, launcher));
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void show(Activity activity) {
		if (activity == null) {
			System.out.println("(no next screen)");
			return;
		}
		System.out.println("[" + activity.getClass().getSimpleName() + "] "
				+ AppHost.texts(activity.getWindow().getDecorView()));
	}
}
