/*
 * Gives the tests and the start one static place for the stub server, a main-looper wait loop,
 * activity starts and view-tree reads. The server is a single static instance behind the class
 * lock: server(true) replaces it and stopServer drops it. waitFor alternates three steps: it
 * drains the looper, sleeps in real time, then moves the looper clock by the same step. This lets
 * real background threads and delayed messages both progress, and settle and startNext are built
 * on it. find and texts walk the view tree depth first, visiting visible views only.
 */
package com.quaralix.linkshop.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.LinkshopServer;

/**
 * Host side, shared by the start and the tests: the server replacement on the port the app's
 * settings name, the main looper driven while background work finishes, the next screen started
 * the way the system would, and the texts a screen shows.
 */
public final class AppHost {
	public static final int PORT = 18089;
	/**
	 * Shared by every caller in this class loader; null means none was started or the last was
	 * stopped.
	 */
	private static LinkshopServer server;

	/**
	 * Checked after each idle of the main looper, so it sees whatever the posted work has already
	 * done.
	 */
	public interface Condition {
		boolean met();
	}

	private AppHost() {
	}

	/** Starts the server replacement once; a fresh one (seed data only) when fresh is true. */
	public static synchronized LinkshopServer server(boolean fresh) {
		try {
			// With fresh true the running server is dropped so the caller starts from seed data;
			// with fresh false a running one is reused with whatever state it holds.
			if (server != null && fresh) {
				server.stop();
				server = null;
			}
			if (server == null) {
				server = LinkshopServer.start(PORT);
			}
		} catch (BindException e) {
			// already served by another class loader of this JVM
		} catch (IOException e) {
			// Any other start failure aborts the caller instead of letting it run against no
			// server.
			throw new IllegalStateException(e);
		}
		// After a BindException this returns whatever was held before, which is null if nothing
		// had started or a fresh restart stopped it.
		return server;
	}

	public static synchronized void stopServer() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/** Runs the main looper until the condition holds or the time is up. */
	public static boolean waitFor(Condition condition, long timeoutMs) {
		// A wall-clock deadline, because the real sleeps below count while the looper's own clock
		// is advanced separately.
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			// Due work runs before the first check, so a condition already met returns without
			// sleeping. For settle(0) this still means one idle, one check and usually one 20 ms
			// step.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.met()) {
				return true;
			}
			// Tested only after the condition, so a condition met on the last pass still counts as
			// success.
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				// Real time for background threads such as network or database work to post their
				// results.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and reports the wait as failed.
				Thread.currentThread().interrupt();
				return false;
			}
			// Moves the looper clock by the same 20 ms, so delayed messages and animations due in
			// that span run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/**
	 * The condition never holds, so this always runs the whole span: settle(50) makes about three
	 * 20 ms rounds.
	 */
	public static void settle(long ms) {
		waitFor(new Condition() {
			public boolean met() {
				return false;
			}
		}, ms);
	}

	public static <T extends Activity> T launch(Class<T> type, Intent intent) {
		// setup() runs create, start, postCreate, resume and visible; the idle then runs what
		// those steps posted.
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Waits for the next activity the app starts and starts it, as the system would. */
	public static Activity startNext(long timeoutMs) {
		// One-element array so the anonymous condition, which can only capture final locals, can
		// hand the intent back.
		final Intent[] next = new Intent[1];
		waitFor(new Condition() {
			public boolean met() {
				// getNextStartedActivity removes the intent from Robolectric's queue, so each poll
				// takes the next one and the one found is kept.
				next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return next[0] != null;
			}
		}, timeoutMs);
		// On timeout nothing is launched and null is returned, not an exception.
		if (next[0] == null) {
			return null;
		}
		try {
			// The class comes from the intent's explicit component; the intent itself is passed on
			// so extras reach the new activity.
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class
					.forName(next[0].getComponent().getClassName());
			return launch(type, next[0]);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The shown view with that text that takes clicks, or the nearest view holding it that does; null if none. */
	public static View find(View view, String text) {
		// INVISIBLE and GONE views skip their whole subtree, so only what a user could tap is
		// matched.
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return null;
		}
		// Whole-text match with no trimming.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			// Climbs parents to the first clickable one or one with a listener; if none is, the
			// search carries on into children and siblings.
			for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
				if (v.isClickable() || v.hasOnClickListeners()) {
					return v;
				}
			}
		}
		// Children in index order, depth first; the first hit wins.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** DAOFactory keeps the first context it is given for the process: a test starts with none. */
	public static void forgetDaoFactory() {
		// Sets the private static field named factory to null by reflection; if that field is
		// renamed this ends in IllegalStateException.
		try {
			java.lang.reflect.Field factory = com.quaralix.linkshop.db.dao.DAOFactory.class.getDeclaredField("factory");
			factory.setAccessible(true);
			factory.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The texts of the shown views, in screen order. */
	public static List<String> texts(View root) {
		List<String> texts = new ArrayList<>();
		collect(root, texts);
		return texts;
	}

	/**
	 * Same visibility rule as find. Texts are trimmed and blank ones dropped, and a view's own
	 * text comes before its children's: "  A " and "" give ["A"].
	 */
	private static void collect(View view, List<String> texts) {
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0) {
				texts.add(text.toString().trim());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}
}
