/*
 * Shadow of LocalActivityManager that builds each tab's activity through Robolectric on its first
 * start and keeps its controller by tab id. current is the tab last started and paused records
 * whether it is paused. Together they decide which controller gets pause or resume when tabs
 * switch or when the group itself pauses and resumes, so each tab sees the lifecycle a real switch
 * would give it.
 */
package com.quaralix.linkshop.host;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

/**
 * Host side: the real LocalActivityManager cannot start activities under Robolectric, so a
 * tab's activity is built by Robolectric, kept by its id, and its window handed to the TabHost.
 */
@Implements(LocalActivityManager.class)
public class HostLocalActivityManager {
	/**
	 * One controller per tab id, kept for the shadow's lifetime; nothing here destroys a tab.
	 */
	private final Map<String, ActivityController<? extends Activity>> started = new HashMap<>();
	private String current;
	private boolean paused;

	@Implementation
	protected Window startActivity(String id, Intent intent) {
		// Leaving for another tab pauses the shown one first, unless a group pause already did.
		if (current != null && !current.equals(id) && !paused) {
			started.get(current).pause();
		}
		ActivityController<? extends Activity> controller = started.get(id);
		if (controller == null) {
			// A new tab runs create, start, postCreate and resume; its window is returned for
			// TabHost to attach.
			controller = Robolectric.buildActivity(activityClass(intent), intent)
					.create().start().postCreate(null).resume();
			started.put(id, controller);
		} else if (!id.equals(current) || paused) {
			controller.resume();
		}
		current = id;
		paused = false;
		return controller.get().getWindow();
	}

	/** The group's pause and resume reach its current tab, as with the real manager. */
	@Implementation
	protected void dispatchPause(boolean finishing) {
		// Guarded by paused so a second pause does not pause twice; finishing is not used.
		if (current != null && !paused) {
			started.get(current).pause();
			paused = true;
		}
	}

	@Implementation
	protected void dispatchResume() {
		if (current != null && paused) {
			started.get(current).resume();
			paused = false;
		}
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return current == null ? null : started.get(current).get();
	}

	@Implementation
	protected Activity getActivity(String id) {
		ActivityController<? extends Activity> controller = started.get(id);
		return controller == null ? null : controller.get();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
