/*
 * Starts every added task on a new thread and blocks the caller of run() until all of them end.
 * Must-tasks always start, but may-tasks start only if shutdown() has not run yet. The shutdown
 * flag and mayThreads are both guarded by the instance lock, so a shutdown() racing with run()
 * either stops the may-tasks from starting or interrupts the ones already started.
 */
package com.quaralix.linkshop.tasks.taskgroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs its must-tasks and may-tasks at the same time, each on its own thread, and waits for them.
 * shutdown() interrupts the may-tasks that are still running.
 */
public class TaskGroup implements Runnable {

	private final List<Runnable> musts = new ArrayList<Runnable>();
	private final List<Runnable> mays = new ArrayList<Runnable>();
	private final List<Thread> mayThreads = new ArrayList<Thread>();
	private boolean shutdown;

	public void addMust(Runnable task) {
		musts.add(task);
	}

	public void addMay(Runnable task) {
		mays.add(task);
	}

	@Override
	public void run() {
		List<Thread> threads = new ArrayList<Thread>();
		// Creating and starting the threads under the lock keeps shutdown() out of the gap: it
		// finds either no may-threads or all of them started.
		synchronized (this) {
			for (Runnable task : musts) {
				threads.add(new Thread(task));
			}
			if (!shutdown) {
				for (Runnable task : mays) {
					Thread t = new Thread(task);
					mayThreads.add(t);
					threads.add(t);
				}
			}
			for (Thread t : threads) {
				t.start();
			}
		}
		try {
			for (Thread t : threads) {
				t.join();
			}
		} catch (InterruptedException e) {
			// Restores the interrupt status that join cleared, then interrupts the may-tasks;
			// must-tasks keep running but are no longer waited for.
			Thread.currentThread().interrupt();
			shutdown();
		}
	}

	/**
	 * Interrupts the may-tasks still running; later calls do nothing.
	 */
	public synchronized void shutdown() {
		if (shutdown) {
			return;
		}
		shutdown = true;
		for (Thread t : mayThreads) {
			if (t.isAlive()) {
				t.interrupt();
			}
		}
	}

}
